/*
 * Runs the radio playlist screen. It builds or loads a playlist of streams and tracks, shows it in
 * a RecyclerView, and controls playback by sending intents to AudioService, which it binds to
 * while the activity is started. Loading, expanding and saving are done by
 * Radio93438_PlaylistManager, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver; playback state, position and now-playing text come back to
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop
 * releases them again, so UI updates from the service only arrive between those two calls. A
 * long-pressed row can show track info in a dialog filled by a background lookup, be shared as
 * text, or be set as a ringtone, notification or alarm sound once write-settings and storage
 * permissions are granted.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so taps on rows and buttons all end up in methods of this class.
 */
public class Radio93438 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    // Preference and saved state keys
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Stores the ShuffleMode name. The key string differs from the constant's name, and
     * getPlaybackMode reads it back, so changing the string would make earlier saved modes
     * unreadable.
     */
    private static final String RANDOM_ORDER_PREF = "PLAYLIST_MODE";
    /**
     * These three keys go into the activity's own preferences from getPreferences, not into the
     * PREFS_NAME file; savePlaybackState writes all three and refreshPlaylistView reads
     * LIST_INDEX_PREF back to restore the scroll row.
     */
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * File name sent with every load, expand and save request to Radio93438_PlaylistManager, and
     * with the nested load intent built for the download-then-play menu action.
     */
    private static final String PLAYLIST_NAME = "Radio93438_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a few of the same values
     * (album, scroll offset, dialog and expandable flags) use literal keys on both sides, so a
     * rename must change both places.
     */
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Named preference file reached through getAppPreferences, which holds the shuffle and repeat
     * mode names.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.AudioActivity";

    // Context menu group and dialog ids
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * Ids for the managed dialogs: onCreateDialog builds each once, and onPrepareDialog fills the
     * info dialog or starts the lookup behind the progress dialog on every showDialog call.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * True from the moment lookup results are stored until the info dialog is dismissed;
     * onPrepareDialog fills the view only while it is set, and onCreate uses it to pass a zero age
     * limit to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text, read from the live view in onSaveInstanceState
     * and reapplied after the description is set, so a recreated dialog opens at the same place;
     * each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. onPrepareDialog reads it to start the lookup, and it is
     * parcelled into the saved state, so a recreated activity that reshows the progress dialog
     * starts the lookup again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; each result path clears it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * URI of the stream whose metadata lookup last reported bad content; isNewHtml compares
     * against it to skip repeat lookups, and volatile makes a write from another thread visible to
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a list the manager must expand; then the list arrives
     * through PlaylistManagerReceiver and is saved in onStop, otherwise onCreate builds it
     * directly from the resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * serviceBindRequested keeps onStart and playTrackAt from issuing a second bind while one is
     * pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean retainingNonConfig;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, with -1 meaning none, and
     * takes priority over autoPlayOnStart, which asks for track 0 on a fresh launch not coming
     * from a notification. Whichever of refreshPlaylistView and onServiceConnected first has both
     * a playlist and a service consumes them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Set up in onCreate; several click and receiver paths call recyclerView.getAdapter without a
     * null check, so they rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean initialFlag = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable passes it this
     * activity and a fixed style string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static final String WRITE_EXTERNAL_PERMISSION =
            Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // For toolbar and themes
    private int controlsBackgroundColor;
    /**
     * Holds the accent color from ThemeColors.getAccentColor, set once in onCreate; both share
     * paths pass it to ThemeColors.getColorName to build the fallback text when no track text is
     * available.
     */
    int appLabel = -1;

    // Refresh action state
    private boolean needRefreshAction;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item;
     * startProgressWhenReady records a spinner request made before that item existed; statusText
     * mirrors the last title text so it survives recreation and the Stopped handling can compare
     * it with no_track.
     */
    private boolean startProgressWhenReady;
    private String statusText;

    // Ringtone configuration
    private static final int REQUEST_CAN_SET_SOUND = 50;  // Request code for the write-settings screen
    /**
     * Remember the sound type code (1 ringtone, 2 notification, 3 alarm) and the row a permission
     * round trip was started for, because the answer arrives later in onActivityResult or
     * onRequestPermissionsResult; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private MenuItem refreshMenuItem;
    /**
     * Views are looked up lazily by findViewById; onStop clears trackTitleView and seekBar, and a
     * null trackTitleView is also the signal for refreshPlaybackUi to fetch the title from the
     * service again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * A single Toast is reused by showToast, so repeated mode changes replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast = null;
    private CacheSession cacheSession;

    private int toolbarColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * These flags gate the context-menu entries and their handlers; with the values set here and
     * no other assignment in this class, only the share entry is offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean progressBlinkState = false;
    /**
     * Created during construction on the main thread, so task callbacks post their dialog and
     * field updates through it onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds share text: the title followed, in parentheses, by whichever of artist, album and
     * year are non-empty, joined by commas, and for remote items the URI after a space; with no
     * title the bare URI is used. The result always goes through the listening_to format. Example:
     * title Song, no artist, album Best, year 1999 gives Song (Best, 1999).
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The branches place commas only between parts that exist: artist and year give
                // (A, 1999), album alone gives (Best), year alone gives (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // Remote items carry their address after the title text, so the shared message
                // includes where the stream can be found.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title there are no parentheses or metadata at all, only the URI, and a
                // null item leaves the text empty before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Every outcome, including the empty one, is wrapped in the listening_to string resource.
        return getString(R.string.listening_to, nowPlaying);
    }

    // Needs the external storage permission; asks for it when missing.
    private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {
        // Stays -1 for a request code other than 1 to 3, so only those three codes reach
        // setTrackAsSound.
        int which = -1;

        // Stored before any dialog or system request, because the answer to either arrives
        // asynchronously and needs to know which sound and row to apply.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // This is the storage check; the caller has already confirmed or obtained write-settings
        // access, and both must pass before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_PERMISSION) !=
                PackageManager.PERMISSION_GRANTED) {

            // External storage permission not granted — request permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_PERMISSION)) {

                // OK issues the system request with the stored code, so onRequestPermissionsResult
                // later sees 1, 2 or 3; Cancel or any other button clears the pending state.
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93438.this,
                                                new String[]{WRITE_EXTERNAL_PERMISSION},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // Dismissing the explanation with back or an outside touch also clears the pending
                // state, so no later answer can act on a stale row.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, buttonListener, cancelListener);

            } else {

                // No explanation required or given, just request the permission.
                // The result will be delivered in onRequestPermissionsResult().

                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_PERMISSION}, requestCode);
            }

        } else {

            // External storage permission granted. Set the sound.

            switch (requestCode) {
                // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM;
                // onRequestPermissionsResult repeats the same mapping, so both must change
                // together.
                case 1:
                    which = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    which = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    which = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (which != -1) {
                setTrackAsSound(trackIndex, which);
            }
            // Cleared after the direct path because no callback will follow to clear it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as its age limit;
     * onCreate and onRestart pass 0 or 86400000, which is 24 × 60 × 60 × 1000 ms, one day.
     * PlaylistManagerReceiver adopts a loaded list and answers PLAYLIST_NOT_LOADED with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent(PlaylistManagerReceiver.ACTION_LOAD,
                null, this, Radio93438_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a live-stream lookup: the task references are cleared at once, then on the UI
     * thread the progress dialog is removed and the info fields are filled from the ShoutcastInfo
     * result. A null result or the shared empty one gives only the item title and no status block.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTaskRef = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // The comparison is by reference with ShoutcastInfo.empty(), the value
                    // onPrepareDialog passes for a URI already known to be bad, so that path shows
                    // only the title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title present, the dialog title becomes the station
                            // title, a blank line, then the song, using the platform line
                            // separator.
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        trackInfoShoutcast += newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        trackInfoShoutcast += newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their sections,
                    // and values from an earlier file lookup cannot show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog returns without
                    // filling the view while showingTrackInfo is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's list, which may be a
     * different object, then stores its name under RANDOM_ORDER_PREF so getPlaybackMode prefers it
     * on later launches. A toast appears only for non-empty text, so the options-menu entries
     * change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null) {

            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                svcList.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null ) {
                editor.putString(RANDOM_ORDER_PREF, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows and
                // before any later read by getPlaybackMode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same three steps as setShuffleMode, except the service is told through setRepeatMode rather
     * than through a field on its list. The playlist built in onCreate and each one adopted in
     * PlaylistManagerReceiver start with repeat OFF regardless of this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Two-button prompt shared by both permission flows: one listener receives OK and Cancel and
     * tells them apart by the button constant, while back or an outside touch goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    // Update the play and pause button visibility or state
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only while playing and while the service plays this activity's list; in
        // every other case play is shown, so another list playing leaves this screen offering
        // play.
        boolean enable = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service, a non-empty name and a file at the path the service derives
     * from it; any missing piece gives false rather than an exception.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI gives false, so a stream
     * without a URI never starts a metadata task.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains the need first; OK opens the system write-settings screen for this package with
     * REQUEST_CAN_SET_SOUND, and onActivityResult rechecks canWriteSettings and resumes through
     * setTrackAsSoundWithPermission, which then checks storage.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry instead of the general list.
                                Uri uri = Uri.parse("package:com.pridetia.britishradio");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_CAN_SET_SOUND);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    // Keeps the service's copy of the playlist in step with the newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a service and a new list; the service keeps its own list object, so its
        // current position and playback state are carried into the new object before it replaces
        // the old one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // When the service's list no longer matches the activity's old one, it is adopted
                // only if it is the same list as the new one; otherwise the service is playing
                // something else and is left untouched by the early return.
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item equals the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI, and -1 results when the service has no item.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            index = newPlaylist.indexOf(svcItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 from a failed search,
                    // leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a list, so the new object reports the same
                // playing or paused state the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no list at all, so a fresh service receives the
            // new list here.
            audioService.setPlaylist(newPlaylist);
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
     * A color of -1 means none was given: the primary color of the toolbar_theme attribute is
     * used, and if that attribute is missing toolbarColor keeps its previous value. secondaryColor
     * takes the accent of the same theme, falling back to toolbarColor, and the play, pause and
     * stop icons and the title and time text are tinted with toolbarColor.
     */
    private void applyToolbarTheme(int color) {

        if (color != -1) {
            toolbarColor = color;

        } else {
            int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (colorTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, colorTheme));
            }
        }

        secondaryColor = toolbarColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (attr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, attr), toolbarColor);
        }

        // Change UI elements with toolbar color theme
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the given color.
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. It needs mounted external storage, a playlist and a valid row;
     * live streams are refused, and a ringtone is refused on a device without a phone radio.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and each refusal shows a long toast instead.
     */
    private void setTrackAsSound(int position, int soundType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                // A position outside the list leaves item null and ends at the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // No external storage mounted so we can't set a ringtone
            String toneType = getSoundTypeName(soundType);

            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // so callers must pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, toneType),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the row current, hands the playlist to the service and sends its play action with the
     * index as a started-service intent. If not yet bound it binds with the same intent and the UI
     * catches up in onServiceConnected; if bound, refreshPlaybackUi runs at once. The current
     * index moves even when nothing is sent because the adapter has no item or the service is not
     * known yet.
     */
    private void playTrackAt(int position) {

        Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist, so a row the adapter cannot
        // supply stops the play request.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;  // Forces the title to be refreshed from the service

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();  // Update UI immediately if already bound
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState always stores
     * the last text requested.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {

        int resId;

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

    private static String getAnalyticsEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the track resource arrays: a builder with the saved shuffle mode,
     * repeat OFF and this class as owner goes to the manager through setCurrentPlaylist, and the
     * EXPAND intent carries the four array ids and the file name and asks for a save afterwards.
     * The spinner starts here and stops on EXPANDED or ERROR_EXPANDING in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(PlaylistManagerReceiver.ACTION_EXPAND,
                null, getApplicationContext(), Radio93438_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio93438/radio_playlist_461289_504518_93438";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // setCurrentPlaylist is called before startService, so the built list is in place before
        // the manager is asked to expand it.
        Radio93438_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93438_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93438_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93438_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93438_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on first use, restores the
     * saved scroll row, then handles pending auto-play. autoPlayTrack plays that row, otherwise
     * autoPlayOnStart plays row 0, in both cases only when the service is stopped or paused on
     * another list, so a list already playing or paused here is not restarted.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio93438));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity-private file written by savePlaybackState; with nothing saved the
        // list starts at row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        Playlist playlist = this.playlist;
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when no play happened, so an intent's track is tried at most once.
                autoPlayTrack = -1;

            } else {
                // Without a pending request the method ends here; autoPlayOnStart is already
                // false, so skipping the reset below changes nothing.
                if (!autoPlayOnStart) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so a row from the intent also cancels the fallback play
            // of row 0.
            autoPlayOnStart = false;
        }
    }

    /**
     * Unlike getPreferences, this file is named explicitly rather than after the activity class,
     * so the modes it holds do not depend on which activity reads them.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {

        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getAppPreferences();
        // valueOf throws IllegalArgumentException for a stored name with no matching ShuffleMode
        // constant, so the stored text must stay a constant name.
        String savedMode = prefs != null ? prefs.getString(RANDOM_ORDER_PREF, null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null
                ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {

            // With nothing saved, the playlist's mode is preferred over the service's, and
            // SEQUENTIAL is used only when neither exists.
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
     * Stores the first fully visible row, turning -1 (no row fully visible) into 0, plus the
     * playlist's state and current index, in the activity preferences. Called from onPause and
     * before a refresh, so the scroll position survives a rebuilt list; it does nothing before
     * onCreate has created the layout manager.
     */
    private void savePlaybackState() {

        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putInt(LIST_INDEX_PREF, position);
            if (playlist != null) {
                editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * True when the service's list is the same list as this one, whatever the playback state; the
     * receivers and the previous and next buttons use it to choose between acting through the
     * service and acting on the local list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {

        boolean canWrite;

        // Settings.System.canWrite exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Always true for < API 23 Marshmallow, write settings granted at install
            canWrite = true;
        }

        return canWrite;
    }

    private boolean hasPhoneHardware() {
        // A device without a phone radio can't use a ringtone.

        boolean hasPhone;

        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Assume a phone when the telephony manager is unavailable.

        hasPhone = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

    private void startRefreshSpinner() {

        // Start the spinner now if the refresh item exists, otherwise remember
        // to start it once the item is ready.

        startProgressWhenReady = false;

        // The flag ends true only when the refresh item did not exist yet, and onCreateOptionsMenu
        // then starts the spinner once the item is available.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a pending start request, so a menu created afterwards does not show a spinner for
     * a finished refresh.
     */
    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    ///////////////// AudioService Binding //////////////////////////
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder gives access to the running service; once it is set, refreshPlaybackUi
            // can show the current track and time straight away.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Blink the time if the track is paused

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startProgressBlink();
                }
            }

            // Reconciles the two lists: a service with no list, or an empty one, receives this
            // playlist; a service already holding the same list has its object adopted here and by
            // the adapter, so both share one current index.
            Playlist playlist = Radio93438.this.playlist;
            if (playlist != null && audioService != null) {

                Playlist svcList = audioService.getPlaylist();

                if (svcList == null || svcList.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(svcList)) {

                    // Use the service's copy of the same playlist.

                    playlist = svcList;
                    Radio93438.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Start any pending automatic playback, as in refreshPlaylistView only if the
                // service is stopped, or is paused on a different list
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Same auto-play rule as refreshPlaylistView: play only when the service is
                // stopped, or paused on a different list; either way the pending request is
                // consumed.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference and
            // serviceBindRequested keeps its value.
            serviceBound = false;
        }
    };

    ///////////////// AudioCacheService Binding ///////////////////
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // selectFile and mergeAndDelete run on every connect, before anything else in this
            // class uses the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93438_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    ///////////////// AudioService UI Progress Animation //////////////////////
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, which gives the paused
            // time its blink; nothing happens until that view has been looked up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressBlinkState ? View.VISIBLE : View.INVISIBLE);
                progressBlinkState = !progressBlinkState;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar when one exists and
     * always updating the time text, with a position of -1 shown as 0:00. It reposts only while
     * playing, so the loop ends on its own after pause or stop, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    /**
     * Stopping also forces the view visible, because the blink may end on its invisible phase.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Used for the Stopped state: the bar goes back to 0 and the time to 0:00.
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

    /**
     * Brings the controls in line with the service, but only while it plays this activity's list.
     * The title is fetched only when trackTitleView is null, which playTrackAt and onStop arrange,
     * so text set by a broadcast is not replaced. A playing service restarts progressUpdater one
     * second out.
     */
    private void refreshPlaybackUi() {

        if (audioService != null && isPlayingPlaylist()) {
            boolean hasTrack = audioService.hasCurrentTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // A pending update is removed first, so only one updater loop runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static slot and then asks it to save to
     * PLAYLIST_NAME; onStop and each PLAYLIST_LOADED broadcast call this.
     */
    private void savePlaylist() {

        Intent intent = new Intent(PlaylistManagerReceiver.ACTION_SAVE, null,
                this, Radio93438_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Radio93438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row taps from the adapter; a negative position is ignored and any other one goes to
     * playTrackAt.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the long-press menu for a row: the item id is the row position and the group id
     * selects the action in onContextItemSelected (TRACK_INFO_GROUP for info, 1 to 3 for the sound
     * types, 4 for share). A null item gets only the generic header and no info entry, and a row
     * outside the playlist gets no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone hardware, matching the refusal in setTrackAsSound.
        if (canSetRingtone && hasPhoneHardware()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93438_activity_title);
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
     * Only the write-settings return is handled here; resultCode is not consulted,
     * canWriteSettings is queried again instead, and a grant resumes the pending request, which
     * then checks the storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CAN_SET_SOUND:  // Returning from the write-settings screen
                if (canWriteSettings()) {
                    // Permission granted
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Previous and next
     * go through the service only while it plays this list, otherwise they move this list's
     * current row and redraw; shuffle and repeat change the mode with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {

            // While another list is playing, the buttons move only this list's current row and
            // redraw it, without asking the service to play anything.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL counts as on, so the button then switches shuffle
            // off.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id carrying the row.
     * The three sound groups call setTrackAsSoundWithPermission when settings are writable and
     * requestWriteSettingsPermission otherwise, both ending in setTrackAsSound. Groups 11 to 19
     * act on the row's cache and playback; unknown groups go to the superclass and return its
     * answer, all others return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        Intent intent;
        final int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {

                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {

                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String toShare = buildNowPlayingText(audioItem);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, appLabel));
                            }
                            // A plain-text ACTION_SEND lets the user choose any app that accepts
                            // text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Remembered for onPrepareDialog()
                        gettingTrackInfoItem = audioItem;

                        // showDialog reuses the created dialog but calls onPrepareDialog each
                        // time, and that call is what starts each new lookup.
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Download then play: null, non-downloadable and live items are refused. A
            // PendingIntent for the service's PLAY action carries the row, player type, playlist
            // id, manager prefix and title, plus a nested PendingIntent that loads PLAYLIST_NAME,
            // and it is passed to the cache service with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null || !audioItem.isDownloadable() ||
                            audioItem.type.isLiveStream()) {
                        break;
                    }

                    PendingIntent audioIntent;
                    Intent audioServiceIntent;
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;

                    audioServiceIntent = new Intent(
                            "com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                    audioServiceIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                    audioServiceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                    if (playlist != null) {
                        audioServiceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                playlist.id);
                    }

                    audioServiceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio93438_PlaylistManager.getPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        audioServiceIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
                    }

                    Intent serviceIntent = Radio93438_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_NAME);
                    audioServiceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    serviceIntent, 0));
                    audioIntent = PendingIntent.getService(this, requestCode,
                            audioServiceIntent, 0);

                    if (audioIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A known cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                    // attached.
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true, audioIntent);
                    } else {
                        intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", audioIntent);
                        startService(intent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Download only, with the same item checks as the group above; the intent path sends
            // AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null || !audioItem.isDownloadable() ||
                            audioItem.type.isLiveStream()) {
                        break;
                    }

                    String url = audioItem.uri;

                    if (cacheService != null) {
                        cacheService.downloadFile(url);

                    } else {
                        intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", url);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            // Cancelling needs a known cache service; unlike downloading and deleting there is no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) {
                        break;
                    }
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Removes the cached copy of the row, directly or through a DELETE intent when the
            // cache service is not known yet.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) {
                        break;
                    }
                    String url = audioItem.uri;
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(url);
                    } else {
                        intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", url);
                        startService(intent);
                    }
                }
                break;

            // Both groups simply play the row, like a tap on it.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, and stop in the next group, are sent only when the row is the current item of
            // the list the service is playing; for any other row nothing happens.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;

            // Resets the row's saved progress to 0; when it is the playing item, playback is
            // stopped first. Rows are redrawn only when something was changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    boolean needRefresh = false;

                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        needRefresh = true;

                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Inflates the radio controls into the stub, wires the buttons and the list, restores dialog
     * and refresh state from the bundle, and works out the auto-play request. Unless the manager
     * is already loading or expanding, an expandable list is requested from its file and a fixed
     * one is built from resources at once; while the manager is busy its reply comes through the
     * receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93438_activity_title);

        ViewStub targetView = (ViewStub) findViewById(R.id.music_controls);
        if (targetView != null) {
            targetView.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            targetView.setInflatedId(View.NO_ID);
            View inflated = targetView.inflate();
            if (inflated == null) {
                targetView.setVisibility(View.GONE);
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

        // Used without null checks from here on, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so RecyclerView can skip measuring
        // itself again on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabel == -1) {
            appLabel = ThemeColors.getAccentColor(this);
        }

        boolean haveDetails = false;

        // Restores what onSaveInstanceState wrote; haveDetails becomes true when the info dialog
        // was open or a lookup was in flight.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveDetails = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            gettingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfoItem != null) {
                haveDetails = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.
                    getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track is honoured only on a fresh create, so a rotation does not play
            // it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreation or a launch from a notification never auto-plays row 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is still loading or expanding, for example after a rotation, no second
        // request is sent.
        if (!Radio93438_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio93438_track_types,
                    R.array.Radio93438_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // With the dialog open or a lookup in flight the age limit is 0; otherwise a saved
                // list up to one day old (86400000 ms) is accepted.
                if (showingTrackInfo || haveDetails) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Radio93438/radio_playlist_461289_504518_93438";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio93438_track_files,
                        R.array.Radio93438_track_titles,
                        R.array.Radio93438_track_descriptions,
                        R.array.Radio93438_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio93438_track_types,
                        R.array.Radio93438_track_files);
                // Follows expandability, so onCreateOptionsMenu keeps the refresh item only for a
                // list the manager can rebuild.
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio93438_PlaylistManager.isExpanding(this)) {
                // Show the refresh spinner while the playlist is being expanded
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show sponsored content
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar color yet, so the theme attributes decide until onToolbarSwatchReady
        // passes one.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each dialog once per id, leaving the content to onPrepareDialog. Dismissing the info
     * dialog by OK or cancel clears showingTrackInfo, so onPrepareDialog and onSaveInstanceState
     * treat it as closed. Cancelling the progress dialog cancels a running lookup and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTaskRef != null) {
                            // cancel(true) also interrupts the task's worker thread if it is
                            // running.
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list menu, pins share as an always-visible action with its icon or removes it,
     * and keeps the refresh item only while needRefreshAction is set; a spinner requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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

        // Fills the same ad container again once the base class signals a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the item and service references are dropped; unbinding
        // already happened in onStop.
        if (trackInfoTaskRef != null) {

            // Stop a running track info lookup
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, skipping it when it equals no_track, and
     * appends the URI of a remote current item; without a current track in the service it uses
     * this list's current row, and finally the color name. Refresh saves the scroll row before
     * rebuilding. Items left unhandled, including both shuffle entries, are offered to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                String listening = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listening.length() > 0) {
                                listening += " ";
                            }
                            listening += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, ThemeColors.getColorName(this, appLabel));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:

                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the scroll row and playback state every time the activity leaves the foreground.
        savePlaybackState();

        retainingNonConfig = false;
    }

    /**
     * For the info dialog, copies the stored fields into the view and hides heading, divider and
     * text of each empty section. For the progress dialog, starts the lookup for
     * gettingTrackInfoItem: streams use StreamMetadataTask unless their URI is the last bad one,
     * assets are read by AssetInfoTask from an asset file descriptor, and other items use
     * StreamInfoTask. Each path removes the progress dialog once its result arrives.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {

            // Only fill in the dialog while it is meant to be shown
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A missing or empty title shows the track_has_no_title string rather than a blank
                // line.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    tv.setText(getString(R.string.track_has_no_title));
                } else {
                    tv.setText(trackInfoTitle);
                }
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, status and description all follow this pattern: shown with text
            // when non-empty, otherwise heading, divider and text are GONE so no empty section
            // remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Scroll to position once the description has been set
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling earlier would have no content height to move into.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio93438.this.trackInfoScrollY);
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
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {

            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI already recorded as bad skips the network task and shows only the
                    // title through the empty result.
                    boolean needTaskResult = isNewHtml(item.uri);
                    if (needTaskResult) {
                        gettingTrackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                // Only a non-null badHtml replaces lastBadHtml, so a good result
                                // leaves the previously recorded bad URI in place.
                                if (badHtml != null) {
                                    lastBadHtml = badHtml;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final AudioItem result) {
                            // References are cleared at once on the callback's thread, while the
                            // view work is posted through handler onto the UI thread.
                            trackInfoTaskRef = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        // A null result falls back to the row's own item, so the
                                        // dialog still shows its title and description.
                                        AudioItem info = result != null ? result : item;
                                        trackInfoTitle = info.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = info.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTaskRef = task;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set; an
                            // empty or null folder leaves the URI as is. For example folder radio
                            // and URI a.mp3 open radio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException ioe) {
                            // An unreadable asset still opens the info dialog, with only the
                            // title, since showTrackInfo receives null.
                            ioe.printStackTrace();
                            trackInfoTaskRef = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to look up
                if (handler != null) {
                    // With no item the progress dialog is simply removed and no info dialog
                    // follows.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request: codes 1 to 3 set the pending row as ringtone, notification or
     * alarm when the first result is a grant. An empty grantResults, as when the request is
     * interrupted, counts as a denial. The pending state is cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
        // For an expandable list, returning to the activity requests it again by the manager's
        // status: EXPANDED starts another expand, SAVED a load accepting a file up to one day old;
        // any other status requests nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93438_PlaylistManager.getStatus(this);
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
        retainingNonConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the lookup item, the last bad URI, dialog visibility and
     * fields, refresh flags and the title text. The scroll offset is read from the live view only
     * while the dialog shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service,
     * registers each of the three local receivers once, then updates the controls from any service
     * already known. onStop undoes each step, so service broadcasts reach this screen only while
     * it is started.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service while in the foreground.

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type travel with the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every start and unbound on every stop, so the two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, then releases everything
     * onStart acquired and stops the progress updater, the blink and the spinner. Clearing
     * trackTitleView and seekBar makes the next start look the views up and fetch the title again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistIsExpandable && !Radio93438_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding is guarded by serviceBound, because unbinding a connection that is not
            // bound throws IllegalArgumentException.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The updater restarts through refreshPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopProgressBlink();

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Colors the control bar with the swatch's primary color when one is given (-1 means none),
     * then re-tints the controls with the title color, which replaces the theme-derived
     * toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        if (primaryColor != -1) {
            controlsBackgroundColor = primaryColor;
            LinearLayout relayout = (LinearLayout) findViewById(R.id.music_controls);
            if (relayout != null) {
                relayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public static final String ACTION_RINGTONE_SET =
                "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET";

        public static final String ACTION_ERROR =
                "com.pridetia.britishradio.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Receives the manager's replies. LOADED and EXPANDED both adopt the manager's current list
     * with repeat OFF and the saved shuffle mode, sync it into the service and redraw; LOADED also
     * saves it and refreshes the controls, EXPANDED stops the spinner. NOT_LOADED falls back to
     * expandPlaylist, and among errors only ERROR_EXPANDING changes anything, by stopping the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public static final String ACTION_ERROR =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.broadcast.ERROR";
        public static final String ACTION_PLAYLIST_LOADED =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_NOT_LOADED =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_SAVED =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ACTION_PLAYLIST_EXPANDED =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        /**
         * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are requests sent to the manager; the other
         * constants name its broadcast replies.
         */
        public static final String ACTION_LOAD =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.action.LOAD";
        public static final String ACTION_EXPAND =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.action.EXPAND";
        public static final String ACTION_SAVE =
                "com.pridetia.britishradio.Radio93438.PlaylistManager.action.SAVE";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {

                // Decided against the old list before it is replaced; a service with no list also
                // counts as the same.
                boolean samePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio93438_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    // A service that had no list, or had this one, is handed the new object
                    // directly after the sync.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Blink the time if the track is paused

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startProgressBlink();
                        }
                    }
                }

            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {

                // No saved playlist, build it from the resources

                expandPlaylist();

            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist newPlaylist = Radio93438_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                stopRefreshSpinner();

            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do

            } else if (ACTION_ERROR.equals(action)) {

                // The status extra names a PlaylistStatus constant; a missing extra is ignored,
                // while an unknown name would make valueOf throw.
                String errorCode = intent.getStringExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (errorCode == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(errorCode);

                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, ignoring all of them unless the service
     * plays this activity's list. State changes set title, buttons, progress and blink for the new
     * state and redraw the rows; position, text and error broadcasts update the time and the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public static final String ACTION_STATE_CHANGED =
                "com.pridetia.britishradio.broadcast.STATE_CHANGED";
        public static final String ACTION_POSITION_CHANGED =
                "com.pridetia.britishradio.broadcast.POSITION_CHANGED";
        public static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
                "com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String ACTION_TRACK_CHANGED =
                "com.pridetia.britishradio.broadcast.TRACK_CHANGED";
        public static final String ACTION_ERROR =
                "com.pridetia.britishradio.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (!isPlayingPlaylist()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {

                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // A missing STATE extra gives null and an unknown one an unmatched name; valueOf
                // throws in both cases, so the service must send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and resets the time to 0:00 before any
                        // audio plays.
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    // Paused shows play and starts blinking the time; Playing and Preparing stop
                    // the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show each row's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (ACTION_POSITION_CHANGED.equals(action)) {

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows 0:00.
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

                String nowPlayingText =
                        intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and the title does not already read no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to do

            } else if (ACTION_ERROR.equals(action)) {

                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * service's current item, returning whether anything changed so onPostExecute can redraw the
     * list. It reaches the playlist and both services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93438 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean needRefresh = false;

            if (playlist != null && activity.cacheService != null) {

                // Both settings are read once per pass, so a change during the pass applies from
                // the next one.
                boolean isEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with an empty item
                    // instead of its current one.
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    needRefresh = false;
                    // isCancelled is checked on every row, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A record flagged cached is unflagged when caching is off or its file
                            // is gone; a DOWNLOADED record without the flag is flagged when its
                            // file exists and reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(isEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isEnabled && activity.cachedFileExists(url)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED downloadable non-live item starts
                            // downloading; a PLAYING or STREAMING record that is not the service's
                            // current item is set to STOPPED.
                            if (isQueueEnabled &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as it is when stopped.
                        if (isSamePlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, newState);
                            needRefresh = true;
                        }
                    }
                } else {
                    // Without an audio service only the cached-file reconciliation runs, with no
                    // playing-state updates.
                    int count = activity.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.cacheService.hasItem(url)) {

                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (isEnabled && activity.cachedFileExists(url)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isEnabled && activity.cachedFileExists(url)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object complete) {

            boolean needRefresh = ((Boolean) complete);
            // No redraw after cancellation or when the pass changed nothing.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
