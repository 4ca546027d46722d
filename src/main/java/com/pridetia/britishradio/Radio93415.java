/*
 * Runs one radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat requests to a bound AudioService as
 * start-service intents. A second binding to AudioCacheService handles downloads and cached files.
 * The playlist arrives either straight from resource arrays or later from
 * Radio93415_PlaylistManager, whose broadcasts PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns playback broadcasts into button, title, time and blink updates. Most
 * of that UI work only runs when isPlayingCurrentPlaylist holds, so service state is shown only
 * while the service plays this screen's list. Setting a sound goes through a write-settings check,
 * then a storage permission request, with the choice kept in two fields between steps.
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

/**
 * The activity listens for clicks on the player buttons and also serves as item-click and
 * context-menu listener for AudioListAdapter, so updateListAdapter passes this same instance
 * several times when it builds the adapter.
 */
public class Radio93415
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means not resolved yet; onCreate fills it from ThemeColors. Both share paths
     * build their fallback text from this color's name when no track text is available.
     */
    int accentColor = -1;
    /**
     * The trackInfo fields hold the texts of dialog 2. showTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * comes back with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info scroll view. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog restores it in a posted runnable.
     */
    int trackInfoScrollY;
    /**
     * Set by showTrackInfo and cleared when dialog 2 is confirmed or cancelled. In onCreate it
     * also picks a maximum playlist age of zero instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Holds the uri of the last stream whose metadata reply came back with bad HTML; hasNewHtml
     * compares against it. It is volatile so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Radio93415.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * The pending request code and the pending value that goes with it stay at -1 when no
     * sound-setting request is open. They carry the user's choice across the permission dialogs,
     * the system settings screen and the permission callbacks. Every cancel, deny and completion
     * path resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    private int swatchColor;
    private PlayerType playerType;
    private Toast toast;
    private int textColor;
    private int accentTextColor;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is set before each
     * bindService call so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop, so no sync work outlives the visible screen.
     */
    private Radio93415.CacheSyncTask cacheSyncTask;
    /**
     * These flags control both which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them. The three sound flags start false and sharing starts
     * true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuShown;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private String statusText;
    private SeekBar progressBar;
    /**
     * Flipped on every blink tick; the value decides the visibility the next tick applies.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * A Handler created with no looper argument uses the looper of the thread that constructs the
     * activity. showTrackInfo and the dialog-removal paths post through it, so listener results
     * touch views on that thread.
     */
    private final Handler handler;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The track whose details are being fetched for dialog 3. Task listeners compare their
     * captured track to this field by reference and drop results once it has been cleared or
     * replaced. It is also saved in the instance state.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    private int rotation;
    /**
     * Index to start playing automatically; -1 means none. It is read from the launch intent only
     * on a fresh start and reset to -1 after its single use.
     */
    private int autoPlayTrack;
    /**
     * refreshItem exists only when the menu keeps its refresh entry. progressRunning records that
     * a refresh animation was requested before the menu existed, so onCreateOptionsMenu can start
     * it later. needRefresh decides whether the refresh entry stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean progressRunning;
    private boolean needRefresh;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSession cacheSession;
    /**
     * Runnable that shows the playback position and re-posts itself once a second while the
     * service is playing.
     */
    private Runnable progressUpdater;
    /**
     * When the connection arrives, the activity and the service are matched to the same playlist,
     * and any pending autoplay request is carried out.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its reference is read; the checks that
            // follow all tolerate a null service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this list shows the elapsed time blinking straight away,
            // without waiting for a state broadcast.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list and it is the same list, the
                // activity adopts the service's instance and gives it to the adapter, so both
                // refer to one object. If the service list is null or empty, the service is handed
                // this activity's playlist instead.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after the handover above, so an empty service that has just received
                // this list counts as the same list.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on a different list. Example: paused on this same list gives
                    // false || (true && false), so the paused track is left alone.
                    if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay requests are cleared whether or not playback started, so
                    // autoplay happens at most once per launch.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache data file is selected first, then the screen's own cache file name
            // is passed to mergeAndDelete; this runs on every connection.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93415_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache session is dropped together with the binding.
            cacheSession = null;
        }
    };

    /**
     * Sets the defaults. Every -1 below marks "none yet", which later code checks for; the two
     * text colors start at a fixed value until applyThemeColors replaces them.
     */
    public Radio93415() {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        textColor = -536870913;
        accentTextColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuShown = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Each tick shows or hides the elapsed-time view according to blinkVisible and then
        // inverts it, so the view alternates on every tick. startBlinking starts the timer when
        // playback pauses, and stopBlinking stops it and forces the view visible again.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(currentTimeView != null) {
                    if(blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }

            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(audioService != null) {
                    if(progressBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none. The progress bar still
                        // receives -1 as given, and the time text falls back to 0:00.
                        if(position != -1) {
                            progressBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            progressBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        // The runnable re-posts itself only while playing, so the chain ends by
                        // itself after a pause or stop. updatePlaybackUi starts it again when
                        // playback resumes.
                        if(audioService.isPlaying()) {
                            progressBar.postDelayed(this, 1000L);
                        }

                    } else {
                        // When there is no progress bar, only the time text is updated, and the
                        // next run is posted on the time view instead.
                        int position = audioService.getPosition();
                        if(position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }

                        if(audioService.isPlaying()) {
                            currentTimeView.postDelayed(this, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Builds the sharing text for one item and wraps it in the listening_to string. A null item
     * still yields that string with empty content.
     */
    private String buildNowPlayingText(AudioItem item) {
        String content = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Any present tags go in parentheses, separated by commas, in the order artist,
                // album, year. Example: title Song, artist A, no album, year 1999 gives "Song (A,
                // 1999)". With only an album it gives "Song (Album)".
                if(hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }

                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasAlbum) {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // For a remote item, a space and the item's uri are appended after the title text.
                if(item.isRemote()) {
                    String textWithSpace = text.length() > 0?text + " ":text;
                    text = textWithSpace + item.uri;
                }

                content = text;
            } else {
                // Without a title, the uri alone is used; if both are empty, the content stays the
                // empty string.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    content = item.uri;
                }
            }
        }

        return this.getString(com.pridetia.britishradio.R.string.listening_to, new Object[]{content});
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no runtime check for writing system settings, so the answer
        // is always true there.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Records the pending choice, then asks the user whether to open the system screen that grants
     * write-settings access.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // -1 and -2 are the positive and negative buttons of DialogInterface. The negative
                // button and any other button both drop the pending choice.
                switch(which) {
                    case -1:
                        // Opens the write-settings screen for this package. Its result comes back
                        // to onActivityResult with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(this.getString(com.pridetia.britishradio.R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the flow continues only if access is now granted and
        // a choice is still pending; otherwise the choice is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    this.requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // Every request code is still passed to the superclass, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Step two of setting a sound. Callers pass the context-menu group (1, 2 or 3) as requestCode
     * and the track index as the second argument, even though the parameter is named ringtoneType.
     * That index reaches setAsSound as its trackNumber.
     */
    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // checkSelfPermission returns 0 when the permission is granted. Any other value starts the
        // request path below.
        if(ContextCompat.checkSelfPermission(this, permission) != 0) {
            // When the platform asks for a rationale, the app shows its own dialog first. Pressing
            // OK then makes the real request, using the stored request code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -1:
                                // The pending request code is reused as the permission request
                                // code, so onRequestPermissionsResult can map it back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Radio93415.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                this.showPermissionDialog(this.getString(com.pridetia.britishradio.R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown directly; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once. Request codes 1, 2 and
            // 3 map to sound types 1, 2 and 4, which getSoundTypeName names as ringtone,
            // notification sound and alarm sound.
            switch(requestCode) {
                case 1:
                    this.setAsSound(ringtoneType, 1);
                    break;
                case 2:
                    this.setAsSound(ringtoneType, 2);
                    break;
                case 3:
                    this.setAsSound(ringtoneType, 4);
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Applies the same 1, 2, 3 to 1, 2, 4 mapping as requestStoragePermissionAndSet. It uses
        // the track index saved in pendingRingtoneType, because the callback itself only carries
        // the request code.
        switch(requestCode) {
            case 1:
                // An empty results array, or a first result other than 0, is treated as not
                // granted, so no sound is set.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every code, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // True unless the device reports that it has no telephony radio
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // One listener serves both buttons, and its which argument tells them apart. Dismissing
        // the dialog by other means goes to the cancel listener.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Expands the refresh action view when the menu item exists and clears the flag. If the menu
     * has not been built yet, it sets progressRunning so onCreateOptionsMenu can expand the item
     * once it finds it.
     */
    private void updateRefreshItem() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }

    }

    /**
     * Collapses the refresh action view if the item exists, and always clears the flag so a later
     * menu build does not restart it.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Asks Radio93415_PlaylistManager to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.pridetia.britishradio.Radio93415.PlaylistManager.action.LOAD", (Uri)null, this, Radio93415_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93415_playlist.json");
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.pridetia.britishradio.Radio93415.PlaylistManager.action.SAVE", (Uri)null, this, Radio93415_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93415_playlist.json");
        // The playlist object itself is handed over through the manager's static current-playlist
        // slot before the service starts, because the intent carries only the file name.
        Radio93415_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(serviceIntent);
    }

    /**
     * Rebuilds the list from the packaged resources and publishes it as the manager's current
     * playlist. It then asks the manager to expand it and save the result. PLAYLIST_EXPANDED or an
     * ERROR broadcast later hides the refresh progress that is started at the end.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.pridetia.britishradio.Radio93415.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio93415_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93415/radio_playlist_461289_504518_93415";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The new list takes the saved or current shuffle mode, while repeat is always set to OFF.
        expander.shuffleMode = this.getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist listFromResources = expander.build();
        Radio93415_PlaylistManager.setCurrentPlaylist(listFromResources);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", com.pridetia.britishradio.R.array.Radio93415_track_files);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", com.pridetia.britishradio.R.array.Radio93415_track_titles);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.pridetia.britishradio.R.array.Radio93415_track_descriptions);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.pridetia.britishradio.R.array.Radio93415_track_types);
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93415_playlist.json");
        serviceIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row saved by savePlaybackState and runs any pending autoplay.
     */
    private void updateListAdapter() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, com.pridetia.britishradio.R.layout.audio_list_row_radio93415);
                recyclerView.setAdapter(listAdapter);
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPrefs != null) {
                // listIndex is the first fully visible row saved in onPause or before a refresh,
                // and defaults to row 0.
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Uses the same autoplay rule as onServiceConnected. Whichever comes second, the
            // playlist or the service connection, finds both present and starts playback; the
            // other exits early.
            if(playlist != null && audioService != null) {
                boolean sameList;
                if(autoPlayTrack >= 0) {
                    sameList = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                        this.playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if(autoPlayOnStart) {
                    sameList = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                        this.playTrack(0);
                    }
                } else {
                    // With no autoplay pending, the method returns here and autoPlayOnStart is
                    // left as it is.
                    return;
                }

                autoPlayOnStart = false;
            }

        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and the service is playing the
        // same list; the receivers and UI updates use this as their gate.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only if the caller asks for it and the service is playing this
        // list; otherwise play is shown. The two buttons are never visible together.
        boolean showPauseButton = showPause && this.isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)this.findViewById(com.pridetia.britishradio.R.id.play);
        }

        if(playButton != null) {
            if(showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(com.pridetia.britishradio.R.id.pause);
        }

        if(pauseButton != null) {
            if(showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Looks up the time view lazily, because onStop and the first call can leave the field null.
     */
    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)this.findViewById(com.pridetia.britishradio.R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so onSaveInstanceState keeps
        // the latest title.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(com.pridetia.britishradio.R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Brings the title, time, progress updater and play/pause buttons in line with the service. It
     * does nothing unless the service is playing this list.
     */
    private void updatePlaybackUi() {
        if(audioService != null && this.isPlayingCurrentPlaylist()) {
            int position;
            if(audioService.hasCurrentTrack()) {
                // The title is set only when trackTitleView is null. playTrack and onStop null it
                // on purpose to force this refresh; otherwise title changes arrive through
                // broadcasts.
                if(trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                if(position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying() && currentTimeView != null) {
                    // Removing the updater before posting it keeps a single one-second chain
                    // running even when this method is called repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    private void stopBlinking() {
        // Stopping also forces the time view visible, so a blink never leaves it hidden. Nothing
        // happens while the view is not yet found.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // Finds the seek bar lazily, then zeroes both the bar and the time text.
        if(progressBar == null) {
            progressBar = (SeekBar)this.findViewById(com.pridetia.britishradio.R.id.seekbar);
        }

        if(progressBar != null) {
            progressBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String path) {
        // Asks the bound cache service for the local file path of the uri and checks that the file
        // exists. It is false when the cache service is unbound or the path is null or empty.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // Adopts the new playlist in the service, keeping the service's current track where it is also in the new list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no list, the new list is simply handed to it. Otherwise the service's
        // current position is carried over as described below.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service list neither matches the old activity list nor is the same as
                // the new one, the service is left alone and keeps its own list.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's recorded index is trusted only if the item there is the item
                    // the service is actually playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by uri. Example: the current uri now at row
                    // 4 sets index 4.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if(playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {
                            playlistIndex = newPlaylist.indexOf(serviceItem);
                            if(playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The new list inherits the service's playback state, so the list rows show the
                // same play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the row as current, hands the whole list to the service, and asks the service to play
     * that index. It does nothing unless the adapter has an item at that position and the service
     * is bound.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assumed to exist here; onCreate assigns it before any list row can be
        // clicked.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null?(AudioItem)adapter.getItem(position):null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action name and the service class are both taken from the bound service,
            // and the track index travels as an extra.
            Intent playIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing the title view makes the next updatePlaybackUi look it up again and show
            // the new track's title.
            trackTitleView = null;
            // If the service is not bound, the play intent is reused to bind it, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if(!serviceBound) {
                serviceBinding = true;
                this.bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }

        }
    }

    private void savePlaybackState() {
        if(layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as row
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        // The playlist's playback state name and current index are saved together
                        // with the scroll row, under the screen's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }

        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is reused with new text, so quick messages
        // replace each other instead of queueing.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * A swatch of -1 means no toolbar swatch was given. The text color is then taken from the
     * toolbar theme's primary color, and if no such theme exists the previous text color stays.
     * The accent is derived from the same theme with the text color as fallback. Play, pause and
     * stop icons are tinted, and the title and time texts are colored.
     */
    private void applyThemeColors(int swatchColor) {
        if(swatchColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, com.pridetia.britishradio.R.attr.toolbar_theme);
            if(themeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                textColor = swatchColor;
            }
        } else {
            textColor = swatchColor;
        }

        accentTextColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, com.pridetia.britishradio.R.attr.toolbar_theme);
        if(themeResId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
        }

        ImageView icon = (ImageView)this.findViewById(com.pridetia.britishradio.R.id.play);
        if(icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)this.findViewById(com.pridetia.britishradio.R.id.pause);
        if(icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(com.pridetia.britishradio.R.id.track_title);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)this.findViewById(com.pridetia.britishradio.R.id.time_current);
        if(textView != null) {
            textView.setTextColor(textColor);
        }

        icon = (ImageView)this.findViewById(com.pridetia.britishradio.R.id.stop);
        if(icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private SharedPreferences getPrefs() {
        // A preferences file shared by name with any other screen that opens it; it holds the
        // PLAYLIST_MODE and REPEAT_MODE keys written below.
        return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences sharedPrefs = this.getPrefs();
        String savedMode = sharedPrefs != null ? sharedPrefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }

            if(audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        // Every list built or loaded here starts with repeat OFF.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to both the activity's list and the service's list, since they can be
     * different objects. It also saves the mode, so getPlaylistShuffleMode returns it for later
     * lists. A toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPrefs = this.getPrefs();
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Applies the repeat mode through the service and to the activity's list, saves its name under
     * REPEAT_MODE, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = this.getPrefs();
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Step three of setting a sound. It checks, in order, for mounted external storage, a
     * playlist, a valid index, a track that is not a live stream, and telephony when a ringtone is
     * requested. Only then does SetRingtoneService receive the item, the playlist folder and the
     * sound type. Each failure shows a long toast instead.
     */
    private void setAsSound(int trackNumber, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if(!"mounted".equals(externalStorageState)) {
            // The message names the sound type, so getSoundTypeName must receive 1, 2 or 4 here,
            // or it throws.
            Toast errorToast = Toast.makeText(this, this.getString(com.pridetia.britishradio.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG);
            errorToast.show();
        } else if(playlist != null) {
            AudioItem item = null;
            if(playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }

            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(com.pridetia.britishradio.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if(!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, com.pridetia.britishradio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, com.pridetia.britishradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Clears the task and pending item first, so any listener that fires later fails its reference
     * check. It then does all dialog work on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        currentTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog instead of only dismissing it, so onCreateDialog
                    // builds a fresh one next time.
                    removeDialog(3);
                    String content = "";
                    String lineSeparator;
                    // ShoutcastInfo.empty() is compared by reference and means no metadata; in
                    // that case only the item title is shown and the stream section stays empty.
                    if(shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators. Example: "Station", separator, separator, "Song".
                        if(shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines, each using the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast = (shoutcast.status != 0?getString(com.pridetia.britishradio.R.string.metadata_status_online):getString(com.pridetia.britishradio.R.string.metadata_status_offline)) + lineSeparator + getString(com.pridetia.britishradio.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)}) + lineSeparator + getString(com.pridetia.britishradio.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcast.peakListeners)}) + lineSeparator + getString(com.pridetia.britishradio.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcast.maxListeners)}) + lineSeparator + getString(com.pridetia.britishradio.R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcast.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = content;
                    }

                    // Artist, album and year are the item's own, which carries a file's tags once
                    // they are read. onPrepareDialog hides a section whose text is empty.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set before showDialog, because onPrepareDialog reads them
                    // while the dialog is being shown.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }

    }

    private boolean hasNewHtml(String url) {
        // True for any non-null url except the one last recorded as returning bad HTML.
        return url != null && !url.equals(lastBadHtml);
    }

    private String getSoundTypeName(int soundType) {
        // Turns sound types 1, 2 and 4 into their display names. Any other value throws
        // IllegalArgumentException.
        switch(soundType) {
            case 1:
                return this.getString(com.pridetia.britishradio.R.string.ringtone);
            case 2:
                return this.getString(com.pridetia.britishradio.R.string.notification_sound);
            case 4:
                return this.getString(com.pridetia.britishradio.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static String getEventName() {
        // Always evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.pridetia.britishradio.R.string.Radio93415_activity_title);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown or hidden together, and only when the
        // text is non-null and non-empty. A missing title is replaced by the track_has_no_title
        // string.
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(com.pridetia.britishradio.R.id.title_text);
                if(view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?trackInfoTitle:this.getString(com.pridetia.britishradio.R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(com.pridetia.britishradio.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(com.pridetia.britishradio.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.pridetia.britishradio.R.id.album_heading);
                line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.album_line);
                view = (TextView)trackInfoView.findViewById(com.pridetia.britishradio.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.pridetia.britishradio.R.id.year_heading);
                line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.year_line);
                view = (TextView)trackInfoView.findViewById(com.pridetia.britishradio.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.pridetia.britishradio.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(com.pridetia.britishradio.R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.pridetia.britishradio.R.id.description_heading);
                line = trackInfoView.findViewById(com.pridetia.britishradio.R.id.description_line);
                view = (TextView)trackInfoView.findViewById(com.pridetia.britishradio.R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.pridetia.britishradio.R.id.scrollview);
                        if(scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // view has had a chance to lay out its new text; scrolling earlier
                            // could be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Captured as a final local so the listeners can compare it with pendingItem when they
            // finish.
            final AudioItem selectedTrack = pendingItem;
            if(selectedTrack != null) {
                if(selectedTrack.type.isLiveStream()) {
                    // A live stream gets a metadata fetch unless its uri is the one recorded as
                    // returning bad HTML. In that case the dialog opens at once with empty
                    // metadata.
                    if(this.hasNewHtml(selectedTrack.uri)) {
                        pendingItem = selectedTrack;
                        StreamMetadataTask.Listener shoutcastInfoListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                // A result is dropped if the dialog was cancelled or another track
                                // was requested in the meantime, because either one changes
                                // pendingItem.
                                if(selectedTrack != pendingItem) {
                                    return;
                                }

                                if(badHtml == null) {
                                    lastBadHtml = null;
                                    showTrackInfo(selectedTrack, info);
                                } else {
                                    // Remember the stream whose status page could not be read so it is not queried again
                                    lastBadHtml = selectedTrack.uri;
                                    showTrackInfo(selectedTrack, ShoutcastInfo.empty());
                                }
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(shoutcastInfoListener);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{selectedTrack.uri});
                    } else {
                        this.showTrackInfo(selectedTrack, ShoutcastInfo.empty());
                    }
                } else {
                    // Tracks that are not live streams have their tags read: from the asset file
                    // for assets, and from the uri otherwise.
                    this.pendingItem = selectedTrack;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem info) {
                            if(selectedTrack == pendingItem) {
                                // The track's own texts are shown with the file's tags.
                                AudioItem tagged = selectedTrack;
                                if(info != null) {
                                    // A new AudioItem receives the tags, so the playlist's own
                                    // item is never changed by the info dialog. A null result
                                    // shows the item unchanged.
                                    tagged = new AudioItem(selectedTrack.title, selectedTrack.description, selectedTrack.uri, selectedTrack.type);
                                    tagged.artist = info.artist;
                                    tagged.album = info.album;
                                    tagged.year = info.year;
                                }
                                showTrackInfo(tagged, null);
                            }
                        }
                    };
                    if(selectedTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        currentTask = assetTask;

                        try {
                            String trackPath = selectedTrack.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            String fullTrackPath;
                            // The asset path is the playlist folder joined to the item uri with a
                            // slash. Example: folder music and uri a.mp3 give music/a.mp3. With no
                            // folder, the uri is used alone.
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                fullTrackPath = assetFolder + "/" + trackPath;
                            } else {
                                fullTrackPath = trackPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullTrackPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(trackInfoListener);
                        currentTask = infoTask;
                        infoTask.execute(new String[]{selectedTrack.uri});
                    }
                }
            } else if(handler != null) {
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
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        if(trackNumber == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem audioItem;
            switch(item.getGroupId()) {
                // Groups 1 to 3 start the sound-setting chain. The group number becomes the
                // request code and the track index goes in the second argument. When settings
                // cannot be written, the settings screen is requested first.
                case 1:
                    if(ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, trackNumber);
                        } else {
                            this.requestWriteSettingsPermission(1, trackNumber);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, trackNumber);
                        } else {
                            this.requestWriteSettingsPermission(2, trackNumber);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, trackNumber);
                        } else {
                            this.requestWriteSettingsPermission(3, trackNumber);
                        }

                        return true;
                    }
                    break;
                case 4:
                    // Shares the selected track's text. If the built text were empty, a fallback
                    // based on the accent color's name would be used. Missing playlists or items
                    // show a toast instead.
                    if(shareAllowed) {
                        Intent intent = null;
                        if(playlist != null) {
                            audioItem = playlist.getItem(trackNumber);
                            if(audioItem != null) {
                                String nowPlaying = this.buildNowPlayingText(audioItem);
                                if(nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(com.pridetia.britishradio.R.string.listening_to, new Object[]{ThemeColors.getColorName(this, accentColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, com.pridetia.britishradio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Both branches do the same thing: they mark the track as pending and show dialog
                // 3, whose preparation starts the fetch.
                case 6:
                    if(playlist != null) {
                        audioItem = playlist.getItem(trackNumber);
                        if(audioItem != null) {
                            if(audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                this.showDialog(3);
                            } else {
                                pendingItem = audioItem;
                                this.showDialog(3);
                            }
                        }
                    }

                    return true;
                // Downloads the track and then plays it. The play intent is wrapped in a
                // PendingIntent for the cache service to fire later, and a second PendingIntent
                // lets the playlist be reloaded from its JSON file.
                case 11:
                    if(playlist != null) {
                        audioItem = playlist.getItem(trackNumber);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next() keep the two
                            // PendingIntents distinct, because PendingIntent.getService can return
                            // an existing one when the request code and intent are equal.
                            int cacheRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackNumber);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93415_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio93415_PlaylistManager.createLoadIntent(this, "Radio93415_playlist.json");
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                            if(playPendingIntent == null) {
                                Toast.makeText(this, com.pridetia.britishradio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound, the download starts through a direct
                            // call; otherwise a DOWNLOAD intent carries the same uri and autoplay
                            // data.
                            if(cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent startServiceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                startServiceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                startServiceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(startServiceIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                // Plain download without autoplay, allowed only for downloadable items that are
                // not live streams.
                case 12:
                    if(playlist != null) {
                        audioItem = playlist.getItem(trackNumber);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it, nothing happens, but the
                // event is still consumed.
                case 13:
                    if(playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackNumber);
                        if(audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the track exactly like a row click.
                    this.playTrack(trackNumber);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop only act when the chosen row is the current track of the list the
                // service is playing; otherwise the event is simply consumed.
                case 16:
                    if(audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);
                        if(isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                            this.startService(serviceIntent);
                        }

                        return true;
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);
                        if(isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }

                        return true;
                    }
                    break;
                // Stops playback if the row is the current track and resets the row's cached
                // progress to zero. The list is redrawn if either change happened.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean serviceCleared = false;
                        boolean updateNeeded = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber);

                        if(isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            serviceCleared = true;
                            audioService.stopPlayback();
                        }

                        if(cacheService != null) {
                            String url = playlist.getUrl(trackNumber);
                            cacheService.setItemProgress(url, 0);
                            updateNeeded = true;
                        }

                        if(serviceCleared || updateNeeded) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if(listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }

                        return true;
                    }
                    break;
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if(playlist != null) {
                        audioItem = playlist.getItem(trackNumber);
                        if(audioItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // A group whose permission flag is off, or whose item could not be found, still ends
            // here and returns true, so the event counts as handled.
            return true;
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, (int)com.pridetia.britishradio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.pridetia.britishradio.R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if(ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, (int)com.pridetia.britishradio.R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed) {
                menu.add(2, position, 0, (int)com.pridetia.britishradio.R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed) {
                menu.add(3, position, 0, (int)com.pridetia.britishradio.R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(4, position, 0, (int)com.pridetia.britishradio.R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.pridetia.britishradio.R.menu.radio_list_options_menu, menu);
        // When shown, share is always an action button with its own icon; otherwise the entry is
        // removed from the menu.
        if(shareMenuShown) {
            MenuItem shareItem = menu.findItem(com.pridetia.britishradio.R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.pridetia.britishradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.pridetia.britishradio.R.id.share);
        }

        // The refresh entry stays only for expandable playlists. If a refresh was started before
        // the menu existed, its progress view is expanded now.
        if(needRefresh) {
            refreshItem = menu.findItem(com.pridetia.britishradio.R.id.refresh);
            if(progressRunning) {
                this.updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.pridetia.britishradio.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case com.pridetia.britishradio.R.id.goto_current_track:
                Toast.makeText(this, com.pridetia.britishradio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.pridetia.britishradio.R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so updateListAdapter
                // can restore it when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.pridetia.britishradio.R.id.repeat_mode_all:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case com.pridetia.britishradio.R.id.repeat_mode_off:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case com.pridetia.britishradio.R.id.repeat_mode_single:
                if(playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case com.pridetia.britishradio.R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the uri of a remote current item. Without a current track in the
                // service, the text is built from the playlist's current item.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(com.pridetia.britishradio.R.string.no_track))) {
                        shareText = this.getString(com.pridetia.britishradio.R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0?this.getString(com.pridetia.britishradio.R.string.listening_to, new Object[]{ThemeColors.getColorName(this, accentColor)}):shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.pridetia.britishradio.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case com.pridetia.britishradio.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case com.pridetia.britishradio.R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if(!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.pridetia.britishradio.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            switch(v.getId()) {
                case com.pridetia.britishradio.R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null?playlist.getCurrentIndex():0);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case com.pridetia.britishradio.R.id.pause:
                    if(audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case com.pridetia.britishradio.R.id.stop:
                    if(audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case com.pridetia.britishradio.R.id.prev:
                    // While the service plays this list, previous and next go to the service.
                    // Otherwise they only move the local current index and redraw the rows.
                    if(this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(audioService.getPrevAction(), (Uri)null, this, audioService.getClass()));
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.pridetia.britishradio.R.id.next:
                    if(this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass()));
                    } else if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.pridetia.britishradio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.pridetia.britishradio.R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, based on the saved or current mode.
                    if(this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.pridetia.britishradio.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.pridetia.britishradio.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.pridetia.britishradio.R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                    // the current mode counts as OFF, but setRepeatMode still saves the new mode.
                    switch(playlist != null ? playlist.repeatMode : getPlaylistRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.pridetia.britishradio.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.pridetia.britishradio.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.pridetia.britishradio.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(com.pridetia.britishradio.R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(com.pridetia.britishradio.R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.pridetia.britishradio.R.string.Radio93415_activity_title);
        ViewStub contentView = (ViewStub)this.findViewById(com.pridetia.britishradio.R.id.music_controls);
        if(contentView != null) {
            // The stub is replaced by the radio controls layout. NO_ID keeps the inflated view's
            // own id.
            contentView.setLayoutResource(com.pridetia.britishradio.R.layout.radio_controls);
            contentView.setInflatedId(View.NO_ID);
            View controls = contentView.inflate();
            if(controls == null) {
                contentView.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)this.findViewById(com.pridetia.britishradio.R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(com.pridetia.britishradio.R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)this.findViewById(com.pridetia.britishradio.R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list views are set up before the playlist arrives, so updateListAdapter can attach
        // the adapter whenever the list is ready.
        recyclerView = (RecyclerView)this.findViewById(com.pridetia.britishradio.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info texts, the fetch in progress, the status text and the menu flags
        // that onSaveInstanceState wrote.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                this.setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // The autoplay track is taken from the launch intent only on a fresh start, so
            // recreating the activity never restarts playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay on start applies only to a fresh launch that did not come from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // If the manager is idle, an expandable list is loaded from its saved file, and the
        // manager's broadcast delivers it later. Otherwise the list is built from resources right
        // away.
        if(!Radio93415_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.pridetia.britishradio.R.array.Radio93415_track_types, com.pridetia.britishradio.R.array.Radio93415_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // The age limit is one day in milliseconds, or zero while the info dialog is shown
                // or a fetch is pending.
                long maxAge = showingTrackInfo || gettingTrackInfo?0L:86400000L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93415/radio_playlist_461289_504518_93415";
                expander = expander.withResources(this, com.pridetia.britishradio.R.array.Radio93415_track_files, com.pridetia.britishradio.R.array.Radio93415_track_titles, com.pridetia.britishradio.R.array.Radio93415_track_descriptions, com.pridetia.britishradio.R.array.Radio93415_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                this.updateListAdapter();
            }
        } else {
            // While the manager is still busy, the expandable flag is recomputed only on a fresh
            // start, because recreation restored it. The refresh progress is shown if an expansion
            // is running.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.pridetia.britishradio.R.array.Radio93415_track_types, com.pridetia.britishradio.R.array.Radio93415_track_files);
                needRefresh = playlistExpandable;
            }

            if(Radio93415_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(com.pridetia.britishradio.R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the text color from the toolbar theme;
        // onToolbarSwatchReady calls it again later with real colors.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses a START action with the same player type extra that the screen's play
        // intents carry.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.pridetia.britishradio.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter audioFilter;
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so each start registers exactly once.
        if(audioReceiver == null) {
            audioFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new Radio93415.AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null) {
            audioFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        if(playlistReceiver == null) {
            audioFilter = new IntentFilter("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Radio93415.PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }

        // Brings the UI in line if the service is already bound; otherwise onServiceConnected does
        // this when the binding completes.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio93415_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback service is unbound only if bound. Both flags are reset so the next onStart
        // binds again.
        if(serviceBound) {
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        this.unbindService(cacheConnection);
        cacheBound = false;

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress updater starts again with updatePlaybackUi on the next start.
        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if(progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }

        // Nulling these views makes the next start look them up again and refresh the title. It
        // also sends progressUpdater to its no-bar branch until resetProgress finds the bar again.
        trackTitleView = null;
        progressBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state every time the screen leaves the foreground.
        this.savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed here. Status EXPANDED triggers a new expansion,
        // SAVED triggers a load with a one-day age limit, and any other status does nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio93415_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change, and cleared
        // again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending track is saved so onCreate knows a fetch was running and can choose the zero
        // age limit.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key string must stay identical to the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is up; otherwise
        // the last stored offset is written.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.pridetia.britishradio.R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = inflater.inflate(com.pridetia.britishradio.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.pridetia.britishradio.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and clears the pending track.
                // The dialog is removed only when a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if(currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(com.pridetia.britishradio.R.id.contentAdLayout));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playlist load and expand results replace the activity's list, keep the service in
            // step, and refresh the list.
            boolean syncService = false;
            String action = intent.getAction();
            Playlist currentPlaylist;
            if("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service follows the new list only if it
                // had no list or was playing the old one.
                if(Radio93415.this.audioService != null && (Radio93415.this.audioService.getPlaylist() == null || Radio93415.this.audioService.getPlaylist().isSameAs(Radio93415.this.playlist))) {
                    syncService = true;
                }

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio93415.this.getPlaylistShuffleMode();
                currentPlaylist = Radio93415_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    Radio93415.this.playlist = currentPlaylist;
                    Radio93415.this.playlist.repeatMode = repeatMode;
                    Radio93415.this.playlist.shuffleMode = shuffleMode;
                    Radio93415.this.syncServicePlaylist(Radio93415.this.playlist);
                    Radio93415.this.updateListAdapter();
                    // A loaded list is saved again, and the service receives it too when it was
                    // following the old list.
                    Radio93415.this.savePlaylist();
                    if(syncService) {
                        Radio93415.this.audioService.setPlaylist(Radio93415.this.playlist);
                        Radio93415.this.audioService.playerType = 3;
                    }

                    Radio93415.this.updatePlaybackUi();
                    if(Radio93415.this.audioService != null && Radio93415.this.isPlayingCurrentPlaylist()
                            && Radio93415.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio93415.this.startBlinking();
                    }

                }
            } else if("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there was no usable saved list, the playlist is rebuilt from resources
                // instead.
                Radio93415.this.expandPlaylist();
            } else if("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio93415.this.audioService != null && (Radio93415.this.audioService.getPlaylist() == null || Radio93415.this.audioService.getPlaylist().isSameAs(Radio93415.this.playlist))) {
                    syncService = true;
                }

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio93415.this.getPlaylistShuffleMode();
                currentPlaylist = Radio93415_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    Radio93415.this.playlist = currentPlaylist;
                    Radio93415.this.playlist.repeatMode = repeatMode;
                    Radio93415.this.playlist.shuffleMode = shuffleMode;
                    Radio93415.this.syncServicePlaylist(Radio93415.this.playlist);
                    Radio93415.this.updateListAdapter();
                    // No save here, because the expand request already asked the manager to save
                    // afterwards. The refresh progress is hidden whether or not a list came back.
                    if(syncService) {
                        Radio93415.this.audioService.setPlaylist(Radio93415.this.playlist);
                        Radio93415.this.audioService.playerType = 3;
                    }
                }

                Radio93415.this.hideRefreshProgress();
            } else if("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if("com.pridetia.britishradio.Radio93415.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name. Of the errors,
                    // only a failed expansion changes the UI, by hiding the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            Radio93415.this.hideRefreshProgress();
                            return;
                        default:
                            return;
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
     * Compares the cache records with the files on disk and with the service's playback, then
     * redraws the list if anything changed. The activity field must be set before execute, because
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93415 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateNeeded = false;
            if(currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used instead of the
                    // service's item, so this list's items are not taken as playing.
                    AudioItem serviceItem = isSamePlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
                    int size = activity.playlist.size();
                    updateNeeded = false;

                    for(int current = 0; current < size && !this.isCancelled(); ++current) {
                        AudioItem item = activity.playlist.getItem(current);
                        if(item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(serviceItem);
                            if(activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked cached loses the mark if caching is off or its
                                // file is gone. A DOWNLOADED record gets the mark if its file
                                // exists, and is otherwise reset to NONE.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && activity.cachedFileExists(url))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateNeeded = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }

                                CacheItem.CacheState iterationState = cacheItem.state;
                                // Queued items start downloading when auto-download is on. Items
                                // recorded as playing or streaming that are not the service's
                                // current item are set to STOPPED.
                                if(autoDownload && iterationState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if((iterationState == CacheItem.CacheState.PLAYING || iterationState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused. A stopped
                            // service leaves the record as it is.
                            if(isSamePlaylist && isSameItem) {
                                CacheItem.CacheState playState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(url, playState);
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the cached-mark reconciliation runs.
                    int size = activity.playlist.size();
                    updateNeeded = false;

                    for(int current = 0; current < size && !this.isCancelled(); ++current) {
                        AudioItem item = activity.playlist.getItem(current);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && activity.cachedFileExists(url)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && activity.cachedFileExists(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean)result;
            // A cancelled task or a run with no changes leaves the list untouched.
            if(!this.isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(com.pridetia.britishradio.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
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

                // Every state change redraws the rows, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(progressBar != null) {
                    // The seek position extra defaults to 0 and updates the bar, when present, and
                    // the time text.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A new text that arrives while playback is
                // stopped and a title is already shown clears the title instead.
                if(text == null || text.length() == 0) {
                    text = getString(com.pridetia.britishradio.R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.pridetia.britishradio.R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if(!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // An error message from the service replaces the title; TRACK_CHANGED is received
                // but changes nothing.
                if("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
