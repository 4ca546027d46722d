/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService from it, keeping the
 * play, pause and time controls in step with the service's local broadcasts. The playlist either
 * comes from Radio93369_PlaylistManager, which loads a saved JSON file or expands the track array
 * resources and answers by broadcast, or is built directly from those resources when it is not
 * expandable. onStart binds the audio and cache services and registers three receivers; onStop
 * undoes each of these, saves the playlist and halts the progress timers. Context menu actions
 * pass through permission checks to SetRingtoneService, to cache commands or to the track info
 * dialogs.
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
 * Serves as the row click, row context menu and button click listener, so the adapter and the
 * control buttons all call back into this one activity, which holds the playback and playlist
 * state below.
 */
public class Radio93369 extends AndromoActivity implements
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        View.OnClickListener {
    private static boolean flag = true;
    // Menu
    private boolean refreshPending;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is true. refreshPending, just above, records a request to expand the refresh item made
     * before the menu existed, and both flags survive recreation through the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * Null until onCreateOptionsMenu runs with refreshNeeded set, and null again when the item is
     * removed, so showRefreshMenu and hideRefreshMenu check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Player controls
    private ImageButton playButton;
    /**
     * Looked up lazily by id in onCreate and updatePlayControls; play and pause are swapped so
     * that only one of the two is visible at a time, while stop stays as laid out.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only hear broadcasts sent through the local manager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True while track info dialog 2 is meant to be shown; cleared by its OK button or by
     * cancelling, saved across recreation, and used in onCreate to load the playlist with no age
     * limit when the dialog was up.
     */
    boolean showingTrackInfo;
    // Context menu
    private boolean allowRingtone = false;
    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is chosen; nothing in this class changes them, so the ringtone, notification and alarm
     * entries stay off and share stays on, and the ringtone entry would also need telephony.
     */
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    // Options menu
    private boolean showShareAction = true;
    // Colors
    int defaultTextColor = -1;
    /**
     * Colour for the control icons and texts; applyToolbarColor replaces it with the theme primary
     * colour or the swatch colour, and when neither is found the initial value here stays in use.
     */
    private int textColor = -536870913;
    /**
     * Derived from textColor by applyToolbarColor through the toolbar theme, with textColor passed
     * as the fallback; it starts equal to textColor.
     */
    private int accentColor = -536870913;
    /**
     * Background colour of the music controls, taken from the toolbar swatch only when its accent
     * colour is not -1.
     */
    private int toolbarColor;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and setupPlaylistView first has both a playlist and a service consumes
     * and clears it, so playback from track 0 is requested once.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is read only
     * when there is no saved state, so a rotation does not start the track again, and it is reset
     * to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and setupPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    // Permissions
    private int pendingPermissionA = -1;
    /**
     * pendingPermissionA holds the request type (1 ringtone, 2 notification, 3 alarm, which is
     * also the permission request code) and this field holds the row position, both carried across
     * the asynchronous permission and settings round trips; -1 in either means nothing is pending,
     * and the two are reset together.
     */
    private int pendingPermissionB = -1;
    // Strings
    private String statusText;
    /**
     * Vertical scroll of the description in dialog 2, read from the live dialog in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScroll;
    /**
     * The six trackInfo strings are the contents of dialog 2: showTrackInfo or the asset failure
     * path fills them, onPrepareDialog copies them into the view, and they are saved in the bundle
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Preferences
    private PlayerType playbackMode = PlayerType.STREAM;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both are the same list, so that index and state are shared, and the playlist manager
     * broadcasts replace it after a load or expand.
     */
    private Playlist playlist;
    /**
     * Each receiver field is non-null only while it is registered, from onStart to onStop, which
     * is what the null checks in both methods rely on.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Taken from the binder's serviceRef on connection and set to null only in onDestroy; most
     * actions check it for null and do nothing without it.
     */
    private AudioService audioService;
    private CacheSession cacheSession;

    /**
     * Set when the cache service connects; several context menu actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * serviceBound and this flag together keep the audio service from being bound twice: onStart
     * binds only when both are false, playTrack binds when not yet bound, and onStop clears both
     * after unbinding.
     */
    private boolean serviceStartRequested = false;

    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    /**
     * Cached title view; playTrack and onStop set it to null because refreshPlaybackUi writes the
     * now-playing text only while this is null, which forces the title to be refreshed.
     */
    private TextView trackTitleView;
    /**
     * Also the view on which progressUpdater is posted and cancelled when no seek bar has been
     * found.
     */
    private TextView timeCurrentView;
    /**
     * Looked up only when a Stopped state arrives and dropped in onStop; while null, progress
     * updates change just the time text.
     */
    private SeekBar seekBar;

    /**
     * Flipped on each progressBlinker tick to alternate the time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Holds the URI of the last stream whose metadata fetch failed; isNewTrackInfo returns false
     * for that URI so the fetch is not tried again, and the value is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track resources; decides whether onCreate loads
     * through the manager or builds the list directly, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Item whose details are being fetched for dialog 2; it is saved under GettingTrackInfo so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Content view of dialog 2, kept from onCreateDialog so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries only a reference to the service, which can yield null, so the
            // steps below check audioService again.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            // Redraws title, time and buttons as soon as the service is known, before the
            // playlists are reconciled.
            refreshPlaybackUi();

            if (audioService != null) {
                // onStop halted the blink, so a service found paused on this playlist restarts it
                // here.
                if (isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that isSameAs ours is adopted, so both sides
                    // share one object and the adapter shows the service's instance; a non-empty
                    // playlist of another kind is left in the service untouched, and an empty or
                    // missing one is replaced by ours. Both hand-over branches set playerType to 3
                    // and turn the service's own auto-play off.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent wins over the generic auto-play
                    // of track 0; both flags are cleared so a second connection callback does not
                    // restart playback. As after a playlist load, auto-play only starts a stopped
                    // service or one paused on another playlist.
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Example: a service paused on this same playlist gives isPaused true and
                    // samePlaylist true, so mayStart is false and the paused track is left alone;
                    // paused on another playlist gives mayStart true and the requested track
                    // starts.
                    final boolean mayStart = audioService.isStopped() ||
                            ((audioService.isPaused() && (samePlaylist == false)));
                    if (autoPlayTrack >= 0) {
                        if (mayStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }

                    else if (autoPlayPending) {
                        if (mayStart) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service comes from the binder's reference; it selects the shared audio_cache.dat
            // file and then gets mergeAndDelete for this activity's own Radio93369_cache.dat, in
            // that order.
            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93369_cache.dat");
        }
    };

    /**
     * Each tick shows the time text when blinkVisible is true, hides it otherwise, and flips the
     * flag, so the time blinks while paused. It is started on Paused, stopped on Stopped, Playing
     * and Preparing, where the time is made visible again, and stopped in onStop.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible == true ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item: the title with whichever of artist, album and year are
     * non-empty in brackets, then the URI for remote items. Example: title Song, artist A, no
     * album and year 1999 give Song (A, 1999). With an empty title only a non-empty URI is used, a
     * null item adds nothing, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            String description = audioItem.title;

            if ((description != null) && (description.length() > 0)) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";

                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // Remote items get their URI appended so the shared text carries the address of
                // the stream.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.uri;
                }

                result = description;
            } else {
                final String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * settingType doubles as the permission request code, so onRequestPermissionsResult can map
     * the code back to a ringtone type, while the row position waits in pendingPermissionB. With
     * the storage permission already granted the tone is set at once; otherwise a rationale dialog
     * or the system request comes first.
     */
    private void requestRingtonePermission(final int settingType, final int item) {
        pendingPermissionA = settingType;
        pendingPermissionB = item;

        if (ContextCompat.checkSelfPermission(Radio93369.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio93369.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // showConfirmDialog gives both buttons this same listener, so
                                // which tells OK from Cancel; only OK goes on to the system
                                // request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93369.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionA);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionA = -1;
                                        pendingPermissionB = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                            }
                        });
            } else {
                // No explanation needed - request the permission
                ActivityCompat.requestPermissions(Radio93369.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingType);
            }
        } else {
            // Permission has already been granted
            switch (settingType) {
                // Same mapping as the context menu groups and the permission result codes: 1
                // ringtone, 2 notification sound, 3 alarm sound.
                case 1:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Permission check is done
            pendingPermissionA = -1;
            pendingPermissionB = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio93369_playlist.json with the given age limit
     * in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist. onCreate passes 0 when track info was showing or
     * being fetched.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93369.PlaylistManager.action.LOAD", null,
                Radio93369.this, Radio93369_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93369_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a fetch: clears the pending task and item, then posts the dialog change to the
     * main-thread handler so it runs on the UI thread whatever thread the listener calls from.
     * Progress dialog 3 is removed before dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = "";
                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";

                    // Listener lines appear only for a real result; the failure paths pass
                    // ShoutcastInfo.empty(), which is compared here by reference.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        final String separator = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title Station and song title X give Station, two line
                            // separators, then X; an empty song title leaves the item title alone.
                            trackInfoTitle = audioItem.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines: status (online when status is non-zero, offline for 0),
                        // current and unique listeners, peak, maximum and bitrate, each from a
                        // formatted string resource.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // The description always comes from the item, whatever the metadata held.
                    trackInfoDescription = audioItem.description;
                    trackInfoScroll = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity playlist and on the service's playlist, which may be
     * the same object, and stores it as PLAYLIST_MODE in the AudioActivity preferences, where
     * getPlaybackMode reads it back first. A toast appears only for a non-empty message; the
     * options menu passes null.
     */
    private void setPlaybackMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before any later read.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes through the service's setter and onto the activity playlist, then is stored
     * as REPEAT_MODE; as in setPlaybackMode, a toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers must switch on which; the cancel
     * listener covers dismissal without a button, such as back.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Play is visible when nothing plays or when the
     * service plays another playlist; example: isPlaying true while the service holds a different
     * list gives playVisible true, so this list can still be started.
     */
    private void updatePlayControls(final boolean isPlaying) {
        final boolean playVisible = !isPlaying || (isPlayingThisPlaylist() == false);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False for null and for the URI recorded in lastBadHtml after a failed metadata fetch; any
     * other URI counts as new.
     */
    private boolean isNewTrackInfo(final String inputHtml) {
        return ((inputHtml != null) && (inputHtml.equals(lastBadHtml) == false));
    }

    /**
     * Needs a connected cache service and a non-empty name; the path comes from the service and
     * the file must exist on disk.
     */
    private boolean cacheFileExists(final String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Used when the app cannot write system settings: on OK it opens the system screen for this
     * package with request code 50, and onActivityResult resumes the ringtone request from the
     * stored pending pair if writing is now allowed. Cancel and dismissal clear the pair.
     */
    private void requestWriteSettingsPermission(final int settingType, final int item) {
        pendingPermissionA = settingType;
        pendingPermissionB = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list neither matches the current playlist nor isSameAs the new one, the method
     * returns without touching the service; with no service list the new one is handed over as it
     * is.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept only when it still points at the item being
                    // played; otherwise the played item is searched in the new list, first as an
                    // object and then by URI, and -1 is used when nothing is playing.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves the new list's current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null and empty text; the toast is created once and reused.
     */
    private void showToast(final String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Radio93369.this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means no colour was given: the primary colour of the toolbar theme is used, and without a
     * theme textColor keeps its previous value. The accent colour is then derived from the same
     * theme, and the icons (tinted with SRC_IN, so only their shape is kept) and the title and
     * time texts take textColor. Called with -1 from onCreate and with the swatch colour from
     * onToolbarSwatchReady.
     */
    private void applyToolbarColor(int highlightColor) {
        if (highlightColor == -1) {
            final int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeID != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeID));
                textColor = highlightColor;
            }
        } else {
            textColor = highlightColor;
        }

        accentColor = textColor;
        final int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeID != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeID), textColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(textColor);
        }

        final TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(textColor);
        }

        final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and, for a ringtone, the device has telephony. Each failure shows
     * a long toast; on success SetRingtoneService receives the item, the playlist folder and the
     * type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int item, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem audioItem = (playlist.isValidIndex(item) ? playlist.getItem(item) : null);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio93369.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).
                                show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio93369.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                                show();
                    } else {
                        final Intent intent = new Intent(Radio93369.this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio93369.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                            show();
                }
            } else {
                Toast.makeText(Radio93369.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(Radio93369.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).
                    show();
        }
    }

    /**
     * Looks the time view up once and caches it; does nothing if the layout has none.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored, since playTrack would pass them on as a track index.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on the activity playlist first so the list handed to the service points at
     * the chosen track. The item comes from the adapter, so without an adapter, an item or a known
     * service nothing happens. startService keeps the service running on its own; it is bound here
     * only if not yet bound, otherwise the UI is refreshed at once.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Radio93369.this,
                    audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi write the new
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position, which onContextItemSelected reads back. An
     * invalid position gets no entries.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (allowRingtone && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (allowNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (allowAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (allowShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Also stores the text in statusText, which survives recreation and is compared with no_track
     * by the broadcast receiver.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Throws for any type but the three RingtoneManager constants; setRingtone is only called with
     * those.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        final int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    // Analytics
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93369_activity_title);
    }

    /**
     * Expands the playlist from the track resources and saves it afterwards.
     */
    private void expandPlaylist() {
        // Builds an expander with the same path and modes as onCreate's direct path, but without
        // the track resources, and places the result in the manager's static slot before starting
        // the service. The array resource ids tell the service what to expand and
        // SAVE_AFTER_EXPANDING asks it to save; the PLAYLIST_EXPANDED broadcast then hides the
        // refresh indicator shown here.
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93369.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93369_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio93369/radio_playlist_461289_504518_93369";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();

        // Make the playlist available to the playlist manager service
        Radio93369_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93369_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93369_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93369_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93369_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93369_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
     * the list position saved by savePlaybackState in this activity's private preferences. The
     * same auto-play rule as in onServiceConnected follows, so whichever call has both a playlist
     * and a service first consumes autoPlayTrack or autoPlayPending.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93369);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int savedListIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                        ((audioService.isPaused() && (samePlaylist == false)))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                        ((audioService.isPaused() && (samePlaylist == false)))) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file holding the shuffle and repeat modes, separate from getPreferences, which holds
     * this activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; otherwise the activity playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        final String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);

        if (savedMode != null) {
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

    /**
     * Saves the first fully visible row, or 0 when there is none (NO_POSITION), together with the
     * playlist's state and index; called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);

            if (activityPrefs != null) {
                final SharedPreferences.Editor editor = activityPrefs.edit();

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
     * True only when a service and a playlist exist and the service holds a list that isSameAs
     * ours; controls and service broadcasts are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * with no phone radio, returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view now, or records refreshPending when the menu has not
     * been created, so onCreateOptionsMenu expands it later.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears any pending expand either way.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when the
     * title view is not yet cached, and a position of -1 shows 0:00. While playing,
     * progressUpdater is scheduled one second later after removing any pending copy, so repeated
     * calls do not stack timers.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // Update the time display
                final int currentProgress = audioService.getPosition();

                if (currentProgress != -1) {
                    setTimeText(TimeFormatter.format(currentProgress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Update the play and pause buttons
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager's static slot and starts a save to
     * Radio93369_playlist.json; the answer arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93369.PlaylistManager.action.SAVE", null,
                Radio93369.this, Radio93369_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93369_playlist.json");
        Radio93369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides whether the parent activity can be reached, with material
        // passed as it stands.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If writing is now allowed
        // and a request is pending, the flow re-enters requestRingtonePermission, which then deals
        // with the storage permission; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionA != -1) && (pendingPermissionB != -1)) {
                    requestRingtonePermission(pendingPermissionA, pendingPermissionB);
                }
            } else {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands the activity playlist to the service and starts its current index, or 0
            // without a playlist; unlike playTrack it does not bind, so it needs a service already
            // known.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, Radio93369.this,
                            audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Radio93369.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio93369.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the request goes to the service; otherwise
                // only the activity playlist's selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, Radio93369.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio93369.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Radio93369.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio93369.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaybackMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaybackMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
                // starts from OFF.
                final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; an id of -1 is left to the
        // superclass.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action. Groups 1 to 3 first check the write-settings permission,
        // then the storage permission, before a tone is set. Groups 14 and 15, and 11 once a
        // download is started, break out to the shared analytics tail; the other handled groups
        // return true directly and unknown groups go to the superclass.
        final int group = item.getGroupId();
        boolean handled = false;

        switch (group) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                return true;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                return true;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                return true;

            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Only stores the item and shows progress dialog 3; onPrepareDialog for
                        // that dialog starts the actual fetch.
                        showDialog(3);
                    }
                }

                return true;

            case 4:
                if (allowShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // describeTrack builds the text; an empty result falls back to the
                            // listening_to string with the colour name of defaultTextColor.
                            String text = describeTrack(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultTextColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Radio93369.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                                    show();
                        }
                    } else {
                        Toast.makeText(Radio93369.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;

            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if ((audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false)) {
                            // Download then play: a play intent for this row, carrying the
                            // playlist id, the manager prefix, the title and a PendingIntent that
                            // reloads the saved playlist, is wrapped as a PendingIntent and handed
                            // to the cache download with auto-play. Each PendingIntent takes its
                            // own RequestCodes.next() value, since PendingIntents with equal
                            // request codes and matching intents would be reused.
                            final int requestCode = RequestCodes.next();

                            final Playlist servicePlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                            if (servicePlaylist != null) {
                                intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                            }

                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio93369_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio93369_PlaylistManager.createLoadIntent(
                                    this, "Radio93369_playlist.json");
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            // With the cache service bound the download goes through it directly;
                            // otherwise an intent starts AudioCacheService with the same URI and
                            // auto-play data.
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                handled = true;
                                break;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }

                return true;

            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Only downloadable items that are not live streams are downloaded; other
                        // items are ignored without a message.
                        if ((audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false)) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                return true;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;

            // Both groups play the row through playTrack, which binds the service if needed.
            case 14:
            case 15:
                playTrack(position);
                handled = true;
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the service's
                // playlist and that playlist is ours; otherwise the selection is ignored.
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(position) == true)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Radio93369.this,
                            audioService.getClass());
                    startService(intent);
                }

                return true;

            case 17:
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(position) == true)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio93369.this,
                            audioService.getClass());
                    startService(intent);
                }

                return true;

            case 18:
                // Resets the row: if it is the current track of this playlist, playback stops and
                // its saved progress is set to 0; another row only has its progress reset, which
                // needs the cache service. The list is redrawn only when something changed.
                if ((audioService != null) &&
                        (playlist != null)) {
                    RecyclerView.Adapter adapter = null;
                    boolean updated = false;

                    if ((playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position) == true)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or by starting the
                        // service with a DELETE intent when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by breaking out of the switch, for handled play and download-and-play
        // actions.
        if (handled) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Order matters: the controls are inflated before the buttons are looked up, the recycler and
     * layout manager exist before setupPlaylistView can run, and saved state is restored before
     * the playlist source is chosen because the choice depends on it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93369_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            final View viewInflated = viewStub.inflate();

            if (viewInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio93369.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio93369.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio93369.this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Taken from the theme once; it feeds the colour name in the fallback share text.
        if (defaultTextColor == -1) {
            defaultTextColor = ThemeColors.getAccentColor(this);
        }

        // Set when the track info dialog was showing or being fetched
        boolean restoringTrackInfo = false;

        // restoringTrackInfo becomes true when dialog 2 was showing or a fetch was under way, and
        // then the playlist is loaded with no age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent activityIntent = getIntent();
        boolean started = false;

        if (activityIntent != null) {
            // Only a fresh creation reads the AutoPlayTrack extra, so recreation does not replay
            // it.
            autoPlayTrack = savedInstanceState == null ?
                    activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            started = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the notification sets fromNotification, so started is true and
        // nothing auto-plays; a recreated activity never auto-plays either.
        autoPlayPending = (savedInstanceState == null) && (started == false);

        // When the manager is idle, an expandable playlist is loaded through it, limited to 24
        // hours normally and to 0 when track info was involved; a fixed playlist is built at once
        // from the array resources and shown.
        if (!Radio93369_PlaylistManager.isLoadingOrExpanding(this)) {
            // 24 x 60 x 60 x 1000 = 86,400,000 milliseconds.
            final long maxAge24Hours = 24L * 60L * 60L * 1000L;

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93369_track_types, R.array.Radio93369_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                final long maxAge = ((!showingTrackInfo && !restoringTrackInfo) ? maxAge24Hours : 0L);
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Radio93369/radio_playlist_461289_504518_93369";

                // withResources gives an expander over the track files, titles, descriptions and
                // types; its modes match those set in expandPlaylist.
                final Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                        R.array.Radio93369_track_files, R.array.Radio93369_track_titles,
                        R.array.Radio93369_track_descriptions, R.array.Radio93369_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaybackMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                setupPlaylistView();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start recomputes expandability, and the refresh indicator is shown while an expand
            // runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93369_track_types, R.array.Radio93369_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio93369_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, adParent);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the theme colours; onToolbarSwatchReady may later call it with a swatch
        // colour.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details and keeps its inflated view for onPrepareDialog; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Inflated without a parent because the dialog supplies its own container.
                final View v = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = v;

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setIcon(R.drawable.ic_note_dark).setView(v).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo so a later save does
                                // not restore the dialog.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();

            case 3: { // getting track info
                final ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling while no task runs does nothing; otherwise the task is
                        // cancelled and its item and the dialog are dropped.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced onto the action bar with its icon when showShareAction is set and
     * removed otherwise. The refresh item is kept only when refreshNeeded, and a refresh requested
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;

        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);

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

            if (refreshPending) {
                showRefreshMenu();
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

        // Show the Ad
        final LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adParent);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the item and service references before the superclass
        // tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Repeat items count as unhandled without a playlist. Shuffle items apply the mode but
        // still report unhandled, so they also reach the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share: {
                String text = "";

                // Share text: the service's now-playing text, unless empty or equal to no_track,
                // plus the URI of a remote current item; without a service track it comes from
                // describeTrack on the playlist's current item, and an empty result falls back to
                // the listening_to string with the colour name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null) {
                        if ((title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isRemote() == true)) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultTextColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the expand replaces the playlist, so
                // setupPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Radio93369.this,
                            audioService.getClass());
                    startService(intent);
                }

                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass; if it declines too, false is returned.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is stored each time the activity leaves the foreground.
        savePlaybackState();
        activityRetained = false;
    }

    /**
     * Runs before each showing. For dialog 2 it copies the stored strings into the view; for
     * dialog 3 it starts the fetch whose result later replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) // track info dialog
        {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, listener info, description) shows
                // its heading, divider line and text only when its string is non-empty; otherwise
                // all three are hidden with GONE so no empty space remains.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout could be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScroll);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)  // getting track info
        {
            // Live streams fetch listener metadata unless their URI is in lastBadHtml, in which
            // case the dialog shows at once without it. Other items read their tags: assets
            // through AssetInfoTask, everything else through StreamInfoTask on the URI.
            final AudioItem audioItem = pendingItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingItem = audioItem;

                        final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastInfo metadata, String badHtml) {
                                // A non-null badHtml is treated as a failure.
                                if (badHtml != null) {
                                    onFailure();
                                    return;
                                }
                                showTrackInfo(audioItem, metadata);
                            }

                            public void onFailure() {
                                // Remember the stream so its metadata is not requested again
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };

                        // The running task is stored so cancelling dialog 3 or destroying the
                        // activity can stop it.
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        // The progress dialog stays up until showTrackInfo removes it.
                        return;
                    }

                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = audioItem;

                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(AudioItem details) {
                        // The file's tags are shown, with the item's description, and its title
                        // when the tags hold none.
                        if (details != null) {
                            if ((details.title == null) || (details.title.length() == 0)) {
                                details.title = audioItem.title;
                            }
                            details.description = audioItem.description;
                        }
                        showTrackInfo((details != null) ? details : audioItem, ShoutcastInfo.empty());
                    }

                    public void onFailure() {

                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                };

                if (audioItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;

                    try {
                        // Example: folder tracks and URI a.mp3 give tracks/a.mp3; with a null or
                        // empty folder the URI is opened as it is.
                        String url = audioItem.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;

                        if ((folder != null) && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }

                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the task receives the opened descriptor.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScroll = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                final StreamInfoTask streamTask = new StreamInfoTask(listener);
                pendingTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on a later pass of the main loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the settingType values from requestRingtonePermission, and
     * pendingPermissionB holds the row. Cancelled requests arrive with empty arrays and are
     * ignored. The pending pair is cleared after every code, including those handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Permission check is done
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads
        // with a 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio93369_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same 86,400,000 ms value as in onCreate.
                final long maxAgeDays = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeDays);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys match those read in onCreate. The description scroll is read from the live dialog
        // only while it is showing, and pendingItem is written only when non-null.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScroll = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScroll);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound on every start and unbound in onStop, so the cache connection follows the visible
        // lifetime.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3; the connection callback then reconciles
        // playlists and handles auto-play.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            final Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already, and onStop unregisters and nulls it, so
        // every start registers each receiver once.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter managerFilter = new IntentFilter("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // Redraws from whatever service reference is already held; the connection callback redraws
        // again once bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Each step undoes one made in onStart or by the running UI: unbind the cache, save an
        // expandable playlist unless the manager is already saving or expanding, cancel the sync
        // task, unbind the audio service, unregister receivers and stop timers.
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;

        if (playlistExpandable && !Radio93369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * An accent of -1 leaves the controls' background as it is; the text colour goes to
     * applyToolbarColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int accentColor, final int textColor) {
        if (accentColor != -1) {
            toolbarColor = accentColor;
            final LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);

            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Empty override, so the superclass's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so it stops on its own
     * once playback ends. It posts on the seek bar when one is cached and on the time view
     * otherwise; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ignores all broadcasts while the service is not playing this playlist. STATE_CHANGED updates
     * buttons, blink, time and title per state and redraws the rows; POSITION_CHANGED updates time
     * and seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Stopped resets seek bar and time, shows play, stops the blink with the time
                    // visible, and blanks the title unless it already says no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayControls(false);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitleText("");
                            }
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayControls(true);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused shows play and starts the blink; the time is left as it was.
                    case Paused:
                        updatePlayControls(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }

                        break;

                    // Preparing shows the new track's text and the pause button, with the time
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        if (progressBlinker != null) {
                            if (timeCurrentView != null) {
                                progressBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so they reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    final int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; while stopped, any other text is blanked unless
                // the title already shows no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                title = "";
                            }
                        }
                    }
                }

                setTrackTitleText(title);
            } else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; a null message leaves the title unchanged.
                final String errorString = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitleText(errorString);
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each cached track's flags with the files on disk and with the service's current
     * playback, on a background thread. activity must be set before execute, since doInBackground
     * reads its fields. The result tells whether anything changed, and onPostExecute then redraws
     * the rows on the UI thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93369 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                final boolean verifyExternalStorage = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Get current playback item
                    final boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is what each
                    // track is compared against.
                    final AudioItem audioItem = (playlistIsCurrent == true ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrentItem = track.isSameAs(audioItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // Example: with cache checking off, verifyExternalStorage is
                                    // false, so the condition is true and every cached flag is
                                    // cleared; with it on, only entries whose file is missing lose
                                    // the flag.
                                    if (!(verifyExternalStorage && activity.cacheFileExists(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry gains the cached flag when its file
                                    // exists and falls back to NONE otherwise; either way the list
                                    // is marked dirty.
                                    if (verifyExternalStorage && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only with auto-download on, and
                                // only if downloadable and not live.
                                if ((autoDownload == true) &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable() == true) && (track.type.isLiveStream() == false)) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // If an item is playing but different from current item, then it has to be stopped
                                    if ((playlistIsCurrent == false) || (isCurrentItem == false)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // Override any stored state with current state
                            if ((playlistIsCurrent == true) && (isCurrentItem == true)) {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves the
                                // stored state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks are made; playback states are left
                    // alone.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            final String uri = track.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (!(verifyExternalStorage && activity.cacheFileExists(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyExternalStorage && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object resultObject) {
            // cacheDirty == true unboxes the Boolean built in doInBackground.
            final Boolean cacheDirty = (Boolean) resultObject;

            if ((isCancelled() == false) &&
                    (cacheDirty == true) &&
                    (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's answers. LOADED and EXPANDED both adopt the playlist from the
     * manager's static slot, with repeat OFF and the stored shuffle mode, sync it with the service
     * and show it; LOADED also saves it and restarts the blink when paused, while EXPANDED hides
     * the refresh indicator. NOT_LOADED starts an expand, and ERROR hides the indicator only for
     * expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the previous list:
                // the service is updated only if it had no list or held the old copy of this one.
                final boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                final Playlist activityPlaylist = Radio93369_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupPlaylistView();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                final Playlist activityPlaylist = Radio93369_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if (!"com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93369.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistStatus constant; loading and saving errors need no action
                // here.
                final String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }

                        case ERROR_SAVING:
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
}
