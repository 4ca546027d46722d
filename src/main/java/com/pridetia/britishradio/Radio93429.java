/*
 * Runs one radio playlist screen. It builds or loads the track list, binds to the playback service
 * and the cache service, and mirrors their state in a RecyclerView and a small control bar. On
 * create, the playlist is either built directly from resource arrays or requested from
 * Radio93429_PlaylistManager. The manager's local broadcasts later replace the playlist field and
 * hand it to the bound AudioService through selectPlaylistForService. onStart binds both services
 * and registers three local receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them. Most playback commands go to the service class as intents, while the receivers
 * update the buttons, the time text and the list as state broadcasts arrive. Context menu entries
 * carry the track position as item id and an action code as group id, leading to info dialogs,
 * share intents, cache actions and a two-step permission flow for sounds.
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
 * Implements the button click listener and the adapter's item-click and context-menu callbacks,
 * which is why refreshTrackList passes the activity as all three listener arguments when it
 * creates the AudioListAdapter.
 */
public class Radio93429 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {
    /** Used internally when showing standard dialogs. */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Id of the indeterminate progress dialog shown while a track's details are fetched. Preparing
     * this dialog is what starts the fetch task, so showing it is the only step callers need.
     */
    private static final int PLAYLIST_LOADING_DIALOG_ID = 3;

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate replaces it with the theme accent colour, and both share
     * paths fall back to that colour's name when the track text comes out empty.
     */
    int defaultColor = -1;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so one start/stop pair registers each receiver exactly
     * once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    // Pending ringtone request
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, which holds ringtone type code 1, 2 or 3, this
     * carries a sound request across the system permission and settings screens. Both go back to
     * -1 once the request is served, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    // Cache
    private CacheSyncTask syncTask;

    // Dialogs
    private View trackInfoView;

    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the views on
     * every show and onSaveInstanceState can write them out for a recreated activity.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog is fetching; non-null means a fetch is under way. It
     * is saved as a parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or info task; it is cancelled from the progress dialog's cancel
     * listener and from onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask currentTask;
    /**
     * Last stream source reported as bad by the metadata task. Later info requests for that same
     * live source skip the network request and show empty metadata instead.
     */
    volatile String lastBadHtml;

    // Data

    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification. Whichever of the service connection
     * callback and refreshTrackList first finds both a playlist and a service plays track 0 if the
     * service is free, then clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration instance is retained and reset on every pause.
     */
    private boolean retainingConfig;

    // UI

    protected RecyclerView trackList;
    /**
     * Its first fully visible position is written under "listIndex" when the activity pauses and
     * scrolled back to in refreshTrackList.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built with the refresh action. While it is null,
     * startRefreshAnimation only records the request in refreshAnimating for onCreateOptionsMenu
     * to replay.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    /**
     * Decides whether the options menu keeps the refresh item; it is set for playlists that can be
     * expanded and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment info is ready to show until the user closes the dialog; it is saved so
     * a rotation reopens the dialog with the same content.
     */
    boolean showingTrackInfo;

    // Active playback state
    private Playlist playlist;
    private CacheSession statusCallback;

    /**
     * Views are looked up lazily and cached. titleView is reset to null to force a new lookup, and
     * refreshPlaybackUi also uses a null titleView as the cue to reload the title from the
     * service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // UI colors
    private int titleColor = -536870913;
    private int secondaryColor = -536870913;

    // Service
    private AudioService audioService;
    /**
     * serviceBinding stops onStart from issuing a second bind while one is outstanding. onStop
     * resets both flags only if the bind had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Reloaded from PodcastPreferences on every start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Receives the audio service binding started in onStart or playTrackAt and reconciles the
     * service's playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If that reference is already cleared,
            // audioService becomes null and every sync step below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this screen's playlist is shown by blinking the time text.
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }
            // If the service already holds a non-empty list that is the same as ours, the activity
            // adopts the service's instance so both share one current index and state. If the
            // service has no list, it is given ours.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Here "playing" means the service is free to start this playlist: it is stopped,
                // or it is paused on a different playlist. A track already paused on this same
                // list is left alone.
                boolean playing = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launching intent takes priority over
                // the generic auto-play of track 0. Both flags are consumed either way, so a later
                // reconnect does not restart playback.
                if (autoPlayTrackIndex >= 0) {
                    if (playing)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (playing)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    // Cache
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder scheme as the audio service: the binder holds a reference to the cache
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is called with this screen's
            // own cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93429_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The status callback is dropped together with the cache binding.
            statusCallback = null;
        }
    };

    // Settings

    private int toolbarColor;
    /**
     * A single Toast is reused by showToast, so rapid mode changes update one message instead of
     * stacking new ones.
     */
    private Toast toast = null;

    // Context menu options
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;

    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible action; when false,
     * it removes the item.
     */
    private boolean showShareAction = true;

    /**
     * Last text given to setTrackTitleText. It is saved across recreation and compared with the
     * no-track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Built in onCreate. It reposts itself every second while the service plays and is removed
     * from both candidate views in onStop.
     */
    private Runnable progressUpdater;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private boolean blinkOn = false;
    /**
     * Each tick shows or hides the time text according to blinkOn and then flips it, so the text
     * alternates visible and invisible to signal a paused track.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the "listening to" share text for one item. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)", and a remote item gets a space and its uri
     * appended. Without a title, the uri alone is used. A null item leaves an empty argument for
     * the format string.
     */
    private String getTrackInfoText(AudioItem item) {
        String trackInfoText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                trackInfoText = trackTitle;
                // The bracket holds album, artist and year in that order, separated by commas,
                // with empty parts skipped. Album and year alone give "(Album, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfoText += " (";
                    if (hasAlbum) {
                        trackInfoText += album;
                        if (hasArtist) {
                            trackInfoText += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfoText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfoText += artist;
                        if (hasYear) {
                            trackInfoText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfoText += year;
                    }
                    trackInfoText += ")";
                }
                // Remote items also carry their uri so the shared text points at the stream. The
                // length check only avoids a leading space.
                if (item.isRemote()) {
                    if (trackInfoText.length() > 0)
                        trackInfoText += " ";
                    trackInfoText += item.uri;
                }
            } else {
                String trackSource = item.uri;
                if ((trackSource != null) && (trackSource.length() > 0))
                    trackInfoText = item.uri;
            }
        }
        // Even an empty text still goes through the listening_to format string.
        return getString(R.string.listening_to, trackInfoText);
    }

    /**
     * The step that needs WRITE_EXTERNAL_STORAGE. The ringtone type code doubles as the permission
     * request code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
     * notification and alarm. When permission is already granted, the sound is set at once and the
     * pending pair is cleared.
     */
    private void requestStoragePermissionFor(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user is asked in a dialog
            // first. Only the positive button goes on to the system request, using the saved type
            // as the request code; negative and cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93429.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled the dialog
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String baseMessage = getString(R.string.file_save_permission_request);
                // The dialog returns right away; the outcome arrives later through the listeners
                // above and then onRequestPermissionsResult.
                showPermissionDialog(baseMessage, onClickListener, onCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the internal codes to RingtoneManager types. Any other code does nothing, but
            // the pending pair is still cleared below.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Other types not currently supported
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. The
     * age limit is passed through in milliseconds: onCreate uses 0 while restoring an info dialog
     * and 86400000 (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent =
                new Intent("com.pridetia.britishradio.Radio93429.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio93429_PlaylistManager.class);

        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93429_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Called from task callbacks and failure paths. It clears the fetch state at once, then posts
     * the UI work to the handler so that removing the progress dialog and showing the info dialog
     * both happen on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Reset the current task
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Radio93429.PLAYLIST_LOADING_DIALOG_ID);

                    String titleText = item.title;
                    String albumText = item.album;
                    String artistText = item.artist;
                    String yearText = item.year;
                    String shoutcastText = "";
                    String descriptionText = item.description;

                    // Only info other than the ShoutcastInfo.empty() reference adds the stream
                    // section. Example: a song title "Live Mix" is appended to the item title
                    // after two line breaks. A status of 0 reads as offline and any other value as
                    // online, followed by listener counts and bitrate.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        String shoutcastTitle = shoutcastInfo.getSongTitle();
                        if (shoutcastTitle.length() > 0)
                            titleText += newLine + newLine + shoutcastInfo.getSongTitle();

                        boolean online = (shoutcastInfo.status != 0);
                        shoutcastText = getString(online?
                                        R.string.metadata_status_online:
                                        R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoTitle = titleText;
                    trackInfoAlbum = albumText;
                    trackInfoArtist = artistText;
                    trackInfoYear = yearText;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = descriptionText;
                    // A new info dialog starts scrolled to the top; only a restore from saved
                    // state brings back an older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog copies the fields set above into the dialog's views before
                    // it appears.
                    showDialog(Radio93429.TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be
     * different instances. It persists the mode under PLAYLIST_MODE so getPlaylistMode returns it
     * for the next build. A null or empty toast text shows nothing, which is how the menu callers
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastResult) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        // Store current shuffle mode in shared preferences.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before any rebuild reads it
                // back.
                editor.commit();
            }
        }

        if ((toastResult != null) && (toastResult.length() > 0))
            showToast(toastResult);
    }

    /**
     * Repeat mode reaches the service through its setter rather than through the service
     * playlist's field, and it is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastResult) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Store current repeat mode in shared preferences.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastResult != null) && (toastResult.length() > 0))
            showToast(toastResult);
    }

    /**
     * Both buttons share one click listener that branches on the button constant. Back or an
     * outside tap goes to the separate cancel listener, so every exit path is covered.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Shows pause only when the service is playing and its playlist is this screen's; otherwise it
     * shows play. A service busy with another screen's list therefore leaves this screen showing
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(play? View.GONE: View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(play? View.VISIBLE: View.GONE);
    }

    /**
     * A null source never counts as new. lastBadHtml may be null, in which case any non-null
     * source is new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the path the service maps the name to.
     */
    private boolean isCachedFileExists(String fileName) {
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's list differs from the current one, it goes on only when the service's list is the
     * same as the new one. It then carries the current index across and copies the service's
     * playback state. With no service playlist, the new list is simply set.
     */
    private void selectPlaylistForService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already plays this screen's current playlist, no index mapping
                // is needed and only the state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item there is still the
                    // one the service reports as current. Otherwise the current item is searched
                    // in the new list, first as an item and then by uri. Example: a uri found at
                    // index 2 of the new list makes 2 the current index there.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list's size leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied so the list shows the same playing or paused state the service has.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored, and the Toast is created on first use.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Runs when the system denies the app write access to settings, which setting a sound
     * requires. The positive button opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues with the storage step if access was granted.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User cancelled the dialog
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // User cancelled the dialog
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        String baseMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(baseMessage, onClickListener, onCancelListener);
    }

    /**
     * Passing -1 means no explicit colour: the title colour is then taken as the toolbar theme's
     * primary colour when that attribute resolves, and otherwise keeps its previous value. The
     * secondary colour becomes the theme's accent derived from the title colour. The play, pause
     * and stop icons and the title and time texts are all tinted with titleColor.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                titleColor = textColor;
            }
        } else {
            titleColor = toolbarColor;
        }
        secondaryColor = titleColor;

        // Modify secondary color based on the toolbar theme
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int actionBarColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), titleColor);
            secondaryColor = actionBarColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(titleColor);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(titleColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks the request and hands it to SetRingtoneService, reporting each refusal with a long
     * toast: no mounted external storage, no playlist, a bad position, a live stream, or a
     * ringtone request on a device without telephony. Notification and alarm sounds are allowed
     * without telephony. The item, the playlist's folder and the type are passed in the intent.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(position)?
                                playlist.getItem(position):
                                null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for unknown types, but this method only
                        // receives the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use; it does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Marks the index as current, then, if the adapter has an item there and a service reference
     * exists, hands over the playlist and sends the play action with the index. When not bound, it
     * binds with the same intent; when bound, it only refreshes the controls. Without a service,
     * only the selection changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem audioItem = (adapter == null)? null: (AudioItem) adapter.getItem(trackIndex);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start service
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Reset the cached title view
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState keeps across recreation.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Other types not currently supported
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Lowercases the prefix and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. A playlist built by
     * the expander is registered with the manager first. The intent then carries the resource ids
     * for files, titles, descriptions and types, the JSON file name and a request to save after
     * expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.pridetia.britishradio.Radio93429.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio93429_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93429/radio_playlist_461289_504518_93429";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the stored preference, while repeat always starts as OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio93429_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93429_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93429_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93429_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93429_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93429_playlist.json");
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Animate refresh icon
        startRefreshAnimation();
    }

    /** Refreshes the track list (call when the playlist changes). */
    private void refreshTrackList() {
        // Does nothing before onCreate has found the RecyclerView.
        if (trackList == null)
            return;

        // The first call creates the adapter with the activity as its three listeners. Later calls
        // only swap the playlist, which keeps the existing adapter and its views.
        if (trackList.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio93429);
            trackList.setAdapter(adapter);
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to saved position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Scrolls back to the first fully visible row saved on pause under "listIndex", defaulting
        // to 0 when nothing was saved.
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        // Same auto-play rules as the service connection callback: the first of the two to find
        // both a playlist and a service acts, and clearing the flags makes the other do nothing.
        // Playback starts only if the service is stopped, or paused on a different playlist.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                boolean playing = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (playing)
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                boolean playing = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (playing)
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE. They
     * are separate from the per-activity getPreferences file that stores list position and
     * playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins; otherwise the current playlist's mode, then the service's, and finally
     * SEQUENTIAL. valueOf expects a name as written by setShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        String modeName = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);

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
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. It is consumed by the service connection or by refreshTrackList.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Writes the list position and, when a playlist exists, its playback state name and current
     * index to this activity's private preferences. Nothing is written before the layout manager
     * exists, and NO_POSITION, meaning no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        // Store the list position.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Store the current track and playback state
                    if (playlist != null) {
                        String playbackState = playlist.playbackState.name();
                        editor.putString("playerState", playbackState);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only and does not look at the playback state. It is true whenever the
     * service's playlist is the same as this screen's, whether that list is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so only a reported
     * PHONE_TYPE_NONE blocks ringtone entries.
     */
    private boolean hasTelephony() {
        // Devices without telephony (such as Wi-Fi tablets) return PHONE_TYPE_NONE.
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = ((telMgr == null) ||
                (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasTelephony;
    }

    /**
     * When the menu item exists, its action view is expanded now; otherwise the request is kept in
     * refreshAnimating and replayed from onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending request, even when the menu item is not there.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Does nothing unless the service holds this screen's playlist. With a current track, it sets
     * the title once, shows the position or 0:00 when the service reports -1, and restarts the
     * one-second updater while playing. Removing the pending callback first keeps only one update
     * queued.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // Initialize title text if it's not set.
                if (titleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // Initialize current time position, if available.
                int seekPosition = audioService.getPosition();
                String currentTimeText = (seekPosition != -1)?
                        TimeFormatter.format(seekPosition):
                        "0:00";
                setCurrentTimeText(currentTimeText);

                // Update the time position every second
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed to the manager through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.pridetia.britishradio.Radio93429.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio93429_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93429_playlist.json");
        Radio93429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses an action code as group id and the track position as item id, which
     * onContextItemSelected reads back. Track info (6) is offered only for a non-null item, and
     * the ringtone entry (1) also requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationItem)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmItem)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int id = R.string.Radio93429_activity_title;
        return getString(id);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and canWriteSettings is checked
     * again instead. If access was granted and a request is pending, the flow continues to the
     * storage permission; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for changes to the write settings permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If user allowed permission, send ringtone request.
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // User didn't allow permission; do nothing.
                pendingPermissionRequest = -1;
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
     * Play always hands the playlist to the service and sends play with the playlist's current
     * index, or 0 without a playlist. Prev and next go through the service only when it holds this
     * playlist; otherwise they move the local selection and redraw the list. Shuffle toggles
     * between the two modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null)? playlist.getCurrentIndex(): 0;
                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Uses the service only for its own playlist; otherwise the local selection moves
                // without any playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView recyclerView = trackList;
                    RecyclerView.Adapter adapter = (recyclerView != null)? recyclerView.getAdapter(): null;
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recyclerView = trackList;
                    RecyclerView.Adapter adapter = (recyclerView != null)? recyclerView.getAdapter(): null;
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle goes back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Starts from the playlist's mode, or OFF without a playlist, and cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new mode.
                Playlist.RepeatMode repeatMode =
                        (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id the action code. An id of -1 and unknown
     * codes go to the base class. Every other code returns true, including codes whose conditions
     * fail, which break out of the switch and reach the final return.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int category = item.getGroupId();
            Intent shareIntent;
            // Storing the item and showing the progress dialog is enough, because preparing that
            // dialog starts the fetch.
            if (category == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(PLAYLIST_LOADING_DIALOG_ID);
                    }
                }
            } else {
                AudioItem audioItem;
                switch (category) {
                    // Sound codes 1 to 3 may need two grants: write-settings first when it is
                    // missing, then storage. Each step carries the same type and position through
                    // the pending fields.
                    case 1:
                        // Set as ringtone
                        if (showRingtoneItem) {
                            if (canWriteSettings()) {
                                // Check the permissions needed to write the ringtone to storage.
                                requestStoragePermissionFor(1, id);
                            } else {
                                // Get permission to write settings.
                                requestWriteSettingsPermission(1, id);
                            }
                            return true;
                        }

                        break;

                    case 2:
                        // Set as notification sound
                        if (showNotificationItem) {
                            if (canWriteSettings()) {
                                // Check the permissions needed to write the ringtone to storage.
                                requestStoragePermissionFor(2, id);
                            } else {
                                // Get permission to write settings.
                                requestWriteSettingsPermission(2, id);
                            }
                            return true;
                        }

                        break;

                    case 3:
                        // Set as alarm sound
                        if (showAlarmItem) {
                            if (canWriteSettings()) {
                                // Check the permissions needed to write the ringtone to storage.
                                requestStoragePermissionFor(3, id);
                            } else {
                                // Get permission to write settings.
                                requestWriteSettingsPermission(3, id);
                            }
                            return true;
                        }

                        break;

                    case 4:
                        // Share
                        if (showShareItem) {
                            // The intent stays null when the playlist or item is missing, so the
                            // error toast appears instead of a chooser.
                            shareIntent = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String trackInfoText = getTrackInfoText(audioItem);
                                    if (trackInfoText.length() == 0) {
                                        trackInfoText = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);

                                    // Set the MIME type for the intent
                                    shareIntent.setType("text/plain");

                                    // Set the text to share
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }

                        break;

                    // Builds a play intent for this track, with player type, playlist id, manager
                    // prefix, title and a pending load intent for the playlist file, and wraps it
                    // in a PendingIntent. That intent is handed to the cache's download as its
                    // auto-play intent. With the cache unbound, the same request is sent as a
                    // DOWNLOAD intent with AUTOPLAY set.
                    case 11:  // Cache and play
                        if ((playlist != null) &&
                                (audioItem = playlist.getItem(id)) != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Fresh request codes matter because PendingIntents whose intents
                            // differ only in extras would otherwise be reused for different
                            // tracks.
                            int reqCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackName = audioItem.title;
                            Intent playIntent =
                                    new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio93429_PlaylistManager.getActionPrefix());
                            if ((trackName != null) && !trackName.isEmpty())
                                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackName);
                            Intent loadIntent = Radio93429_PlaylistManager.createLoadIntent(this, "Radio93429_playlist.json");
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent resultIntent =
                                    PendingIntent.getService(this,
                                            reqCode,
                                            playIntent,
                                            0);

                            if (resultIntent != null) {
                                if (cacheService != null) {
                                    // Start download
                                    cacheService.startDownload(audioItem.uri, false, true, resultIntent);
                                } else {
                                    // Start service, set autoPlay flag
                                    Intent downloadIntent =
                                            new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                            resultIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                        break;

                    // Only downloadable, non-live items can be downloaded. The bound cache is
                    // called directly; otherwise a DOWNLOAD intent without AUTOPLAY starts the
                    // cache service.
                    case 12: // Download
                        if ((playlist != null) &&
                                (audioItem = playlist.getItem(id)) != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Use the cache service if it is available.
                            if (cacheService != null) {
                                String sourceUri = audioItem.uri;
                                cacheService.downloadFile(sourceUri);
                                return true;
                            }

                            // Otherwise send the request to the cache service.
                            Intent downloadIntent =
                                    new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                        break;

                    // Cancelling a download needs the bound cache service; without it the code
                    // breaks out and still reports the item as handled.
                    case 13:
                        if ((playlist != null) &&
                                (cacheService != null) &&
                                (audioItem = playlist.getItem(id)) != null) {
                            String sourceUri = audioItem.uri;
                            cacheService.cancelDownload(sourceUri);
                            return true;
                        }
                        break;

                    // Both play codes start the selected track the same way as a row tap.
                    case 14: // Play
                    case 15:
                        playTrackAt(id);

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause and stop act only when the selected row is the current track of the
                    // service's own playlist, so a row from another list never pauses unrelated
                    // playback.
                    case 16: // Pause
                        if ((audioService != null) &&
                                (playlist != null)) {
                            // The selected track must be the current track of the service's playlist
                            boolean playlistPlaying =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(id);
                            if (playlistPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Pause
                                Intent pauseIntent =
                                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;

                    case 17: // Stop
                        if ((audioService != null) &&
                                (playlist != null)) {
                            // The selected track must be the current track of the service's playlist
                            boolean playlistPlaying =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(id);
                            if (playlistPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Stop
                                Intent stopIntent =
                                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;

                    // Rewinds the track's stored progress to 0 in the cache. If it is the
                    // service's current track, playback is stopped first. When anything was
                    // changed, the list is redrawn so the progress display updates.
                    case 18: // Reset
                        boolean updated = false;
                        if ((audioService != null) &&
                                (playlist != null)) {
                            boolean playlistPlaying =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(id);
                            if (playlistPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null)
                                    cacheService.setItemProgress(playlist.getUrl(id), 0);
                                updated = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(id), 0);
                                updated = true;
                            }

                            if (updated) {
                                RecyclerView recyclerView = trackList;
                                RecyclerView.Adapter adapter =
                                        (recyclerView != null)?
                                                recyclerView.getAdapter():
                                                null;
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Deleting the cached file uses the bound service directly, or a DELETE intent
                    // to the cache service when unbound.
                    case 19: // Delete
                        if ((playlist != null) &&
                                (audioItem = playlist.getItem(id)) != null) {
                            if (cacheService != null) {
                                String sourceUri = audioItem.uri;
                                cacheService.deleteCachedFile(sourceUri);
                                return true;
                            }

                            // Otherwise send the request to the cache service.
                            Intent deleteIntent =
                                    new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the window and content view before the views are looked up below.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        int titleRes = R.string.Radio93429_activity_title;
        setToolbarTitle(titleRes);

        // Inflates the radio control bar into the stub. NO_ID as inflated id keeps the root view's
        // own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) { // Show nothing
                stub.setVisibility(View.GONE);
            }
        }

        // Set listeners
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

        int recyclerId = R.id.recycler;

        // The layout set in setContentView must contain this RecyclerView, because setHasFixedSize
        // is called on it directly.
        trackList = (RecyclerView) findViewById(recyclerId);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeColors.getAccentColor(this);
        }

        // Restore the track info dialog state
        boolean showingInfo = false;
        String htmlToIgnore = "";
        // Restores dialog and refresh state. A saved pending item means a fetch was running, which
        // sets showingInfo and, together with a showing dialog, makes the playlist load below use
        // a maximum age of 0.
        if (savedInstanceState != null) {
            // Get track info dialog status
            boolean keys = (savedInstanceState != null) &&
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = keys;
            showingTrackInfo = keys;

            htmlToIgnore =
                    (savedInstanceState != null) ?
                            savedInstanceState.getString("LastBad7Html") :
                            "";
            lastBadHtml = htmlToIgnore;
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingInfo = true;

            // Restore track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Determine refresh status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            // Restored so onCreateOptionsMenu can replay an animation or keep the refresh item
            // that the previous instance had.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for autoplay
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // On recreation autoPlayTrackIndex is -1 and autoPlayPending false, so a rotation does
            // not restart playback. A launch from the notification skips only the generic
            // auto-play of track 0 and still honours AutoPlayTrack.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // Get the playlist ready
        if (Radio93429_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Check whether it's expandable
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                            R.array.Radio93429_track_types,
                            R.array.Radio93429_track_files);
            }

            if (Radio93429_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // A playlist with nothing to expand is built in place from the resource arrays and
            // shown at once. An expandable one is loaded from the saved JSON with a 24-hour
            // maximum age, or 0 while an info dialog is being restored, and falls back to
            // expanding if the load fails.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93429_track_types,
                    R.array.Radio93429_track_files);
            if (!playlistExpandable) {
                // Build the static playlist from the resources
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio93429/radio_playlist_461289_504518_93429";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .withResources(this,
                                R.array.Radio93429_track_files,
                                R.array.Radio93429_track_titles,
                                R.array.Radio93429_track_descriptions,
                                R.array.Radio93429_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            } else {
                // Load the saved playlist; it is expanded if it can't be loaded.
                needRefreshAction = true;
                loadPlaylist(showingInfo || showingTrackInfo ? 0 : 86400000L);
            }
        }

        // Force phone audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        int adViewId = R.id.contentAdLayout;

        // Initialize contentView in footer
        LinearLayout layout = (LinearLayout) findViewById(adViewId);
        // Loads the content ad into the footer layout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, layout);

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = (wm != null) ? wm.getDefaultDisplay() : null;
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects colours derived from the theme until onToolbarSwatchReady supplies real ones.
        int overrideColor = -1;
        applyToolbarColors(overrideColor);

        /* Track information */
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    int progress;
                    if (seekBar != null) {
                        progress = audioService.getPosition();
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        } else {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }

                        // Schedule it again
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                        progress = audioService.getPosition();
                        if (progress != -1)
                            setCurrentTimeText(TimeFormatter.format(progress));
                        else
                            setCurrentTimeText("0:00");

                        // Schedule it again
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * The managed-dialog system calls this once per id and reuses the result, while per-show
     * content is set in onPrepareDialog. removeDialog discards the instance, so the progress
     * dialog is rebuilt on its next show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Create and return the dialog
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }

            case PLAYLIST_LOADING_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch task and clears its state. The dialog is dismissed by
                // the cancel itself and removed here only when a task was running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the current task
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(PLAYLIST_LOADING_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned as an always-visible action with its icon. Refresh stays only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now that
     * the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int resId = R.menu.radio_list_options_menu;
        menuInflater.inflate(resId, menu);

        // Conditionally show items
        if (showShareAction) {
            int itemId = R.id.share;
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            int itemId = R.id.share;
            menu.removeItem(itemId);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the animation that was requested before the menu was ready.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            int itemId = R.id.refresh;
            menu.removeItem(itemId);
        }
        // The base class receives the inflater and menu to finish its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        int adViewId = R.id.contentAdLayout;

        // Initialize contentView in footer
        LinearLayout layout = (LinearLayout) findViewById(adViewId);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running fetch, drops the service reference and stops the blink timer so nothing
     * keeps touching the views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // The list position is saved first, because the rebuilt playlist triggers
        // refreshTrackList, which scrolls to the saved index.
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if (id == R.id.goto_current_track) {
            // Always answers with the no-current-track toast and reports the item as handled.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave result false, so the base class also receives them after the
            // mode is stored.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one, result stays false and the base class
            // handles the item.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                result = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
        } else if (id == R.id.share) {
            String trackInfoText = "";
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackInfoText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (trackInfoText.length() > 0)
                        trackInfoText += " ";
                    trackInfoText += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                trackInfoText = getTrackInfoText(playlist.getCurrentItem());
            }
            if (trackInfoText.length() == 0) {
                trackInfoText = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // Set the MIME type for the intent
            shareIntent.setType("text/plain");

            // Set the text to share
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);

            startActivity(shareIntent);
            result = true;
        }
        // Unhandled items go to the base class, whose answer is returned.
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store the list position.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Runs before every show. For the info dialog it copies the stored fields into the views,
     * hiding each heading, divider and text trio whose value is null or empty. For the progress
     * dialog it starts the right fetch task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Skips filling when no info is marked as showing or the dialog view has not been
            // created.
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            // Initialize the title
            {
                View titleView = trackInfoView.findViewById(R.id.title_text);
                TextView titleTextView = (TextView) titleView;
                if (titleTextView != null) {
                    // A missing title shows the track_has_no_title string rather than a blank
                    // line.
                    String titleText = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle;
                    titleTextView.setText(titleText);
                }
            }

            // Initialize the artist
            {
                int artistHeadingId = R.id.artist_heading;
                View artistHeading =
                        trackInfoView.findViewById(artistHeadingId);
                int artistLineId = R.id.artist_line;
                View artistLine =
                        trackInfoView.findViewById(artistLineId);
                int textViewId = R.id.artist_text;
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(textViewId);
                // Artist, album, year, stream metadata and description all follow this pattern: an
                // empty value hides the heading, divider and text, and a present value shows all
                // three.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        String artistText = trackInfoArtist;
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Initialize the album
            {
                int albumHeadingId = R.id.album_heading;
                View albumHeading =
                        trackInfoView.findViewById(albumHeadingId);
                int albumLineId = R.id.album_line;
                View albumLine =
                        trackInfoView.findViewById(albumLineId);
                int textViewId = R.id.album_text;
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(textViewId);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        String albumText = trackInfoAlbum;
                        albumTextView.setText(albumText);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Initialize the year
            {
                int yearHeadingId = R.id.year_heading;
                View yearHeading =
                        trackInfoView.findViewById(yearHeadingId);
                int yearLineId = R.id.year_line;
                View yearLine =
                        trackInfoView.findViewById(yearLineId);
                int textViewId = R.id.year_text;
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(textViewId);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        String yearText = trackInfoYear;
                        yearTextView.setText(yearText);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Initialize the shoutcast info
            {
                int shoutcastHeadingId = R.id.shoutcast_heading;
                View shoutcastHeading =
                        trackInfoView.findViewById(shoutcastHeadingId);
                int shoutcastLineId = R.id.shoutcast_line;
                View shoutcastLine =
                        trackInfoView.findViewById(shoutcastLineId);
                int textViewId = R.id.shoutcast_text;
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(textViewId);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        String shoutcastText = trackInfoShoutcast;
                        shoutcastTextView.setText(shoutcastText);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Initialize the description
            {
                int descriptionHeadingId = R.id.description_heading;
                View descriptionHeading =
                        trackInfoView.findViewById(descriptionHeadingId);
                int descriptionLineId = R.id.description_line;
                View descriptionLine =
                        trackInfoView.findViewById(descriptionLineId);
                int textViewId = R.id.description_text;
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(textViewId);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        String descriptionText = trackInfoDescription;
                        descriptionTextView.setText(descriptionText);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == PLAYLIST_LOADING_DIALOG_ID) {
            // Get track info
            final AudioItem item = pendingTrackItem;
            // No stored item means nothing to fetch, so a toast is posted instead.
            if (item != null) {
                // Live streams get a stream metadata request instead of tag reading.
                if (item.type.isLiveStream()) {
                    // Skip the stream metadata request if it failed for this source before
                    String trackSource = item.uri;
                    // A source that failed before goes straight to empty metadata without a new
                    // request.
                    if (isNewHtml(trackSource)) {
                        pendingTrackItem = item;

                        StreamMetadataTask.Listener callback =
                                new StreamMetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badSource) {
                                // A failing source reported through badSource is remembered in
                                // lastBadHtml, so the next info request for it skips the network;
                                // the basic info is shown either way.
                                if (badSource != null) {
                                    onMetadataFailed(badSource);
                                    return;
                                }
                                showTrackInfo(item, shoutcastInfo);
                            }

                            public final void onMetadataFailed(String badSource) {
                                if (badSource != null)
                                    lastBadHtml = badSource;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{trackSource});
                    } else {
                        ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                        showTrackInfo(item, shoutcastInfo);
                    }
                    return;
                }

                pendingTrackItem = item;

                // Shared by the asset and stream info tasks. Found details are copied onto a new
                // AudioItem built from the original's title, description, uri and type, so the
                // playlist's item is left as is. Null details close the progress dialog without
                // showing info.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoLoaded(AudioItem details) {
                        if (details == null) {
                            onTrackInfoFailed(item);
                            return;
                        }
                        onTrackInfoLoaded(item, details.title, details.album, details.artist, details.year);
                    }

                    public final void onTrackInfoLoaded(AudioItem audioItem, String trackTitle, String trackAlbum, String trackArtist, String trackYear) {
                        // Clear the task and show the track info
                        currentTask = null;
                        pendingTrackItem = null;
                        AudioItem taggedItem = new AudioItem(audioItem.title, audioItem.description, audioItem.uri, audioItem.type);
                        taggedItem.album = trackAlbum;
                        taggedItem.artist = trackArtist;
                        taggedItem.year = trackYear;
                        showTrackInfo(taggedItem, ShoutcastInfo.empty());
                    }

                    public final void onTrackInfoFailed(AudioItem audioItem) {
                        // Giving up
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(PLAYLIST_LOADING_DIALOG_ID);
                    }
                };
                // Asset uris are relative to the playlist folder when it is non-empty: folder
                // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                if (item.isAsset()) {
                    // Get AssetFileDescriptor
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String assetPath = item.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        if ((assetFolder != null) && !"".equals(assetFolder)) {
                            final String separator = "/";
                            assetPath = assetFolder + separator + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // Could not get the asset; show the track info without extra details.
                        e.printStackTrace();
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // basic info is still shown, posted to the handler.
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            final AudioItem finalItem = item;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                                    showTrackInfo(finalItem, shoutcastInfo);
                                }
                            });
                        }
                    }
                    return;
                }

                // Read the track info from the file
                StreamInfoTask task = new StreamInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{item.uri});
            } else {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Radio93429.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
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
     * Request codes 1 to 3 are the ringtone types set by requestStoragePermissionFor. An empty
     * results array means the request was interrupted, so nothing is set. The pending pair is
     * cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the request is cancelled, there will be an empty array
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If the request is cancelled, there will be an empty array
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If the request is cancelled, there will be an empty array
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Let the framework handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, re-syncs with the manager's last status: EXPANDED triggers a fresh
     * expand and SAVED a load with a 24-hour maximum age, while other statuses leave the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check whether the playlist needs to be updated.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93429_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that a configuration instance is being kept; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate reads back, under identical keys. The scroll offset is read
     * from the live view only while the info dialog is showing; otherwise the key is not written
     * and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Store the description scroll position.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service at most once per start through the serviceBinding guard, always
     * binds the cache service, and registers the three local receivers. It then refreshes the
     * controls from whatever service reference is currently held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action carries the player type, and BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent startIntent =
                    new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Create the audio service receiver.
        if (audioReceiver == null) {
            IntentFilter filter;
            String intentType;

            // All five audio broadcasts go to one receiver, which branches on the action.
            filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            intentType = Intent.CATEGORY_DEFAULT;
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(intentType);

            // Create the receiver and register it.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        // Create the ringtone receiver. This listens for local "success" or "error"
        // messages from the SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            String intentType;

            // Success and error results from SetRingtoneService share one receiver.
            filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentType = Intent.CATEGORY_DEFAULT;
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(intentType);

            // Create the receiver and register it.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            String intentType;
            // Load, not-loaded, saved, expanded and error broadcasts from the manager all go to
            // PlaylistManagerReceiver.
            filter = new IntentFilter("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentType = Intent.CATEGORY_DEFAULT;
            filter.addAction("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(intentType);

            // Create the receiver and register it.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and removes the
     * progress updater from both possible views. The cached title and seek bar views are dropped
     * so they are looked up again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable &&
                !Radio93429_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unconditional, matching the unconditional cache bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister for the audio service local broadcasts.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister for ringtone
        // local broadcasts.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for playlist manager
        // local broadcasts.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater starts again with the playback UI refresh on the next start.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The toolbar colour, which may
     * itself be -1, is passed on to applyToolbarColors, where -1 selects theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // Update the music controls background color
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            // Initialize colors
            {
                int layoutId = R.id.music_controls;
                LinearLayout musicControls =
                        (LinearLayout) findViewById(layoutId);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(this.toolbarColor);
                }
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Left empty without calling the base class, so leaving the app triggers nothing from this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to install the audio_main layout, which onCreate then searches
        // for views.
        int id = R.layout.audio_main;
        setContentView(id);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service's playlist is not this screen's, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String intentType = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(intentType)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // Show the play/pause button.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing stops the blinking and makes the time text visible again in case a
                    // blink tick left it hidden.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the play button showing and starts the blinking time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the seek bar and time to zero and shows play. The title is
                    // blanked unless it already shows the no-track text.
                    case Stopped:
                        // Make sure the seek bar exists.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // Reset the seek bar.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Reset the time text
                        {
                            String time = "0:00";
                            setCurrentTimeText(time);
                        }

                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Preparing shows the new now-playing text and the pause button, stops the
                    // blinking, and resets the position to 0:00 for the starting track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Reset the time text
                        {
                            String currentTimeText = "0:00";
                            setCurrentTimeText(currentTimeText);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the service.
                if (trackList != null) {
                    RecyclerView recyclerView = trackList;
                    RecyclerView.Adapter adapter =
                            (recyclerView == null) ? null : recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(intentType)) {
                if (seekBar != null) {
                    // Set the position.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentType)) {
                // Empty text becomes the no-track string. Otherwise a stopped service blanks the
                // title unless it already shows the no-track string. Example: stopped with "Song"
                // showing, incoming "Song" sets the title to "".
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(intentType)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(intentType)) {
                // Show the error message in the status text.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                // Errors replace the title text; a broadcast without a message leaves the title
                // unchanged.
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist swaps. Loaded and expanded lists replace the field,
     * get repeat OFF and the stored shuffle mode, are matched to the service's position and
     * refresh the list. A loaded list is also saved again and refreshes the controls. NOT_LOADED
     * falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();

            if ("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentType)) {
                // Computed before the swap: the service receives the new list if it had none or
                // was on the old one.
                boolean playlistSelected = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set the received playlist as the current playlist.
                Playlist newPlaylist = Radio93429_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistForService(playlist);

                    // Update the track list and save the playlist.
                    refreshTrackList();
                    // Saving right after a load keeps the JSON file in step with the modes just
                    // applied.
                    savePlaylist();

                    // Push changes to the service if needed
                    if (playlistSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Resumes the pause blink if the service is paused on the new list.
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentType)) {
                // The saved playlist couldn't be loaded, so expand it.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentType)) {
                boolean playlistSelected = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set the received playlist as the current playlist.
                Playlist newPlaylist = Radio93429_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistForService(playlist);

                    // Update the track list
                    refreshTrackList();

                    // Push changes to the service if needed
                    if (playlistSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentType)) {
            } else if ("com.pridetia.britishradio.Radio93429.PlaylistManager.broadcast.ERROR".equals(intentType)) {
                // The STATUS extra names a PlaylistStatus constant. Only an expand error needs
                // handling here, because it alone has an animation running.
                String enumName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (enumName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(enumName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // Not handled
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String intentType = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(intentType)) {
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(intentType)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * current track. It returns whether any record changed, so onPostExecute redraws the list. It
     * reads the playlist and both services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93429 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedList = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // syncExistFilesOnly is the cache-enabled setting. When it is off, fileExists is
                // always false, so pinned records lose their flag and downloaded ones go back to
                // NONE.
                final boolean syncExistFilesOnly = CacheSettings.isCacheEnabled();
                final boolean syncDownloadFiles = CacheSettings.isAutoDownloadEnabled();

                // Using the stream service?
                if (activity.audioService != null) {
                    // Get the current track.
                    boolean playlistSelected =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not selected, AudioItem.empty() is used as the playing
                    // track and compared with each item.
                    AudioItem playingTrack =
                            playlistSelected ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    // Update the state for each item.
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; ((i < size) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean playing =
                                item.isSameAs(playingTrack);
                        if (activity.cacheService.hasItem(uri)) {
                            // Check for deleted files to sync the state.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned record whose file is gone loses its flag.
                            if (cacheItem.cached) {
                                boolean fileExists = syncExistFilesOnly &&
                                        activity.isCachedFileExists(uri);
                                if (!fileExists) {
                                    // File was pinned but doesn't exist anymore. Reset the flag.
                                    activity.cacheService.setItemFlag(uri, false);
                                    changedList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = syncExistFilesOnly &&
                                        activity.isCachedFileExists(uri);
                                if (fileExists) {
                                    // Downloaded file still exists; set the flag.
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    // No longer cached.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changedList = true;
                            }

                            // Check for downloads if enabled.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued records of downloadable, non-live
                            // items are sent to the cache again. Otherwise, records marked playing
                            // or streaming are stopped unless they belong to the service's current
                            // track.
                            if (syncDownloadFiles &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                // Resend the download request if it's downloadable.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                // Stop items that are no longer playing.
                                if (!playlistSelected || !playing) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedList = true;
                                }
                            }
                        }

                        // Update track status if it's playing or paused.
                        if (playlistSelected && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changedList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changedList = true;
                            }
                        }
                    }
                } else {
                    // Update the state for each item.
                    int size = activity.playlist.size();
                    for (int i = 0; ((i < size) &&
                            !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!activity.cacheService.hasItem(uri))
                            continue;
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            boolean fileExists = syncExistFilesOnly &&
                                    activity.isCachedFileExists(uri);
                            if (fileExists)
                                continue;
                            // File was pinned but doesn't exist anymore. Reset the flag.
                            activity.cacheService.setItemFlag(uri, false);
                            changedList = true;
                        } else {
                            CacheItem.CacheState state = cacheItem.state;
                            if (state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            boolean fileExists = syncExistFilesOnly &&
                                    activity.isCachedFileExists(uri);
                            if (fileExists) {
                                // Downloaded file still exists; set the flag.
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changedList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because the task uses the raw AsyncTask type.
            return new Boolean(changedList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean submittedDownload = (Boolean) result;
            boolean changedList = submittedDownload.booleanValue();
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && changedList && (activity.trackList != null)) {
                RecyclerView recyclerView = activity.trackList;
                RecyclerView.Adapter adapter =
                        (recyclerView == null) ? null : recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
