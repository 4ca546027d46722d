/*
 * Runs one radio station's screen: a list of tracks or streams with play, pause and stop controls,
 * playback through a bound AudioService, and downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded in the background
 * by Radio93365_PlaylistManager. That manager's broadcasts reach PlaylistManagerReceiver, which
 * replaces the playlist field and hands it to the service. Playback state arrives on service
 * connection and through local broadcasts to AudioServiceReceiver, which update the title, elapsed
 * time, play/pause buttons and a blink while paused. onStart binds the services and registers the
 * receivers, and onStop undoes this and saves the playlist. Setting a track as a ringtone keeps
 * pendingRequestCode and pendingTrackIndex across dialogs, permission prompts and the system
 * settings screen until one of those paths clears them.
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

public class Radio93365 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * File name under which the playlist manager loads and saves this screen's playlist; it goes
     * into the load, expand and save intents and into createLoadIntent, so all of these refer to
     * the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Radio93365_playlist.json";
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog by switching on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These codes serve three uses: the runtime permission request code, the value held in
     * pendingRequestCode, and the choice of ringtone type in requestStoragePermissionAndSet and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending ringtone request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Yields "radio_event", the lower-cased form of "Radio_event".
     */
    private static String getEventName() { return ("Radio" + "_event").toLowerCase(); }
    /**
     * -1 means not chosen yet; onCreate fills it from ThemeColors.getAccentColor, and both share
     * paths pass it to ThemeColors.getColorName for the fallback text.
     */
    int stationIndex = -1;
    /**
     * The ringtone request that is waiting on a dialog, a permission prompt or the settings
     * screen, with the row it is for. -1 in either field means nothing is pending, and every
     * ending path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Placeholder colours, replaced in applyThemeColor once the theme or toolbar swatch is known.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists. It is saved across
     * recreation and compared with the no_track string in the stopped-state handling.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect.
     * serviceBindRequested stops onStart and playTrack from starting a second bind while one is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate both the context-menu entries and their handling in onContextItemSelected. Ringtone,
     * notification and alarm start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick so currentTimeView alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the UI thread; background-task callbacks use
     * it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track-info dialog content, inflated in onCreateDialog, filled in onPrepareDialog, and read
     * for its scroll position in onSaveInstanceState.
     */
    private View infoView;
    /**
     * The track-info dialog's contents, held in fields so onPrepareDialog can fill it again after
     * the activity is recreated; onSaveInstanceState writes each one and onCreate reads it back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog waits. It is saved
     * as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running detail fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Set from the badHtml argument of a stream-metadata callback and compared with a stream URI
     * by isDifferentFromLast. volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadUrl;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. -1
     * means none. refreshPlaylistView or onServiceConnected, whichever first has both a playlist
     * and a service, uses it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources need expanding by the playlist manager. It picks between
     * loading and building in onCreate, and it decides whether onRestart and onStop involve the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification; track 0 is then started once both
     * playlist and service are present, unless autoPlayTrack names a track.
     */
    private boolean autoStartPending;
    /**
     * Set when the activity is being retained across a configuration change and cleared in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The refresh action shows progress by expanding its action view. If the menu does not exist
     * yet, startProgressWhenReady defers this to onCreateOptionsMenu. needRefreshAction decides
     * whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills that dialog only
     * when it is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Views looked up lazily on first use. trackTitleView and seekBar are nulled in onStop, and
     * trackTitleView also in playTrack, so they are looked up again. seekBar is only assigned when
     * a Stopped state arrives.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the null checks below allow for
            // audioService being null here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Acts only if the service already plays this playlist, so it is safe to call before
            // the playlist sync below.
            refreshPlaybackUi();

            if (audioService != null) {
                // A service found paused on this playlist resumes the blinking time display, as a
                // Paused broadcast would.
                if (isPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Three cases: an empty service gets this playlist; a service already on an equal
            // playlist is adopted, so activity and service share one Playlist object with one
            // current index; otherwise the service keeps its other playlist and this one stays
            // separate.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // and the adapter is pointed at the same object so the rows show them.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over the plain auto-start. Both
                // flags are cleared so a later reconnect does not start playback again. As in the
                // list refresh, only a stopped service or one paused on another playlist is started.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this same playlist gives isStopped false, isPaused
                // true and playlistMatches true, so canStart is false and nothing restarts, yet
                // the flags below are still cleared.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still holds its last reference.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is taken from the binder the same way as the audio service.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected before mergeAndDelete is called with this screen's
            // own cache file name, and the two calls stay in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93365_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A cache session pending on the old connection is dropped with it.
            pendingTask = null;
        }
    };
    private CacheSession pendingTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Runs on each BlinkTimer tick. The view takes the current blinkVisible value and the flag
     * then flips, so successive ticks hide and show the elapsed time; the timing belongs to
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Refreshes the elapsed time once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop. A position of -1 means none is known
     * and shows as 0:00. Without a seek bar it posts on currentTimeView instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "title (album, artist, year)". Empty parts and their commas
     * are skipped, and the bracket is left out when all three are empty. A remote item gets its
     * URI appended after a space. Without a title the URI alone is used, and a null item yields
     * the empty string. The result is always wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With only the year it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                // With no title the URI becomes the text; if that is also empty the text stays "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void requestStoragePermissionAndSet(int requestCode, int index) {
        // Stored first so the dialog, the permission result and the settings-screen result can all
        // find the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation, a confirm dialog comes first. Its OK requests
            // the permission under the stored code, and its cancel button or dismissal drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93365.this, new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                        return;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                // Without an explanation the permission is requested at once.
                // onRequestPermissionsResult finishes the job with pendingTrackIndex, so the
                // fields are not cleared here.
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: act at once. The request code chooses the ringtone type;
            // another code does nothing but still clears the pending state.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis with
     * it. PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and expands the resources on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93365.PlaylistManager.action.LOAD", null, this,
                Radio93365_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // The fetch is over, so the waiting item and task are released before the dialog switches.
        trackInfoItem = null;
        infoTask = null;
        if (handler != null) {
            // Runs through the UI-thread handler because detail-task callbacks and the IOException
            // path call in here; the progress dialog is removed before the info dialog is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    String statusText;
                    // No metadata (null, or the shared empty instance, compared by reference)
                    // leaves the status text empty, which makes onPrepareDialog hide the whole
                    // stream-statistics section.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        statusText = "";
                    } else {
                        // A non-empty song title is added under the station title after one blank
                        // line, e.g. "Station", blank line, "Artist - Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Online or offline from a non-zero status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line joined by the
                        // platform line separator.
                        statusText = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = statusText;
                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    // Reset so a newly filled dialog opens at the top; only a restored dialog
                    // returns to a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and switches on the button id, while dismissal by
     * back or touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist; if it plays
        // another playlist, this screen still shows play. Exactly one of the two buttons stays
        // visible.
        boolean showPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadUrl. The track-info path then skips the metadata
     * request and shows the item's own details with no stream statistics.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private void requestWriteSettingsPermission(final int originalRequestCode, int index) {
        // Stored before the dialog so onActivityResult can continue with the storage-permission
        // step once writing settings is allowed.
        pendingRequestCode = originalRequestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for letting this package write settings;
                                // the result returns to onActivityResult under
                                // PERMISSION_REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent,PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                        return;
                    }
                };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };


        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    // Hands a newly received playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service is playing something other than the old local playlist, it is
                // only updated if the new list is the same as the service's; otherwise this
                // returns and the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current track's index is kept only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by item
                    // and then by URI. Example: index 4 now holds another item and the current
                    // item sits at 6 in the new list, so 6 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search is never applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playing or paused state, so the rows and
                // the buttons still agree with the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all; it then takes the new one
            // without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and reused, so a new message replaces the one on screen instead of
            // queueing behind it; null or empty messages are ignored.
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
     * The mode is set on both the local and the service playlist, which can be separate objects,
     * and is stored as PLAYLIST_MODE, which getShuffleMode reads before anything else. commit
     * writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies the mode through its own setter and the local playlist gets the field;
     * the mode name is stored under REPEAT_MODE and the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void applyThemeColor(int color) {
        android.content.res.Resources.Theme listSelectorThemeColor;
        int listSelectorThemeColorId;
        // -1 means no colour was supplied: themeColor becomes the primary colour of the toolbar
        // theme. If that theme attribute does not resolve, themeColor keeps its previous value.
        if (color == -1) {
            listSelectorThemeColorId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (listSelectorThemeColorId != 0) {
                listSelectorThemeColor = ThemeUtils.obtainTheme(this, listSelectorThemeColorId);
                themeColor = ThemeUtils.getPrimaryColor(listSelectorThemeColor);
            }
        } else {
            themeColor = color;
        }

        // secondaryColor defaults to themeColor and takes the toolbar theme's accent only when
        // that theme resolves, with themeColor passed as the accent fallback.
        secondaryColor = themeColor;

        listSelectorThemeColorId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (listSelectorThemeColorId != 0) {
            listSelectorThemeColor = ThemeUtils.obtainTheme(this, listSelectorThemeColorId);
            secondaryColor = ThemeUtils.getAccentColor(listSelectorThemeColor, themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take the
        // same colour.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }



    private void setAsRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and for a ringtone a phone radio. The first one that fails shows a long toast
        // and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String noExternalStorage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when no view exists, so the title survives recreation through the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index is set even when the service is missing.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the index is an adapter position; this needs
        // recyclerView to exist.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service takes this playlist and auto-play is turned off before the play intent
            // names the track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next refreshPlaybackUi read the now-playing text
            // again, since it only sets the title while the view is unknown.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists;
            // onServiceConnected then refreshes the screen.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative position does nothing.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void expandPlaylist() {
        // The manager gets an empty playlist with path, modes and owner through a static field
        // before the service starts, and builds from the four resource arrays.
        // SAVE_AFTER_EXPANDING asks it to save the result, which arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93365.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio93365_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93365/radio_playlist_461289_504518_93365";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio93365_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93365_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93365_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93365_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93365_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh action's progress display, or defers it until the menu exists.
        updateRefreshMenuItem();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the view keeps its
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio93365));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row that savePlaybackState stored, 0 if none was
        // stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The launching intent's track is started in preference to auto-start at track 0. If the
        // service is not connected yet, both flags stay set and onServiceConnected handles them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service stopped or paused on another station starts the requested
                // track; one paused on this playlist is left alone, and autoPlayTrack is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Player settings file that both shuffle and repeat are stored in.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved PLAYLIST_MODE first, then the mode from the local playlist, then from the
     * service, and falls back to SEQUENTIAL when none is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION (nothing fully visible) is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state name and current index go in with the scroll position;
                        // they are skipped without a playlist, while the scroll position is still
                        // written.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and plays a playlist equal to this one; it gates the
     * UI updates and every service broadcast.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a separate grant from Android M on; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
        // manager also counts as a phone.
        boolean hasPhone = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private void updateRefreshMenuItem() {
        // With the menu item present its action view is expanded and nothing is deferred; without
        // it, startProgressWhenReady makes onCreateOptionsMenu do this later.
        boolean hideAction = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            hideAction = false;
        }
        startProgressWhenReady = hideAction;
    }

    /**
     * Collapses the progress display and cancels any deferred start, so a menu created later shows
     * no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Does nothing unless this playlist is the one playing.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the cached view is unknown, i.e. after playTrack or
                // onStop cleared it; broadcasts keep it current otherwise.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String timeString;
                timeString = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                setCurrentTime(timeString);
                if (audioService.isPlaying() &&
                        currentTimeView != null) {
                    // Any queued update is removed before a new one is posted, so repeated
                    // refreshes never run two progress loops at once.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static field before the save intent starts, so
     * the service saves exactly this object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93365.PlaylistManager.action.SAVE", null, this,
                Radio93365_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio93365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93365_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The group id holds the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id holds the row; onContextItemSelected reads both back. The ringtone entry also needs
     * a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system settings page: if writing is now allowed and a request is
        // still pending, it goes on to the storage-permission step; otherwise the pending request
        // is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class receives every result, including this one.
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
        int resId = view.getId();
        // Play hands the playlist to the service and plays its current index (0 without a
        // playlist) with player type 3.
        if (resId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent notificationIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                notificationIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                notificationIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(notificationIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.prev) {
            // Prev and next go to the service when it plays this playlist. Otherwise they only
            // move the local selection and redraw the rows, and with no playlist they show an
            // error toast.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resId == R.id.indicator_shuffle) {
            // Toggles between the two modes, taking the current mode from getShuffleMode so a
            // stored choice counts.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resId == R.id.indicator_repeat) {
            // The switch starts from the playlist's current mode, so each tap moves to the next one.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
            // announced with a toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id is the row position and group id is the action set in onCreateContextMenu; an
        // item id of -1 goes to the base class.
        int index = item.getItemId();
        if (index != -1) {
            int itemId = item.getGroupId();
            Intent intent;
            AudioItem trackItem;
            switch (itemId) {
                // Ringtone, notification and alarm first make sure settings may be written, via
                // the settings page if needed, and then get storage permission before the sound is
                // set.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }


                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }


                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }


                        return true;
                    }
                    break;
                // Shares a plain-text description of the row through any app that handles
                // ACTION_SEND; without a playlist or item only a toast appears.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String description = describeItem(trackItem);
                                // An empty description falls back to "listening to" with the
                                // station colour name for stationIndex.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ThemeColors.getColorName(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Only the item is stored here; showing the progress dialog runs
                            // onPrepareDialog, which starts the detail fetch.
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                            return true;
                        }
                        break;
                    }
                    break;
                // Download then play, for downloadable non-stream items. The play intent is
                // wrapped in a PendingIntent carrying the row index, player type, playlist id,
                // manager prefix and a PendingIntent that reloads this playlist, so the service
                // can start once the file is ready.
                case 11:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // RequestCodes.next() gives each PendingIntent its own request code,
                            // so Android does not merge it with an earlier one whose intent is
                            // equal.
                            int requestCode = RequestCodes.next();

                            String title = trackItem.title;
                            Intent deliveryIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            deliveryIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                            deliveryIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                deliveryIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                            }
                            String playlistManagerPrefix = Radio93365_PlaylistManager.getActionPrefix();
                            deliveryIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                            if (title != null && !title.isEmpty()) {
                                deliveryIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio93365_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            deliveryIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            int flags = 0;
                            PendingIntent pendingDeliveryIntent = PendingIntent.getService(this,
                                    requestCode, deliveryIntent, flags);

                            if (pendingDeliveryIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with the auto-play extras starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri,
                                            false, true, pendingDeliveryIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingDeliveryIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        break;
                    }
                    break;
                // Download only. A live stream is skipped, yet the event still counts as handled.
                case 12:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(trackItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                            return true;
                        }
                        break;
                    }
                    break;
                // Cancelling needs a bound cache service; without one the event just falls through
                // to the final return.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                        break;
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; for any other row the event is still reported handled.
                case 16:
                    boolean paused = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        paused = true;
                    }

                    if (paused) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    boolean stopped = false;
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        stopped = true;
                    }
                    if (stopped) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // Stops playback if the row is the service's current one, and resets the cached
                // progress to 0 when the cache service is bound. The rows redraw after a change.
                case 18:
                    boolean stopCached = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            stopCached = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            stopCached = true;
                        }
                        RecyclerView.Adapter adapter;
                        if (stopCached) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through a bound cache service, otherwise
                // through a DELETE intent to it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class; every case that breaks out of the switch
                // returns true below.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93365_activity_title);

        {
            // The control bar is inflated into the music_controls stub before the buttons are
            // looked up, since they live in that layout; the stub is hidden if inflating yields
            // nothing.
            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.radio_controls);
                viewStub.setInflatedId(View.NO_ID);
                View view = viewStub.inflate();
                if (view == null) {
                    viewStub.setVisibility(View.GONE);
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
        }

        // The list uses a fixed size and a vertical LinearLayoutManager, which savePlaybackState
        // and refreshPlaylistView read.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = ThemeColors.getAccentColor(this);
        }

        boolean isGettingInfo = false;

        // Restores the track-info state, status text and menu flags written by
        // onSaveInstanceState. A saved trackInfoItem means a detail fetch was under way and is
        // redone.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The intent's AutoPlayTrack is read only on a fresh start, so recreation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification, or any recreation, starts nothing by itself.
        autoStartPending = savedInstanceState == null && (! fromNotification);
        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        boolean useCurrentData = Radio93365_PlaylistManager.isLoadingOrExpanding(this);

        if (! useCurrentData) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93365_track_types,
                    R.array.Radio93365_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero when the track-info dialog is being restored or fetched, otherwise one day:
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = showingTrackInfo || isGettingInfo ? 0L : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays and shown immediately.
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                loader.path = "Radio93365/radio_playlist_461289_504518_93365";
                loader = loader.withResources(this, R.array.Radio93365_track_files,
                        R.array.Radio93365_track_titles,
                        R.array.Radio93365_track_descriptions,
                        R.array.Radio93365_track_types);
                loader.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loader.shuffleMode = getShuffleMode();
                loader.repeatMode = Playlist.RepeatMode.OFF;
                loader.ownerClassName = getClass().getName();
                playlist = loader.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the refresh menu flags are set here; after recreation they were
            // already restored from the saved state.
            if (savedInstanceState == null) {
                if (Playlist.isExpandable(this, R.array.Radio93365_track_types,
                        R.array.Radio93365_track_files)) {
                    needRefreshAction = true;
                    playlistExpandable = true;
                }
            }

            // Shows refresh progress if expansion is under way.
            if (Radio93365_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks for the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in infoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position; OK or cancel clears
                // showingTrackInfo.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                builder = new AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark);
                builder.setView(infoView);
                builder.setPositiveButton(android.R.string.ok, clickListener);
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes the
                // cached dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar as an icon; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when the playlist can be expanded; a deferred progress display starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the service reference dropped, so later callbacks find no
        // service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding so the rebuilt list reopens at the
            // same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle items set the mode without a toast and then also pass the event to the base
            // class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    eventHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    eventHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    eventHandled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String trackInfo = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then adds the current item's URI if remote. Without a current track it describes
                // the local current row.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int track = playlist.getCurrentIndex();
                        if (track != -1) {
                            trackInfo = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // With nothing else available the share text names the station colour for
                // stationIndex.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ThemeColors.getColorName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;
            default:
                eventHandled = false;
                break;
        }
        if (!eventHandled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            return superHandled;
        }

        return eventHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are stored every time the screen is paused.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artistHeadingView;
        View artistLineView;
        TextView artistTextView;
        View albumHeadingView;
        View albumLineView;
        TextView albumTextView;
        View yearHeadingView;
        View yearLineView;
        TextView yearTextView;
        View shoutcastHeadingView;
        View shoutcastLineView;
        TextView shoutcastTextView;
        View descriptionHeadingView;
        View descriptionLineView;
        TextView descriptionTextView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs each time the dialog is shown. Each section's heading, divider and text
                // show only when that text is non-empty, and the title falls back to
                // track_has_no_title.
                if (showingTrackInfo && infoView != null) {
                    TextView trackTitleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        trackTitleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    artistHeadingView = infoView.findViewById(R.id.artist_heading);
                    artistLineView = infoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    albumHeadingView = infoView.findViewById(R.id.album_heading);
                    albumLineView = infoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    yearHeadingView = infoView.findViewById(R.id.year_heading);
                    yearLineView = infoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                    descriptionLineView = infoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll is applied after the text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem trackItem = trackInfoItem;
                    // A live stream fetches stream metadata unless its URI matches lastBadUrl;
                    // then it goes straight to the dialog with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        if (isDifferentFromLast(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                    if (badHtml != null) {
                                        // A non-null badHtml is remembered so later requests for
                                        // the matching URI are skipped.
                                        lastBadUrl = badHtml;
                                    }
                                    showTrackInfo(trackItem, result);
                                }
                            };
                            StreamMetadataTask loader = new StreamMetadataTask(listener);
                            infoTask = loader;
                            loader.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem details) {
                                // A file shows its tags, with the item's description, and its
                                // title when the tags hold none.
                                if (details != null) {
                                    if (details.title == null || details.title.length() == 0) {
                                        details.title = trackItem.title;
                                    }
                                    details.description = trackItem.description;
                                }
                                showTrackInfo(details != null ? details : trackItem, ShoutcastInfo.empty());
                            }
                        };
                        // A file in the app's assets is opened by descriptor, inside the
                        // playlist's folder when one is set, e.g. folder "a" and URI "b.mp3" give
                        // "a/b.mp3"; other files are read by URI.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                String assetName = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String filename;
                                if (folder != null && (!"".equals(folder))) {
                                    filename = folder + "/" + assetName;
                                } else {
                                    filename = assetName;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch, e.g. after recreation without a saved item, so the
                    // progress dialog is removed once the current show returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied permission does nothing. A granted one sets the sound for pendingTrackIndex,
        // and the pending state is cleared in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen, the manager's last status decides: an expanded list is
        // expanded again and a saved one is reloaded, at most one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus updateStatus = Radio93365_PlaylistManager.readStatus(this);
            if (updateStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (updateStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        // Marks a retained configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of a fetch still under way is saved, so onCreate restarts it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live dialog's scroll position is read before saving, so a restored dialog reopens
        // where it was.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START action and player type 3, unless a connection
        // exists or a bind is already pending.
        if (! serviceBound) {
            if (! serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only if not already held, so it is never registered twice;
        // onStop unregisters and nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                Radio93365.AudioServiceReceiver receiver = audioServiceReceiver;
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                Radio93365.SetRingtoneReceiver receiver = setRingtoneReceiver;
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                Radio93365.PlaylistManagerReceiver receiver = playlistManagerReceiver;
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        // Brings the title, time and buttons up to date when the service is already connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding the cache service happens on every stop, matching the bind in onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Before stopping, the playlist is saved unless the manager is already saving it.

        if (playlistExpandable) {
            boolean getSavedStatus = Radio93365_PlaylistManager.isSavingOrExpanding(this);
            if (! getSavedStatus) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Views are forgotten so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        // -1 means no swatch: the control bar keeps its background, while the text colour still
        // goes to applyThemeColor, where -1 means the theme colour.
        final int BACKGROUND_COLOR = -1;
        if (toolbarSwatch != BACKGROUND_COLOR) {
            toolbarColor = toolbarSwatch;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and services from it.
         */
        Radio93365 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean cacheChanged = false;
            AudioItem currentItem;
            // Work happens only with both a playlist and a bound cache service; otherwise nothing
            // changes and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean offlineMode = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, rows are compared with an empty
                    // item, so no row counts as playing.
                    currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();


                    int playlistSize = activity.playlist.size();

                    for (int j = 0; j < playlistSize && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A row marked cached loses the mark when caching is off, it has
                                // no file path, or its file is gone.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()) {
                                        cacheFileExists = true;
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()) {
                                        cacheFileExists = true;
                                    }

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued rows start downloading when auto-download is on, except
                                // live streams and rows that cannot be downloaded.
                                if (offlineMode && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)) {
                                    boolean cacheItemPlaying = false;
                                    if (activity.audioService != null) {
                                        if (playlistPlaying) {
                                            if (isPlaying) {
                                                cacheItemPlaying = true;
                                            }
                                        }

                                    }

                                    if (!cacheItemPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }


                            // The current row takes STREAMING or PLAYING from the player, or
                            // PAUSED when paused.
                            if (playlistPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int playlistSize = activity.playlist.size();

                    for (int j = 0; j < playlistSize && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()) {
                                        cacheFileExists = true;
                                    }

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()) {
                                        cacheFileExists = true;
                                    }

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra does not name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                String trackTitle;
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Refreshing the playback UI also restarts the once-a-second progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                }

                // After any state change the rows redraw so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, a title other than
                // that placeholder is cleared instead. Example: stopped with "Song" shown, new
                // text "X" gives "".
                boolean isEmpty = nowPlayingText == null || nowPlayingText.length() == 0;
                if (isEmpty) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                // An error message replaces the title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {


            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {


            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistCurrent;

            if ("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it records whether the
                // service was on the old playlist or on none.
                playlistCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat off and takes the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Radio93365_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the view refresh, and the list is saved again
                    // through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    savePlaylist();

                    // A service that was playing the old list, or had none, now gets the new one.
                    if (playlistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();


                    // A service paused on this playlist restarts the blink, as on connection.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Radio93365_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // The expanded list is not saved here; the expand request already asked the
                    // manager to save it.
                    if (playlistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends whether or not a playlist arrived.
                hideRefreshAction();

            } else if ("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93365.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status is not a PlaylistStatus constant; only an
                    // expansion error ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }

        }
    }
}
