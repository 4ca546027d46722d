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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as the click listener for its own transport buttons and as both listener interfaces of
 * AudioListAdapter; onCreate and refreshList pass this instance for each role, so row taps arrive
 * in onItemClick and long-press menus in onCreateContextMenu and onContextItemSelected.
 */
public class Radio93381 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener  {

    static private boolean sEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    static private ParentChecker parentChecker = new ParentChecker();

    /**
     * Filled in asynchronously by audioConnection once bindService completes and set to null only
     * in onDestroy, so it can still point at the service between onStop and the next connection;
     * uses check it for null because clicks and broadcasts can arrive before the binding finishes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * serviceBinding marks a bindService call whose connection has not arrived yet, and onStart
     * checks both so a second bind is not issued while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateOptionsMenu, onCreateContextMenu and onContextItemSelected;
     * with these values the share action is pinned to the toolbar and the ringtone, notification
     * and alarm entries are left out of the long-press menu.
     */
    private boolean shareOnActionBar = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The playlist this screen lists; it is replaced by the manager's playlist on LOADED and
     * EXPANDED broadcasts and by the service's own instance when onServiceConnected finds the two
     * are the same playlist, so index and playback state are then shared with the service.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found so
     * onSaveInstanceState can restore it; the Stopped handling compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Views are looked up lazily with findViewById and cached in these fields; onStop sets
     * trackTitleView and seekBar to null so they are looked up again, and a null trackTitleView
     * also tells syncPlaybackUi to rewrite the title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Starting color for the controls, replaced by applyThemeColor in onCreate and again in
     * onToolbarSwatchReady.
     */
    private int themeColor = -536870913;
    /**
     * Initialised from themeColor, which works because themeColor is declared, and so assigned,
     * first; applyThemeColor recomputes it from the toolbar theme's accent color.
     */
    private int tintColor = themeColor;

    // Auto-start related variables
    private boolean autoPlayFirst;
    /**
     * Row to play once the service and playlist are both ready; -1 means none. It is read from the
     * AutoPlayTrack extra only on a fresh creation and reset to -1 after the first attempt in
     * refreshList or onServiceConnected, while autoPlayFirst above asks for row 0 instead.
     */
    private int autoPlayIndex = -1;

    /**
     * Each receiver is created and registered with broadcastManager in onStart, then unregistered
     * and set to null in onStop; a non-null value means it is registered, which is how onStart
     * avoids registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local in-process broadcasts: the receivers above are registered here and not with the
     * Context, so they hear only broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;


    // Audio cache-related variables
    private AudioCacheService cacheService;
    /**
     * cacheService and cacheBound are set by cacheConnection after the bind in onStart; code that
     * finds cacheService null falls back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads this activity's playlist,
     * audioService and cacheService through its activity field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays describe a playlist the manager has to load or expand; it
     * selects loading over direct building in onCreate, drives reloading in onRestart and saving
     * in onStop, and is carried in the saved instance state because a recreated activity skips the
     * isExpandable check while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Set just before the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retaining;
    // For supporting config changes
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; the trackInfo strings beside it are what it
     * displays, and they survive configuration changes in the saved instance state.
     */
    private View trackInfoView;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch failed or returned bad HTML;
     * differsFromLastBad compares against it so the same stream is not fetched again, and volatile
     * makes a write from a callback thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the dialog's description area, saved on rotation and reset to 0 for each
     * newly shown track.
     */
    int trackInfoScrollY;

    /**
     * Created in onCreate before any playlist arrives; refreshList, playTrack and the list redraws
     * elsewhere rely on recyclerView being set.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null until onCreateOptionsMenu has run or when the playlist
     * cannot be refreshed; startProgressWhenReady records a spinner request made before the item
     * existed, and needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // For pending permissions
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The three request codes double as sound-type codes in the permission flow:
     * requestSoundPermission and onRequestPermissionsResult map them to the setRingtone types 1, 2
     * and 4, and they come back unchanged as requestCode from the system permission dialog.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound type and list position waiting for a permission answer; both are -1 when nothing is
     * pending. They are set before any dialog or permission request and reset when the user
     * declines, cancels or the request completes, since the callbacks only return a request code.
     */
    private int pendingSoundType = -1;
    private int pendingPosition = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Index into ThemeColors, looked up once in onCreate; its color name fills the share text when
     * nothing better is available.
     */
    int themeIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of one still showing
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Event key paired with the analytics title; with the literal here it yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps the setRingtone type codes 1, 2 and 4 to their display names for error toasts; any
     * other value, such as 3, throws IllegalArgumentException, so callers must pass the translated
     * type and not the request code.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1: resId = R.string.ringtone; break;
            case 2: resId = R.string.notification_sound; break;
            case 4: resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone, that the device has a phone; the first
     * failed check shows a toast and returns. When all pass, SetRingtoneService is started with
     * the item, the playlist folder and the type, and its outcome comes back as a RINGTONE_SET or
     * ERROR broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        // Get the current state of the external storage device
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position, for example the -1 left in pendingPosition after a
                // reset, yields null and ends in the could-not-get-item toast.
                AudioItem selectedItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs telephony; notification and alarm sounds can still be set
                    // on a device whose phone type is NONE.
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }



    /**
     * Stores the list scroll position, the playlist's playback state name and its current index in
     * this activity's private preferences; refreshList reads listIndex back to restore the scroll.
     * commit writes synchronously, so the values are on disk before onPause returns or before a
     * refresh replaces the playlist.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for instance an empty list
            // or a row taller than the screen; 0 is stored instead so scrollToPosition later gets
            // a valid index.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True only when a service instance is known and holds a playlist that Playlist.isSameAs
     * treats as this screen's; UI updates and the service receiver are gated on it so another
     * screen's playback does not change this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null TelephonyManager counts as having a phone, so this check fails only when the device
     * explicitly reports PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. onCreate can ask for this before
     * the options menu exists, so the request is parked in startProgressWhenReady and
     * onCreateOptionsMenu calls back here once refreshItem is found.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the parked request as well, so a menu built later does not start a spinner for a
     * refresh that has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pulls the current state from the service into the screen: the title when trackTitleView was
     * reset, the elapsed time, the progress polling and the play and pause buttons. It does
     * nothing unless the service is playing this playlist, which keeps another playlist's state
     * off this screen.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {      // May have a playlist, but no tracks...

                // Show the progress
                if (trackTitleView == null) {
                    // A null trackTitleView means the title has not been shown since playTrack or
                    // onStop, so the service's now-playing text is fetched; setTrackTitle caches
                    // the view again, and later calls skip this step.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // The service reports -1 when it has no position, which is shown as 0:00.
                String currentTime = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(currentTime);

                // Start showing progress again, if still playing
                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    // Removing first keeps a single one-second polling chain running; without it
                    // each sync while playing would add another chain of ProgressRunnable
                    // callbacks.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }

            } else {
                setCurrentTime("0:00");
            }

            // Update buttons
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows and play hides only when the service plays this playlist; playing another
        // playlist leaves this screen's play button visible.
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static slot before the service starts; the outcome is a PLAYLIST_SAVED or ERROR
     * broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93381.PlaylistManager.action.SAVE",
                null, this, Radio93381_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93381_playlist.json");
        Radio93381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and is passed on as MAX_AGE_MILLISECS; onCreate passes 0 when
     * track info was involved and 86400000 (24 hours) otherwise. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver falls back to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93381.PlaylistManager.action.LOAD",
                null, this, Radio93381_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93381_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes index current in the local playlist, gives the playlist to the service and starts
     * playback with a play-action intent carrying TRACK_INDEX. The row is checked through the
     * adapter, so nothing plays before refreshList has attached one, though the current index has
     * already moved. When the service is not bound yet the play intent is also used to bind, and
     * syncPlaybackUi then runs when the connection arrives.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, before any click, menu action or broadcast can reach
        // this method.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ?
                (AudioItem)(((AudioListAdapter)adapter).getItem(index)) : null;
        if (selectedItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type and auto-play are set on the service object directly, before the intent
            // below is delivered.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Replace current song text with the one from the audio item
            trackTitleView = null;

            // Bind to the service if not already bound
            if (!serviceBound) {
                // Clearing trackTitleView above makes the next syncPlaybackUi fetch the service's
                // now-playing text instead of keeping the old title; serviceBinding is set so
                // onStart does not bind again before this connection arrives.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it survives in the
     * saved state and can be shown later.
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
     * Builds share text for an item: the title followed, in parentheses and comma-separated, by
     * whichever of album, artist and year are present, then the URI after a space for remote
     * items, all wrapped in the listening_to string. For example title "Song", no album, artist
     * "Band" and year "1999" gives "Song (Band, 1999)". With no title the URI alone is used, and a
     * null item formats listening_to with an empty string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result += title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result += title;
                }
                // Remote items get their URI appended so a shared message includes the stream
                // address; local items are described by their tags alone.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs once write-settings access is confirmed. The pair is saved first because
     * onRequestPermissionsResult and the rationale dialog get only a request code back, and
     * soundType itself (1 to 3) is used as that code. With storage permission already granted it
     * goes straight to setRingtone; otherwise it asks, showing the rationale dialog when Android
     * says one is due, and the work continues in onRequestPermissionsResult.
     */
    private void requestSoundPermission(final int soundType, final int position) {

        // Save the pending request
        pendingSoundType = soundType;
        pendingPosition = position;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the stored pendingSoundType, which equals
                                        // soundType unless another request replaced it while this
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Radio93381.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer but OK abandons the request, so a later
                                        // permission result finds no pending position.
                                        pendingSoundType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale due: the system dialog is shown directly and the pending pair stays
                // set for the result callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
            return;
        }

        // Permission is granted.
        // Starting service to save the file and set the ringtone
        switch (soundType) {
            // Request codes become ringtone types here: 1 stays 1, 2 stays 2 and 3 becomes 4, the
            // values getSoundTypeName and SetRingtoneService expect.
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(position, 1);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(position, 2);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(position, 4);
                break;
        }

        // Done with the pending request
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    /**
     * Writes the mode to this screen's playlist, to the service's playlist when a service is known
     * (which may be the same object or another one), and to the PLAYLIST_MODE preference that
     * getShuffleMode reads first, so the choice outlives both playlists. The toast appears only
     * for a non-empty message; the menu actions pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Send feedback to the user
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, except that the service is told through
     * its own setRepeatMode and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Send feedback to the user
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used when the app may not yet change system settings: after the user agrees, the system's
     * manage-write-settings screen for this package opens, and onActivityResult with
     * REQUEST_WRITE_SETTINGS re-checks access and continues with requestSoundPermission using the
     * saved pair.
     */
    private void requestWriteSettings(final int soundType, final int position) {

        // Save the pending request
        pendingSoundType = soundType;
        pendingPosition = position;

        // Confirm with the user
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                Radio93381.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API level M there is no runtime grant for writing system settings, so access
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A named preferences file that any component of the app opening this name shares, unlike
     * getPreferences in savePosition, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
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
     * Colors the play, pause and stop icons and the title and time text with one base color.
     * swatchColor -1 means the base comes from the toolbar_theme attribute's primary color; if
     * that attribute does not resolve, themeColor keeps its previous value. tintColor is derived
     * from the same theme's accent color relative to the base.
     */
    private void applyThemeColor(int swatchColor) {

        // Save the base color (-1 means use the toolbar theme's swatch color)
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, resId);
                themeColor = ThemeUtils.getPrimaryColor(theme);
            }
        } else {
            themeColor = swatchColor;
        }

        // Associate the tint color with the base color
        tintColor = themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, resId);
            tintColor = ThemeUtils.getAccentColor(theme, themeColor);
        }

        // Play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its opaque pixels with the color.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        // Time
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        // Stop button
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) { // Get it from the saved preference
            // Names are written by setShuffleMode with name(), so they parse back here; any other
            // stored string would make valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) { // Get it from the playlist (in memory)
                return playlist.shuffleMode;
            }
            if (audioService != null) { // Get it from the audio service
                return audioService.getShuffleMode();
            }
            // Use default
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the transport buttons. Play, stop and pause go to the service as start intents built
     * from its action names and do nothing while no service is known. Previous and next go to the
     * service when it is playing this playlist; otherwise only the local playlist's current index
     * moves and the list is redrawn, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The playlist's current index is played, or row 0 when there is no playlist;
                    // playTrack is not used here, so the current index itself is not changed.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current repeat mode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first tap sets ONE_TRACK.
                switch (mode) {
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
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. Its result code is not used: access is
        // re-checked with canWriteSettings, and if granted the saved request continues into the
        // storage permission step, otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean settable = canWriteSettings();
            if (settable) {
                // Both halves must still be pending; for example type 2 and position 5 continue as
                // requestSoundPermission(2, 5).
                if (pendingSoundType != -1 && pendingPosition != -1) {
                    requestSoundPermission(pendingSoundType, pendingPosition);
                }
            } else {    // User didn't give permission
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // requestCode is the sound type given in requestSoundPermission. An empty grantResults,
        // which Android delivers when a request is interrupted, counts as a refusal. The pending
        // pair is cleared after every result, including codes passed on to the base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Write file and set the ringtone
                    setRingtone(pendingPosition, 1);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Write file and set the notification sound
                    setRingtone(pendingPosition, 2);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Write file and set the alarm sound
                    setRingtone(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Done with the pending request
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager service to build the playlist afresh from the four parallel resource
     * arrays. An empty playlist carrying the cache path, automatic expansion, the current shuffle
     * mode, repeat off and this class's name goes through the manager's static slot as the
     * template. The manager is told to save after expanding and answers with PLAYLIST_EXPANDED or
     * an ERROR whose ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pridetia.britishradio.Radio93381.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93381_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = CACHE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93381_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93381_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93381_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93381_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93381_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93381_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the spinner request is parked until onCreateOptionsMenu.
        startRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93381_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The share item is pinned to the action bar; the refresh item is kept only when
     * needRefreshAction is set for an expandable playlist, and is otherwise removed with
     * refreshItem cleared so the spinner calls skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {    // Get rid of action bar button
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Picks up a startRefreshProgress call made from onCreate or before a rotation,
            // restored through StartProgressWhenActionReady.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar items. Share builds text from the service's now-playing text, unless it
     * is the no_track placeholder, plus the stream URI for a remote item; without a current
     * service track it describes the playlist's current item, and with nothing at all it uses
     * listening_to with the theme color's name. Refresh saves the scroll position and re-expands
     * the playlist. Items left unhandled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Examine menu item to determine what it is, and do the right thing...
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen answers the jump request with a message that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String url = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(Radio93381.this.
                                    getString(R.string.no_track))) {
                        url = Radio93381.this.getString(
                                R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing text "Morning Show" on a remote item gives the
                    // listening_to text followed by a space and the item's URI.
                    if (currentItem != null && currentItem.isRemote()) {  // Stream URL...
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = describeItem(playlist.getCurrentItem());
                }
                if (url.length() == 0) {
                    url = getString(R.string.listening_to,
                            ThemeColors.getColorName(Radio93381.this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Saving first lets refreshList scroll back to the same row once the expanded
                // playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode is set the item is still
            // passed to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists; without one the base
            // class sees them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item) ? true : false;
        }
    }

    /**
     * Sets up the screen in an order later steps depend on: the control stub is inflated before
     * the buttons are looked up, and the RecyclerView and its layout manager exist before
     * refreshList can run. Saved state then restores the track info and refresh flags, and the
     * intent supplies the auto-play choices for a fresh start. Finally the playlist is either
     * requested from the manager, built directly from resources or, when the manager is already
     * busy, awaited through its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // First call the superclass
        super.onCreate(savedInstanceState);

        // Register for local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Radio93381_activity_title);

        // Inflate the top and bottom controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the ID from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get the top and bottom controls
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

        // Create the recycler view, associate it with a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip a full
        // layout pass when rows change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the theme index
        if (themeIndex == -1) {
            themeIndex = ThemeColors.getAccentColor(this);
        }

        // Restore variables on config change and parse intent
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog on screen, or a fetch interrupted by the restart, makes gettingTrackInfo
            // true, which makes onCreate pass a maxAge of 0 instead of 24 hours when loading the
            // playlist file.
            gettingTrackInfo = showingTrackInfo;
            // Key strings must stay identical to those written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the progress dialog was fetching info when the activity was
            // recreated.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;   // Until further notice

        // Parse intent
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not play the requested track again.
            autoPlayIndex = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play the first track unless started from a notification
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is not busy the playlist is requested or built now. An expandable
        // playlist goes through loadPlaylistFile, accepting a saved file up to 24 hours old unless
        // track info is involved; a fixed one is built straight from the resource arrays and
        // listed at once, and auto-play then waits for onServiceConnected if no service is known
        // yet.
        if (!Radio93381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93381_track_types,
                    R.array.Radio93381_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = CACHE_KEY;
                expander = expander.
                        withResources(this,
                                R.array.Radio93381_track_files,
                                R.array.Radio93381_track_titles,
                                R.array.Radio93381_track_descriptions,
                                R.array.Radio93381_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, for example after a rotation during a
            // refresh, so no new request is made and the result arrives through
            // PlaylistManagerReceiver; on a fresh start the expandable flag is computed here
            // because there is no saved state to supply it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93381_track_types,
                        R.array.Radio93381_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again for an expansion that is still running.
            if (Radio93381_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and attach the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation is read from the default display once per creation.
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the toolbar theme's primary color until a swatch arrives
        // in onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * Saving the scroll here means both a rotation and a later return to the screen can restore
     * the same row through refreshList.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Store the current list position
        savePosition();

        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is refreshed on return. If the manager's last status was
     * EXPANDED it expands again; if it was SAVED the file is reloaded when it is at most 24 hours
     * old; other statuses are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist if it is expandable
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93381_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Mirrors the keys read in onCreate. The scroll offset is taken from the dialog's scroll view
     * while the info dialog is on screen; otherwise TrackInfoScrollY is not written, and onCreate
     * reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Attaches or updates the adapter, restores the scroll saved by savePosition, and handles
     * auto-play. The adapter is created once and later calls hand it the new playlist. Auto-play
     * runs only when both the playlist and a service exist; if the service is not connected yet
     * the flags stay set for onServiceConnected, which repeats the same test.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set the adapter so the list displays...
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio93381;
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, layoutId));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reset list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Auto-start
        if (playlist != null && audioService != null) {

            // autoplay track
            if (autoPlayIndex >= 0) {

                // Are we already playing this playlist?
                Playlist servicePlaylist = audioService.getPlaylist();
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; a service already playing, or paused on this same playlist, is left as
                // it is so reopening the screen does not interrupt it.
                boolean playlistMatches = playlist.isSameAs(servicePlaylist);

                // Start playback if the player is stopped, or if it is paused
                // on a different playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayIndex);
                }
                // The request is consumed even when no playback started, so a later refresh does
                // not try again.
                autoPlayIndex = -1; // Reset flag
            } else if (autoPlayFirst) { // autoplay first track

                // Are we already playing this playlist?
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.isSameAs(servicePlaylist);

                // Start playback if the player is stopped, or if it is paused
                // on a different playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so auto-play is attempted at most once per creation.
            autoPlayFirst = false;  // Reset the flag
        }
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info view, inflated here and kept in
     * trackInfoView; OK and cancel both clear showingTrackInfo so onPrepareDialog and the saved
     * state no longer treat it as showing. Id 3 is an indeterminate progress dialog whose cancel
     * aborts the running info task and removes the dialog, so the next showDialog(3) builds a new
     * one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {   // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)

                        // Add action button
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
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
            }

            case 3: {   // Retrieving track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the info view from the trackInfo fields; id 3 starts the fetch that eventually
     * fills them. Each info section is a heading, a divider line and a text view, hidden together
     * when its value is null or empty and shown with the text otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Prepare can run while the dialog is not meant to be showing or before its view
                // exists; the view is then left alone.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // An empty or null title shows the track_has_no_title string instead.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : Radio93381.this.
                            getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {    // Set summary text and show section
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {    // Set summary text and show section
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {    // Set summary text and show section
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore scrolling position
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the restored description has been laid
                        // out; scrolling before layout would have no content height to move
                        // through.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case 3: {
                // The item comes from onContextItemSelected or from the saved state; it is copied
                // to a final local so the listeners below keep it after the field is cleared.
                final AudioItem item = trackInfoItem;

                if (item == null) {
                    if (handler != null) {
                        // Removal is posted so it runs after this prepare call has returned.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // Streaming vs. local file are handled differently...
                if (item.type.isLiveStream()) { // Stream url
                    // A stream whose URI matches lastBadHtml failed before, so it is shown with
                    // empty metadata without another network call; a null URI also lands here
                    // because differsFromLastBad returns false for it.
                    if (!differsFromLastBad(item.uri)) {

                        // We already retrieved the info the last time and know it's
                        // not Shoutcast content (or we failed to get it).
                        showTrackInfo(item, ShoutcastInfo.empty());

                    } else {    // Try to get shoutcast/icecast metadata...

                        // Save the item so we can reliably retrieve it
                        this.trackInfoItem = item;

                        // A non-null badHtml means the response was not usable metadata; it is
                        // treated as an error, which records the URI in lastBadHtml so the next
                        // request for that stream skips the fetch.
                        StreamMetadataTask.Listener listener =
                                new StreamMetadataTask.Listener() {

                                    @Override
                                    public void onMetadataLoaded(final ShoutcastInfo info, String badHtml) {
                                        if (badHtml != null) {
                                            onError();
                                            return;
                                        }
                                        showTrackInfo(item, info);
                                    }

                                    public void onError() {
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                };
                        // Kept in infoTask so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        StreamMetadataTask retriever = new StreamMetadataTask(listener);
                        infoTask = retriever;
                        retriever.execute(item.uri);
                    }
                } else {    // Local file
                    this.trackInfoItem = item;
                    // Local files read their tags; details is the tagged copy, or null when none
                    // was produced.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // Local files show their tags, with the item's description, and its
                            // title when the tags hold none.
                            if (details != null) {
                                if (details.title == null || details.title.length() == 0) {
                                    // E.g. tags with an empty title keep the list's title; the
                                    // description comes from the playlist item whatever the tags
                                    // say.
                                    details.title = item.title;
                                }
                                details.description = item.description;
                            }
                            // Without details, the playlist item itself is shown.
                            showTrackInfo(details != null ? details : item, ShoutcastInfo.empty());
                        }

                        // Clears the task and pending item, then shows the plain item through the
                        // UI handler.
                        public void onError() {
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors from the app package; other local
                    // items go to StreamInfoTask with their URI.
                    if (item.isAsset()) {
                        AssetInfoTask retriever = new AssetInfoTask(listener);
                        infoTask = retriever;
                        AssetFileDescriptor fd;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set: folder "audio" and URI
                            // "track.mp3" open "audio/track.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            fd = getAssets().openFd(path);
                            retriever.execute(fd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {    // External storage
                        StreamInfoTask retriever = new StreamInfoTask(listener);
                        infoTask = retriever;
                        retriever.execute(item.uri);
                    }
                }

                break;
            }

            default:
        }
    }

    /**
     * Final step of every info fetch. The task and pending item are cleared first, so a late
     * cancel of the progress dialog finds nothing to cancel. The rest is posted to the handler so
     * it runs on the UI thread whichever thread delivers the result: it removes the progress
     * dialog, fills the trackInfo fields and shows dialog 2, whose onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;

        // Runs on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Real stream metadata: the title becomes the item title, a blank line and the
                    // current song, for example "Station" then the song on the third line, and the
                    // status, listener counts, peak, maximum and bitrate go one per line into the
                    // shoutcast section; a status of 0 reads as offline.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        // One-time preparation for multiline output...
                        String newline = System.getProperty("line.separator");

                        // Put together shoutcast name and description (title)...
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title;

                        // Put together all the other shoutcast fields...
                        shoutcastText =
                                Radio93381.this.
                                        getString(info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        // Empty metadata: the item title alone, and the shoutcast section stays
                        // hidden because its text is empty.
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoAlbum = item.album;
                    trackInfoArtist = item.artist;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    // A new track starts its description at the top, replacing any offset from the
                    // previous one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });

        }
    }

    /**
     * True when the URI is set and is not the last one that failed; a null URI returns false and
     * is handled like a stream already known to fail.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Connects the screen each time it becomes visible. The cache service is bound
     * unconditionally, matching the unconditional unbind in onStop. AudioService is bound with a
     * START action and player type 3 unless a binding exists or is pending. The three local
     * receivers are registered if onStop removed them, and syncPlaybackUi runs at once using the
     * service reference kept from an earlier connection, if any.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        // Create connection with the AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.pridetia.britishradio.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register for audio service broadcasts
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts all go to one
            // AudioServiceReceiver.
            IntentFilter filter =
                    new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        // Other initialization
        syncPlaybackUi();
    }

    /**
     * On connect the service instance is taken from the binder and the UI synced. The playlists
     * are then reconciled: an empty or absent service playlist receives this screen's, and an
     * equal one replaces this screen's so both work on a single instance, with the adapter
     * switched to it. Last, any pending auto-play request is carried out under the same
     * stopped-or-paused-elsewhere rule as refreshList.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            // Update blinking play button
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused track makes the time text blink, as in the Paused branch of the
                // receiver.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {

                    // Use the playlist instance held by the audio service
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                    }

                }

                // Auto-start
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    // Both flags are cleared after this attempt, so refreshList cannot start a
                    // second auto-play.
                    autoPlayIndex = -1;         // Reset flag
                    autoPlayFirst = false;      // Reset flag
                } else if (autoPlayFirst) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService still holds the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it and removed.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93381_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };


    /*
     * Class for handling AudioService broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Events are ignored unless the service is playing this screen's playlist. STATE_CHANGED
         * updates buttons, title, time and blinking for the new state and then redraws the list;
         * POSITION_CHANGED moves the time and seek bar; NOW_PLAYING_TEXT_CHANGED replaces the
         * title; ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We're only interested in events related to the currently playing playlist
            boolean playingThis = isPlayingThisPlaylist();
            if (!playingThis) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {

                // Handle the state change
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is absent or not a PlaybackState name, so
                // the sender must supply one of the enum names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // Put up waiting stuff
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause is offered
                        // straight away.
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Restarts the one-second progress polling and, if the title view was
                        // reset, reloads the title.
                        syncPlaybackUi();

                        // Update play button
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:

                        // Update buttons
                        updatePlayButtons(false);

                        // Update blinking play button
                        if (blinkTimer != null) {
                            // While paused the blink timer alternately hides and shows the time
                            // text.
                            blinkTimer.start();
                        }

                        break;
                    case Stopped:

                        // Update seek bar
                        if (seekBar == null) {
                            // The seek bar is looked up only here; elsewhere a null seekBar is
                            // skipped.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Update play button
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Update text view with title
                        if (statusText != null &&
                                !statusText.equals(Radio93381.this.
                                        getString(R.string.no_track))) {
                            // A stopped track clears the title unless it shows the no_track
                            // placeholder, which stays visible.
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Update the audio list UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing lets each row show its new playing state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // An empty now-playing text shows the no_track string instead.
                    nowPlayingText = Radio93381.this.getString(R.string.no_track);
                } else {

                    // Use a blank track title when stopped rather than the status message
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(Radio93381.this.getString(R.string.no_track))) {
                            // Stopped with a real title showing: the new text is blanked rather
                            // than shown, matching the blank title set on Stopped.
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Handle the error
                String errorMessage = intent.getStringExtra(
                        "com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Releases what onStart acquired: the cache and audio bindings, the three receivers, the
     * progress polling and the blink. An expandable playlist is saved first unless the manager is
     * already saving or expanding, and the cached title view and seek bar are dropped so they are
     * looked up afresh. audioService is kept, so syncPlaybackUi in the next onStart can use it
     * before the new connection arrives.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;

        // Save the playlist unless it is already being saved or expanded
        if (playlistExpandable && !Radio93381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound) {
            // Both flags are cleared together so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister for local broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Other cleanup
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int dkMutedColor, int swatchColor) {
        // -1 means no dark muted color was found, and the controls background is left as it is;
        // the swatch still goes to applyThemeColor, where -1 falls back to the toolbar theme.
        if (dkMutedColor != -1) {
            toolbarColor = dkMutedColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the base class tears the activity down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that reconciles AudioCacheService records with the files on disk and with
     * what the service is playing, item by item, stopping between items once cancelled. activity
     * must be assigned before execute, since doInBackground reads it at once. With a service,
     * stale cached flags are cleared, downloaded files re-flagged or reset to NONE, queued items
     * downloaded when auto-download is on, and playing states updated; without one only the file
     * checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93381 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the current item, and isCurrentItem is also combined with playlistMatches
                    // below, so no row is treated as current.
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged as cached stays flagged only if caching is
                                // enabled, it has a file path and the file at getFilePath still
                                // exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {    // Verify the media file still exists
                                    boolean itemIsCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(url)).exists();
                                    if (!itemIsCached) {
                                        activity.cacheService.setItemFlag(
                                                url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not flagged: the flag is set when the same
                                    // file checks pass, and the state goes back to NONE when they
                                    // fail.
                                    boolean itemIsCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(url)).exists();
                                    if (itemIsCached) {
                                        activity.cacheService.setItemFlag(
                                                url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Check current state
                                CacheItem.CacheState state = cacheItem.state;

                                // Handle queued items
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistMatches || !isCurrentItem)) {  // Not anymore!
                                    // state was read from cacheItem before the updates above. A
                                    // row still marked PLAYING or STREAMING that is no longer the
                                    // service's current item, or belongs to another playlist, is
                                    // set to STOPPED.
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Current track only...
                            if (playlistMatches && isCurrentItem) {
                                // The current row mirrors the service: STREAMING or PLAYING while
                                // playing, PAUSED when paused; a stopped service leaves the record
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {    // No audio service: only verify cached files

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {    // Verify the media file still exists
                                    boolean itemIsCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(url)).exists();

                                    if (!itemIsCached) {
                                        activity.cacheService.setItemFlag(
                                                url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemIsCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getFilePath(url)).exists();

                                    if (itemIsCached) {
                                        activity.cacheService.setItemFlag(
                                                url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether the list needs redrawing.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Redraws the list only when the pass changed a record and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                RecyclerView rv = activity.recyclerView;
                if (rv != null) {
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /*
     * Class for handling SetRingtoneService broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {

            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".
                    equals(action)) {
            }
        }
    }

    /**
     * Path given to every playlist this screen builds, in onCreate and expandPlaylist.
     */
    final static String CACHE_KEY = "Radio93381/radio_playlist_461289_504518_93381";

    // Hands the new playlist to the audio service, keeping the current track if it matches
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Three cases. With no service playlist, newPlaylist is handed over directly. If the
        // service's playlist matches this screen's old one, newPlaylist takes the service's
        // playback state and is handed over. Otherwise the service is left alone unless its
        // playlist isSameAs newPlaylist; then the current track is located in newPlaylist and the
        // playback state copied before handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the current track by index or url
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept if it still points at the service's
                    // current item; otherwise that item is searched for in newPlaylist, first as
                    // an item and then by URI. Example: the service plays a track that now sits at
                    // row 6 of newPlaylist, so indexOf returns 6 and that becomes newPlaylist's
                    // current index.
                    if (newTrackIndex == -1 || !AudioItem.
                            areSame(servicePlaylist.getItem(newTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentItem); // Get correct index
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);  // Try URL
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // Update playlist if a match was found
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        // An index not valid in newPlaylist, including -1 when nothing was found,
                        // leaves its current index as it was.
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copying the state keeps the new playlist's play, pause or stop state consistent
                // with the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /*
     * Class for handling PlaylistManager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the manager's playlist as this screen's, reset repeat to
         * OFF, apply the stored shuffle mode, push it to the service and relist it; LOADED also
         * saves it back and restores the paused blink, while EXPANDED stops the spinner.
         * NOT_LOADED falls back to expanding from resources, and an ERROR with status
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // is on this screen's current one, in which case the service is pointed at the new
                // playlist after the update.
                final boolean playRequested = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio93381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The following will be applied to the current playlist if we're in
                    // the middle of playing it.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the audio service refers to this playlist
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update state of UI (text-view, seek-bar, etc.)
                    syncPlaybackUi();

                    // Update blinking play button
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the playlist is built afresh from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playRequested = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio93381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The following will be applied to the current playlist if we're in
                    // the middle of playing it.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the audio service refers to this playlist
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (playRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager supplied no playlist.
                stopRefreshProgress();

            } else if ("com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pridetia.britishradio.Radio93381.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Handle the error
                String status = intent.getStringExtra(
                        "com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    /**
     * A single instance, so removeCallbacks in syncPlaybackUi and onStop can find and cancel it.
     */
    private ProgressRunnable progressRunnable = new ProgressRunnable();

    /**
     * Polls the service once a second while it plays: each run shows the position on the seek bar
     * when one is cached and in the time text, then reposts itself on the same view only if the
     * service is still playing, so polling ends by itself on pause or stop.
     */
    class ProgressRunnable implements Runnable {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 means no position; ProgressBar.setProgress clamps it to the bar's
                        // minimum, and the text reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    }

    /**
     * Each tick toggles the time text between visible and invisible. It is started when playback
     * pauses; the callers that stop it on Preparing, Playing and Stopped also make the text
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created during construction, on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and the dialog code rely on this.
     */
    private final Handler handler = new Handler();

    /**
     * Starts false, so the first blink tick hides the time.
     */
    private boolean timeVisible = false;

    private int rotation = -1;

    /*
     * Callback methods from AudioListAdapter
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Play the track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Long-press actions. The menu item's ID carries the list position and its group ID the
     * action, as set up in onCreateContextMenu. Groups 1 to 3 set a ring, notification or alarm
     * sound, passing through the write-settings screen first when that access is lacking; 4 shares
     * the row and 6 opens track info. The other groups handle caching, downloading and playback of
     * the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        Intent playerIntent = null;
        int position = item.getItemId();
        // An ID of -1 carries no row, so the base class handles it.
        if (position == -1) {
            // Call the base class implementation.
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(
                                PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(
                                PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;

            case 4: {
                if (shareAllowed) {
                    int resId = 0;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String text = describeItem(playlistItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                    }
                    if (resId != 0) {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // The item is stored before showDialog(3) because onPrepareDialog for that id
                    // reads trackInfoItem to start the fetch.
                    if (audioItem != null) {

                        audioItem.type.isLiveStream();

                        // Save the item so we can use it to notify
                        // the user to wait.
                        trackInfoItem = audioItem;

                        // First, let the user know something is happening...
                        showDialog(3);
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Uses the bound cache service when available, otherwise sends a DELETE
                        // intent that starts it.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.pridetia.britishradio.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 11:
                // Queue the item for download and play it afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued.
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // A code from RequestCodes.next() is used because, with flags 0, an
                        // existing PendingIntent with the same code and an equal intent is reused
                        // with its old extras, so a repeated code could deliver another track's
                        // TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        Playlist targetPlaylist = playlist;
                        String text = audioItem.title;

                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
                                    targetPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93381_PlaylistManager.getPrefix());
                        if (text != null && !text.isEmpty()) {
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", text);
                        }
                        Intent loadIntent = Radio93381_PlaylistManager.createLoadIntent(this,
                                "Radio93381_playlist.json");
                        // The load intent for this screen's playlist file travels inside the play
                        // intent, so whoever fires the play request can also reload the playlist
                        // it refers to.
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Download with auto-play: the play PendingIntent goes to the cache
                            // service directly when bound, or in the AUTOPLAY_INTENT extra of a
                            // DOWNLOAD intent otherwise.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.pridetia.britishradio.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            Radio93381.this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue the item for background download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // Cache the media
                        if (cacheService != null) {
                            // Background download without auto-play; the unbound path states this
                            // with AUTOPLAY false.
                            cacheService.downloadFile(
                                    audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.pridetia.britishradio.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case 13:    // Cancel download
                // Cancelling needs the bound cache service; without it this action does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        // Stop download of the cached item
                        cacheService.cancelDownload(
                                audioItem.uri);
                    }
                }
                break;

            // Both play the row through playTrack, which makes it current and starts the service.
            case 14:
            case 15:
                // Playing stream or cached copy...
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pausing current item
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act on the service only when the row is the current
                    // track of the playlist the service holds.
                    boolean playingSameItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (playingSameItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        playerIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;

            case 17:
                // Stopping current item
                if (audioService != null && playlist != null) {
                    boolean playingSameItem = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (playingSameItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        playerIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;

            case 18:
                // Resetting current item
                boolean updatedCacheService = false;
                if (audioService != null && playlist != null) {
                    boolean playingSameItem = playlist.isSameAs(audioService.
                            getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingSameItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Reset stops playback directly on the service object and rewinds the
                        // stored progress for the row's URL to 0; a row that is not playing only
                        // has its progress reset, which needs the cache service.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.getUrl(position), 0);
                        }
                        updatedCacheService = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(
                                playlist.getUrl(position), 0);
                        updatedCacheService = true;
                    }
                    if (updatedCacheService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                // Call the base class implementation.
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item consumed, even when its flag or checks made
        // it do nothing.
        return true;
    }

    /**
     * Fills the long-press menu for a valid row. Each entry uses the action as group ID and the
     * row position as item ID, the pair onContextItemSelected decodes. A row with an item gets its
     * title as header and a track info entry, and the ringtone entry also needs a phone. An
     * invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhone()) {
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
    }

    /**
     * Loads an ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

}
