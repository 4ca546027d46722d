/*
 * Runs a radio screen that lists a playlist of streams or tracks, hands playback to a bound audio
 * service, and mirrors that service's state in play, pause and stop controls, a time display and
 * the list. The playlist is either built here from resource arrays or, when expandable, comes from
 * a background playlist manager that loads a saved JSON copy or expands the resources and reports
 * back by local broadcast. Each copy that arrives is reconciled with the service's own playlist
 * before it is shown. onStart binds the audio and cache services and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so the UI paths check for a null service.
 * Context-menu actions cover track info fetched by background tasks, ringtone setting behind two
 * permission steps, sharing and cache downloads.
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

public class Radio93456 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Ids of the two managed dialogs. DIALOG_TRACK_INFO shows the fetched details.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog, and its onPrepareDialog is what starts the
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It stays
     * apart from the values 1 to 3, because those are reused as request codes for the runtime
     * storage permission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Context-menu group ids. Each entry's item id is the track index, and its group selects the
     * action. The ringtone, notification and alarm ids 1 to 3 are also the request code of the
     * storage permission request, so onRequestPermissionsResult can tell which sound type was
     * asked for.
     */
    private static final int MENU_SET_RINGTONE_GROUP_ID = 1;
    private static final int MENU_SET_NOTIFICATION_GROUP_ID = 2;
    private static final int MENU_SET_ALARM_GROUP_ID = 3;
    private static final int MENU_SHARE_GROUP_ID = 4;
    private static final int MENU_METADATA_GROUP_ID = 6;
    /**
     * Static, so every instance uses the same checker; isParentReachable asks it whether the
     * parent screen can be reached, passing the fixed key material.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Contents of the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation, so a
     * restored dialog shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when results arrive, on cancel, or on destroy. It is saved in the instance state, so a
     * recreated activity still knows a fetch was under way.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    /**
     * The running info fetch, held so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Value the last stream-metadata fetch reported on failure. onPrepareDialog skips a new fetch
     * for a URL equal to it. It is written from the fetch callback, hence volatile.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * clears it. onCreate uses it to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved. onCreate replaces it with the theme accent color, and share
     * messages name that color as a fallback text.
     */
    int appColor = -1;
    private int toolbarBackgroundColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private String statusText;
    private AudioService audioService;
    /**
     * Bind guards. audioServiceBinding is set when a bind is issued and audioServiceBound when the
     * connection arrives, so onStart and playTrack do not issue a second bind while one is
     * pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index from the launching intent, to be played once both the playlist and the service
     * are ready; -1 means none. Whichever of onServiceConnected and refreshPlaylistView runs with
     * both present uses it up.
     */
    private int autoPlayTrack = -1;
    /**
     * Ringtone request held across the permission dialogs: the menu group id (1 to 3) and the
     * track index, both -1 when nothing is pending. Granting, refusing and cancelling all reset
     * them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private PlayerType listenMode = PlayerType.STREAM;
    /**
     * Phase of the blink. The next tick makes the time view visible when this is true and
     * invisible when it is false, then flips it.
     */
    private boolean blinkVisible = false;
    // A reusable toast
    private Toast toast = null;
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created along with the activity on the main thread, so runnables posted here from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * True only for a fresh launch that did not come from the notification. It asks for track 0 to
     * play once the service and the playlist are both ready, and it is cleared after the first
     * attempt.
     */
    private boolean autoPlayOnResume;
    private boolean configurationChanging;
    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) rather than
     * being built straight from resources. It decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action state. refreshMenuItem exists only after the options menu was built with a
     * refresh entry. refreshProgressPending records a progress start that came before that.
     * needRefreshAction decides whether the menu keeps the entry at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    private CacheSession cacheServiceState;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Called when the audio service bind completes. It takes the service, redraws the controls,
     * resumes the blink if this playlist is paused, then reconciles the two playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference taken from the binder may give null; the checks that follow, and
            // refreshPlaybackUi, tolerate that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Playlist handoff. If the service already holds a non-empty playlist that is the
                // same as this one, the activity adopts the service's instance, so both share one
                // current index and state, and the list shows it. If the service holds none, or an
                // empty one, this screen's playlist is handed over. A service playing some other
                // playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes priority over plain auto-play and
                // clears both flags, so a later bind or refresh cannot start playback a second
                // time. As in the list refresh, either starts only when the service is stopped,
                // or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnResume = false;
                    return;
                }
                if (autoPlayOnResume) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnResume = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Cache service binding, made in every onStart and released in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file audio_cache.dat is selected first, and only then is this
            // screen's own file name passed to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93456_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheServiceState together with the binding means no session is kept from
            // the old service instance.
            cacheBound = false;
            cacheServiceState = null;
        }
    };

    // Toggles the visibility of the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skipped until setTimeText has looked up the time view. Each tick alternates the view
            // between visible and invisible, and stopBlinking forces it visible again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once-a-second position loop. Each run reads the service position and shows it as m:ss, with
     * a position of -1 shown as 0:00. It posts itself again only while the service reports
     * playing, so a pause or stop ends the loop on its own.
     */
    private Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // If we have a seekbar, update it along with the time display
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Repeat updates every 1000 msecs, as long as playback is progressing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionTicker, 1000);
                    }
                }
                // Otherwise just update the time display
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. The title comes first, followed by whichever of artist,
     * album and year are non-empty, in parentheses. Remote tracks then get their URI, and the
     * whole text goes through the listening_to format. For example, title Morning with no artist,
     * album Hits and year 1999 gives Morning (Hits, 1999). A track with no title gives only its
     * URI, and a null track gives an empty description.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String artistName = track.artist;
                String albumName = track.album;
                // The year field is what this method shows third, after the artist and the album.
                String genre = track.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                // Now based on which of these we have, format a display string
                if (hasArtist || hasAlbum || hasGenre) {
                    trackDescription = name + " (";
                    if (hasArtist) {
                        trackDescription += artistName;
                        if (hasAlbum) {
                            trackDescription += ", " + albumName;
                        }
                        if (hasGenre) {
                            trackDescription += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        trackDescription += albumName;
                        if (hasGenre) {
                            trackDescription += ", " + genre;
                        }
                    } else if (hasGenre) {
                        trackDescription += genre;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = name;
                }
                // Reached only when the track has a title, so the URI follows the formatted title
                // after a single space.
                if (track.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += track.uri;
                }
            } else {
                // If no name, just the track's location, if any.
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackDescription = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Runs a ringtone request once write-settings access is settled. It records the request first
     * so the permission callbacks can finish it. If storage permission is already granted, it
     * starts the work at once and clears the record. The group id doubles as the permission
     * request code that onRequestPermissionsResult switches on.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog explains the request first. OK issues the permission
                // request. Cancel reaches the same listener with BUTTON_NEGATIVE and, like a
                // back-press cancel, drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93456.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Maps the menu group to its RingtoneManager type. Any other value starts nothing
                // but still clears the pending request.
                case MENU_SET_RINGTONE_GROUP_ID:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION_GROUP_ID:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM_GROUP_ID:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy of this screen's playlist,
     * passing maxAgeMillis as its MAX_AGE_MILLISECS extra. onCreate passes 0 when track info was
     * showing or being fetched. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93456.PlaylistManager.action.LOAD", null, this,
                Radio93456_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93456_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes an info fetch. It clears the task and the pending track at once, so a later
     * instance-state save does not bring back a finished fetch. Then, on the UI thread, it closes
     * the progress dialog, composes the dialog fields and shows DIALOG_TRACK_INFO. result carries
     * the stream status and counts, and tags carries artist, album and year; either may be null.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final AudioItem tags) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String fullTrackDescription;
                    // Use the system's new line character(s)
                    String newLineSep = System.getProperty("line.separator");
                    // The result is compared by reference with ShoutcastInfo.empty(), which the
                    // file paths pass when they have no status to show.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        // Put a blank line between the title and the summary
                        if (result.getSongTitle().length() > 0) {
                            fullTrackDescription = item.title + newLineSep + newLineSep + result.getSongTitle();
                        } else {
                            fullTrackDescription = item.title;
                        }
                        // The title field is set here. From the next line on, the same variable is
                        // reused to build the status block, one line each for: online or offline
                        // (status non-zero or zero), current and unique listeners, peak listeners,
                        // max listeners, and bit rate, joined with the system line separator.
                        trackInfoTitle = fullTrackDescription;
                        // Status...
                        fullTrackDescription = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Current listeners...
                        fullTrackDescription += newLineSep;
                        fullTrackDescription += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        // Peak listeners...
                        fullTrackDescription += newLineSep;
                        fullTrackDescription += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners));
                        // Max listeners...
                        fullTrackDescription += newLineSep;
                        fullTrackDescription += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners));
                        // Bit rate...
                        fullTrackDescription += newLineSep;
                        fullTrackDescription += getString(R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        fullTrackDescription = "";
                    }
                    // Empty strings here hide the matching heading, divider line and value in
                    // onPrepareDialog.
                    trackInfoShoutcast = fullTrackDescription;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts scrolled to the top; only a recreated one
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist. It saves the
     * mode's name under PLAYLIST_MODE for getShuffleMode and for later loads, and toasts message
     * when it is non-empty. The options menu passes null, so no toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat mode. The service, this playlist and the
     * REPEAT_MODE preference all get the new value, and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a two-button confirm dialog. Both buttons share positiveListener, which tells them
     * apart by the which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). cancelListener covers back
     * presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the caller says playing and the service holds this
     * screen's playlist; in every other case play shows. Each button is looked up on first use and
     * then kept.
     */
    private void updatePlayPauseButtons(boolean statePlaying) {
        boolean playing =
                statePlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the service's path for
     * that name points to an existing file.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last failed one. With no failure recorded,
     * every non-null URL counts as new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * First step of a ringtone request on systems that need write-settings access. It records the
     * request, explains why, and on OK opens the system settings screen for this package with
     * request code 50. onActivityResult then checks access again and either continues with
     * setRingtoneWithPermission or drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    // Keeps the playback position of the service's current track when a new copy of the playlist arrives
    private void syncPlaylistPosition(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. At both call sites, playlist already
        // refers to newPlaylist when this runs.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // This branch runs when the service's playlist does not match this one but is the
                // same list. The current index is then carried across. The old index is kept if it
                // still names the service's current item; otherwise that item is looked up in the
                // new copy, first as an item, then by URI. Example: old index 4 now holds another
                // item and the playing item sits at 2 in the new copy, so the new copy's index
                // becomes 2. A result of -1 leaves the new index unchanged.
                if (!oldPlaylist.matches((Object) playlist)) {
                    // A service playing a different list is neither resynced nor given the new
                    // copy.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied over whether or not an index was carried,
                // and then the service takes the new copy. With no old playlist, the service takes
                // the copy straight away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a fast run of messages replaces the shown text rather than queueing
     * separate toasts. Null or empty messages show nothing.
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
     * Tints the controls. A tintColor of -1 takes the primary color of the toolbar theme, and
     * keeps the current tint if that theme attribute is absent; any other value is used as it is.
     * The secondary tint starts equal to the tint and becomes the theme's accent when a toolbar
     * theme exists, with the tint passed as the fallback. Each view is looked up now and skipped
     * when absent.
     */
    private void applyThemeColor(int tintColor) {
        if (tintColor == -1) {
            // Follow the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.tintColor = tintColor;
        }
        secondaryTintColor = this.tintColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTintColor = ThemeUtils.getAccentColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), this.tintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.tintColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and, for the ringtone type only, a device with a phone. The first check that fails shows a
     * long toast naming the cause. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean haveMedia = Environment.MEDIA_MOUNTED.equals(state);
        if (haveMedia) {
            if (playlist != null) {
                AudioItem itemAudioTrack = null;
                if (playlist.isValidIndex(index)) {
                    itemAudioTrack = playlist.getItem(index);
                }
                if (itemAudioTrack != null) {
                    // We should not try to set live streams as ringtones or notifications.
                    if (itemAudioTrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneCapable = isPhoneCapable();
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type needs a phone.
                        if (!isPhoneCapable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", itemAudioTrack);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use. Until the controls exist, the text is simply dropped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Starts playback of one track. It makes the track the playlist's current index, hands the
     * playlist to the service and sends the play action with the index. trackTitleView is nulled
     * so the next refreshPlaybackUi rewrites the title. Without a bound service, it binds with the
     * same intent and leaves the UI refresh to onServiceConnected. Nothing is sent when the
     * adapter has no item at that index or the service is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Make sure the player type is radio
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Also keeps the title in statusText, which is saved in the instance state and tested by the
     * Stopped and text-changed handlers.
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

    /**
     * Display name for a RingtoneManager type. Only the ringtone, notification and alarm types are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Re-expands the playlist from the resource arrays. The expander's playlist is published
     * through setCurrentPlaylist before the EXPAND request goes out. The request carries the
     * resource ids of files, titles, descriptions and types, the JSON file name, and a
     * save-after-expanding flag. The refresh indicator starts now and stops on a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93456.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93456_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93456/radio_playlist_461289_504518_93456";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93456_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93456_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93456_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93456_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93456_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93456_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist. On the first call it creates the adapter; after that it swaps
     * the playlist into the existing adapter. It then scrolls to the list position saved by
     * savePlaybackState, or 0 if none. With a service bound, it also handles pending auto-play the
     * same way onServiceConnected does, so auto-play runs on whichever of the two events comes
     * second.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93456));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different playlist. A pause of this same playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing is started, and autoPlayOnResume is already
                // false.
                if (!autoPlayOnResume) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnResume = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices. It is separate from the
     * activity's own getPreferences file, which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Enum.valueOf throws IllegalArgumentException if the saved text names no ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row into the activity's preferences, for refreshPlaylistView
     * to scroll back to; when no row is fully visible (-1), it saves 0. The playlist's playback
     * state name and current index are saved with it. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * The service counts as playing this screen only when its playlist is the same as this one;
     * the broadcast receiver and the prev and next buttons are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time view visible, whatever phase the blink stopped in.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Write-settings access is a runtime question only from API 23 on; older systems always report
     * true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE marks a device without a
     * phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view to show progress. If the menu item does not exist yet, the
     * request is kept in refreshProgressPending, which onCreateOptionsMenu acts on and the
     * instance state preserves.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item isn't available yet; start once it is
            pending = true;
        }
        refreshProgressPending = pending;
    }

    /**
     * Looks up the seek bar if needed, then zeroes it along with the time text. Used when playback
     * stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Redraws the controls from the service, but only when the service is playing this screen's
     * playlist. The title is written only while trackTitleView is null: after playTrack or onStop
     * clear it, the next call sets the title, and later calls leave broadcast updates alone. The
     * position shows as m:ss, or 0:00 for -1, and the play and pause buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the once-a-second position loop on the time view, after removing a
                    // pending one so only one loop runs.
                    timeCurrentView.removeCallbacks(positionTicker);
                    timeCurrentView.postDelayed(positionTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to write the JSON file. The
     * manager answers with a PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93456.PlaylistManager.action.SAVE", null, this,
                Radio93456_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93456_playlist.json");
        Radio93456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A list tap plays that row; a negative index is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a row. Every entry carries the row index as its item id, and its
     * group names the action that onContextItemSelected decodes. The info entry needs a real item.
     * The ringtone entry also needs a device with a phone, and the other entries follow their
     * enable flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // Title the menu with the track title, if it has one
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_METADATA_GROUP_ID, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && isPhoneCapable()) {
                menu.add(MENU_SET_RINGTONE_GROUP_ID, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(MENU_SET_NOTIFICATION_GROUP_ID, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(MENU_SET_ALARM_GROUP_ID, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(MENU_SHARE_GROUP_ID, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93456_activity_title);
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
     * Back from the write-settings screen. If access is now granted and a request is still
     * pending, the request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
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
     * Handles the control bar. Play, pause and stop are sent to the service as start-service
     * intents and need a bound service. Prev and next go to the service only while it plays this
     * playlist; otherwise they just move the playlist's selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Make sure the player type is radio
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist, start at position 0
                    int startTrack = 0;
                    if (playlist != null) {
                        // Starting from the playlist's current index plays the selected row, which
                        // prev and next may have moved while playback was stopped.
                        startTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Forward the pause to the audio service
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                // Forward the stop to the audio service
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing yet, so just move the selection
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Not playing yet, so just move the selection
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // repeatMode starts from the playlist's current mode, so each tap moves to the next.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist, the first tap goes to ONE_TRACK.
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

    /**
     * Runs a context-menu action. The item id is the track index and the group selects the action;
     * group 6 opens the info dialog, and the switch handles the rest. A labelled break menuGroups
     * leaves the whole switch and ends at the final return true. A plain break inside the inner
     * switch instead falls through to the analytics calls before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_METADATA_GROUP_ID) {
                Intent shareIntent = null;
                boolean cacheChanged = false;
                menuGroups:
                switch (groupId) {
                    // Ringtone, notification and alarm share one flow. With write-settings access,
                    // they go straight to the storage permission step; without it, they ask for
                    // write-settings access first. A disabled option falls out of the switch and
                    // still returns true.
                    case MENU_SET_RINGTONE_GROUP_ID:
                        if (ringtoneOptionEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(MENU_SET_RINGTONE_GROUP_ID, index);
                                return true;
                            }
                            requestWriteSettingsPermission(MENU_SET_RINGTONE_GROUP_ID, index);
                            return true;
                        }
                        break;
                    case MENU_SET_NOTIFICATION_GROUP_ID:
                        if (notificationOptionEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(MENU_SET_NOTIFICATION_GROUP_ID, index);
                                return true;
                            }
                            requestWriteSettingsPermission(MENU_SET_NOTIFICATION_GROUP_ID, index);
                            return true;
                        }
                        break;
                    case MENU_SET_ALARM_GROUP_ID:
                        if (alarmOptionEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(MENU_SET_ALARM_GROUP_ID, index);
                                return true;
                            }
                            requestWriteSettingsPermission(MENU_SET_ALARM_GROUP_ID, index);
                            return true;
                        }
                        break;
                    // Shares the row's description as plain text with ACTION_SEND. An empty
                    // description falls back to naming the app color.
                    case MENU_SHARE_GROUP_ID:
                        if (shareOptionEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String message = describeTrack(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, ThemeColors.getColorName(this, appColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads a downloadable, non-live track and then plays it.
                            // Two PendingIntents are built with fresh request codes from
                            // RequestCodes.next(). One reloads the playlist file. The other wraps
                            // a play intent carrying the index, player type 3, the playlist id and
                            // the title. A bound cache service starts the download directly;
                            // otherwise a DOWNLOAD intent carries that same play intent.
                            case 11:
                                // Download the track, then play it once it is cached
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        int playIntentId = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String trackTitle = audioItem.title;
                                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio93456_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE",
                                                    trackTitle);
                                        }
                                        Intent loadIntent = Radio93456_PlaylistManager.createLoadIntent(this,
                                                "Radio93456_playlist.json");
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }
                                            Intent downloadIntent =
                                                    new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                                    autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Group 12 downloads without playing, either through the bound service
                            // or with a DOWNLOAD intent whose AUTOPLAY extra is false. Group 13,
                            // below, cancels a download and needs the bound cache service.
                            case 12:
                                // Download the track without playing it
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Groups 14 and 15 both play the row. Groups 16 and 17 pause and stop,
                            // but only when the row is the current track of the playlist the
                            // service holds; otherwise nothing is sent.
                            case 14:
                            case 15:
                                playTrack(index);
                                break;
                            case 16:
                                // Pause, if this is the current track
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                // Stop, if this is the current track
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 zeroes the cached progress of the row's URL. If the row is
                            // the current track of the service's playlist, playback is stopped
                            // first, even when the cache service is unbound. The list redraws only
                            // when something changed.
                            case 18:
                                // Reset the cache progress of the track
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                                        }
                                        cacheChanged = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                                        cacheChanged = true;
                                    }
                                    if (cacheChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the row's cached file, either directly or through a
                            // DELETE intent.
                            case 19:
                                // Delete the cached copy of the track
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(index);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Info entry: only the pending track is set here. showDialog then leads to
                // onPrepareDialog, which starts the right fetch task for that track.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen. The controls layout is inflated into its stub before the buttons are
     * looked up. The recycler view from the content layout is used without a null check. The saved
     * state restores dialog text, title and refresh flags before the playlist is loaded, so the
     * load can see whether track info was in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93456_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With NO_ID as the inflated id, the inflated layout keeps its own root id.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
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
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = ThemeColors.getAccentColor(this);
        }
        // Whether track info was being shown or fetched before the restart
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing, or a fetch was
        // pending, at the time the activity was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's track is honoured only on a fresh start. A recreation carries
            // the same intent and would otherwise play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launches auto-play. Launches from the notification, and recreations, do not.
        autoPlayOnResume = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded through it, while a fixed
        // playlist is built right here from the resource arrays and shown at once. While the
        // manager is busy, its result will arrive by broadcast, so only the flags are set here,
        // and the refresh indicator starts if the manager is expanding.
        if (!Radio93456_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(Radio93456.this,
                            R.array.Radio93456_track_types,
                            R.array.Radio93456_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day, unless track info was being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio93456.this);
                expander.path = "Radio93456/radio_playlist_461289_504518_93456";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio93456_track_files,
                        R.array.Radio93456_track_titles,
                        R.array.Radio93456_track_descriptions,
                        R.array.Radio93456_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a recreation, these flags already came from the instance state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio93456.this,
                        R.array.Radio93456_track_types,
                        R.array.Radio93456_track_files);
            }
            if (Radio93456_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Radio93456.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // With -1, the tint follows the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view; OK and cancel
     * both clear showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // If the user cancels, terminate the task immediately.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is either forced into the toolbar with its icon,
     * or removed. The refresh item stays only when needRefreshAction is set, and keeping it also
     * starts any progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only show the Refresh button if we have something to actually do
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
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
        AdManager.loadContentAd(Radio93456.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a fetch that is still running and drops the pending track and the service reference.
     * The service binding itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items. idMatches says whether this class handled the item; unhandled
     * items go to the superclass. The refresh action saves the list position before expanding the
     * playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean idMatches;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                idMatches = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                idMatches = true;
                break;
            // The repeat items need a playlist; without one, the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    idMatches = true;
                    break;
                }
                idMatches = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    idMatches = true;
                    break;
                }
                idMatches = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    idMatches = true;
                    break;
                }
                idMatches = false;
                break;
            // Builds the share text. While the service has a current track, the text is the
            // now-playing text in the listening_to format (skipped when it equals the no-track
            // text), plus the URI of a remote track. For a remote stream whose now-playing text is
            // Jazz FM, that gives the formatted text, a space, and the stream URI. Otherwise the
            // text describes the playlist's current item. An empty message falls back to the app
            // color name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleSourceString = audioService.getNowPlayingText();
                    if (titleSourceString != null && titleSourceString.length() > 0 &&
                            !titleSourceString.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleSourceString);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getColorName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                idMatches = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                idMatches = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                idMatches = false;
                break;
            case R.id.stop:
                // Forward the stop to the audio service
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                idMatches = true;
                break;
            default:
                idMatches = false;
                break;
        }
        if (!idMatches) {
            // If we don't handle it, let the superclass handle it
            boolean returnResult = super.onOptionsItemSelected(item);
            if (returnResult) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position on every pause, so a recreation or a return scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Fills a managed dialog just before it shows. For the info dialog, each field's heading,
     * divider line and value show only when its text is non-empty. For the progress dialog, this
     * is where the fetch starts, so every showDialog of it starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the no-title text instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View labelView;
                    View lineView;
                    TextView valueView;
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The scroll is posted, so the new text is laid out before the view
                            // scrolls to the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the previous scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by track kind. A live stream fetches stream metadata, unless its
            // URL failed last time, in which case the info dialog opens at once without status. An
            // asset track reads tags from the asset file, and any other track reads tags from its
            // URI.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Don't retry a URL that failed last time
                        if (isNewFailedUrl(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                    // A failed fetch reports a value that becomes lastFailedUrl,
                                    // and the next request for that URL then skips the fetch.
                                    if (badHtml != null) {
                                        lastFailedUrl = badHtml;
                                    }
                                    showTrackInfo(audioItem, result, null);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(audioItem.uri);
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                        return;
                    }
                    pendingTrack = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem tags) {
                            // Files have no status page: the item's own title and description are shown,
                            // with the tags' artist, album and year.
                            showTrackInfo(audioItem, ShoutcastInfo.empty(), tags);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String audioPath = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // When the playlist folder is set, it prefixes the asset path: folder
                            // radio with file a.mp3 opens radio/a.mp3.
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + audioPath : audioPath;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask fileTask = new StreamInfoTask(listener);
                    metadataTask = fileTask;
                    fileTask.execute(audioItem.uri);
                    return;
                }
                // With no pending track there is nothing to fetch, and the progress dialog is
                // removed on the next pass of the UI loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission result. The request code is the menu group (1 to 3) stored at request
     * time, so each case maps to its RingtoneManager type and uses the pending track index. An
     * empty grantResults means the request was interrupted. In every case, the pending request is
     * cleared afterward.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE_GROUP_ID: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_SET_NOTIFICATION_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_SET_ALARM_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped: for an expandable playlist, this refreshes the ad and asks the
     * manager for its status. A playlist last expanded is expanded again; one last saved is
     * reloaded with the same one-day age limit, 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93456_PlaylistManager.getStatus(Radio93456.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch track, the last failed URL, the dialog
     * state and text, the title, and the refresh flags. The scroll offset is read from the live
     * dialog only while it is showing. Otherwise the key is left out, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Also save the track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects the screen on every start. It reads the listen mode, binds the audio service unless
     * a bind is done or pending, binds the cache service, and registers the three local receivers,
     * each only if not already registered. Finally it redraws the controls, which does nothing
     * until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        listenMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The START action carries player type 3, as the play intents do.
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Listen for AudioService broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        // Also listen for ringtone setting
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, and cancels a cache sync. It unbinds both services, then unregisters and nulls
     * the receivers so onStart registers fresh ones. It also stops the position loop, the blink
     * and the refresh indicator.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio93456_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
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
        // The loop restarts through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionTicker);
        }
        stopBlinking();
        // Clearing the cached views makes the next refresh look them up again and rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Receives toolbar swatch colors. A background color other than -1 also colors the controls
     * bar. The title color becomes the tint, where -1 means follow the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleColor) {
        if (swatchBackgroundColor != -1) {
            // Put the toolbar color into the controls background
            toolbarBackgroundColor = swatchBackgroundColor;
            LinearLayout rootView = (LinearLayout) findViewById(R.id.music_controls);
            if (rootView != null) {
                rootView.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColor(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED both install the manager's current
     * playlist with repeat OFF and the saved shuffle mode, carry the service's position across,
     * and redraw the list; LOADED also saves the playlist and refreshes the controls. NOT_LOADED
     * triggers an expansion. EXPANDED, and an ERROR_EXPANDING status, stop the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. The new copy is attached only when the service had no playlist or was
                // using this screen's list.
                boolean attachPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Each loaded playlist gets repeat OFF and the shuffle from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio93456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistPosition(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio93456_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistPosition(playlist);
                    refreshPlaylistView();
                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stop the refresh indicator even if no playlist arrived
                stopRefreshProgress();
            } else if (!"com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93456.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into control updates. State changes switch the buttons, blink and
     * progress. Position updates set the seek bar and time, text changes set the title, and errors
     * replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts unless the service is playing this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String phase = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                switch (AudioService.PlaybackState.valueOf(phase)) {
                    // Preparing already shows the pause button and a zero time, before any sound
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title, unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change, so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra
                        ("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track text. Text arriving after a stop blanks
                // the title instead, unless the title already shows the no-track text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Clear the title once playback has stopped
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of the playlist items in line with the cached files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread over every playlist row the cache service knows. It
         * reconciles the cached flag with the files on disk and the caching setting, starts queued
         * downloads, and moves play-related states to match the service. It returns whether
         * anything changed, for onPostExecute. A cancel stops the loop at the next row.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updatedView = false;
            if (playlist != null && audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = nowPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioTrack = playlist.getItem(i);
                        if (audioTrack == null) {
                            continue;
                        }
                        String audioUrl = audioTrack.uri;
                        boolean isCurrentTrack = audioTrack.isSameAs(currentTrack);
                        // A cached flag whose file is gone, or with caching off, gets cleared. A
                        // DOWNLOADED row without the flag gets it set when the file exists and
                        // caching is on; otherwise its state resets to NONE.
                        if (audioCacheService.hasItem(audioUrl)) {
                            CacheItem itemStatus = audioCacheService.getItem(audioUrl);
                            if (itemStatus.cached) {
                                if (!(keepFiles && cachedFileExists(audioUrl))) {
                                    audioCacheService.setItemFlag(audioUrl, false);
                                    updatedView = true;
                                }
                            } else if (itemStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && cachedFileExists(audioUrl)) {
                                    audioCacheService.setItemFlag(audioUrl, true);
                                } else {
                                    audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                updatedView = true;
                            }
                            CacheItem.CacheState itemState = itemStatus.state;
                            // With auto-download on, a QUEUED row starts downloading if it is
                            // downloadable and not a live stream. A row marked PLAYING or
                            // STREAMING that is no longer the service's current track becomes
                            // STOPPED.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                    audioCacheService.downloadFile(audioTrack.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) && (!nowPlaying || !isCurrentTrack)) {
                                audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                updatedView = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and is left unchanged in any other state.
                        if (nowPlaying && isCurrentTrack) {
                            CacheItem.CacheState playState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setItemStatus(audioUrl, playState);
                            updatedView = true;
                        }
                    }
                } else {
                    // Without a service, only the flag reconciliation runs, the same way as in the
                    // branch above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioTrack = playlist.getItem(i);
                        if (audioTrack == null) {
                            continue;
                        }
                        String audioUrl = audioTrack.uri;
                        if (audioCacheService.hasItem(audioUrl)) {
                            CacheItem itemStatus = audioCacheService.getItem(audioUrl);
                            if (itemStatus.cached) {
                                if (keepFiles && cachedFileExists(audioUrl)) {
                                    continue;
                                }
                                audioCacheService.setItemFlag(audioUrl, false);
                            } else {
                                if (itemStatus.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFiles && cachedFileExists(audioUrl)) {
                                    audioCacheService.setItemFlag(audioUrl, true);
                                } else {
                                    audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            updatedView = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return new Boolean(updatedView);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the UI thread, only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object resultBox) {
            Boolean updatedView = (Boolean) resultBox;
            if (!isCancelled() && updatedView && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
