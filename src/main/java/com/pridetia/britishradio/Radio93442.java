/*
 * Runs a radio playlist screen. It lists streams in a RecyclerView, sends play, pause, stop,
 * previous and next requests to AudioService as start intents, and copies the service's state back
 * into the buttons, a title line and a time counter. The playlist is either built on the spot from
 * resource arrays, or loaded, expanded and saved as JSON by Radio93442_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers three local receivers; onStop unbinds both and
 * unregisters the receivers. A long press opens a context menu that leads to track info dialogs
 * filled by background tasks, to sharing, and to setting a ringtone behind a settings-write and
 * storage permission chain.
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

import java.io.File;
import java.io.IOException;

public class Radio93442 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of the screen; isParentReachable passes this
     * activity and a style name to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last toolbar color from onToolbarSwatchReady that was not -1, and is also used as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Created while the activity is built on the UI thread, so runnables posted to it from lookup
     * callbacks run on that thread, where dialogs may be removed and shown.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Starts at -1 so that onCreate sets it once from ThemeColors.getAccentColor. The share
     * actions pass it to ThemeColors.getColorName when they have no track text.
     */
    int defaultTitleId = -1;
    /**
     * Request code and list position of a sound request that waits for the settings screen or a
     * permission answer. The codes are 1 for ringtone, 2 for notification and 3 for alarm. -1 in
     * both fields means no request is waiting, and every path that ends or drops a request sets
     * both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refresh action of the options menu. It is null before the menu is built and when
     * needRefreshAction is false, which is why updateRefreshMenuItem may have to defer the busy
     * indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator is asked for before the menu exists, so that
     * onCreateOptionsMenu starts it later. It is kept in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only when this is
     * set, and it is kept in the instance state.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Cache sync task. onStop cancels it and drops the reference.
     */
    private Radio93442.PlaylistCacheSyncTask backgroundTask;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The scroll offset and texts shown in the track info dialog (id 2). fillTrackInfo and the
     * info callbacks write them, onPrepareDialog copies them into the view, and
     * onSaveInstanceState keeps them so that the dialog can be rebuilt after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. onPrepareDialog reads it for the progress dialog (id 3).
     * A non-null value restored in onCreate makes an expandable playlist load with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup task behind the progress dialog. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the last non-null badHtml value passed to StreamMetadataCallback. isNewBadHtml
     * compares it with a stream uri, and a match skips the metadata lookup for that stream.
     * Declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Radio93442_PlaylistManager has to
     * load or expand. It gates the load in onCreate, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification. The first of onServiceConnected
     * and setupPlaylistAdapter to have both a playlist and a service handles it, playing track 0
     * if the service is free, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfig;
    /**
     * True while the track info dialog is meant to be open. Its OK and cancel handlers clear it,
     * and its value is saved so that onCreate can pick the max age for the playlist load.
     */
    boolean showingTrackInfo;
    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist this screen shows. It can be a different object from the service's playlist, so
     * isSameAs decides whether service broadcasts and controls apply to it.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text written to the title line. It is saved in the instance state and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message changes the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;

    // UI elements
    private int textColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceStarting marks a bind that has been requested but not yet connected, so onStart does
     * not bind a second time. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * On connect it stores the service, refreshes the controls and restarts the pause blink. It
     * then reconciles playlists: an empty service list receives this screen's playlist, a list
     * with the same content replaces the local one so both share one object, and a different list
     * is left alone. Finally it runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // A null from get() leaves audioService null, and every later step that needs the
            // service is skipped.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first show whatever the
            // service is already playing.
            updatePlaybackUi();

            if (audioService != null) {
                // A paused service on this screen's playlist starts the time counter blinking
                // again; onStop stopped the blink before the unbind.
                if (isMatchingPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist but is told not to autoplay, so
                // connecting alone starts no sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over the plain autoplay
                // request. Both flags are cleared so that a second connect does not start playback
                // again. As in the list refresh, it starts only when the service is stopped, or
                // paused on a different playlist.
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !matchingPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * As soon as the cache service is reachable, it is told which cache file to use and given this
     * screen's own cache file name for mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93442_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The pending loader is dropped together with the connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private CacheSession pendingLoader;
    private int autoPlayTrack = -1;
    /**
     * Each tick applies timeCurrentView's next visibility and then flips it, which makes the time
     * counter blink while playback is paused. Every path that stops the blink sets the view back
     * to VISIBLE, so the counter does not stay hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Shows the service position as text, and also as seek bar progress when a seek bar is known.
     * It posts itself again after 1000 ms only while the service is playing, so the chain ends by
     * itself once playback stops. A position of -1 shows as 0:00, while the seek bar is given -1
     * as it stands.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // set time
            if (audioService != null) {
                if (seekBar != null) {
                    int nowPosition = audioService.getPosition();
                    if (nowPosition != -1) {
                        seekBar.setProgress(nowPosition);
                        setCurrentTimeText(TimeFormatter.format(nowPosition));
                    } else {
                        seekBar.setProgress(nowPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The next run is scheduled on the seek bar, while the branch without a seek
                    // bar schedules it on timeCurrentView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Switches for the context menu. With these values the ringtone, notification and alarm
     * entries are not added, and sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blink runnable applies on its next tick. It flips on every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Display rotation read in onCreate. It stays -1 when there is no default display.
     */
    private int displayRotation = -1;

    /**
     * Builds share text. It starts with the title and adds, in parentheses and joined by commas,
     * whichever of artist, album and year are non-empty; a remote item then gets a space and its
     * uri. An item without a title uses its uri alone. The label goes into the listening_to
     * string. Example: title Song, artist A, no album and year 1999 give Song (A, 1999); an album
     * B alone would give Song (B).
     */
    private String getTrackLabel(AudioItem item) {
        String labelText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    labelText = item.title + " (";
                    if (haveArtist) {
                        labelText += artist;
                        if (haveAlbum) {
                            labelText += ", " + album;
                        }
                        if (haveYear) {
                            labelText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        labelText += album;
                        if (haveYear) {
                            labelText += ", " + year;
                        }
                    } else if (haveYear) {
                        labelText += year;
                    }
                    labelText += ")";
                } else {
                    labelText = item.title;
                }

                // The uri is appended only in the titled branch, because an untitled item already
                // shows the uri alone.
                if (item.isRemote()) {
                    if (labelText.length() > 0) {
                        labelText += " ";
                    }
                    labelText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                labelText = item.uri;
            }
        }

        return getString(R.string.listening_to, labelText);
    }

    /**
     * Stores the request. When WRITE_EXTERNAL_STORAGE is not granted yet, it asks for it, after a
     * rationale dialog if the platform suggests one or directly otherwise, and returns;
     * onRequestPermissionsResult finishes that path under the same request code. When the
     * permission is already granted, the sound is set at once and the stored request is cleared.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        // Stored before any dialog, because the answers arrive later and must know which item and
        // sound type to use.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // 0 is the value of PackageManager.PERMISSION_GRANTED, so any other result means the
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so the answer comes back under the
                                        // same case of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio93442.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        // Cancel, like dismissing the dialog, drops the waiting
                                        // request, so a later answer has nothing to act on.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }

        // Reached only when the permission is already granted. Codes other than 1 to 3 set
        // nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks Radio93442_PlaylistManager to load Radio93442_playlist.json, passing the maximum age in
     * milliseconds that a saved copy may have. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED answers, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93442.PlaylistManager.action.LOAD", null,
                this, Radio93442_PlaylistManager.class);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93442_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Clears the pending lookup at once. Then, on the UI thread, it removes the progress dialog,
     * fills the info fields from the item and the stream info, and shows the info dialog scrolled
     * to the top.
     */
    private void showTrackInfoLater(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a new one through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which can be
     * different objects. It stores the mode's name under PLAYLIST_MODE, which getPlaylistMode
     * reads before anything else. A null or empty toast string shows no message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so that Playlist.ShuffleMode.valueOf can turn it back
                // into the mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Sets the repeat mode through the service setter and on this screen's playlist, and stores
     * its name under REPEAT_MODE in the shared player preferences. A null or empty toast string
     * shows no message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Fills the dialog fields from the item, and from the stream status page when info is given
     * and is not the object ShoutcastInfo.empty() returns. Artist, album and year are reset to
     * empty strings, so a caller that has tags sets them afterwards, as AssetInfoCallback does.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The check against empty() compares references, not contents.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a song title, the title field is the item title, a blank line, then the song;
            // an empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines built from string resources: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a dialog with the given message whose buttons report to the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same click listener, so the listener has to tell them apart
        // by the button argument, as the permission dialogs do with BUTTON_POSITIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when playing is true and this screen's playlist is the
     * service's; in every other case play is shown. The buttons are looked up on first use because
     * this can run before they have been found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean matchingTrack = playing ? isMatchingPlaylist() : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (matchingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (matchingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty key, and a file at the path the cache
     * service gives for that key.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the value is non-null and differs from lastBadHtml. onPrepareDialog uses it to
     * decide whether a live stream gets a metadata lookup.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the request and shows a confirm dialog. OK opens the system screen for managing this
     * package's settings-write permission under request code 50, and onActivityResult continues
     * with the storage step from there. Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");

                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                // 50 is the request code onActivityResult matches when this screen
                                // returns.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands an incoming playlist to the service while keeping what the service is playing. The
     * callers pass the playlist field itself, so the first comparison is against the same object.
     * Without a service or an incoming list nothing happens; a service without a playlist takes
     * the incoming one directly.
     */
    private void syncPlaylist(Playlist incomingPlaylist) {
        if (audioService != null && incomingPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service's list does not match this screen's playlist, the incoming list
                // replaces it only when it has the same content; otherwise the method returns and
                // the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(incomingPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item that is
                    // playing. Otherwise the playing item is searched for in the incoming list,
                    // first as an item and then by uri. Example: the service is at index 4 but
                    // plays an item found at index 2 of the incoming list, so 2 is used.
                    int nowIndex = servicePlaylist.getCurrentIndex();
                    if (nowIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nowIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        nowIndex = -1;
                        if (item != null) {
                            nowIndex = incomingPlaylist.indexOf(item);
                            if (nowIndex == -1) {
                                nowIndex = incomingPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }

                    // An index of -1 or one out of range leaves the incoming list's own current
                    // index unchanged.
                    if (incomingPlaylist.isValidIndex(nowIndex)) {
                        incomingPlaylist.setCurrentIndex(nowIndex);
                    }
                }
                // The playback state is copied, so the new list reports the same playing or paused
                // status as the one it replaces.
                incomingPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(incomingPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Chooses the control tint. -1 means the primary color of the toolbar theme; any other value
     * is used as given. toolbarTextColor then comes from the theme's accent color, with textColor
     * as the fallback argument. Finally the play, pause and stop icons and the title and time
     * texts are tinted.
     */
    private void applyToolbarColors(int color) {
        // When the theme attribute cannot be resolved, textColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        toolbarTextColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.obtainTheme(this, themeResId), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream and, for a ringtone, that the
     * device has phone service. Each failed check shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // skip this check.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the position as current. Then, if the adapter has an item at that position and the
     * service is known, it gives the service this playlist and starts its PLAY action for the
     * index. If the connection was lost it binds again and leaves the UI update to
     * onServiceConnected; otherwise it updates the UI at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi, which writes the title only while
            // this is null, show the service's now-playing text.
            trackTitleView = null;

            // startService has already started the service. The bind only restores the connection,
            // and serviceStarting keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so it can still be saved and
     * compared later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; setAsRingtone passes the three types it is called with.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Builds a playlist from the resource path and the modes, without the resource arrays, and
     * gives it to Radio93442_PlaylistManager.setCurrentPlaylist. The arrays travel as extras, and
     * the manager is asked to expand the playlist and save it as JSON. PlaylistManagerReceiver
     * handles PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, and both stop the refresh
     * indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93442.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93442_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93442/radio_playlist_461289_504518_93442";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the saved choice; repeat starts OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist goes through a static setter because the intent carries only resource ids
        // and flags.
        Radio93442_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93442_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93442_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93442_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93442_track_types);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93442_playlist.json");

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the busy indicator now, or defers it until the menu exists.
        updateRefreshMenuItem();
    }

    /**
     * Attaches a new adapter the first time and afterwards only swaps its playlist, then scrolls
     * back to the row saved by savePlaylistState. It is the second place, besides
     * onServiceConnected, where a pending autoplay runs, and only once the service is connected.
     * An explicit track wins over playing track 0.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93442));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Plays only if the service is stopped, or paused on another playlist, so playback of
            // this list is not restarted or interrupted. Both flags are cleared whether or not
            // playback starts.
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file that every context opening the same name shares, unlike
     * getPreferences, which belongs to this activity alone. It holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when there is no saved mode, no playlist and no service. A stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, together with the
     * playlist's playback state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so row 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Decides whether service state applies to this screen: both the service and the playlist
     * exist, and isSameAs reports the two playlists as the same.
     */
    private boolean isMatchingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing settings, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a busy indicator. Before the menu exists it sets
     * progressWhenReady instead, and onCreateOptionsMenu calls this again.
     */
    private void updateRefreshMenuItem() {
        boolean deferred = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferred = true;
        }

        progressWhenReady = deferred;
    }

    /**
     * Collapses the indicator if the item exists and clears the deferred request either way.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Updates the title, time and play/pause buttons only when the service plays this screen's
     * playlist. The title is written only while the cached title view is null, which is the case
     * after onCreate without saved text, after onStop and after playTrack. While the service
     * plays, a single progressUpdater chain is scheduled.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            boolean matchingTrack = isMatchingPlaylist();
            if (matchingTrack) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int nowPosition = audioService.getPosition();

                    if (nowPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(nowPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // The chain needs timeCurrentView; when the view cannot be found, no update is
                    // scheduled.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // A pending update is removed first, so only one chain of updates runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager through a static setter and asks it to write
     * Radio93442_playlist.json; the SAVE intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93442.PlaylistManager.action.SAVE", null,
                this, Radio93442_PlaylistManager.class);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93442_playlist.json");
        Radio93442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the list position and its group id the action that
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid position gets no entries and no header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93442_activity_title);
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
     * Code 50 is the return from the settings screen. If writing settings is now allowed and a
     * request is still stored, the storage permission step runs next; otherwise the stored request
     * is dropped. Every code then goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play first gives the service this playlist and starts the current index. Pause and stop go
     * straight to the service. Previous and next reach the service only when it plays this
     * screen's playlist; otherwise they move the local selection and redraw the list. The shuffle
     * and repeat indicators change modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        } else if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Without a playlist, index 0 is sent.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (view.getId() == R.id.prev) {
            // Previous and next need a bound service only when the playlists match; on a different
            // playlist the selection moves locally, and without a playlist a toast is shown.
            if (isMatchingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (isMatchingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it counts from
            // OFF, so the press chooses ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id holds the list position and the group id the action. An id of -1 or an unknown
     * group goes to the superclass. Sound groups pass through the settings and storage permission
     * chain; groups 11 to 19 download, play, pause, stop, reset progress or delete the item
     * through the cache service or the audio service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case 1:
                if (ringtoneAllowed) {
                    // The settings-write permission is checked first. Without it the request goes
                    // to the system settings screen, and the storage step follows from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    String shareText;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Uses the same label as for sharing from the options menu, with a
                            // generic listening line when the label is empty.
                            shareText = getTrackLabel(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, defaultTitleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            // Stores the item for onPrepareDialog(3), which starts the lookup
                            // suited to the item's type.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        } else {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Downloads the item and then plays it. The PLAY intent, carrying the index, playlist
            // id, manager action prefix, title and a PendingIntent that reloads the saved
            // playlist, is wrapped in a PendingIntent that the download runs as its autoplay
            // action. Live streams and items that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // With flags 0, an equal intent under the same code would return the
                        // existing PendingIntent with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93442_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio93442_PlaylistManager.createLoadIntent(this,
                                "Radio93442_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Without a bound cache service, the same download is requested through a
                        // DOWNLOAD start intent with the same uri and autoplay action.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Downloads without playing, under the same rules on live streams and downloadable
            // items as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing is done.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the item from the start of the normal play path.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the item is the current track of the playlist the
            // service plays, so they cannot touch playback of another list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the item's saved progress to 0. For the track that is current in the
            // service's playlist, playback is stopped first. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound cache service or else through a
            // DELETE start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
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

    /**
     * Sets up controls and the list, restores dialog and menu state, and decides about autoplay.
     * It then either asks the manager to load an expandable playlist or builds the playlist
     * directly from resource arrays. While the manager is already loading or expanding, nothing
     * new is started and the playlist comes through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93442_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            // The controls area is hidden when inflating returns no view.
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Runs once per instance, because the field starts at -1.
        if (defaultTitleId == -1) {
            defaultTitleId = ThemeColors.getAccentColor(this);
        }

        boolean refresh = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved makes the playlist load ignore
            // any saved copy, through max age 0.
            if (this.pendingTrackItem != null) {
                refresh = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start. A recreated activity gets -1,
            // so a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // A fresh start that did not come from a notification asks for autoplay; an explicit
        // AutoPlayTrack wins over track 0 where it is handled.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the resource arrays decide whether the playlist must go
        // through it or can be built here.
        if (!Radio93442_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93442_track_types, R.array.Radio93442_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Max age 0 when the info dialog was open or a lookup was running, otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms.
                loadPlaylistWithMaxAge(showingTrackInfo || refresh ? 0
                        : 24 * 60 * 60 * 1000);  // 24 hours in milliseconds
            } else {
                // A playlist that does not need the manager is built in place from the four
                // resource arrays, and the adapter is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio93442/radio_playlist_461289_504518_93442";
                expander = expander.withResources(this,
                        R.array.Radio93442_track_files, R.array.Radio93442_track_titles,
                        R.array.Radio93442_track_descriptions, R.array.Radio93442_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // While the manager is busy, the expandable flag is computed only on a fresh start; a
            // recreated activity keeps the restored value.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93442_track_types, R.array.Radio93442_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress shows the busy indicator, deferred until the menu exists.
            if (Radio93442_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary color; onToolbarSwatchReady may replace it
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. Id 2 is the track info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Id 3 is an indeterminate progress dialog shown
     * while an info lookup runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling cancels the running lookup and removes the dialog, so the next
                // request builds a fresh one. Without a task, cancelling only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the menu. The share item is shown as an action or removed, and the refresh item is
     * kept only when needRefreshAction is set, starting a deferred busy indicator.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // refreshMenuItem is set or cleared here, and updateRefreshMenuItem and
        // hideRefreshIndicator rely on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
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
     * Cancels a running info lookup and drops the service reference before the superclass tears
     * the activity down.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands the playlist again. Share builds its text from
     * what the service is playing, or from the playlist's current item, falling back to a generic
     * listening line. The shuffle items do not set handled, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                String text = "";

                // The now-playing text is used unless it is empty or equals the no_track string; a
                // remote current item adds its uri after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioTitle = audioService.getNowPlayingText();

                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current track in the service, the playlist's current item is
                    // described with the same label the context menu uses.
                    text = getTrackLabel(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, defaultTitleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;

            // The shuffle choice is stored without a toast, as with the repeat items below.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Saves the scroll row, playback state and current index each time the screen loses focus.
     */
    @Override
    protected void onPause() {

        super.onPause();
        savePlaylistState();
        retainedForConfig = false;
    }

    /**
     * Called each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * view and hides the heading, divider and text of each empty section. For id 3 it starts the
     * lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {

        TextView text;
        View heading;
        View line;
        ScrollView scrollView;

        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                // Nothing is filled when showingTrackInfo is false or the view has not been
                // created.
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            text.setText(getString(R.string.track_has_no_title));
                        } else {
                            text.setText(trackInfoTitle);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is 0 for a new dialog and the saved offset
                            // after recreation.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    // A live stream whose uri equals the remembered lastBadHtml is not queried
                    // again; its dialog shows with ShoutcastInfo.empty().
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingTrackItem = track;
                            StreamMetadataCallback cb = new StreamMetadataCallback(this, track);
                            StreamMetadataTask task = new StreamMetadataTask(cb);
                            pendingTask = task;

                            // The result goes to StreamMetadataCallback, which shows the info
                            // dialog through showTrackInfoLater.
                            task.execute(new String[]{track.uri});
                            return;
                        }

                        ShoutcastInfo empty = ShoutcastInfo.empty();
                        showTrackInfoLater(track, empty);
                        break;
                    } else {
                        pendingTrackItem = track;
                        AssetInfoCallback cb = new AssetInfoCallback(this, track);

                        // Assets are opened relative to the playlist folder: folder radio and uri
                        // a.mp3 give radio/a.mp3. The descriptor goes to AssetInfoTask.
                        if (track.isAsset()) {
                            AssetInfoTask taskAsset = new AssetInfoTask(cb);
                            pendingTask = taskAsset;

                            try {
                                String assetFilename = track.uri;
                                Playlist playlist = Radio93442.this.playlist;
                                String folder = (playlist != null) ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);

                                taskAsset.execute(new AssetFileDescriptor[]{assetFd});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Opening the asset failed
                            pendingTask = null;
                            pendingTrackItem = null;

                            // When the asset cannot be opened, AssetErrorRunnable still shows the
                            // info dialog, using the item's own fields.
                            if (uiHandler != null) {
                                uiHandler.post(new AssetErrorRunnable(this, track));
                            }

                        } else {
                            // Items that are neither live streams nor assets are read from their
                            // uri by StreamInfoTask, with the same callback as assets.
                            StreamInfoTask taskStream = new StreamInfoTask(cb);
                            pendingTask = taskStream;

                            taskStream.execute(new String[]{track.uri});
                            return;
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and a toast says no
                    // track is selected.
                    if (uiHandler != null) {
                        uiHandler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission step. For codes 1 to 3, a granted first result sets the
     * stored track as ringtone, notification or alarm sound. An empty result array counts as
     * denied. The stored request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable playlist, refreshes ads and reacts to the manager's last status: EXPANDED
     * runs another expansion, and SAVED loads the saved copy if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93442_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);  // 24 hours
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
     * Sets retainedForConfig before the superclass supplies the object kept across the
     * configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is stored only while the info
     * dialog shows, and onCreate otherwise reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        AudioItem audioItem = pendingTrackItem;
        if (audioItem != null) {
            outState.putParcelable("GettingTrackInfo", audioItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        boolean stillShowing = this.showingTrackInfo;
        outState.putBoolean("ShowingTrackInfo", stillShowing);
        // The offset is read from the live scroll view, so the restored dialog reopens at the same
        // place.
        if (stillShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService unless it is bound or a bind is pending, binds
     * AudioCacheService, and registers the three local receivers, then refreshes the controls.
     * Broadcasts sent while the screen is stopped are not received, so updatePlaybackUi fills in
     * the current state here.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting stays true until onStop, so a later onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when none is registered, and onStop sets them back to null
        // after unregistering.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio93442.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio93442.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio93442.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may already be connected from an earlier start, so the controls are
        // refreshed here as well as in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync task, unbinds both services,
     * unregisters the receivers, and stops the progress updates and the blink. It also clears the
     * cached views that updatePlaybackUi and the receivers look up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Saved only for an expandable playlist and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio93442_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unbound without checking cacheBound, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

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

        // The updates restart through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The counter is made visible again so that a stop during the blink does not leave it
        // hidden.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next updatePlaybackUi rewrites the title, and so the seek bar is looked
        // up again on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    /**
     * A toolbar color other than -1 paints the music controls background, and the status bar color
     * is passed on as the tint, -1 again meaning the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; neither branch has any
     * effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies the manager's broadcasts. LOADED and EXPANDED adopt the manager's current playlist,
     * reconcile it with the service and rebuild the list. NOT_LOADED starts an expansion, and an
     * ERROR with ERROR_EXPANDING stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Computed against the playlist held before the new one is adopted, and a service
            // without a playlist counts as the same. It stays false without a service, so the
            // later calls on audioService run only when it was non-null here.
            boolean sameAsService = false;

            if ("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameAsService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Received playlists get repeat OFF and the shuffle mode from getPlaylistMode,
                // which checks the saved choice first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist serviceList = Radio93442_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes first so the service list gets the right index and state. The
                    // adapter follows and may run a pending autoplay, and the playlist is then
                    // saved back to JSON.
                    syncPlaylist(playlist);
                    setupPlaylistAdapter();
                    savePlaylist();

                    // The service takes the adopted list only when its previous list matched the
                    // old one or it had none; otherwise syncPlaylist has already made that choice.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // As on connect, a paused service on this playlist restarts the blink.
                    if (audioService != null) {
                        if (isMatchingPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is expanded from the resources.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameAsService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Same steps as for LOADED, except that nothing is saved, because the expansion
                // was asked to save its result itself.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist serviceList = Radio93442_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    setupPlaylistAdapter();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the busy indicator even when no playlist was returned.
                hideRefreshIndicator();
            } else if ("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pridetia.britishradio.Radio93442.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name; ERROR_SAVING and ERROR_LOADING change nothing.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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
     * Mirrors AudioService broadcasts into the controls, but only while this screen's playlist is
     * the one the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every action is ignored while the service plays another playlist, so another list's
            // state never reaches this screen's controls.
            if (!isMatchingPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String ps = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(ps);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up here if it is not known yet, so later updates also
                    // move it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A title other than the no_track text is cleared when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blink; Playing and Stopped stop
                    // it again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }

                // The list is redrawn after each state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, which shows as 0:00.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String audioText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped clears the line instead, unless the line currently shows
                // no_track.
                if (audioText == null || audioText.length() == 0) {
                    audioText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    audioText = "";
                }

                setTrackTitleText(audioText);

            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line; a missing message leaves it
                // unchanged.
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the service
     * plays, off the UI thread, then redraws the list if anything changed. It reads everything
     * through activity, which must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio93442 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean needGuiUpdate = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and each item is compared with that.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int nItems = activity.playlist.size();

                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String key = audioItem.uri;
                        boolean isThis = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem item = activity.audioCacheService.getItem(key);

                            // A record flagged as cached loses the flag when caching is off or its
                            // file is missing. A DOWNLOADED record without the flag gains it when
                            // caching is on and the file exists, and goes back to NONE otherwise.
                            if (item.cached) {
                                if (!(cacheEnabled && activity.cachedFileExists(key))) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    needGuiUpdate = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(key)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                needGuiUpdate = true;
                            }

                            // The state read before the updates above, so a queued item is still
                            // downloaded in the same pass.
                            CacheItem.CacheState playerState = item.state;

                            // With auto-download on, queued items are downloaded unless they are
                            // live streams or cannot be downloaded.
                            if (autoDownload && playerState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (playerState == CacheItem.CacheState.PLAYING
                                    || playerState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record that is not the item the service
                                // currently plays is marked STOPPED.
                                if (!playlistMatches || !isThis) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    needGuiUpdate = true;
                                }
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while it
                        // plays, and PAUSED while paused; any other state leaves its record as it
                        // is.
                        if (playlistMatches && isThis) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.PLAYING);
                                }

                                needGuiUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key,
                                        CacheItem.CacheState.PAUSED);
                                needGuiUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag rules run; playing states are left as
                    // they are.
                    int nItems = activity.playlist.size();

                    for (int i = 0; i < nItems; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String key = audioItem.uri;

                        if (activity.audioCacheService.hasItem(key)) {
                            CacheItem item = activity.audioCacheService.getItem(key);

                            if (item.cached) {
                                if (cacheEnabled && activity.cachedFileExists(key)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(key, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(key)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            needGuiUpdate = true;
                        }
                    }
                }
            }

            // The flag is boxed for AsyncTask, and onPostExecute unboxes it.
            return new Boolean(needGuiUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Boolean needGuiUpdate) {

            if (!isCancelled() && needGuiUpdate && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Shows a stream's status page values; a stream without a readable page is remembered. */
    static final class StreamMetadataCallback implements StreamMetadataTask.Listener {
        final Radio93442 radio;
        final AudioItem item;

        StreamMetadataCallback(Radio93442 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * A non-null badHtml is kept in lastBadHtml, which isNewBadHtml compares with stream uris.
         * The info, whatever it is, is then shown through showTrackInfoLater.
         */
        @Override
        public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
            if (badHtml != null) {
                radio.lastBadHtml = badHtml;
            }
            radio.showTrackInfoLater(item, info);
        }
    }

    /** Shows the tags read from an asset or a remote file; none read leaves them empty. */
    static final class AssetInfoCallback implements TrackInfoTask.Listener {
        final Radio93442 radio;
        final AudioItem item;

        AssetInfoCallback(Radio93442 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Clears the pending lookup, removes the progress dialog and fills the fields without
         * stream info, then puts the tags' artist, album and year over the emptied values when
         * tags are given. The dialog opens scrolled to the top.
         */
        @Override
        public void onTrackInfoLoaded(AudioItem tags) {
            radio.pendingTask = null;
            radio.pendingTrackItem = null;
            radio.removeDialog(3);
            radio.fillTrackInfo(item, null);
            if (tags != null) {
                radio.trackInfoArtist = tags.artist;
                radio.trackInfoAlbum = tags.album;
                radio.trackInfoYear = tags.year;
            }
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Shows the item's own info when its asset cannot be opened. */
    static final class AssetErrorRunnable implements Runnable {
        final Radio93442 radio;
        final AudioItem item;

        AssetErrorRunnable(Radio93442 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Same display steps as AssetInfoCallback without tags, so only the item's own title and
         * description appear.
         */
        @Override
        public void run() {
            radio.removeDialog(3);
            radio.fillTrackInfo(item, null);
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Closes the progress dialog when there is no track to look up. */
    static final class NoTrackRunnable implements Runnable {
        final Radio93442 radio;

        NoTrackRunnable(Radio93442 radio) {
            this.radio = radio;
        }

        /**
         * Removes the progress dialog and shows a toast that no track is selected.
         */
        @Override
        public void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
        }
    }
}
