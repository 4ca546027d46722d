/*
 * Runs a radio-style playlist screen: it builds a playlist from resource arrays or asks the
 * playlist manager service to load or expand one, shows it in a RecyclerView, and drives playback
 * through the bound AudioService. onStart binds AudioService and AudioCacheService and registers
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so most methods treat
 * audioService as possibly absent and null-check it. When the audio service connects, or a
 * playlist arrives by broadcast, the screen's playlist is reconciled with the one the service
 * holds and one-time auto-play is applied. Service broadcasts then update the title, elapsed time,
 * play/pause buttons and a blink shown while paused. The context menu leads to track info dialogs
 * filled by background tasks, sharing, downloads, cache actions, and setting a track as a ringtone
 * after the write-settings and storage permission steps.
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
 * One instance is the click listener for the control buttons and also the adapter's item-click and
 * context-menu listener, so list rows and buttons all route back into the playback helpers below.
 */
public class Radio93383 extends AndromoActivity
                            implements View.OnClickListener,
                                       AudioListAdapter.ItemClickListener,
                                       AudioListAdapter.ContextMenuListener
{
    private static boolean enabledDefault = true;
    /**
     * Shared by every instance of this screen; isParentReachable is its only caller here and
     * passes the key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * PLAYBACK_STATE_KEY and PLAYLIST_INDEX_KEY are written to this activity's own getPreferences
     * store, while the two mode keys go to the named store from getPreferencesStore; the reading
     * and writing sides must use the same key strings.
     */
    private static final String PLAYBACK_STATE_KEY = "playerState";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Used as the path of every playlist built with Playlist.PlaylistExpander here, both in
     * onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Radio93383/radio_playlist_461289_504518_93383";
    private static final String PLAYLIST_INDEX_KEY = "listIndex";
    /**
     * File name the playlist manager service is told to load from, save to and expand into; the
     * download path passes it to createLoadIntent as well.
     */
    private static final String PLAYLIST_FILENAME = "Radio93383_playlist.json";

    /**
     * Dialog ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request only for this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids: the group id names the action and the item id carries the list
     * position. The ringtone, notification and alarm values also serve as runtime permission
     * request codes, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOADED = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_PLAY_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_MARK_PLAYED = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved in instance state and compared against the no_track
     * string before the title is cleared.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * and onStop leave it set, so a non-null value does not prove the service is still bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the AudioCacheService binding; the service object stays in audioCacheService after
     * onStop unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask playlistTask;
    /**
     * Layout inflated for the track info dialog in onCreateDialog; onPrepareDialog fills its views
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // track info
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. setStreamTrackInfo fills them, onSaveInstanceState
     * stores them and onCreate reads them back, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value is saved under "GettingTrackInfo" and
     * makes onCreate treat a fetch as in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * URI compared by isNewHtml to skip a metadata fetch; declared volatile, so a write on any
     * thread is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; decides whether onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * One-time request to start the first track after a fresh launch that did not come from a
     * notification; cleared once the service connection or refreshPlaylistView has acted on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; saved across recreation and cleared by the
     * dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheDialog;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme's accent color, which the
     * share fallback turns into a color name.
     */
    int themeColor = -1;
    /**
     * Ringtone action (a CONTEXT_MENU_* value) and list position held while a permission prompt or
     * the settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound reflects an active connection, and bindRequested stops onStart from binding
     * again while a bind is still pending; onStop resets both only after a successful bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for context menu entries: onCreateContextMenu adds an entry only when its switch is
     * true, and onContextItemSelected rechecks the same switch before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Next visibility for the elapsed-time blink; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; showTrackInfo and the
     * info error paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means none, and it is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceBinder exposes the service through serviceRef; the result is still
            // null-checked below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsElapsedTime();
            updatePlaybackUi();
            // Restores the paused blink when the screen binds to a service that is already paused
            // on this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs this one, the screen adopts the service's object so the current index and
            // state come from the service. If the service has none or an empty one, this playlist
            // is handed over. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A track requested by the launch intent takes priority over autoPlayPending. It
                // starts only if the service is stopped, or paused on another playlist, so a track
                // paused in this playlist is not restarted. Example: AutoPlayTrack 2 with a
                // stopped service calls playTrack(2); both flags are then cleared so this happens
                // once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fresh launch without a requested track: same stopped-or-paused-elsewhere
                // condition, starting at position 0.
                if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stored for the context menu download, delete and progress actions and for
            // CacheSyncTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Runs on every bind from onStart, with selectFile called before mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93383_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheDialog is dropped along with the connection.
            cacheBound = false;
            cacheDialog = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; ticks do nothing until the
     * view has been looked up. startBlinking and stopBlinking control the timer, and stopBlinking
     * leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing; once playback stops it does not repost, which ends the loop. A position of -1 is
     * shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position = -1;
            if (audioService != null) {
                // The seek bar path applies only after resetProgress has looked the bar up; onStop
                // sets seekBar back to null.
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar present, the loop reposts through the seek bar instead
                        // of currentTimeView.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                showsElapsedTime();
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // fixed display and playback settings of this screen
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Passed to the service's setAutoPlay; returning false turns the service's auto-play off for
     * this screen's playlist.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Applied to every playlist that arrives by broadcast, so a repeat mode picked earlier is
     * reset to OFF after each load or expansion.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Delegates to TimeFormatter; positions come straight from the service or from the
     * POSITION_CHANGED extra.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // entry point for the stream metadata callback
    static void onShoutcastInfo(Radio93383 activity, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(audioItem, shoutcastInfo);
    }

    /**
     * Builds the share text. With a title plus any of artist, album or year, those fields follow
     * in parentheses separated by commas, and a remote item also gets its URI after a space.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title the URI alone is used; every path formats the result through listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String track = audioItem.title;
            boolean hasTrack = (track != null && track.length() > 0);
            if (hasTrack) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = track + " (";
                    // Set once a field has been written, so the next field is preceded by ", ";
                    // the year comes last and needs no flag update.
                    boolean addPadding = false;
                    if (hasArtist) {
                        text += artist;
                        addPadding = true;
                    }
                    if (hasAlbum) {
                        if (addPadding) {
                            text += ", ";
                        }
                        text += album;
                        addPadding = true;
                    }
                    if (hasYear) {
                        if (addPadding) {
                            text += ", ";
                        }
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text += track;
                }
                // A remote item's URI follows the title text, separated by a space.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }

            } else {
                // No title: only a non-empty URI is used, otherwise the text stays empty.
                String msg = audioItem.uri;
                if (msg != null && msg.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the action and position first so a later permission result can finish the request. If
     * storage write permission is already granted, rationale becomes true and the sound is set at
     * once. Otherwise either a confirmation dialog explains the request or the permission is asked
     * for directly, with the action as request code, and onRequestPermissionsResult completes it.
     */
    private void setAudioWithPermission(int action, int selectedItem) {

        boolean rationale = false;
        pendingRingtoneType = action;
        pendingRingtoneIndex = selectedItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission with pendingRingtoneType as request code; Cancel or
                // dismissing the dialog clears both pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93383.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingRingtoneIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            }
        }
        else {
            rationale = true;
        }

        // permission is granted
        if (rationale) {
            // Maps actions 1, 2 and 3 to the RingtoneManager types; any other action sets nothing
            // but still clears the pending state.
            switch (action) {
            case CONTEXT_MENU_RINGTONE:
                setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver. onRestart
     * and onCreate pass 86,400,000 ms (24 × 60 × 60 × 1000, one day); onCreate passes 0 while a
     * track info dialog is shown or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93383.PlaylistManager.action.LOAD", null, this,
                Radio93383_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog work to the UI
     * thread through handler. The posted step removes the progress dialog, fills the info fields,
     * resets the scroll position to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        setStreamTrackInfo(audioItem, shoutcastInfo);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(audioItem.uri);
                    }
                }
            );
        }
    }

    /**
     * Applies the shuffle mode to both this playlist and the service's playlist, which can be
     * different objects, and persists its name so getShuffleMode prefers it later. A toast appears
     * only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleMsg)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                edit.commit();
            }
        }
        if (shuffleMsg != null && shuffleMsg.length() > 0) {
            showToast(shuffleMsg);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist and saves its name under
     * REPEAT_MODE_KEY; like setShuffleMode, it shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMsg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }
        if (repeatMsg != null && repeatMsg.length() > 0) {
            showToast(repeatMsg);
        }
    }

    /**
     * Fills the fields shown by the info dialog for a stream. With metadata, the title gets the
     * song title after a blank line, and the report lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are cleared on every path so
     * onPrepareDialog hides those sections.
     */
    private void setStreamTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastReport;
        // The second test compares references, so only the exact object returned by empty() counts
        // as no metadata.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : audioItem.title;
            // Status reads online for any nonzero status and offline for 0.
            shoutcastReport =
                getString(shoutcastInfo.status != 0? R.string.metadata_status_online:
                                                  R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastReport = "";
        }
        trackInfoShoutcast = shoutcastReport;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; back or touching
     * outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause while playing and play otherwise, but counts only playback of this screen's
     * playlist, so a service playing another playlist leaves the play button visible. Buttons are
     * looked up lazily and cached.
     */
    private void updateControlButtons(boolean playing)
    {
        boolean nowPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps it to; CacheSyncTask passes item URIs here.
     */
    private boolean hasCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml; onPrepareDialog then skips the network
     * metadata fetch and shows empty stream info.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Holds the pending action, then asks to open the system write-settings screen for this
     * package. OK starts it for WRITE_SETTINGS_REQUEST so onActivityResult can continue; Cancel or
     * dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int action, int selectedItem) {

        pendingRingtoneType = action;
        pendingRingtoneIndex = selectedItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        // onActivityResult() continues the pending request
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingRingtoneIndex = -1;
                }
            });
    }

    // aligns the loaded playlist with the one the service is playing
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist. If the service has no playlist, the
        // loaded one is simply handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both receivers set the field playlist to the loaded list before calling this, so
                // matches compares against it. When the service's playlist does not match and is
                // unrelated to the loaded one, the method ends without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Finds where the service's current item now sits in the loaded list: the
                    // service's index is kept if it still points at its current item, otherwise
                    // the item is searched by equality and then by URI. Example: the item at
                    // service index 4 now at position 6 gives index 6; no match gives -1 and the
                    // current index stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the loaded list before handing it
                // over.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast and replaces its text rather than creating one per message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means resolve the primary color from the toolbar_theme attribute; if that attribute is
     * missing, primaryColor keeps its previous value. The primary color then tints play, pause and
     * stop and colors the title and time texts.
     */
    private void applyThemeColors(int currentThemeColor) {
        if (currentThemeColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                currentThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeAttr));
                primaryColor = currentThemeColor;
            }
        }
        else {
            primaryColor = currentThemeColor;
        }
        // secondaryColor starts equal to the primary and takes the theme's accent when the
        // attribute resolves.
        secondaryColor = primaryColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this,
                                                           themeAttr), primaryColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream and, for ringtones only, that the device has telephony;
     * each failure shows a toast and stops. SetRingtoneService then receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int selectedItem, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor, then starts the item through the service with its index.
     * Nothing plays without an adapter item or an audioService reference. Clearing trackTitleView
     * makes updatePlaybackUi look the view up again and rewrite the title. When not bound, the
     * service is bound with the same intent and onServiceConnected refreshes the UI instead.
     */
    private void playTrack(int selectedItem) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedItem);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(selectedItem);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", selectedItem);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Also records the text in statusText so it survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeNameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameResId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameResId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(typeNameResId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A new playlist
     * with this screen's path, shuffle mode, repeat OFF and owner class is registered as the
     * manager's current playlist before the EXPAND request, which carries the four array ids and
     * asks for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93383.PlaylistManager.action.EXPAND", null,
                                                  getApplicationContext(), Radio93383_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio93383_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio93383_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio93383_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio93383_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio93383_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        setRefreshingState();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved by savePlaybackState. With a service present it applies the same one-time
     * auto-play rule as onServiceConnected; without one, the pending flags stay for the connection
     * callback.
     */
    private void refreshPlaylistView() {

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93383));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollOffset = prefs.getInt(PLAYLIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollOffset);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!sameAsService)) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // No requested track and no pending auto-play: nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!sameAsService)) ) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named store rather than this activity's own getPreferences, so the shuffle and repeat
     * modes are kept under a fixed file name.
     */
    private SharedPreferences getPreferencesStore()
    {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to SEQUENTIAL only when nothing is saved and neither a playlist nor a service
     * exists; saved text that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getPreferencesStore();
        String savedMode = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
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
     * Saves the first fully visible row (-1 becomes 0) for refreshPlaylistView's scroll restore,
     * plus this playlist's playback state and current index. Nothing is saved before onCreate has
     * created layoutManager.
     */
    private void savePlaybackState() {
        int itemIndex;
        int firstItem = 0;
        SharedPreferences prefs;
        if (layoutManager != null) {
            itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                firstItem = 0;
            }
            else {
                firstItem = itemIndex;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PLAYLIST_INDEX_KEY, firstItem);
                    if (playlist != null) {
                        edit.putString(PLAYBACK_STATE_KEY, playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Most UI updates and AudioServiceReceiver check this, so a service busy with another playlist
     * does not change this screen's controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time text visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no settings
     * screen is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressVisible for onCreateOptionsMenu.
     */
    private void setRefreshingState()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
        else {
            // applied once the menu item exists
            progressVisible = true;
        }
    }

    /**
     * Looks the seek bar up lazily; without one only the time text is reset.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears progressVisible, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when
     * trackTitleView is null, which holds after playTrack or onStop cleared it, so routine
     * refreshes keep text set by broadcasts. Play and pause buttons follow the service's
     * isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1? TimeFormatter.format(position): "0:00");
                // Starts the once-a-second progress loop. A pending copy is removed first, and the
                // runnable only stops reposting when playback ends.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers this playlist with the manager and asks it to save to PLAYLIST_FILENAME; the
     * PLAYLIST_SAVED broadcast causes no UI change here.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93383.PlaylistManager.action.SAVE", null,
            this, Radio93383_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio93383_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override
    public final void onItemClick(int selectedItem) {
        if (selectedItem < 0) {
            return;
        }
        playTrack(selectedItem);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row: the group id names the action and the item id is the row
     * position, which onContextItemSelected reads back. Track info is offered only for an existing
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int selectedItem) {
        if (playlist != null && playlist.isValidIndex(selectedItem)) {
            AudioItem audioItem = playlist.getItem(selectedItem);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, selectedItem, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, selectedItem, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, selectedItem, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_ALARM, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_SHARE, selectedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93383_activity_title);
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
     * Activity class names read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the settings screen: if writing settings is now allowed, the pending request
     * continues through setAudioWithPermission, which next checks storage permission; otherwise
     * the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    setAudioWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Prev and next go to the service while it plays this
     * playlist; otherwise they only move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedItem = playlist != null? playlist.getCurrentIndex(): 0;
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", selectedItem);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so a saved mode
                // counts before the playlist's own.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the cycle starts
                // from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * The item id is the row position and the group id the action, as set in onCreateContextMenu.
     * Cases that return true act immediately; cases that break still end with true at the bottom,
     * while the default case hands items outside the known groups to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch that matches the item type.
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // Ringtone, notification and alarm share one flow: with write-settings access they
                // go straight to the storage permission step, otherwise write-settings is
                // requested first.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(CONTEXT_MENU_RINGTONE, selectedItem);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, selectedItem);
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(CONTEXT_MENU_NOTIFICATION, selectedItem);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, selectedItem);
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(CONTEXT_MENU_ALARM, selectedItem);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_ALARM, selectedItem);
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    // A missing playlist or item shows a toast and no share sheet; the method
                    // still returns true.
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            String msg = buildListeningText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads the item, then plays it through a PendingIntent handed to the
                        // cache service. The playback intent carries the index, player type,
                        // playlist id, manager prefix, optional title and a second PendingIntent
                        // that reloads the saved playlist. Separate RequestCodes.next() values
                        // keep the two PendingIntents apart, since the request code is part of a
                        // PendingIntent's identity.
                        int playAfterDownloadId = RequestCodes.next();

                        // build playback intent
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playbackIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                            null, this, AudioService.class);
                        playbackIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", selectedItem);
                        playbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio93383_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }

                        // create load intent
                        Intent loadPlaylistIntent = Radio93383_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playbackIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playbackPendingIntent =
                            PendingIntent.getService(this, playAfterDownloadId, playbackIntent, 0);

                        // initiate download and pass playback pending intent
                        if (playbackPendingIntent != null) {
                            // A bound cache service gets the call directly; otherwise the same
                            // download is requested by intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playbackPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download without playback: a direct call when bound, otherwise a DOWNLOAD intent
            // with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOADED:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);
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
                break;
            case CONTEXT_MENU_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the action just ends with
                // true.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_NOW:
            case CONTEXT_MENU_PLAY_ITEM:
                playTrack(selectedItem);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE_ITEM:
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case CONTEXT_MENU_STOP_ITEM:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case CONTEXT_MENU_MARK_PLAYED:
                // Resets the stored progress to 0; when the row is the one playing, playback is
                // stopped first. The list is redrawn after stopping playback or after a progress
                // reset through the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(selectedItem), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(selectedItem), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        // Deletes the cached file directly when bound, otherwise through a DELETE
                        // intent.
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
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                // && binds tighter than ||, so this reads id < 1 || (id > 4 && id != 6). Every
                // group reaching this case (0 or below, 5, 7 to 10, 20 and up) satisfies it, so
                // each goes to super; for example group 5 gives 5 > 4 && 5 != 6.
                if (item.getGroupId() < CONTEXT_MENU_RINGTONE || item.getGroupId() > CONTEXT_MENU_SHARE
                        && item.getGroupId() != CONTEXT_MENU_TRACK_INFO) {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * Sets up views first, then restores saved state, then decides how the playlist is obtained;
     * theme colors are applied last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93383_activity_title);
        // Fills the music_controls stub with the radio control layout; with NO_ID the inflated
        // root keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached for updateControlButtons and wired to onClick.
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

        // The list and its layout manager must exist before any playlist refresh, since playTrack
        // and the receivers read trackList's adapter.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState, so the keys
        // must match that method. A saved pending item means an info fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is taken from the intent only on first creation, so recreation does not
            // start a track again.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is reserved for a fresh launch not opened from the
        // notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and any other playlist is built directly from the four resource arrays and shown
        // at once. While a load is running, only the expandable and refresh flags are set on first
        // creation and a running expansion shows the spinner; the broadcast then delivers the
        // playlist.
        if (!Radio93383_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                     R.array.Radio93383_track_types,
                                     R.array.Radio93383_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is one day normally, and 0 while a track info dialog is showing or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo? 86400000L: 0L); // 1 day
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                                               R.array.Radio93383_track_files,
                                               R.array.Radio93383_track_titles,
                                               R.array.Radio93383_track_descriptions,
                                               R.array.Radio93383_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                         R.array.Radio93383_track_types,
                                         R.array.Radio93383_track_files);
            }
            if (Radio93383_PlaylistManager.isExpanding(this)) {
                setRefreshingState();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 resolves colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and OK and
     * cancel both clear showingTrackInfo. Cancelling the progress dialog stops a running task and
     * removes the dialog so the next show builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GET_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancel acts only while a task is running; once showTrackInfo has
                            // cleared currentTask, nothing is done here.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced onto the toolbar when enabled, otherwise removed. The refresh item stays
     * only when needRefresh is set, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                setRefreshingState();
            }
        }
        else {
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
     * Cancels a running info task and drops the service reference; the bindings were released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves scroll and state before re-expansion, so the list returns to the same row
                // when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices are handled only with a playlist; without one, the item falls through
            // to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text: the service's now playing text unless it is empty or no_track, plus
                // a remote item's URI; otherwise this playlist's current item through
                // buildListeningText; if still empty, a fallback built from the theme color name.
                String subject = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject = subject + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildListeningText(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                handled = true;
                break;
            // The shuffle items change the mode but report unhandled, so
            // super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves scroll position and playback state each time the screen pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs every time a dialog is shown. For track info, each section (artist, album, year, stream
     * report, description) shows its heading, divider and text only when the text is non-empty.
     * For the fetch dialog, it starts the task that fits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll happens after the restored text is laid
                                    // out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams use the metadata task unless isNewHtml reports the URI as already
            // recorded, in which case empty stream info is shown at once. Assets are read through
            // AssetInfoTask and anything else through StreamInfoTask; each task's result comes
            // back through a callback object holding this activity.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        Radio93383ShoutcastCallback callback = new Radio93383ShoutcastCallback(this, audioItem);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                Radio93383TrackInfoCallback callback = new Radio93383TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An unreadable asset clears the pending state and posts an error step to
                        // the UI thread.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio93383TrackInfoError(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, a no-info step is posted instead of starting a task.
            if (handler != null) {
                handler.post(new Radio93383NoTrackInfo(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the CONTEXT_MENU_* action from setAudioWithPermission; on a grant the
     * saved position is set as that sound type. Pending values are cleared afterwards for every
     * code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Only for expandable playlists: a status of EXPANDED triggers a new expansion, and SAVED
     * reloads the file if it is older than 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93383_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L); // load playlist if older than 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set while the instance is being retained across a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate, including "LastBad7Html". The scroll position is
     * saved only while the info dialog is showing; otherwise no value is stored and onCreate uses
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service on every start, since onStop unbinds it each time. The audio service
     * is bound only when neither bound nor already requested, with the START action and player
     * type in the intent. Each receiver is registered while its field is null and cleared in
     * onStop, then the UI is refreshed from whatever service reference remains.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filters = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filters.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filters.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filters.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filters);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: unbinds the cache service, saves an expandable playlist unless a save is
     * already running, cancels the sync task, unbinds the audio service if bound and unregisters
     * all three receivers. Cached title and seek bar views are dropped so the next start looks
     * them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (playlistExpandable && !Radio93383_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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

        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (blinkTask != null) {
            blinkTask.stop();
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no main swatch and leaves the control bar color unchanged; the title swatch becomes
     * the primary color, or the color is resolved from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int mainSwatchColor, int titleSwatchColor)
    {
        if (mainSwatchColor != -1) {
            toolbarColor = mainSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // (the user has pressed HOME or RECENTS)
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Registered in onStart for the set-ringtone result and error actions and unregistered in
     * onStop.
     */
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
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the default repeat mode and the current shuffle mode, reconcile it with the
     * service and refresh the list. NOT_LOADED falls back to expanding from resources, and an
     * ERROR with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service held no
                // playlist or the previous one; only then is the service switched to the new
                // object.
                boolean serviceSharesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93383_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // LOADED saves right away; the expansion path relies on SAVE_AFTER_EXPANDING
                    // instead.
                    savePlaylist();
                    if (serviceSharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsSeekBar();
                    showsElapsedTime();
                    updatePlaybackUi();
                    // Restores the paused blink when the newly loaded list is the one the service
                    // is paused on.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            if ("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceSharesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio93383_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceSharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED and unknown actions end here with no effect. PlaylistStatus.valueOf
            // throws IllegalArgumentException for status text that is not a PlaylistStatus name.
            if (!"com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93383.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Turns service broadcasts into title, time, button and blink updates for this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState: a missing extra makes
                // valueOf throw NullPointerException and an unknown name IllegalArgumentException.
                String playbackState = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button and a zeroed time; Stopped resets progress,
                    // shows play and clears the title unless it already reads no_track; Playing
                    // restarts the progress loop through updatePlaybackUi; Paused shows play and
                    // starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        showsSeekBar();
                        showsElapsedTime();
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates carry SEEK_POSITION, defaulting to 0; the seek bar moves only when
            // it has been looked up.
            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }
                showsElapsedTime();
                int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }
            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String msg = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title was
                // shown, the title is cleared instead of replaced.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
                return;
            }
            // TRACK_CHANGED changes nothing here; ERROR puts a non-null message into the title.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item flags and states with the cache settings, the files
     * on disk and the service's playback. It reads the activity's playlist and services from the
     * worker thread, returns whether anything changed, and onPostExecute then redraws the list.
     * Both loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93383 activity;

        @Override
        protected final Object doInBackground(Object[] none) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {

                // update cache flags
                boolean keepCachedDefault = CacheSettings.isCacheEnabled();
                // keepCachedDefault decides whether cached files are kept, and downloadQueued lets
                // queued items start downloading.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                boolean keep;

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentItem is never acted on,
                    // because both checks that use it also require isCurrentPlaylist.
                    AudioItem cachedItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(cachedItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item loses its flag when caching is off or its file is
                                // gone; a DOWNLOADED item without the flag is flagged if kept,
                                // else reset to NONE.
                                if (cacheItem.cached) {
                                    keep = keepCachedDefault && activity.hasCachedFile(uri);
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    keep = keepCachedDefault && activity.hasCachedFile(uri);
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state was read with the item before the updates above, so a
                                // status just set to NONE is not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // PLAYING or STREAMING on anything but the service's current
                                    // item becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                }
                else {
                    // Without an audio service only the cached-flag corrections run; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    keep = keepCachedDefault && activity.hasCachedFile(uri);
                                    if (keep) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    keep = keepCachedDefault && activity.hasCachedFile(uri);
                                    if (keep) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so the raw AsyncTask can return it as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedObj)
        {
            Boolean changed = (Boolean)changedObj;
            // Unboxes the result; a cancelled task or a missing list skips the redraw.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
