/*
 * Runs a radio station screen that lists the playlist in a RecyclerView and drives playback
 * through a bound AudioService, with downloads and cache records kept by a bound
 * AudioCacheService. The playlist either comes from Radio93384_PlaylistManager service requests,
 * whose results arrive as local broadcasts handled by PlaylistManagerReceiver, or is built
 * directly from resource arrays in onCreate. Either way it ends up in updateAdapter and, when
 * bound, in the audio service. Playback state reaches the controls through AudioServiceReceiver
 * broadcasts and a one-second polling runnable that runs while playing. onStart binds the services
 * and registers the receivers, and onStop unbinds and unregisters them, so service-driven UI work
 * only happens between those calls. Ringtone, notification and alarm requests pass through a
 * write-settings step and a storage permission step, and the request is kept in pendingRequestType
 * and pendingRequestIndex across those callbacks.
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

public class Radio93384
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Created once in the static initializer below; isParentReachable is its only user in this
     * class.
     */
    private static AndromoActivity.ParentChecker themeHelper;
    private static boolean logEnabled = true;

    static
    {
        themeHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Toolbar swatch background colour, stored only when onToolbarSwatchReady receives something
     * other than -1, and painted onto the music_controls layout.
     */
    private int swatchColor;

    // list (view) objects
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so updateAdapter can scroll to the saved "listIndex" row and
     * savePlaybackState can read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh creation only;
     * -1 means none. The first of updateAdapter or onServiceConnected to find both a playlist and
     * a service plays it, then resets it to -1.
     */
    private int autoPlayTrack;
    private CacheSession pendingTask;
    /**
     * Display rotation read in onCreate; stays -1 if the default display is not available.
     */
    private int rotation;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is meant to be up. showTrackInfo sets it, the OK button and
     * cancel clear it, and it is saved under "ShowingTrackInfo"; a restored true value makes
     * onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * These strings are the text of the track info dialog. showTrackInfo fills them and they are
     * saved and restored through the bundle, so the dialog can be redrawn after recreation without
     * a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) is shown.
     * onPrepareDialog reads it to start the lookup; it is cleared when the lookup ends or is
     * cancelled, and saved under "GettingTrackInfo" while set.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose metadata lookup came back null or empty. isNewHtml
     * compares against it, so asking again for the same stream skips the network and shows the
     * dialog with no stream details.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the dialog's scroll view: saved in onSaveInstanceState, applied by
     * onPrepareDialog, reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Cancelled and cleared in onStop when set.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // status flags
    private boolean autoPlayPending;
    /**
     * Accent colour; -1 means not resolved yet, and onCreate fills it in. Its colour name is used
     * as the share text when there is nothing better to describe.
     */
    int themeColor = -1;
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * Asks for the refresh progress to be shown once the refresh menu item exists.
     * showRefreshProgress sets it when the menu is not built yet, and onCreateOptionsMenu acts on
     * it; it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; true whenever the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this station's resource arrays; it decides whether the
     * playlist is loaded, saved and refreshed through the playlist manager or built directly.
     */
    private boolean playlistExpandable;

    /**
     * These four flags decide which context menu entries appear and whether onContextItemSelected
     * acts on them. The constructor turns sharing on and the other three off.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Obtained from the binder in playerConnection; null until the first connection and again
     * after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and compared against the no_track string.
     */
    private String statusText;

    private TextView currentTimeView;
    /**
     * Phase of the paused blink: the blink runnable applies VISIBLE when true, INVISIBLE when
     * false, then flips it.
     */
    private boolean timeVisible;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast;

    /**
     * Tint for the control icons and text; applyThemeColors replaces the constructor's starting
     * value.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It also serves as
     * the runtime permission request code, which is how onRequestPermissionsResult knows which
     * sound type to set.
     */
    private int pendingRequestType;

    /**
     * List position of the pending sound request, -1 when none; read when a permission callback
     * resumes the request.
     */
    private int pendingRequestIndex;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound;

    /**
     * Set as soon as a bind to the audio service is asked for, so onStart does not bind a second
     * time before the connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean bindRequested;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler;
    private BlinkTimer blinkController;
    private Runnable progressUpdater;
    /**
     * Connection to the audio service. On connect it updates the controls, settles which playlist
     * object the service and the activity share, and consumes any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service; the
            // result may be null if that reference is empty, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs first so the title, time and buttons reflect the service before the playlist is
            // handed over.
            refreshPlaybackUi();

            // A service already paused on this list starts the elapsed-time blink at once, since
            // no Paused broadcast will come for a pause that happened before binding.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // If the service already holds a non-empty list with the same identity, the activity
            // adopts the service's object so both share one current index and state. Otherwise the
            // activity's list is given to the service.
            if (playlist != null && audioService != null) {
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
                // A specific track from the launch intent wins over the generic auto-play of track
                // 0. Both pending flags are cleared so a later reconnect does not start playback
                // again. As in the list refresh, only a stopped service, or one paused on a
                // different list, is started.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // A service playing anything, or paused on this very list, is left alone.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it picks the cache data file and merges the
     * older per-screen cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            String cacheFile = "audio_cache.dat";
            audioCacheService.selectFile(cacheFile);

            String cacheOldFile = "Radio93384_cache.dat";
            // Passed only after selectFile has named the current file, so the merge has a target.
            audioCacheService.mergeAndDelete(cacheOldFile);
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // The pending cache task is dropped together with the connection.
            pendingTask = null;
        }

    };

    /**
     * Sets the -1 sentinels, starting colours and the permission flags, and creates the handler
     * plus the blink and progress runnables, which all need the activity instance.
     */
    public Radio93384()
    {
        pendingRequestType = -1;
        pendingRequestIndex = -1;

        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        timeVisible = false;
        handler = new Handler();
        autoPlayTrack = -1;
        rotation = -1;
        // toggles the elapsed time on and off while paused
        blinkController = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView == null) {
                    return;
                } else {
                    TextView timeView = currentTimeView;
                    int visibility;
                    if (timeVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    boolean visible;
                    if (timeVisible) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                    timeVisible = visible;
                    return;
                }
            }
        });
        // Polls the service position about once a second. It reschedules itself only while the
        // service reports playing, so pausing or stopping ends the chain by itself;
        // refreshPlaybackUi restarts it. A position of -1 is shown as "0:00".
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    int position;
                    if (seekBar != null) {
                        position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // The chain is kept on whichever view is in use; onStop and
                            // refreshPlaybackUi remove callbacks only from currentTimeView.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text from an item. Title, artist "A", album "B" and year "1999" give "Title (A,
     * B, 1999)"; only the year gives "Title (1999)"; no details give "Title". A remote item gets a
     * space and its uri appended. An item without a title falls back to its uri alone. The result
     * is put into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            String details = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            if (hasArtist || hasAlbum || hasYear) {
                details = details + " (";
                if (hasArtist) {
                    details = details + artist;
                    if (hasAlbum) {
                        details = details + ", " + album;
                    }
                    if (hasYear) {
                        details = details + ", " + year;
                        description = details;
                    } else {
                        description = details;
                    }
                } else if (hasAlbum) {
                    // No artist: the album opens the brackets, so "Title (B, 1999)".
                    details = details + album;
                    if (hasYear) {
                        details = details + ", " + year;
                        description = details;
                    } else {
                        description = details;
                    }
                } else {
                    // Only the year is present here, since at least one of the three flags was
                    // true.
                    description = details;
                    if (hasYear) {
                        details = details + year;
                        description = details;
                    }
                }
                description += ")";
            } else {
                description = details;
            }
            if (item.isRemote()) {
                String prefix = description;
                if (description.length() > 0) {
                    prefix = description + " ";
                }
                description = prefix + item.uri;
            }
        } else {
            // No usable title: the description is the uri alone, or stays empty when the uri is
            // empty too.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of a sound request, after write settings are allowed. A return value of 0 from
     * checkSelfPermission is PackageManager.PERMISSION_GRANTED. Without the storage permission it
     * either explains first or asks directly, and the answer comes back in
     * onRequestPermissionsResult with the request type as the code.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener. Only the positive
                                // button continues, with the stored type as the request code so
                                // onRequestPermissionsResult can tell the three sound types apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93384.this, new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
            return;
        } else {
            // Already granted: request types map to sound types 1 ringtone, 2 notification and 4
            // alarm, the same values getRingtoneTypeName accepts, so type 3 must never reach
            // setRingtoneForItem unconverted.
            switch (type) {
                case 1:
                    setRingtoneForItem(index, 1);
                    break;
                case 2:
                    setRingtoneForItem(index, 2);
                    break;
                case 3:
                    setRingtoneForItem(index, 4);
                    break;
                default:
                    break;
            }
            // The request is finished, so the sentinels go back to -1 and a later permission
            // callback cannot replay it.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAge milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver rebuild the list from resources. onCreate and
     * onRestart pass 86400000, one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93384.PlaylistManager.action.LOAD",
                null, this, Radio93384_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93384_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when an info lookup finishes. It clears the lookup state, then on the handler closes
     * the progress dialog, fills the trackInfo fields and opens the info dialog, whose content
     * onPrepareDialog sets from those fields.
     */
    private void showTrackInfo(final AudioItem audioitem, final ShoutcastInfo trackresult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Stream statistics are shown only for a non-null result that is not the
                    // shared empty instance; the check is by identity.
                    if (trackresult != null && trackresult != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream reporting "Song X" under an item titled "Station" gives
                        // "Station", two line separators, then "Song X".
                        if (trackresult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioitem.title + lineSeparator + lineSeparator + trackresult.getSongTitle();
                        } else {
                            trackInfoTitle = audioitem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero status counts as online; the lines that follow are listener
                        // counts, peak, maximum and bitrate, one per line with no separator after
                        // the last.
                        String text = getString(trackresult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        builder = builder.append(text).append(lineSeparator);
                        text = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackresult.currentListeners), Integer.valueOf(trackresult.uniqueListeners));
                        builder = builder.append(text).append(lineSeparator);
                        text = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackresult.peakListeners));
                        builder = builder.append(text).append(lineSeparator);
                        text = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackresult.maxListeners));
                        builder = builder.append(text).append(lineSeparator);
                        text = getString(R.string.metadata_bitrate, Integer.valueOf(trackresult.bitrate));
                        text = builder.append(text).toString();
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoArtist = audioitem.artist;
                    trackInfoAlbum = audioitem.album;
                    trackInfoYear = audioitem.year;
                    trackInfoDescription = audioitem.description;
                    // A new result always opens at the top of the scroll view; only recreation
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); a back press or outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, 
                clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist is this one; any
     * other case shows play. 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the two takes
     * space. Buttons are looked up lazily because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            View playView = playButton;
            int playVisibility;
            if (showPause)
                playVisibility = 8;
            else
                playVisibility = 0;
            playView.setVisibility(playVisibility);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            View pauseView = pauseButton;
            int pauseVisibility;
            if (showPause)
                pauseVisibility = 0;
            else
                pauseVisibility = 8;
            pauseView.setVisibility(pauseVisibility);
        }
    }

    /**
     * False for a null uri and for the uri whose metadata lookup last failed; true for any other
     * uri.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service to map the uri to a local path; without it, or for an empty
     * uri, the answer is false without touching the file system.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the activity's playlist field to the new list before calling, so the matches
        // check compares the service's list with that new list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list does not match, the new list is used only if it is the
                // same playlist by identity; otherwise the method returns and the service keeps
                // its own list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by uri, and a result of -1 leaves the new list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * First step of a sound request when the app may not change system settings. OK opens the
     * system write-settings screen for this package with request code 50; onActivityResult then
     * continues with the stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }


    /**
     * Null or empty messages are ignored; the toast is created with empty text once and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = android.widget.Toast.LENGTH_SHORT;
                toast = android.widget.Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the primary colour of the toolbar theme is used; if the theme attribute
     * resolves to 0, primaryColor keeps its previous value. SRC_IN tints the icons with
     * primaryColor and keeps their own alpha.
     */
    private void applyThemeColors(int color) {
        int themeResId;
        ImageView playPauseView;
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            // The accent colour is derived from the same toolbar theme, with primaryColor passed
            // along.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
        }
        playPauseView = (ImageView)findViewById(R.id.play);
        if(playPauseView != null ) {
            playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playPauseView = (ImageView)findViewById(R.id.pause);
        if(playPauseView != null ) {
            playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView;
        titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null ) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView;
        timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null ) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView;
        stopView = (ImageView)findViewById(R.id.stop);
        if(stopView != null ) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Runs the ringtone service for one list item. It refuses when external storage is not
     * mounted, when there is no playlist, for an invalid index, for live streams, and when setting
     * a ringtone (type == 1) on a device without telephony.
     */
    private void setRingtoneForItem(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so shared storage has to be
        // readable and writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // getRingtoneTypeName throws for anything other than 1, 2 and 4, so type must
                    // already be a sound type here.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                new Object[]{getRingtoneTypeName(type)});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the sound type;
                    // its outcome comes back as a RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    String folder = playlist.folder;
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra(
                            "com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getRingtoneTypeName(type)});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The time view is looked up lazily and the text is dropped silently when the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts one track of this playlist. The local index is set first, because the service
     * receives this list object. The service is started before binding, so it keeps running after
     * the activity unbinds in onStop.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView must already exist; onCreate sets it. A position with no adapter item does
        // nothing.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        Object item;
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if ((AudioItem) (item) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the title from the
            // service again.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected updates
            // the UI; otherwise the UI is updated right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * compared.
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
     * Takes sound types, not request types: 1 ringtone, 2 notification sound, 4 alarm. The value 3
     * throws like any unknown value, so callers turn the alarm request 3 into 4 first.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from this station's resource arrays. An expander builds the starting
     * playlist and it is stored as the manager's current playlist before the service is started,
     * so the service finds it when the intent arrives. The manager saves the result and announces
     * PLAYLIST_EXPANDED, and the receiver then hides the refresh progress shown here.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93384.PlaylistManager.action.EXPAND",
                null, context, Radio93384_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93384/" + "radio_playlist_461289_504518" + "_" + "93384";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio93384_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93384_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93384_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93384_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93384_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93384_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. Afterwards it
     * scrolls to the saved row and consumes any pending auto-play when both a playlist and a
     * service exist; without the service, onServiceConnected handles auto-play later.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio93384);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, where savePlaybackState writes "listIndex";
        // it defaults to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No explicit track and no pending auto-play: nothing more to do.
                if(!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE", separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A null playlist and no service fall back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences preferences = getPrefs();
        String name = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if(name != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // ShuffleMode constant, so only names written by setShuffleMode should be stored under
            // this key.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index. commit writes synchronously before onPause
     * returns.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * False when either the service or the playlist is missing; otherwise true only if the
     * service's list has the same identity as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSame = true;
        if (audioService == null || playlist == null) {
            return false;
        } else {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (!playlist.isSameAs(servicePlaylist)) {
                isSame = false;
            }
            return isSame;
        }
    }

    /**
     * A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without a cellular
     * radio, makes this false, which blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view and clears the pending flag. Before the menu exists,
     * the request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // start the progress once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a later onCreateOptionsMenu
     * does not restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the title, time, play/pause buttons and polling in line with the service, but only
     * when the service is playing this list. The title comes from the service only when the title
     * view was cleared, as playTrack and onStop do.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                // Removing callbacks before posting keeps a single polling chain; without it each
                // call would add another runnable and the time would update more than once a
                // second.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is given to the manager as its current playlist before the service is started, so
     * the SAVE request finds it; the result comes as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93384.PlaylistManager.action.SAVE",
                null, this, Radio93384_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93384_playlist.json");
        Radio93384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode is set on both the local list and the service's list, which may be the same object,
     * and its name is stored under "PLAYLIST_MODE", where getPlaylistMode reads it first. A
     * message is shown only when it is non-empty.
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
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applied through the service's setter and on the local list, then stored by name under
     * "REPEAT_MODE". Callers from the options menu pass a null message, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the list position;
     * onContextItemSelected reads them back the same way. The track info entry appears only when
     * the item exists, and the ringtone entry only when ringtones are allowed and the device has
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist == null)
            return;
        if(!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            int titleResId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(titleResId);
        }
        if(ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93384_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, it goes on to the storage permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clicks from the control buttons and the shuffle and repeat indicators all arrive here and
     * are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and restarts it at the list's
                        // current index, or 0 without a playlist, even if the service was on
                        // another list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, the service moves to the previous track.
                    // Otherwise only the local selection moves and the rows are redrawn, with no
                    // playback started.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        playlist.advance(advanceReason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The saved preference decides the current state, so a press on SEQUENTIAL
                    // turns shuffle on and a press on any other mode turns it off.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String enabled = getString(R.string.audio_shuffle_is_on);
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, enabled);
                    } else {
                        String disabled = getString(R.string.audio_shuffle_is_off);
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, disabled);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each press moves on from the playlist's current repeat mode.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String enabledMessage;
                    String disabledMessage;
                    switch (repeatMode) {
                        default:
                            break;

                        case OFF:
                            enabledMessage = getString(R.string.repeating_current_song);
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, enabledMessage);
                            break;

                        case ONE_TRACK:
                            enabledMessage = getString(R.string.repeating_all_songs);
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, enabledMessage);
                            break;

                        case ALL_TRACKS:
                            disabledMessage = getString(R.string.repeat_is_off);
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, disabledMessage);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id carries the list position and the group id the action; -1 means an item not
     * built by onCreateContextMenu, so it goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled;
        if (position == -1) {
            handled = super.onContextItemSelected(menuItem);
            return handled;
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 are ringtone, notification and alarm. Each checks write settings
            // first, then storage through requestRingtonePermission, and is ignored if its allow
            // flag is off.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares describeItem's text for the chosen row as plain text; missing items and a
            // missing playlist show an error toast and start nothing.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String description = describeItem(item);
                            String shareText = description;
                            if (description.length() == 0)
                                shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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

            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 20:
            default:
                handled = super.onContextItemSelected(menuItem);
                return handled;

            // Setting trackInfoItem before showDialog(3) is what lets onPrepareDialog start the
            // lookup for this row.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a file item and plays it afterwards. The PendingIntent wraps a PLAY
            // request to the audio service with the index, playlist id, manager action prefix,
            // title and a reload intent for the list. Each PendingIntent gets its own request code
            // from RequestCodes, so the system does not reuse one already issued.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable()) {
                        boolean streaming = item.type.isLiveStream();
                        if (!streaming) {
                            int randomInteger = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent(
                                    "com.pridetia.britishradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                String playlistID = playlist.id;
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlistID);
                            }
                            String prefix = Radio93384_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            Intent listIntent = Radio93384_PlaylistManager.buildLoadIntent(this, "Radio93384_playlist.json");
                            PendingIntent listPendingIntent = PendingIntent.getService(this, RequestCodes.next(), listIntent, 0);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", listPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, randomInteger, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the uri, the autoplay flag
                                // and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Same download path but without autoplay; live streams and items that are not
            // downloadable are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable()) {
                        boolean streaming = item.type.isLiveStream();
                        if (!streaming) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop from the row menu act only on the row the service is currently on,
            // and only when the service holds this list.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intentPause);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intentStop);
                    }
                }
                break;

            // Resets saved playback progress for the row to 0. If the row is the one playing from
            // this list, playback stops first. The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file for the row, directly through the bound cache service or
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Sets up the controls stub, buttons and list, restores the saved dialog and menu state, takes
     * auto-play options from the launch intent, then picks where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93384_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps whatever id the root of the inflated controls layout has.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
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
        if (themeColor == -1)
            themeColor = ThemeColors.getAccentColor(this);
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match those written in onSaveInstanceState, including "LastBad7Html"
            // as spelled.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was in progress also counts as restoring, which makes the playlist
            // load below use a max age of 0.
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The explicit track is taken only on a fresh creation, so recreation after rotation
            // does not start it again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Plain auto-play of track 0 is wanted only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, an expandable station loads its saved list and waits for the
        // broadcast; a fixed station builds its list straight from the resource arrays and fills
        // the adapter at once.
        if (!Radio93384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93384_track_types, R.array.Radio93384_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93384" + "/" + "radio_playlist_461289_504518" + "_" + "93384";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio93384_track_files,
                        R.array.Radio93384_track_titles,
                        R.array.Radio93384_track_descriptions,
                        R.array.Radio93384_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy and its broadcast will deliver the list; the flags are
            // worked out again only on a fresh creation, because the bundle already carries them
            // otherwise.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93384_track_types, R.array.Radio93384_track_files);
            }
            if (Radio93384_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the colour from the toolbar theme; onToolbarSwatchReady may apply another
        // later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info, built once and refilled by onPrepareDialog on each show; 3
     * is the progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and drops the dialog, so
                        // the next showDialog(3) builds a fresh one; with no task running, cancel
                        // does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar when shown. The refresh item is kept only for
     * expandable playlists, and a progress request made before the menu existed is carried out
     * now.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * The lookup is cancelled and the service reference dropped; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Cases set handled to 1 to consume the item or 0 to pass it to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list reopens at the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = 1;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;

            case R.id.share: {
                String listeningTo = "";
                // Uses the service's now-playing text unless it is the no_track placeholder, plus
                // the uri for a remote item. Without a current track it describes the list's
                // selected item, and with nothing at all it falls back to the theme colour's name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                String description = listeningTo.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : listeningTo;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                handled = 1;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = 1;
                break;

            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each section's heading, divider and value show
     * only when its text is non-empty, and a missing title shows the track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; scrolling earlier would be limited by the old content height.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup for trackInfoItem. Live streams query stream metadata
            // unless the uri last failed; other items read tags, from an asset descriptor or from
            // the uri. Each path ends in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {

                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo trackresult, String badHtml) {
                                // A null or empty result marks the uri as bad, so the next request
                                // for it skips the query.
                                if (trackresult == null || trackresult == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackresult);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {

                    @Override
                    public final void onTrackInfoLoaded(AudioItem details) {
                        // A file shows its tags, with the item's description, and its title when
                        // the tags hold none.
                        if (details != null) {
                            if (details.title == null || details.title.length() == 0) {
                                details.title = item.title;
                            }
                            details.description = item.description;
                        }
                        // When tags could not be read, the item itself is shown.
                        showTrackInfo(details != null ? details : item, ShoutcastInfo.empty());

                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }

                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(tagsListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed in a posted task, after the
            // current prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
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
     * Request codes 1, 2 and 3 match the pending request types and are turned into sound types 1,
     * 2 and 4. A grant result of 0 is PERMISSION_GRANTED. The pending request is cleared in every
     * case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(pendingRequestIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(pendingRequestIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForItem(pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Only expandable stations act on restart. An EXPANDED status triggers a rebuild, and a SAVED
     * status reloads the file if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93384_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is saved only while the info dialog is
     * showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                String scrollKey = "TrackInfoScrollY";
                int savedScrollY = trackInfoScrollY;
                bundle.putInt(scrollKey, savedScrollY);
            }
        }
        String key = "TrackInfoTitle";
        String stringValue = trackInfoTitle;
        bundle.putString(key, stringValue);
        key = "TrackInfoAlbum";
        stringValue = trackInfoAlbum;
        bundle.putString(key, stringValue);
        key = "TrackInfoArtist";
        stringValue = trackInfoArtist;
        bundle.putString(key, stringValue);
        key = "TrackInfoYear";
        stringValue = trackInfoYear;
        bundle.putString(key, stringValue);
        key = "TrackInfoShoutcast";
        stringValue = trackInfoShoutcast;
        bundle.putString(key, stringValue);
        key = "TrackInfoDescription";
        stringValue = trackInfoDescription;
        bundle.putString(key, stringValue);
        key = "StartProgressWhenActionReady";
        boolean booleanValue = refreshSpinning;
        bundle.putBoolean(key, booleanValue);
        key = "NeedRefreshAction";
        booleanValue = needRefreshAction;
        bundle.putBoolean(key, booleanValue);
        key = "PlaylistIsExpandable";
        booleanValue = playlistExpandable;
        bundle.putBoolean(key, booleanValue);
        key = "StatusText";
        stringValue = statusText;
        bundle.putString(key, stringValue);
    }

    /**
     * The cache service is bound on every start, matching the unconditional unbind in onStop. The
     * audio service is bound only if not bound or requested already. Receivers go through
     * LocalBroadcastManager, so only this app's in-process broadcasts reach them. The final
     * refresh brings the controls up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            int type = 3;
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", type);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            String RINGTONE_SET = "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET";
            IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET);
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. The playlist is saved for expandable stations unless the manager is already
     * saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;

        if (playlistExpandable && !Radio93384_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if(blinkController != null) {
            blinkController.stop();
        }

        // Dropping the cached title view and seek bar makes the next refresh look them up again
        // and take the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The text colour from the swatch becomes the control tint through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that brings each cache record in line with the files on
     * disk and with the service's current item. It returns whether any record changed, and
     * onPostExecute redraws the list only then. The loop checks isCancelled before each item, so
     * the cancel in onStop stops it between items.
     */
    final class CacheSyncTask
            extends AsyncTask {

        @Override
        protected final Object doInBackground(Object params[]) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only when the service holds this list is its current item compared;
                    // otherwise an empty item is used, which should match no row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record flagged as cached loses the flag when caching is
                                    // off or its file is gone.
                                    if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and never for live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-flag and DOWNLOADED checks run; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Radio93384 activity;

        CacheSyncTask() {
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies audio service broadcasts to the controls. Every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown STATE extra, so the service must send
                // one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        // Preparing, Stopped and Playing all end the paused blink and force the
                        // time visible, since the blink may have left it hidden.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing starts the blink on the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, whose appearance depends on the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String dynamicText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped and a real title is showing is blanked instead.
                if (dynamicText != null && dynamicText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        dynamicText = "";
                    }
                } else {
                    dynamicText = getString(R.string.no_track);
                }
                setTrackTitle(dynamicText);
                return;
            }

            // Any action that is not TRACK_CHANGED and equals ERROR shows the error message in the
            // title; TRACK_CHANGED itself changes nothing here.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs lists delivered by the playlist manager and starts a rebuild from resources when
     * there is no saved list to load.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useLoaded = false;
            if("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the playlist field is replaced, so it compares the
                // service's list with the previous local list; it must stay ahead of the
                // assignment below.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoaded = true;
                }

                // A loaded list always starts with repeat off and the saved or current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio93384_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The list is written back right away, with the modes just set.
                    savePlaylist();
                    if(useLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A service already paused on this list starts the blink now, since no Paused
                    // broadcast will arrive for it.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

                return;
            }

            // No usable saved list: rebuild it from resources, which ends in PLAYLIST_EXPANDED.
            if("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like a load, but without saving, since the expand request already asked the
            // manager to save, and with the refresh progress hidden at the end.
            if("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoaded = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio93384_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if(useLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            }

            // Of the error statuses, only ERROR_EXPANDING hides the refresh progress shown by
            // expandPlaylist.
            if(!"com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

    }


}
