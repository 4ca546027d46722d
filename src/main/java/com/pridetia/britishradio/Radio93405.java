/*
 * An Android screen that plays a fixed radio playlist. The list sits in a RecyclerView under play,
 * pause and stop controls, and the screen binds to AudioService for playback and to
 * AudioCacheService for downloads. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Radio93405_PlaylistManager service. The manager reports back through
 * local broadcasts, and PlaylistManagerReceiver then adopts the result and hands it to the audio
 * service. Playback broadcasts drive the title text, the time text and the play/pause buttons,
 * while context menu groups route ringtone, share, track-info and cache actions. onStart binds
 * both services and registers the receivers, and onStop reverses each step, so both must stay
 * paired.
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
 * Acts as the click listener for the transport buttons and as the list adapter's item-click and
 * context-menu listener. refreshPlaylistAdapter passes this activity to the adapter in all those
 * roles.
 */
public class Radio93405 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. GET_TRACK_INFO is a progress dialog whose onPrepareDialog
     * starts the info lookup. When the lookup ends, showTrackInfo removes it and shows TRACK_INFO,
     * which onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet resolved; onCreate replaces it with the theme accent colour. It is read
     * only to name a colour in the share text when no track text is available.
     */
    int themeColor = -1;
    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady when the swatch supplies one.
     */
    private int toolbarColor;

    // Variables for storing track info
    private String statusText;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own instance
     * when both are the same playlist, so index and state changes are shared. The playlist
     * manager's broadcasts can also replace it with a freshly loaded or expanded one.
     */
    private Playlist playlist;

    // Track info view stuff
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState saves it, and
     * onPrepareDialog restores it. showTrackInfo resets it to 0 so new info always opens at the
     * top.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are filled by setTrackInfo and read by onPrepareDialog, where a null
     * or empty value hides that section. They travel through the saved instance state so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
     * view only while this is set. onCreate also uses it to choose a zero max age when loading the
     * playlist.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before the progress
     * dialog opens, and showTrackInfo or a cancel clears it. It is saved as a parcelable so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Set from the metadata listener whenever it reports bad HTML, and compared by isNewHtml. A
     * live stream whose URI equals this value skips the metadata request and shows empty stream
     * info instead.
     */
    volatile String lastBadHtml;

    // Audio service stuff
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Every use checks it
     * for null, because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding is set as soon
     * as bindService is called, so onStart does not bind twice while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Non-null only while registered. onStart creates and registers these receivers, and onStop
     * unregisters them and sets them back to null, so the null check stops double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service stuff
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared when it disconnects or onStop unbinds it.
     */
    private boolean cacheServiceBound;
    private TrackInfoTask trackInfoLoader;
    /**
     * Cancelled and cleared in onStop so it cannot touch the list after the screen stops.
     */
    private Radio93405.CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart first registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A pending ringtone, notification or alarm request: codes 1 to 3 and the playlist index of
     * the item. -1 means nothing is pending. Every path that finishes, refuses or cancels the
     * request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type preference, reread on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * These flags gate both the entries added in onCreateContextMenu and their handling in
     * onContextItemSelected, so an entry cannot act unless its flag is set.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * Whether the toolbar shows the share action; when false the item is removed from the menu.
     */
    private boolean showShareOption = true;

    /**
     * ARGB white at alpha 0xdf. applyToolbarColors overwrites both tints once the toolbar theme or
     * a swatch is known.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;

    /**
     * autoPlayPending is true only on a fresh launch that did not come from a notification.
     * autoPlayTrack is the index from the launching intent, or -1. Whichever of onServiceConnected
     * or refreshPlaylistAdapter first has both a playlist and a service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Created with the activity on its thread. Posts through it run the dialog changes there,
     * wherever the loading listener is called from.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Options menu
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * True when the resource playlist needs expanding by the playlist manager rather than being
     * built in place.
     */
    private boolean playlistIsExpandable;
    private MenuItem refreshItem;

    /** Build the "listening to" text for an item from its track info (title, album, artist, year).
     * @return the string containing the track info
     */
    private String buildListeningToText(AudioItem item) {
        // A null item, or one with neither title nor URI, leaves this empty, and the empty string
        // is what gets formatted into the listening_to resource.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The extras go in parentheses, joined by commas, in album, artist, year order.
                // For example, title Song with album A and year 1999 but no artist gives "Song (A,
                // 1999)". With only an artist B it gives "Song (B)", and with none of the three it
                // gives just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                // Remote items get a space and their URI appended, so the shared text includes
                // where the stream lives.
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += uri;
                }
            } else {
                // With no title, the URI alone is used when it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * requestCode 1, 2 and 3 map to ringtone, notification and alarm. trackIndex is the playlist index
     * of the chosen item. Both are stored so the permission callback can finish the request later.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        // Stored before any dialog or permission prompt, because those callbacks return later and
        // have to recover which action and which item were meant.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // If storage write permission is already granted, the action runs at once and the pending
        // values are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog comes first. OK goes on
            // to the system prompt, while Cancel or dismissing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which
                                        // onRequestPermissionsResult maps back to ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Radio93405.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Asks for the permission directly, with the same code of 1 to 3, so
                // onRequestPermissionsResult can finish the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // 1 is a ringtone, 2 a notification sound and 3 an alarm. Any other code does nothing,
            // but the pending values are still cleared.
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
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request the playlist manager to load the playlist.
     * @param maxAgeMilliSecs The maximum age in milliseconds to reuse a saved playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // The manager service answers through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts,
        // and PlaylistManagerReceiver handles both; a failed load leads on to expandPlaylist.
        // Callers pass 86400000 ms (one day), or 0 while track info is showing.
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93405.PlaylistManager.action.LOAD", null, this, Radio93405_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93405_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Display track info for the specified item.
     * @param item the item
     * @param trackResult the track info
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult) {
        // Cleared at once, so cancelling the progress dialog no longer cancels anything and a save
        // from here on does not record a fetch that has already finished.
        loadTask = null;
        pendingItem = null;

        // Show the track info
        if (handler != null) {
            // The dialog changes are posted to the handler so they run on the activity's thread,
            // whichever thread the loading task's listener calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next GET_TRACK_INFO dialog is built
                    // fresh. The fields are set before showDialog because onPrepareDialog reads
                    // them while showing.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Fill the track info fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo trackResult) {
        // Identity comparison with ShoutcastInfo.empty() means only that shared instance counts as
        // empty.
        if (trackResult == null || trackResult == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // The platform line separator splits the parts of the title and each line of stream
            // statistics.
            String newLine = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
                // The playlist title, a blank line, then the song title the stream reports, for
                // example "Station" followed by the song name two lines below.
                trackInfoTitle = item.title + newLine + newLine + trackResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate. The leading ""
            // makes the whole expression a string concatenation.
            trackInfoShoutcast = "" +
                    getString(
                            (trackResult.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)) + newLine +
                    getString(
                            R.string.metadata_current_listeners,
                            trackResult.currentListeners,
                            trackResult.uniqueListeners) + newLine +
                    getString(
                            R.string.metadata_peak_listeners,
                            trackResult.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners,
                            trackResult.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate,
                            trackResult.bitrate);
        }

        // Artist, album and year are the item's own, which carries a file's tags once they are read.
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back or an outside tap, which neither button sees.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /** Update the play and pause buttons to show/hide as appropriate.
     * The 'pause' button is shown while the current playlist is playing; otherwise the 'play' button is shown.
     *
     * @param playButtonEnabled whether the audio service is playing
     */
    private void updatePlayPauseButtons(boolean playButtonEnabled) {
        // Pause is shown only when the service reports playing and its playlist is this screen's.
        // Otherwise play is shown, for example while another playlist is playing.
        final boolean canPause = (playButtonEnabled && isPlayingCurrentPlaylist());
        // The button views are looked up lazily and cached in fields, and onStop does not clear
        // these two.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Check whether the URL differs from the last URL that gave bad HTML.
     *
     * @param urlString the URL string
     * @return true if the URL is new
     */
    private boolean isNewHtml(String urlString) {
        // A null URL counts as not new, so the caller falls back to empty stream info. While
        // lastBadHtml is null, any non-null URL is new.
        return (urlString != null && !urlString.equals(lastBadHtml));
    }

    /**
     * One Toast is reused, and setText replaces the message of one already showing, so quick
     * toggles of shuffle or repeat do not queue up. Null or empty text is ignored.
     */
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
    private Toast toast = null;

    /** Ask for permission to write system settings */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // On API 23 and up, writing a ringtone needs the special write-settings grant, which only
        // the system settings screen can give. The code and index are stored first, because the
        // answer comes back through onActivityResult.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Points the settings screen at this app's own package.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                // The result arrives in onActivityResult with
                                // REQUEST_WRITE_SETTINGS, which checks the permission again and
                                // goes on to saveWithPermission.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
     * An item counts as cached when the cache service maps its URI to a path and a file exists
     * there. It is false when the cache service is not bound or the URI is null or empty.
     * CacheSyncTask calls it with its activity.
     */
    private static boolean isCachedFile(Radio93405 activity, String uriString) {
        boolean isCached = false;
        AudioCacheService service = activity.audioCacheService;
        if (service != null && uriString != null && uriString.length() > 0) {
            String filename = service.getFilePath(uriString);
            File outFile = new File(filename);
            isCached = outFile.exists();
        }
        return isCached;
    }

    /** Sets the shuffle mode for the current playlist
     *  and saves it in preferences.
     * @param mode the mode
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String msg) {
        // The mode goes onto both the activity's playlist and the service's, which may be the same
        // object. It is then persisted under PLAYLIST_MODE as the enum name, which getPlaylistMode
        // reads back with valueOf.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears or
                // the next getPlaylistMode call.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Sets the repeat mode for the current playlist and the audio service
     * @param mode the mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is told through setRepeatMode, while the activity's playlist is set
        // directly. Loaded and expanded playlists take their repeat mode from getRepeatMode, not
        // from the stored REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static String getTimeText(int msecs) {
        // Turns a position in milliseconds into the time text, which updatePlaybackUi,
        // progressUpdater and the position broadcast all use.
        return TimeFormatter.format(msecs);
    }

    private void setAsRingtone(int itemNum, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other state, such as removed or
        // read-only, ends in the no-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which reports could_not_get_selected_item.
                if (playlist.isValidIndex(itemNum)) {
                    item = playlist.getItem(itemNum);
                }
                if (item != null) {
                    // Do not set a live stream as a ringtone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Do not set a ringtone if we don't have telephony services.

                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService to do the work.

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } // if (item != null)
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } // if (playlist != null)
        } else {
            // External storage is not mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily. onStop does not clear timeCurrentView, so later calls reuse the view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private void applyToolbarColors(final int swatchTint) {
        // -1 means no swatch. The tint then comes from the toolbar theme's primary colour, and if
        // the theme attribute is missing tintColor keeps its current value.
        if (swatchTint == -1) {
            final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                final android.content.res.Resources.Theme styleId = ThemeUtils.obtainTheme(this, toolbarThemeId);
                tintColor = ThemeUtils.getPrimaryColor(styleId);
            }
        }  else {
            tintColor = swatchTint;
        }

        // The secondary tint starts equal to the tint and is replaced by the toolbar theme's
        // accent colour when that theme exists, with the tint as the fallback.
        secondaryTintColor = tintColor;
        final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            final android.content.res.Resources.Theme styleId = ThemeUtils.obtainTheme(this, toolbarThemeId);
            secondaryTintColor = ThemeUtils.getAccentColor(styleId, tintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces all its colour with the tint.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrack(int which) {
        if (playlist != null) {
            // The index moves on the activity's playlist first, so the playlist handed to the
            // service already points at the chosen track.
            playlist.setCurrentIndex(which);
        }
        // The item comes from the adapter. If there is no adapter item or no bound service,
        // nothing starts, though the playlist's index has already moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(which);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action goes through startService with TRACK_INDEX, so the service keeps
            // running beyond the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", which);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi look it up again and set the new
            // now-playing title, because it sets the title only when this is null.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind. onServiceConnected then
            // updates the UI; otherwise it is updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing. It is saved with the instance state
        // and restored in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static boolean isTrackTitleEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Get the name of a ringtone type
    private String getRingtoneTypeName(int type) {
        String msg = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: msg = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: msg = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: msg = getString(R.string.alarm_sound); break;
            default: break;
        }
        // Only the three RingtoneManager types have names, and any other type throws
        // IllegalArgumentException.
        if (msg == null) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return msg;
    }

    private static String getEventName() {
        // Lowercases "Radio" and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from resources, used by the base activity's parent navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////////////////////////////////////////
    // Implement the OnClickListener interface.
    ///////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // A null view is ignored, and views with ids other than the transport and mode controls
        // fall through every branch.
        if (v == null) {
            return;
        }
        final int id = v.getId();

        /* Play button
         */
        if (id == R.id.play) {
            // Play the current track in the current playlist
            if (audioService != null) {
                // Playback restarts at the playlist's current index, or 0 without a playlist.
                // Player type 3 is set both on the service field and as an extra.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            } // if (audioService != null)

            /* Pause button
             */
        } else if (id == R.id.pause) {
            // Pause the current track in the current playlist
            if (audioService != null) {
                // Pause and stop are sent as service actions and need no playlist, but they do
                // nothing until the service is bound.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            /* Stop button
             */
        } else if (id == R.id.stop) {
            // Stop the current track in the current playlist
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            /* Rewind button
             */
        } else if (id == R.id.prev) {
            // Start the previous track in the playlist
            // without waiting for the current track to finish playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            /* Fast Forward button
             */
        } else if (id == R.id.next) {
            // Start the next track in the playlist
            // without waiting for the current track to finish playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist that the user chose to advance, as opposed to a
                    // track ending.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            /* Shuffle button
             */
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows which one is now on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            /* Repeat button
             */
        } else if (id == R.id.indicator_repeat) {
            // The repeat mode cycles on from the playlist's current mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. For
            // example, ONE_TRACK goes to ALL_TRACKS with the repeating_all_songs toast.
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
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // Implement the context menu listener
    ///////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateContextMenu uses the playlist index as the item id and an action code as the
        // group id. Id -1 never comes from it, so the base class handles it.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 first need the write-settings grant, then storage permission; either step
        // may go through a callback before setAsRingtone runs.
        switch (item.getGroupId()) {
            case 1:
                if (canSetRingtone) {
                    // Below API 23 canWriteSettings is always true, so this goes straight to the
                    // storage permission.
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares a plain-text listening_to line for the chosen item, falling back to the
                // theme colour's name if the built text is empty.
                if (canShare) {
                    // Share this song.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String trackInfo = buildListeningToText(trackItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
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
                    } // if (shareIntent != null)
                }
                break;
            // Track info: pendingItem is set, then the progress dialog opens and its
            // onPrepareDialog starts the lookup.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download, then play once it finishes. The cache service is handed a PendingIntent
            // that starts AudioService PLAY with the track index, playlist id, manager prefix and
            // title, plus a nested PendingIntent that reloads the playlist first.
            case 11:
                // Cache this song and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse the earlier extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93405_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio93405_PlaylistManager.createLoadIntent(this, "Radio93405_playlist.json");
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the URI, AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // The cache service is not running.
                                // Use an intent to send a message to the service.
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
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
                break;
            // Plain download: the same two routes as above, but AUTOPLAY is false and there is no
            // play intent.
            case 12:
                // Download this song
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // The cache service is not running.
                            // Use an intent to send a message to the service.
                            final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    } // if (audioItem != null)
                }
                break;
            // Cancel needs the bound cache service; with none the action is ignored but still
            // reported as handled.
            case 13:
                // Cancel download of this song
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    } // if (audioItem != null)
                }
                break;
            // Groups 14 and 15 both start playback of the chosen item, like a tap on the row.
            case 14:
            case 15:
                // Start playing the song
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current item of this same playlist. For any
            // other item the case breaks and still returns true.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Restart: if the item is playing it stops, and its cache progress goes back to 0 so
            // it starts from the beginning. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String filename = playlist.getUrl(itemId);
                            audioCacheService.setItemProgress(filename, 0);
                        }
                        needsUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            String filename = playlist.getUrl(itemId);
                            audioCacheService.setItemProgress(filename, 0);
                            needsUpdate = true;
                        }
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound cache service or through a
            // DELETE intent.
            case 19:
                // Delete the cached file of this song
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        } // switch
        // Every listed group ends here as handled, even when its flag or condition blocked the
        // action.
        return true;
    }

    ///////////////////////////////////////////////////////////
    // Lifecycle stuff
    ///////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Back from the system write-settings screen. resultCode is ignored and the grant is
        // checked again; only if it now holds and both pending values survived does the request go
        // on.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Still refused: the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93405_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, for the material style, whether the parent screen can be
        // reached.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which runs after onCreate, registers the receivers
        // with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93405_activity_title);
        // The stub is swapped for the radio controls. NO_ID lets the inflated layout keep its own
        // root id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as their click listener here.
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
        // Fixed size lets the RecyclerView skip relayout of itself when its adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. It survives recreation only if the theme gives the same accent.
        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }

        boolean showingTrackInfoFromBundle = false;
        // On recreation the dialog state, title text and refresh-action flags come back from the
        // bundle. A saved pendingItem means an info lookup was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfoFromBundle = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the restored status text back in the title view before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch honours the AutoPlayTrack extra; on recreation it is ignored so
            // playback does not restart.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity, or one opened from a notification, must not auto-start playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // If the manager is idle, an expandable playlist is requested from it and gets the refresh
        // action. Otherwise the playlist is built at once from the resource arrays.
        if (!Radio93405_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the default playlist can be expanded
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio93405_track_types, R.array.Radio93405_track_files);
            if (playlistIsExpandable) {
                // The playlist can be expanded
                needRefreshAction = true;
                // Reuse a saved playlist up to a day old unless track info is being shown.
                long maxAge = (!showingTrackInfo && !showingTrackInfoFromBundle ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                // The playlist cannot be expanded
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path is the root folder and playlist name, the same id expandPlaylist gives
                // to the manager.
                expander.path = "Radio93405" + "/" + "radio_playlist_461289_504518_93405";
                expander = expander.withResources(this,
                        R.array.Radio93405_track_files,
                        R.array.Radio93405_track_titles,
                        R.array.Radio93405_track_descriptions,
                        R.array.Radio93405_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the saved preference. Repeat is set to OFF here.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClassName = getClass().getName();

                // audioService is normally still null at this point, because binding starts in
                // onStart, so any auto-play waits for onServiceConnected.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A playlist is currently being loaded or expanded
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio93405_track_types, R.array.Radio93405_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio93405_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even between tracks.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time.
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service. If get() returns null, audioService
            // stays null and the null checks below skip the rest.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeTextEnabled();
            // The UI is refreshed first. If the service is paused on this playlist, the time text
            // starts blinking.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds this same non-empty playlist, the activity adopts the
            // service's instance so both share the index and state. If the service's playlist is
            // null or empty it gets the activity's. A different non-empty playlist is left in
            // place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The audio service is already playing this playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Auto-play starts a track only when the service is stopped, or paused on another
                // playlist. A service paused on this playlist, or playing anything, is left alone,
                // but the request is cleared either way.
                final boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here keeps autoPlayPending from also starting track 0 after an
                    // explicit track was requested.
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the stale service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which data file to use before mergeAndDelete is given this
            // activity's file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93405_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * The running info lookup. It is cancelled with the progress dialog or in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask loadTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once and reused until removeDialog; onPrepareDialog runs before
        // every show.
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Back on the progress dialog cancels the lookup and removes the dialog, but only
                // when a task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // bring the dialog back after recreation.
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
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    ///////////////////////////////////////////////
    // Material Options Menu
    ///////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar; when sharing is off the item is removed.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload that takes the inflater, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its listener does not post dialogs after destruction. The
        // blink timer is stopped so it stops touching the time view.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (progressAnimator != null) {
            progressAnimator.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Shuffle items change the mode but report unhandled, so the base class also sees them.
        // Repeat items count as handled only when there is a playlist.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // The share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the URI of a remote current item. Without a current service
            // track it uses the playlist's current item, and as a last resort the theme colour's
            // name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildListeningToText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ThemeColors.getColorName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The list position and state are saved before the playlist is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // Shows the no_current_track toast and nothing more.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled above, including the shuffle items, goes to the base class.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshPlaylistAdapter can scroll back to
        // it.
        savePlaybackState();
        retaining = false;
    }

    /** Called when we need to prepare a dialog.
     * First, we prepare for getting the metadata.
     * Once we have metadata in hand, then we prepare for showing the metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while info is showing. Each section's heading, divider and text are
                // shown or hidden together, depending on whether its string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the Title field
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Without a title the dialog shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Set the Artist field
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // Set the Album field
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // Set the Year field
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Set the Shoutcast field
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // Set the Description field
                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out and the
                            // description's height is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            } // if (scrollView != null)
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Three routes, each ending in showTrackInfo. A live stream uses
                // StreamMetadataTask unless its URI last gave bad HTML, an asset uses
                // AssetInfoTask on an asset descriptor, and any other file uses StreamInfoTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // Read the stream metadata
                            pendingItem = item;
                            final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastInfo trackResult, String badHtml) {
                                    // Records the URI that gave bad HTML so the next request for
                                    // it skips the network call.
                                    if (badHtml != null) {
                                        lastBadHtml = badHtml;
                                    }
                                    showTrackInfo(item, trackResult);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A URI that gave bad HTML before goes straight to empty stream info.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(AudioItem details) {
                                // The item's own info is shown with the file's tags.
                                AudioItem tagged = item;
                                if (details != null) {
                                    // The tags go onto a copy, so the playlist's own item is left
                                    // unchanged. With no details the item is shown as it is.
                                    tagged = new AudioItem(item.title, item.description, item.uri, item.type);
                                    tagged.artist = details.artist;
                                    tagged.album = details.album;
                                    tagged.year = details.year;
                                }
                                showTrackInfo(tagged, ShoutcastInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            loadTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it is
                                // non-empty. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Scan the file and put up the dialog when done.
                            StreamInfoTask scanner = new StreamInfoTask(fileListener);
                            loadTask = scanner;
                            scanner.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, only the
                    // progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                } // if (item != null)
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes match saveWithPermission's 1 to 3. pendingTrackIndex holds the item
        // index stored before the request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Granted or denied, and for any code, the pending request is cleared; a denial does
        // nothing else.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning after onStop, which may have saved the playlist. An EXPANDED status triggers a
        // fresh expansion, and a SAVED one reloads the file with a one-day max age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93405_PlaylistManager.readStatus(this);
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
        // Marks a configuration-change restart; onPause sets it back to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is running. onCreate reads its presence as a sign that track
        // info is being shown.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        // Save track info to display when the track info dialog is re-created
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise the key is
        // missing, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // if (scrollView != null)
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saves a queued refresh progress so the recreated menu can replay it.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type from preferences, refreshed each time the screen starts.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START action unless a connection exists or one is still pending.
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every start and unbound on every stop, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Local broadcasts only reach receivers in this process. The filters list the action
        // strings each receiver handles.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows whatever the service state is; nothing happens until the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Radio93405_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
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

        // The progress updater starts again with updatePlaybackUi on the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // These view references are looked up again later. A null trackTitleView makes
        // updatePlaybackUi reset the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the queued flag.
        stopRefreshAnimation();
    }

    // Called when a swatch of the bitmap can be applied.
    @Override
    protected void onToolbarSwatchReady(int tintColor, int secondaryTintColor) {
        // -1 means the swatch has no tint, so the controls keep their background.
        if (tintColor != -1) {
            toolbarColor = tintColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The secondary swatch colour is passed as the icon tint; -1 falls back to the theme
        // colours.
        applyToolbarColors(secondaryTintColor);
    }

    /** Hand the loaded playlist to the audio service, keeping the service's current track. */
    private void updateWithPlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping its track. If the service holds a
        // playlist that does not match the activity's old one and is not the same as the new one,
        // the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item there is still the
                    // service's current item. Otherwise the new playlist is searched for that
                    // item, then for its URI. For example, a stale index 3 becomes 5 if the
                    // playing item now sits at 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new playlist's own index
                    // alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list shows the right
                // state for the current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistAdapter() {
        // Nothing to update before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its listeners and the radio
            // row layout; later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93405));
        } else {
            // Update the adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first row saved by savePlaybackState, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        // Auto-play follows the same rule as onServiceConnected. An explicit track wins over the
        // pending flag, and both are cleared after a try; with neither set the method returns
        // without changing anything.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-scoped getPreferences file that holds the list position.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // The stored value must be a ShuffleMode name, as setPlaylistMode writes; valueOf
            // throws IllegalArgumentException on any other string.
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

    private void savePlaybackState() {
        // Remember the position in the list
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example with an empty list,
            // is saved as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The playback state name and current index are stored alongside the
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each run flips the time text between visible and invisible. startBlinking and stopBlinking
     * run it while playback is paused.
     */
    private BlinkTimer progressAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private void startBlinking() {
        if (progressAnimator != null) {
            progressAnimator.start();
        }
    }

    /**
     * Also makes the time text visible again, so it never stays hidden after a blink. This needs
     * the time view to be known.
     */
    private void stopBlinking() {
        if (progressAnimator != null && timeCurrentView != null) {
            progressAnimator.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the progress back to zero: seek bar at 0 and time text "0:00".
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

    private boolean canWriteSettings() {
        // From API 23 WRITE_SETTINGS is a special grant checked with Settings.System.canWrite.
        // Below that it is granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void startRefreshAnimation() {
        // With the menu item available, its action view is expanded to show progress. Otherwise
        // refreshAnimating queues the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service is bound and its playlist is the same as this one, whether or
        // not anything is playing.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Every second while playing it copies the service position to the seek bar, when there is
     * one, and to the time text; -1 shows "0:00". It reposts itself only while playing, so pausing
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setTimeText(getTimeText(msecs));
                    } else {
                        seekBar.setProgress(msecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    isTimeTextEnabled();
                    int msecs = audioService.getPosition();
                    if (msecs != -1) {
                        setTimeText(getTimeText(msecs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private void updatePlaybackUi() {
        // Only touches the UI when the service holds this playlist. removeCallbacks before
        // postDelayed keeps at most one updater pending, however often this runs.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is set only when the view reference was cleared, as playTrack and
                    // onStop do.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msecs = audioService.getPosition();
                setTimeText(msecs != -1 ? getTimeText(msecs) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no
        // telephony.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // playlist's playback cannot change this UI.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. Preparing shows the title, the
                // pause button and zero progress, Stopped resets progress and clears the title,
                // Playing restarts the updater, and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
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
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        updatePlaybackUi();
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
                // Every state change redraws the list so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes with the broadcast; 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(getTimeText(pos));
                } else {
                    isTimeTextEnabled();
                    int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeText(pos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTrackTitleEnabled();
                String trackInfo = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text blanks
                // the title, unless the title already reads no_track.
                if (trackInfo == null || trackInfo.length() == 0) {
                    trackInfo = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackInfo = "";
                        }
                    }
                }
                setTrackTitle(trackInfo);
            } else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line when they carry a message; TRACK_CHANGED is
                // not handled here.
                String msg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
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
            if ("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updatePlayer is worked out against the old playlist before it is replaced. It is
                // true when the service has no playlist or holds the one being replaced.
                final boolean updatePlayer = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist takes the fixed repeat mode and the saved shuffle mode. It
                // is handed to the service, shown, and saved back to file.
                Playlist loaded = Radio93405_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateWithPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    updatePlaybackUi();
                    // If audio service is paused
                    // start the progress animator.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that failed, or found nothing usable, falls back to expanding from
                // resources.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updatePlayer = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Same adoption as for a load, but without saving here, because the expand request
                // asked the manager to save afterwards.
                Playlist expanded = Radio93405_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateWithPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The refresh progress stops whether or not an expanded playlist came back.
                stopRefreshAnimation();
            } else if (!"com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93405.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, stopping the refresh progress.
                String statusStr = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implement AudioListAdapter ItemClickListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other tap plays the tapped row.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuInfo) {
        // The menu info is the playlist index. It becomes each entry's item id, and the group ids
        // match the switch in onContextItemSelected; the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(menuInfo)) {
            AudioItem item = playlist.getItem(menuInfo);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isTelephonyAvailable()) {
                menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void expandPlaylist() {
        // An expander holding only the path becomes the manager's current playlist. The resource
        // ids go in the intent, the manager expands and saves, and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.pridetia.britishradio.Radio93405.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93405_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String rootFolder = "Radio93405";
        String filename = "radio_playlist_461289_504518_93405";
        String playlistId = rootFolder + "/" + filename;
        expander.path = playlistId;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName = getClass().getName();

        Radio93405_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93405_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93405_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93405_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93405_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93405_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Request the playlist manager to save the current playlist to file.
     */
    private void savePlaylist() {
        // The manager's current playlist is set to this one before the SAVE request, so that is
        // the instance it writes.
        Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93405.PlaylistManager.action.SAVE", null, this, Radio93405_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93405_playlist.json");
        Radio93405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Brings the cache state of the playlist's items in line with the cached files
     * and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Radio93405 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is used only when the service holds this
                    // playlist; otherwise an empty item stands in.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // missing. A DOWNLOADED item without the flag either gains it, if
                                // its file exists, or goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFile(activity, uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFile(activity, uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items are downloaded when auto-download is allowed.
                                // PLAYING or STREAMING on anything but the service's current item
                                // becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!sameAsService || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (sameAsService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flags are reconciled; continue skips
                    // items that need no change, so they do not set changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCachedFile(activity, uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFile(activity, uri)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // onPostExecute redraws the list only when something changed and the task was not
            // cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
