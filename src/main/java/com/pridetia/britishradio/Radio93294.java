/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives playback by binding
 * to AudioService and sending it action intents, with a second binding to AudioCacheService for
 * downloads and cache flags. onCreate either builds the playlist from resource arrays or asks
 * Radio93294_PlaylistManager to load or expand a saved JSON copy. That result arrives in
 * PlaylistManagerReceiver and is passed on by applyPlaylistToService. onStart binds both services
 * and registers three local receivers, and onStop undoes them. Ringtone, notification and alarm
 * requests keep their state in pendingPermissionRequest and pendingTrackIndex through two
 * permission steps before setAsRingtone runs.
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
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener that refreshAdapter passes to AudioListAdapter, so every user action on the screen
 * arrives in onClick, onItemClick, onCreateContextMenu or onContextItemSelected.
 */
public class Radio93294 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Delivers the in-process broadcasts of the audio service, the ringtone service and the
     * playlist manager; it is created in onCreate because onStart registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets it back to
     * null, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and shown again in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private int headerColor;
    /**
     * Root of the track info dialog; inflated by onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState, both of which skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * -1 marks the color as unresolved; onCreate replaces it with the theme accent color, which
     * the share actions turn into a color name when they have no track text.
     */
    int defaultColor = -1;

    /*
     * Variable used to hold pending permission requests for later.
     */

    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which row are waiting for permission; -1 in both means nothing is
     * pending. The pair must survive the trip to the system settings screen or the permission
     * prompt, and every outcome resets both to -1.
     */
    private int pendingTrackIndex = -1;

    /*
     * State variables.
     */

    private Playlist playlist;
    /**
     * Replaced in onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick second message replaces the text of the first
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors before the controls are tinted.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;

    /*
     * State variables that are preserved when screen is rotated.
     */

    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a bound service tries
     * to play track 0 and clears it, so autoplay happens at most once per launch.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, or when the menu drops the refresh action;
     * updateRefreshMenu checks it and falls back to progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is found. It is saved across rotation so an expansion still
     * in progress keeps showing its progress.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist comes from the expanding playlist manager; onCreateOptionsMenu keeps
     * the refresh item only while it is set.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it;
     * onCreate restores it and, when it is true, loads the saved playlist regardless of its age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are written by showTrackInfo, rendered by onPrepareDialog(2) and
     * saved in the bundle, so the dialog can be rebuilt after rotation without fetching again. A
     * null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), whose preparation
     * reads it to pick a task, and cleared by showTrackInfo or by cancelling the progress dialog.
     * A non-null value saved in the bundle makes onCreate treat a fetch as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Task fetching track details; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of a stream whose metadata page a task reported as unusable; isNewHtml compares against
     * it so that stream skips the metadata fetch next time. Being volatile, a write from any
     * thread is visible to the next read.
     */
    volatile String lastBadHtml;

    private static boolean isFirstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    /*
     * Audio service and synchronization variables.
     */

    private AudioService audioService;
    private CacheSession infoCallback;

    /**
     * audioServiceBinding is set as soon as bindService is called, so an onStart that arrives
     * before the connection does not bind twice; audioServiceBound is set only once
     * onServiceConnected runs. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioCacheService audioCacheService;
    /**
     * Set on connection and cleared on disconnection and in onStop; the code mostly tests
     * audioCacheService itself and falls back to service intents when it is null.
     */
    private boolean cacheServiceBound;
    /**
     * Background pass that reconciles cache flags; onStop cancels and drops it.
     */
    private SyncTask syncTask;

    /*
     * Playback look 'n' feel variables. These things don't need to be
     * preserved when screen is rotated.
     */

    private boolean ringtoneEnabled = false;
    /**
     * The three sound-type flags and shareEnabled decide which context-menu entries
     * onCreateContextMenu adds and which ones onContextItemSelected acts on; shareVisible decides
     * whether the toolbar share action stays in the options menu.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Row to play on launch, read from the AutoPlayTrack extra only when there is no saved state;
     * -1 means none. It is cleared after the first attempt, whether or not that attempt played.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the blink runnable applies on its next tick; flipped after each tick.
     */
    private boolean timeVisible = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the time readout while playback is paused. Each tick applies timeVisible and then
     * flips it; since timeVisible starts false, the first tick hides the readout, the second shows
     * it, and so on. stopBlink forces it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The readout view is found lazily by setCurrentTimeText, so a tick that comes before
            // that does nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /*
     * Other fields.
     */

    private int displayRotation = -1;

    /**
     * Updates the seek bar and the time readout once a second while a track
     * is playing.
     */

    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {

            // Refreshes the seek bar and time readout from the service and reposts itself one
            // second later only while the service reports playing, so the loop ends by itself on
            // pause or stop. syncPlaybackUi starts it and onStop removes it.
            if (audioService != null) {

                if (seekBar != null) {

                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the readout shows 0:00
                    // instead of a formatted time.
                    if (pos != -1) {

                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));

                    } else {

                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposting through a view's message queue keeps every pass of the loop on
                        // the main thread.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The audio service connection. This is used by the activity to
     * bind to the audio service in order to send playback commands to
     * the service.
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast to ServiceBinder and the service object is taken from its
            // serviceRef; audioService then stays set until onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // The controls are synced first, so the title, time and buttons match the service
            // before any playlist is exchanged or autoplay starts.
            syncPlaybackUi();

            // If the service is paused on this playlist, blink the time readout.

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                startBlink();
            }

            // Reconciles the two playlists. When the service holds a non-empty list equal to ours,
            // ours is replaced by the service's instance so both share one current index and
            // state, and the adapter is pointed at it. When the service has no list or an empty
            // one, ours is handed over. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        // This is the same playlist. Swap it with our local
                        // one but still update the service player type.

                        playlist = servicePlaylist;
                        // The same player type and autoplay-off settings that playTrack and the
                        // pause and stop context actions apply before commanding the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Assumes that the adapter, when present, is the AudioListAdapter set by
                        // refreshAdapter.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {

                    // Service has no playlist, so send ours.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested in the launch intent wins over plain autoplay. The return
                // skips playing track 0, and both flags are cleared so a reconnect does not replay
                // it. Either plays only when the service is stopped, or paused on another list.
                boolean thisList = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !thisList;
                if (autoPlayTrack >= 0) {

                    // A specific track was requested in the launch intent.

                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                    return;
                }

                if (autoPlayOnLoad) {

                    // Freshly launched: start playing the first track on the playlist.

                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {

            audioServiceBound = false;
        }
    };

    /**
     * The audio cache service connection. This is used by the activity to
     * bind to the audio cache service in order to send cache commands to
     * the service.
     */

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // On each connection selectFile is called with the shared cache file name first, and
            // then mergeAndDelete with this screen's own cache file name, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93294_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            // infoCallback is dropped together with the binding.
            infoCallback = null;
        }
    };

    /**
     * Returns a human-readable, verbose description of the specified track.
     */

    private String describeTrack(AudioItem trackItem) {

        // Builds the title plus a bracketed group of artist, album and year, each included only
        // when non-empty and joined by commas. Example: title Song, artist A, no album, year 1999
        // gives Song (A, 1999); a remote item then gets a space and its uri. With no title the uri
        // alone is used. The result always goes through the listening_to string, so even a null
        // item yields that string with an empty description.
        String description = "";

        if (trackItem != null) {

            String title = trackItem.title;
            if (title != null && title.length() > 0) {

                // User-friendly title is present. Add artist, album,
                // and year information, if present, to form a
                // detailed description.

                String otherInfo = "";
                String grouping = "";

                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean haveArtistInfo = (artist != null && artist.length() > 0);
                boolean haveAlbumInfo = (album != null && album.length() > 0);
                boolean haveYearInfo = (year != null && year.length() > 0);

                // The order is fixed as artist, album, year; a missing field just drops out, so
                // album and year alone give (Album, 1999).
                if (haveArtistInfo || haveAlbumInfo || haveYearInfo) {

                    otherInfo = "(";
                    if (haveArtistInfo) {
                        grouping = artist;
                        if (haveAlbumInfo) {
                            grouping += ", " + album;
                        }
                        if (haveYearInfo) {
                            grouping += ", " + year;
                        }
                    } else if (haveAlbumInfo) {
                        grouping = album;
                        if (haveYearInfo) {
                            grouping += ", " + year;
                        }
                    } else if (haveYearInfo) {
                        grouping = year;
                    }
                    otherInfo += grouping + ")";
                }

                // Build up the composite description.

                description = title;
                if (otherInfo.length() > 0) {
                    description += " " + otherInfo;
                }

                // Append the URL if the track wants it shown.

                if (trackItem.isRemote()) {
                    // description already holds the non-empty title here, so the uri always
                    // follows a space.
                    description = (description.length() > 0 ? description + " " : description) + trackItem.uri;
                }

            } else {

                // Don't have any user-friendly data for this track. Just
                // return the URL.

                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {

                    description = trackItem.uri;
                }
            }
        }

        // Format the string and return it.

        return getString(R.string.listening_to, description);
    }

    /*
     * Set the specified track as a ringtone, notification, or alarm sound.
     */

    private void setAsRingtone(int index, int type) {

        // The checks run in a fixed order, and each failure ends in a toast: external storage
        // mounted, playlist present, index valid, item not a live stream, and for the ringtone
        // type a device with telephony. Only then is SetRingtoneService started with the item, the
        // playlist folder and the type. Its outcome comes back as a broadcast to
        // SetRingtoneReceiver.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            if (playlist != null) {

                AudioItem item = null;

                // An index that isValidIndex rejects leaves item null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    // Verify that the selected item is valid and can be made
                    // into a ringtone.

                    if (item.type.isLiveStream()) {

                        Toast
                                .makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();

                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();

                    } else {

                        // The item goes in as a parcelable extra, next to the folder and sound
                        // type, under keys the ringtone service must read back.
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {

                // The list may not have been initialized yet. Tell the user.

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            // The app doesn't have external storage. Tell the user.

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Plays the tapped track.
     */

    @Override
    public final void onItemClick(int position) {

        // A negative position, such as RecyclerView.NO_POSITION, is ignored before playTrack
        // selects the row.
        if (position < 0) {

            return;
        }

        playTrack(position);

        String prefix = getBroadcastPrefix();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for the specified item with the enabled options.
     */

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Must have a valid playlist to continue.

        if (playlist == null || !playlist.isValidIndex(position)) {

            return;
        }

        // Each entry encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the row in the item id. onContextItemSelected decodes both, so these
        // numbers must stay in step with its switch. The info entry is added only when the row has
        // an item.
        AudioItem item = playlist.getItem(position);
        if (item != null) {

            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag, matching the check that
        // setAsRingtone makes again.
        if (ringtoneEnabled && isPhoneCapable()) {

            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {

            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {

            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {

            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the title of this activity.
     */

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio93294_activity_title);
    }

    /**
     * Returns the usage category of this activity, used for event logging.
     */

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    /**
     * If this method returns true, the activity will dynamically set the
     * status bar color to match the toolbar.
     */

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Returns the activity to return to when the activity bar up or back button is pressed.
     */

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

        // Asks the shared static checker, using this activity and the material tag.
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /*
     * Activity life cycle methods.
     */

    /**
     * Handles the results of activities started with startActivityForResult().
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code that requestWriteSettingsPermission uses when it opens the system
        // settings screen.
        if (requestCode == 50) {

            // The user has either allowed or denied the ability to set the system
            // ringtone. If they allowed it, process the request. If they denied it,
            // forget about it.

            boolean gotSettingsAccess = canWriteSettings();
            // Permission is re-read with canWriteSettings rather than taken from resultCode.
            if (gotSettingsAccess) {

                // Now we can process the request if it's pending.

                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {

                    // Moves on to the storage-permission step with the saved sound type and row;
                    // that step may set the sound right away.
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }

            } else {

                // Settings access was denied. Just go away.

                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // All other cases are passed to the inherited handler.

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /*
     * Called when a view item is tapped.
     */

    @Override
    public void onClick(View v) {

        // Null views are ignored; dispatch is by view id, so each control in the layout must keep
        // its id.
        if (v == null) {

            return;
        }

        int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // Play always gives the service this playlist first and then asks it to play the
                // playlist's current index, or 0 without a playlist, so it resumes the selected
                // row rather than the service's last track.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The action string and the target class come from the bound service instance, so
                // these commands go to whatever class audioService is.
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int resumeTrack = 0;
                if (playlist != null) {
                    resumeTrack = playlist.getCurrentIndex();
                }
                svcIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", resumeTrack);
                svcIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(svcIntent);

                String prefix = getBroadcastPrefix();
                String title = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {

                Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svcIntent);
            }

        } else if (id == R.id.prev) {

            // Previous and next go to the service only when it is on this playlist; otherwise the
            // local selection moves and the list redraws without starting playback. With no
            // playlist the user gets a toast.
            if (isPlayingThisPlaylist()) {

                // The service is playing this list, so send it the command.

                Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svcIntent);

            } else if (playlist != null) {

                // Move the local selection and refresh the view.

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {

                // The service is playing this list, so send it the command.

                Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svcIntent);

            } else if (playlist != null) {

                // Move the local selection and refresh the view.

                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two shuffle modes, starting from the mode getPlaylistMode
            // reports, which prefers the saved preference.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {

                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // current mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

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

    /*
     * Called when an item of a track's context menu is selected.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 cannot name a row, so the base class handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {

            return super.onContextItemSelected(item);
        }

        // The group id set in onCreateContextMenu selects the action, and the item id is the row
        // index.
        int groupId = item.getGroupId();

        if (groupId == 6) {

            // Track info.

            if (playlist != null) {

                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {

                    trackItem.type.isLiveStream();
                    // The item is stored before showDialog(3) because the preparation of that
                    // dialog reads pendingTrackItem to choose and start the fetch task.
                    pendingTrackItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // For the three sound types, writable system settings lead straight to the
        // storage-permission step; otherwise the write-settings flow runs first and resumes from
        // onActivityResult. Each case returns true, so the base class never sees these groups,
        // even when the type is disabled.
        switch (groupId) {

            case 1:
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        requestRingtonePermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                return true;

            case 2:
                if (notificationEnabled) {

                    if (canWriteSettings()) {

                        requestRingtonePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                return true;

            case 3:
                if (alarmEnabled) {

                    if (canWriteSettings()) {

                        requestRingtonePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                return true;

            case 4:
                if (shareEnabled) {

                    // The share intent stays null on any lookup failure, in which case only a
                    // toast is shown.
                    Intent sendIntent = null;

                    if (playlist != null) {

                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {

                            String message = describeTrack(trackItem);
                            if (message.length() == 0) {

                                // describeTrack always formats listening_to, so this branch
                                // applies only if that formatted text is empty; it names the
                                // default color instead.
                                message = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {

                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;

            // Download then play: a PLAY intent for the row, wrapped in a PendingIntent, travels
            // with the download request so the cache service can start playback when the download
            // finishes. It carries the playlist id, manager prefix, optional title and a second
            // PendingIntent that reloads the playlist JSON. Separate RequestCodes.next() codes
            // keep the two PendingIntents distinct, since PendingIntents with equal intents and
            // the same code are treated as one.
            case 11:

                // Download the track and play it when done.

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (list != null) {

                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93294_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {

                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio93294_PlaylistManager.createLoadIntent(this,
                                "Radio93294_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {

                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carrying the same autoplay PendingIntent starts
                            // the service.
                            if (audioCacheService != null) {

                                audioCacheService.startDownload(trackItem.uri, false, true, service);

                            } else {

                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }

                            String prefix = getBroadcastPrefix();
                            String activityTitle = getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only: the fallback intent sets AUTOPLAY false, and the bound path calls
            // downloadFile instead of startDownload.
            case 12:

                // Download the track.

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        if (audioCacheService != null) {

                            audioCacheService.downloadFile(trackItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; there is no intent fallback, so without it
            // nothing happens.
            case 13:

                // Cancel the download.

                if (playlist != null && audioCacheService != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {

                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;

            // Both group ids play the row.
            case 14:
            case 15: {

                playTrack(itemId);

                String prefix = getBroadcastPrefix();
                String title = getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the row is the current track of the playlist the
            // service is on; otherwise the selection is consumed without any effect.
            case 16:

                // Pause the current track.

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:

                // Stop the current track.

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Resets the row's saved progress to 0. If the row is what the service is playing,
            // playback stops first. The list redraws only when progress was reset or playback was
            // stopped.
            case 18:

                // Reset the cached state of the track, stopping it first if it is playing.

                if (audioService != null && playlist != null) {

                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;

                    } else if (audioCacheService != null) {

                        audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }

                    if (changed) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file directly when the cache service is bound, otherwise by
            // starting it with a DELETE intent.
            case 19:

                // Delete the cached file.

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:

                return super.onContextItemSelected(item);
        }
    }

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs first, so the content view exists before the stub and the buttons
        // are looked up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         * Set up the toolbar.
         */

        setToolbarTitle(R.string.Radio93294_activity_title);

        /*
         * Inflate the radio controls panel.
         */

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the radio controls panel; setInflatedId(View.NO_ID) lets the inflated
        // root keep the id from its own layout.
        if (stub != null) {

            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {

                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after inflation because they live in the inflated panel.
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

        /*
         * Initialize the recycler view.
         */

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Loading the items does not change the size of the layout.

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 check keeps a color that is already resolved.
        if (defaultColor == -1) {

            defaultColor = ThemeColors.getAccentColor(this);
        }

        // Local copies used below to choose the playlist load age; they start false and take other
        // values only from a saved state.
        boolean showingTrackInfo = false;
        boolean getTrackInfo = false;

        if (savedInstanceState != null) {

            // Restore variables that are preserved when the screen is rotated.

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the current state of the 'Fetch Track Info' task.

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the activity was recreated during a fetch; getTrackInfo
            // then makes the load below ignore the playlist's age.
            if (pendingTrackItem != null) {

                getTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
         * The 'AutoPlayTrack' value in the intent selects the track that
         * should start playing automatically (-1 for none). If we were
         * launched from a notification, we don't autostart playing.
         */

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {

            // Only a fresh start reads the extra; after rotation autoPlayTrack stays -1 so the
            // track is not played a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true, a launch with fromNotification
        // true gives false, and a recreation after rotation gives false.
        autoPlayOnLoad = (savedInstanceState == null && !fromNotification);

        /*
         * Get the latest version of the playlist either by launching a manager
         * service to read a saved playlist or by launching a manager service to
         * expand it.
         */

        if (! Radio93294_PlaylistManager.isLoadingOrExpanding(this)) {

            // Is this playlist expandable?

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93294_track_types, R.array.Radio93294_track_files);

            // Without expansion the playlist is built synchronously from the resource arrays and
            // shown at once. audioService is still null on a new instance because binding starts
            // in onStart, so refreshAdapter only shows the list and onServiceConnected handles
            // autoplay.
            if (!playlistExpandable) {

                // Build the playlist directly from the resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93294/radio_playlist_461289_504518_93294";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio93294_track_files,
                        R.array.Radio93294_track_titles, R.array.Radio93294_track_descriptions,
                        R.array.Radio93294_track_types);
                // The expander always starts with automatic expansion, repeat off and the shuffle
                // mode from getPlaylistMode; ownerClassName records this activity's class.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                Playlist pl = resourceExpander.build();

                playlist = pl;
                refreshAdapter();

            } else {

                // Expandable lists get a refresh action; the list itself arrives later through
                // PlaylistManagerReceiver.
                needRefreshAction = true;

                long maxAge;

                // Example: 1000 * 60 * 24 * 60L is 86,400,000 ms, one day, the same value
                // onRestart passes. After a rotation with the info dialog open or a fetch pending,
                // 0 is sent instead.
                if (!showingTrackInfo && !getTrackInfo) {

                    // Load the playlist or expand it only if it's over a
                    // day old.

                    maxAge = 1000 * 60 * 24 * 60l;

                } else {

                    // Just load the playlist, no matter how old it is.
                    maxAge = 0l;
                }

                loadPlaylist(maxAge);
            }

        } else {

            /*
             * The manager is currently loading or expanding the list. The UI is
             * updated when the manager broadcasts its completed work.
             */

            if (savedInstanceState == null) {

                // On a fresh start the expandability is computed here; after rotation it was
                // already restored from the bundle above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93294_track_types, R.array.Radio93294_track_files);

                needRefreshAction = playlistExpandable;
            }

            // On a new instance refreshMenuItem is still null, so this only sets progressWhenReady
            // for onCreateOptionsMenu to apply.
            if (Radio93294_PlaylistManager.isExpanding(this)) {

                updateRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Load the ad.
         */

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        /*
         * Determine screen rotation so we will know when it changes.
         */

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation is kept in displayRotation.
        Display display = wm.getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();
        }

        /*
         * Apply the color scheme from the theme.
         */

        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog.
     */

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 2 shows the collected track info and dialog 3 shows indeterminate progress while
        // that info is fetched; other ids go to the base class.
        Dialog dialog = null;

        switch(id) {

            case 2: {

                // Specify the track info dialog.

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both closing paths clear showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        }).create();

                return dialog;
            }

            case 3: {

                // Specify the progress dialog.

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one whose preparation starts a new task.
                        // Nothing happens when no task is pending.
                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {

                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /*
     * Create the options menu for this activity.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set the share action is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {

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

        // Set up the Refresh action if this playlist can be expanded.

        if (needRefreshAction) {

            // The refresh item is kept only when the playlist can expand, and a progress request
            // that arrived before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {

                updateRefreshMenu();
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

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is being destroyed.
     */

    @Override
    protected void onDestroy() {

        // The fetch is cancelled with interruption and its item dropped; audioService is cleared
        // after that.
        if (pendingTask != null) {

            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /*
     * Called when an item on the options menu is clicked.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A case sets result false when it leaves the item to the base class, which is then called
        // below.
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                // Save the list position and expand the playlist again.

                savePlaybackState();

                // The list position is saved before the playlist is expanded again, so
                // refreshAdapter can scroll back to it when the expanded list arrives.
                expandPlaylist();

                String prefix = getBroadcastPrefix();
                String title = getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {

                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;

            // The share text prefers what the service reports: its now-playing text, unless empty
            // or the no_track placeholder, plus the uri when the current item is remote. Without a
            // current track it describes the selected row, and as a last resort it names the
            // default color.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {

                        if (currentItem.isRemote()) {

                            if (message.length() > 0) {

                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // The song hasn't started playing. Fall back to the current selected item.

                    AudioItem trackItem = playlist.getCurrentItem();
                    message = describeTrack(trackItem);
                }

                if (message.length() == 0) {

                    message = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                } else {

                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                } else {

                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                } else {

                    result = false;
                }
                break;

            // The shuffle choices change the mode but leave result false, so the base class is
            // also given the item.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            default:

                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.

                result = false;
                break;
        }

        if (result == false) {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // After super.onPause, the list position, playback state and current index are saved each
        // time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /*
     * Before displaying a dialog, set up its contents with saved values.
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Invoke inherited handler.

        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. Every section (artist, album, year,
        // stream status, description) follows one rule: a non-empty value shows its heading,
        // divider and text, while a null or empty value hides all three.
        if (id == 2) {

            // Preparing the track info dialog.

            if (!showingTrackInfo || trackInfoView == null) {

                // A dialog being prepared while showingTrackInfo is false, or before its view
                // exists, is left untouched.
                return;
            }

            // Set the track title.

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {

                // A null or empty title falls back to the track_has_no_title string.
                String newTitle = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                    newTitle = trackInfoTitle;
                }
                titleTextView.setText(newTitle);
            }

            // Update the artist text.

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }

            } else {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Update the album text.

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }

            } else {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Update the year text.

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }

            } else {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Update the shoutcast text.

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }

            } else {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }


            // Update the description text.

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {

                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {

                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for a fresh dialog and holds the saved offset
                        // after rotation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {

            // Preparing the progress dialog: start fetching the track info.

            final AudioItem trackItem = pendingTrackItem;

            // Chooses how to fetch. Live streams use StreamMetadataTask unless their URL equals
            // lastBadHtml, in which case empty info is shown at once. Asset items read tags from
            // an opened asset descriptor, and any other item reads them from its uri with
            // StreamInfoTask. Every path ends in showTrackInfo or, with no item, in removing the
            // dialog.
            if (trackItem != null) {

                if (trackItem.type.isLiveStream()) {

                    // Live stream.

                    if (isNewHtml(trackItem.uri)) {

                        pendingTrackItem = trackItem;
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {

                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo trackResult, String badHtml) {

                                // A reported unusable page is remembered, so later requests for
                                // the same URL go straight to empty info.
                                if (badHtml != null) {
                                    lastBadHtml = badHtml;
                                }
                                showTrackInfo(trackItem, null, trackResult);
                            }
                        };

                        // Get the technical details about the streamed song.

                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        // pendingTask is set before execute so that a cancel from the progress
                        // dialog can reach the running task.
                        pendingTask = metadataTask;
                        metadataTask.execute(trackItem.uri);
                        return;
                    }

                    showTrackInfo(trackItem, null, ShoutcastInfo.empty());
                    return;
                }

                // This is not a live stream.

                pendingTrackItem = trackItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {

                    @Override
                    public final void onTrackInfoLoaded(AudioItem details) {

                        showTrackInfo(trackItem, details, ShoutcastInfo.empty());
                    }
                };

                // If this file is an asset, read the info from the asset file.
                // If not, read it from the URL.

                if (trackItem.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;

                    try {

                        String objectName = trackItem.uri;

                        // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String folder = (playlist != null) ? playlist.folder : null;

                        // Prefix the playlist folder, if there is one.

                        if (folder != null && !"".equals(folder)) {

                            objectName = folder + "/" + objectName;
                        }

                        // Locate the item in the assets.

                        AssetFileDescriptor descriptor = getAssets().openFd(objectName);

                        // Get the file descriptor info asynchronously.

                        assetTask.execute(descriptor);
                        return;

                    } catch (IOException e) {

                        // When the asset cannot be opened, the pending state is cleared and empty
                        // info is shown on a later handler turn instead of an error.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public final void run() {

                                    showTrackInfo(trackItem, null, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask infoTask = new StreamInfoTask(infoListener);
                pendingTask = infoTask;
                infoTask.execute(trackItem.uri);
                return;
            }

            // There was no track item.

            if (handler != null) {

                // With no pending item, the progress dialog is removed on a later turn rather than
                // during its own preparation.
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

    /*
     * Handler for permission requests.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1 to 3 are the sound types that requestRingtonePermission passes to
        // requestPermissions. Only a non-empty result whose first entry is granted sets the sound,
        // using the row saved in pendingTrackIndex.
        switch (requestCode) {

            case 1: {

                // If the request is cancelled, the result array is empty or has a result value of
                // PERMISSION_DENIED. In this case, the ringtone operation is canceled.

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

                // For any other tasks, just invoke the superclass.

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending permission request.

        pendingPermissionRequest = -1;
        // Every outcome, including codes handled by the base class, clears the pending pair.
        pendingTrackIndex = -1;
    }

    /**
     * Restarts this activity.
     */

    @Override
    protected void onRestart() {

        super.onRestart();

        // If the playlist can be expanded, expand or reload it depending on
        // the last status of the playlist manager.

        if (playlistExpandable) {

            // Only expandable playlists are refreshed. After a stored EXPANDED status the list is
            // expanded again; after SAVED it is reloaded with a one-day maximum age (24 * 60 * 60
            // * 1000 = 86,400,000 ms). Any other status leaves the list alone.
            AdManager.refresh();

            PlaylistStatus status = Radio93294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resumes this activity.
     */

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Saves the current activity state to be used when the activity is restored.
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, which is how onCreate can tell that a
        // fetch was in progress.
        if (pendingTrackItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If we have the track info dialog showing, store the scroll y so we can
        // restore later on.

        if (showingTrackInfo && trackInfoView != null) {

            // The scroll offset is read from the live view only while the dialog is open;
            // otherwise the key is absent and onCreate restores 0.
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

        // Refresh state and expandability are saved so the recreated activity keeps its refresh
        // item and progress.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /*
     * Binds to the audio service and registers the broadcast receivers.
     */

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to the audio service.
         */

        if (!audioServiceBound && !audioServiceBinding) {

            // The START intent with the player-type extra is used only for binding;
            // BIND_AUTO_CREATE creates the service if it is not running.
            audioServiceBinding = true;

            Intent svcIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, which matches the unconditional unbindService
        // in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        /*
         * Start listening for broadcast messages from the audio service.
         */

        if (audioServiceReceiver == null) {

            // The five audio-service actions that AudioServiceReceiver handles; a new action must
            // be added both here and there.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for results of the ringtone service.

        if (setRingtoneReceiver == null) {

            // Both ringtone-service results are registered, matching the two branches of
            // SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        /*
         * Listen for the playlist manager broadcasts.
         */

        if (playlistManagerReceiver == null) {

            // The playlist manager reports load, not-loaded, save, expand and error results; each
            // action listed here has a branch in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls with a service already known; on a new instance audioService is still
        // null, so the real sync comes from onServiceConnected.
        syncPlaybackUi();
    }

    /**
     * Called when the activity is stopping.
     */

    @Override
    protected void onStop() {

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, so the saved JSON follows the latest list.
        super.onStop();

        // If the playlist needs to be saved and no one is saving it,
        // start the playlist manager service to save the playlist in the background.

        if (playlistExpandable && !Radio93294_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // If the cache sync task is still running, stop it.

        if (syncTask != null) {

            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the audio service.

        if (audioServiceBound) {

            // Only an established binding is unbound; both flags are cleared so the next onStart
            // binds again.
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        stopBlink();
        // The cached views are forgotten so later lookups go through findViewById again, and
        // syncPlaybackUi, which sets the title only while trackTitleView is null, refreshes the
        // title after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Called by the base activity when the dynamically computed toolbar color is available.
     */

    @Override
    protected void onToolbarSwatchReady(int color, int saturated) {

        // A color of -1 means there is no swatch color, so the controls panel keeps its
        // background; applyThemeColors still runs with the saturated value, and -1 there makes it
        // use the toolbar theme.
        if (color != -1) {

            headerColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {

                musicControls.setBackgroundColor(headerColor);
            }
        }

        applyThemeColors(saturated);
    }

    /**
     * Called when the user leaves the activity.
     */

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Sets the activity content view.
     */

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /*
     * This class receives broadcasts from the SetRingtoneService.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Both results are received but lead to no action.
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // A new ringtone has been set.

            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {

                // An error has occurred.

            }
        }
    }

    /*
     * This class receives broadcasts from the AudioService when it updates its
     * state.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If the current audio in the service is not playing this playlist, do nothing.

            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {

                // The playback state has changed.

                String stateText = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int pt = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name: a null or unknown STATE extra throws
                // before any UI change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {

                    // Preparing asks for the pause button and zeroes the bar and time;
                    // updatePlayButtons still hides pause unless the service is on this list.
                    case Preparing: {

                        // A media player is starting.

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped: {

                        // The media player has been stopped.

                        if (seekBar == null) {
                            // Stopped is the only state that looks the seek bar up again after
                            // onStop forgot it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopBlink();

                        // The title is blanked unless it already shows the no_track placeholder; a
                        // null statusText also leaves it as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            // Reset the Now Playing text.

                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {

                        // Playing resyncs the title, time and progress loop from the service
                        // before the pause button is shown.
                        syncPlaybackUi();

                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {

                        // The player has been paused.

                        updatePlayButtons(false);
                        // Paused shows play and starts blinking the time readout; Preparing,
                        // Stopped and Playing all stop the blink.
                        startBlink();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {

                // The playback position has changed.

                if (seekBar != null) {

                    // Without a seek bar only the readout is updated; a missing position extra
                    // reads as 0.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {

                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // The Now Playing text has changed.

                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Otherwise, for example, with the
                // service Stopped and a track name in the title, the new text is emptied, which
                // blanks the title.
                if (text == null || text.length() == 0) {

                    // No current track info.

                    text = getString(R.string.no_track);

                } else {

                    // If the player is stopped and the status text is not the default value,
                    // clear the text.

                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);

            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {

                // The current track has changed. Nothing to do.

            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {

                // There was an error in loading or playing this stream.

                String text = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                // Error text replaces the title; a missing message leaves the title unchanged.
                if (text != null) {

                    setTrackTitle(text);
                }
            }
        }
    }

    /** This class receives broadcasts from the AudioCacheService.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The playlist has been loaded.

                boolean autoPlay = false;

                // This is decided before playlist is replaced below, so it compares the service's
                // list with the list this screen held until now: true when the service has no list
                // or that same one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {

                    // The audio service has no playlist or one that matches ours.
                    // Update it with the new list below.

                    autoPlay = true;
                }

                // Re-set the repeat mode and shuffle mode.

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Loaded lists always come back with repeat OFF and with the shuffle mode from
                // getPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Fetch the result and show it.

                Playlist incomingPlaylist = Radio93294_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {

                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list goes to the service first, then to the adapter, where
                    // refreshAdapter may start autoplay, and is then saved back through the
                    // manager.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (autoPlay) {

                        // When the service had no list or our previous one, it is given the new
                        // list again, after applyPlaylistToService has already run.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // If the service is paused on this playlist, blink the time readout.

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startBlink();
                    }
                }

            } else if ("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist has not been loaded, meaning that it either
                // does not exist or it is not up to date. Expand it.

                expandPlaylist();

            } else if ("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The playlist has been expanded.

                boolean autoPlay = false;

                // The same decision as for a loaded list, made before playlist changes.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {

                    autoPlay = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist incomingPlaylist = Radio93294_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {

                    // Update this object's playlist and refresh the view.

                    playlist = incomingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike a load, nothing is saved here, because the EXPAND request already
                    // asks the manager to save after expanding; the refresh progress is hidden
                    // afterwards.
                    applyPlaylistToService(playlist);
                    refreshAdapter();

                    if (autoPlay) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();

            } else if ("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // The playlist has been saved.

            } else if ("com.pridetia.britishradio.Radio93294.PlaylistManager.broadcast.ERROR".equals(action)) {

                // An error has occurred. Fetch the error code.

                String info = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (info != null) {

                    // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
                    // throws. Only an expansion error changes the UI, by hiding the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(info);
                    switch (status) {

                        case ERROR_LOADING: {

                            // Leave the existing playlist alone.

                            break;
                        }

                        case ERROR_EXPANDING: {

                            hideRefreshMenu();
                            break;
                        }

                        case ERROR_SAVING: {

                            // The load or expand will be performed again the next time.

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pops up an explanation to the user about why they are being asked
     * to allow an operation requiring permission.
     */

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // One click listener serves both buttons and tells them apart by which; a back press or an
        // outside tap goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /*
     * Asks the user to allow writing system settings. Writing settings is not a
     * runtime permission, so the system settings screen is opened; the result
     * arrives in onActivityResult().
     */

    private void requestWriteSettingsPermission(int pendingRequest, int pendingIndex) {

        // Set the pending permission request and track index.

        pendingPermissionRequest = pendingRequest;
        // The sound type and row are recorded before the dialog so they are still known when
        // onActivityResult returns from the settings screen.
        pendingTrackIndex = pendingIndex;

        // Show a dialog box to the user describing the permission we are requesting.

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE: {

                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {

                        // Opens the system screen that grants write-settings access to this
                        // package; the answer comes back to onActivityResult under request code
                        // 50.
                        Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(settings, 50);
                        break;
                    }

                    default: {

                        // The user has clicked out of the dialog.

                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request WRITE_EXTERNAL_STORAGE permission and pend it if appropriate.
     * If we already have permission, set the ringtone directly.
     */

    private void requestRingtonePermission(final int pendingRequest, int pendingIndex) {

        // Set the pending permission request and track index.

        pendingPermissionRequest = pendingRequest;
        // Recorded first so that onRequestPermissionsResult, which receives only the request code,
        // knows which row to use.
        pendingTrackIndex = pendingIndex;

        // Three outcomes: without storage permission and with a rationale due, an explanation is
        // shown and the request is made on OK; without permission otherwise, the request is made
        // at once; with permission held, the sound is set immediately and the pending pair
        // cleared. The request code sent to the system is the sound type, 1 to 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Our app does not have permission to write to external storage.
            // See if we can explain the request.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show a dialog box to the user describing the permission we are requesting.

                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {

                                // Uses the field rather than the final parameter, so it sends
                                // whatever sound type is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Radio93294.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }

                            default: {

                                // The user has clicked out of the dialog.

                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
            }

        } else {

            // Got permission to write. Call setAsRingtone() next.

            switch (pendingRequest) {

                case 1: {

                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {

                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {

                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // We've completed the operation so clear out any pending requests.

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the specified playlist to the audio service, keeping the service's
     * current track selected when the service is playing an equivalent list.
     */

    private void applyPlaylistToService(Playlist newList) {

        // Runs only with both a bound service and a list. If the service has no list, the new one
        // is set directly. If the service's list matches this screen's playlist, only the playback
        // state is copied. If it is the same as neither that nor newList, the method returns and
        // the service keeps its own list. Otherwise the service's current track is located in
        // newList before handing it over.
        if (audioService != null && newList != null) {

            Playlist list = audioService.getPlaylist();

            if (list != null) {

                Playlist.prepare();

                if (!list.matches(playlist)) {

                    if (!list.isSameAs(newList)) {

                        return;
                    }

                    // Find the service's current track in the new list.

                    int index = list.getCurrentIndex();
                    // The service list's own current index is trusted only if its item is the
                    // service's current item; otherwise that item is looked up in newList by
                    // object and then by uri. Example: index 3 holds a different item and the
                    // current item is found at 5, so newList selects 5; an item not found leaves
                    // -1, which is skipped.
                    if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())) {

                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {

                            index = newList.indexOf(current);
                            if (index == -1) {

                                index = newList.indexOfUri(current.uri);
                            }

                        } else {

                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {

                        newList.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new list's rows reflect it.
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Makes the time readout blink.
     */

    private void startBlink() {

        if (blinkTimer != null) {

            blinkTimer.start();
        }
    }

    /**
     * Stops blinking the time readout and leaves it visible.
     */

    private void stopBlink() {

        // The timer is stopped only once the readout view has been found, and the readout is left
        // visible afterwards.
        if (blinkTimer != null && currentTimeView != null) {

            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the device has telephony.
     */

    private boolean isPhoneCapable() {

        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as phone capable; only PHONE_TYPE_NONE denies it.
        return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if the app is allowed to modify system settings.
     */

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Build.VERSION_CODES.M this always returns true; from that level on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Helper method that returns the name of the specified ringtone type.
     */

    private String getRingtoneTypeName(int type) {

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        int resId;
        switch (type) {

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
                throw new IllegalArgumentException("Invalid type: " + type);
        }


        return getString(resId);
    }

    private static String getBroadcastPrefix() {

        // Always returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the playlist associated with this object.
     */

    private void expandPlaylist() {

        // Builds the default playlist here and stores it with setCurrentPlaylist so the manager
        // can start from it. It then sends EXPAND with the resource array ids, the JSON file name
        // and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED or as an error
        // broadcast, and refresh progress is shown until then.
        Intent playlistIntent = new Intent(
                "com.pridetia.britishradio.Radio93294.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93294_PlaylistManager.class);

        // Build a playlist expander that uses the defaults.

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93294/radio_playlist_461289_504518_93294";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Get the current shuffle mode. Set the repeat mode to off.

        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Hand the playlist to the manager so it doesn't have to build it.

        Playlist builtPlaylist = expander.build();
        Radio93294_PlaylistManager.setCurrentPlaylist(builtPlaylist);

        playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93294_track_files);
        playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93294_track_titles);
        playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93294_track_descriptions);
        playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93294_track_types);
        playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93294_playlist.json");
        playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Set up the Refresh action on the toolbar.

        updateRefreshMenu();
    }

    /**
     * Refresh the view and restore its position. Assume that the playlist has
     * been set before this method is called.
     */

    private void refreshAdapter() {

        // Needs playlist to be set beforehand. The adapter is created on first use, with this
        // activity as context and as both listeners, and later only receives the new playlist.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {

            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93294));

        } else {

            // Replace the existing adapter's playlist and refresh the view.

            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            if (audioListAdapter != null) {

                audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // Scrolls to the row that savePlaybackState stored under listIndex, or 0 if none was
            // stored.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // If the audio service is attached, start playing the requested track
        // or the first one, unless the service is busy with this list.

        if (playlist != null && audioService != null) {

            // Mirrors the autoplay in onServiceConnected for lists that arrive after the service
            // is bound. A requested row clears autoPlayTrack whether or not it played; otherwise
            // track 0 plays only while autoPlayOnLoad is set.
            if (autoPlayTrack >= 0) {

                boolean thisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisList) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {

                // Returning here leaves autoPlayOnLoad false, as it already was.
                if (!autoPlayOnLoad) {

                    return;
                }

                boolean thisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisList) {

                    playTrack(0);
                }
            }

            autoPlayOnLoad = false;
        }
    }

    /**
     * Returns the audio activities' private shared preferences.
     */

    private SharedPreferences getPrefs() {

        // Named preferences shared by the audio screens, holding the shuffle and repeat modes; the
        // list position is kept in this activity's own getPreferences file instead.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return the active shuffle mode
     */

    private Playlist.ShuffleMode getPlaylistMode() {

        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {

            // valueOf throws if the stored string is not a ShuffleMode name; setPlaybackMode
            // stores mode.name(), so its own values read back correctly.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {

            if (playlist != null) {

                return playlist.shuffleMode;

            } else if (audioService != null) {

                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the shuffle mode, stores it and optionally shows a message.
     */

    private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {

        // Updates both the local list and the service's list, which may be the same object after
        // onServiceConnected, and stores the name with a synchronous commit so getPlaylistMode
        // sees it next time.
        if (playlist != null) {

            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();

        } else {

            servicePlaylist = null;
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the repeat mode, stores it and optionally shows a message.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode is stored under REPEAT_MODE, but lists arriving from the playlist manager are
        // always reset to OFF.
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

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    private void savePlaybackState() {

        int position;

        if (layoutManager != null) {

            // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {

                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", position);

                    if (playlist != null) {

                        // With a playlist, its state name and current index are saved as well, in
                        // the same file from which refreshAdapter reads listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     */

    private boolean isPlayingThisPlaylist() {

        // isSameAs receives the service's list, which may be null.
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

        return result;
    }

    /**
     * Returns true if the specified cached file exists.
     */

    private boolean cachedFileExists(String fileName) {

        // True only when the cache service is bound, the name is non-empty and the file at its
        // path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Simple method that sets the state of the play/pause buttons on the local screen.
     */

    private void updatePlayButtons(boolean visible) {

        // visible means show pause, and it holds only when requested and when the service is on
        // this playlist. Example: the service plays another list, so here play shows and pause
        // hides even during Playing.
        visible = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setVisibility(visible
                    ? View.GONE : View.VISIBLE);

        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (visible) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Synchronizes the track title, time readout and buttons with the audio service.
     */

    private void syncPlaybackUi() {

        // Does nothing unless the service is on this playlist. The title is taken from the service
        // only while trackTitleView is null, which playTrack and onStop arrange.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {

                // Set the current track title and time.

                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                String timeText = "0:00";
                if (seekPosition != -1) {

                    timeText = TimeFormatter.format(seekPosition);
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {

                    if (currentTimeView != null) {

                        // Removing first keeps a single progress loop when this runs again while a
                        // pass is still pending.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }

            } else {

                String timeText = "0:00";
                setCurrentTimeText(timeText);
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {

        Intent saveIntent = new Intent(
                "com.pridetia.britishradio.Radio93294.PlaylistManager.action.SAVE",
                null, this, Radio93294_PlaylistManager.class);

        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93294_playlist.json");
        // The playlist is passed through the manager's static slot, so it must be set before the
        // SAVE request starts.
        Radio93294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Initiates an asynchronous load of the playlist associated with this object.
     * All errors and results are reported to the broadcast receiver class.
     */

    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93294.PlaylistManager.action.LOAD",
                null, this, Radio93294_PlaylistManager.class);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93294_playlist.json");
        // The manager decides from maxAgeMillis whether the saved file is recent enough and
        // answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an expansion.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the final results of the track info task.
     */

    private void showTrackInfo(final AudioItem item, final AudioItem tags, final ShoutcastInfo result) {

        // Pending state is cleared at once, and the dialog work is posted to the main-thread
        // handler, so listeners can call this from their task callbacks.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so it must return a shared
                    // instance for this check to work.
                    if (result != null && result != ShoutcastInfo.empty()) {

                        String newline = System.getProperty("line.separator");

                        // Build the Shoutcast info.

                        String title = result.getSongTitle();
                        String status = "";

                        // A nonzero status counts as online; the listener and bitrate figures
                        // follow, one per line.
                        if (result.status != 0) {

                            status = getString(R.string.metadata_status_online);

                        } else {

                            status = getString(R.string.metadata_status_offline);
                        }

                        status += newline + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);

                        status += newline + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);

                        status += newline + getString(R.string.metadata_max_listeners,
                                result.maxListeners);

                        status += newline + getString(R.string.metadata_bitrate,
                                result.bitrate);

                        // Example: item title Station and song title Tune give Station, a blank
                        // line, then Tune; an empty song title leaves only the item title.
                        if (title.length() > 0) {

                            title = item.title + newline + newline + title;

                        } else {

                            title = item.title;
                        }

                        // Album, artist and year are always blank here.

                        trackInfoTitle = title;
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                    } else {

                        // No response or data.

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        // Tags from the asset or stream task fill artist, album and year; with no
                        // tags these are empty strings.
                        trackInfoArtist = (tags != null) ? tags.artist : "";
                        trackInfoAlbum = (tags != null) ? tags.album : "";
                        trackInfoYear = (tags != null) ? tags.year : "";
                        trackInfoDescription = item.description;
                    }

                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Show the dialog.

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // Created once with empty text and reused for every later message.
            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {

        // The readout is looked up on first use and cached; calls before it exists do nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns true if the specified URL differs from the last bad one.
     */

    private boolean isNewHtml(String url) {
        // A null url counts as not new, and so does the URL stored in lastBadHtml.
        boolean result = (url != null && !url.equals(lastBadHtml));
        return result;
    }

    private void applyThemeColors(int color) {

        // Without a color, take the one from the toolbar theme.

        if (color == -1) {

            // With -1, the primary color of the toolbar theme is used when that attribute
            // resolves; if it does not resolve, toolbarColor keeps its previous value.
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attrId));
                toolbarColor = color;
            }

        } else {
            toolbarColor = color;
        }

        accentColor = toolbarColor;

        {
            // Tint the accent color with the toolbar theme, if there is one.
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // accentColor starts as toolbarColor and is taken from the toolbar theme when that
            // theme exists.
            if (attrId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, attrId), toolbarColor);
            }

        }

        // Set the colors on the playback controls.

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN paints the icon's shape in the toolbar color; play, pause, stop, the title
            // and the time all get that color.
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {

            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {

            trackTitleText.setTextColor(toolbarColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {

            currentTimeText.setTextColor(toolbarColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {

            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores and shows the status text in the track title view.
     */

    private void setTrackTitle(String title) {

        // The text is stored before the view lookup, so it is kept and saved even when the view is
        // missing.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Selects the specified track and tells the audio service to play it.
     */

    private void playTrack(int trackIndex) {

        // The selection moves even when playback cannot start. Playing needs an adapter item at
        // that index and a service reference; the service then gets this playlist, the player
        // type, autoplay off and a play intent with the index.
        if (playlist != null) {

            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(svcIntent);

            // Clearing the cached title view makes syncPlaybackUi take the new now-playing text.
            trackTitleView = null;

            // Without a live binding the play intent itself is used to bind again, and the
            // connection callback then syncs the controls.
            if (!audioServiceBound) {

                audioServiceBinding = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    /*
     * Shows the progress on the Refresh menu item, or remembers to do so once
     * the menu exists.
     */

    private void updateRefreshMenu() {

        // Shows progress by expanding the refresh item's action view; without the item,
        // progressWhenReady is set so onCreateOptionsMenu can do it later.
        boolean update = true;

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            update = false;
        }

        progressWhenReady = update;
    }

    private void hideRefreshMenu() {

        // Collapses the progress view and clears any deferred request.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the cache states of the playlist items in line with their files
     * and with the track the audio service is playing.
     */

    final class SyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and both
         * service references from the background thread.
         */
        Radio93294 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {

            Playlist pl = activity.playlist;
            boolean dirty = false;

            if (pl != null && activity.audioCacheService != null) {

                // Get the cache preferences.

                boolean isKeepCached = CacheSettings.isCacheEnabled();
                // Two cache settings drive the pass: keeping cached files, and downloading queued
                // items automatically.
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // The audio service may be on some other playlist, in which case
                    // we should NOT set its item flags.

                    boolean isMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, every item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingTrack = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        boolean isSame = item.isSameAs(playingTrack);

                        if (activity.audioCacheService.hasItem(key)) {

                            CacheItem info = activity.audioCacheService.getItem(key);

                            // An item flagged cached is unflagged unless caching is kept and its
                            // file exists. An unflagged DOWNLOADED item is flagged when kept and
                            // present, and is otherwise reset to NONE. Both changes mark the pass
                            // dirty.
                            if (info.cached) {

                                if (!(isKeepCached && activity.cachedFileExists(key))) {

                                    // The file is gone or no longer kept; unpin it.

                                    activity.audioCacheService.setItemFlag(key, false);
                                    dirty = true;
                                }

                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {

                                // If keeping this file, set its pinned flag.

                                if (isKeepCached && activity.cachedFileExists(key)) {

                                    activity.audioCacheService.setItemFlag(key, true);

                                } else {

                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }

                            // The state is read from the info fetched above, not from any status
                            // set in the lines just before.
                            CacheItem.CacheState currentState = info.state;

                            // Queued items download only with auto-download on and only when
                            // downloadable and not live. PLAYING or STREAMING on any item that is
                            // not the service's current one on this list becomes STOPPED.
                            if (isAutoDownload && currentState == CacheItem.CacheState.QUEUED) {

                                // Start downloading queued items that can be cached.

                                if (item.isDownloadable() && !item.type.isLiveStream()) {

                                    activity.audioCacheService.downloadFile(item.uri);
                                }

                            } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                    && (!isMatch || !isSame)) {

                                // This item is not the one playing. Stop it.

                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // Set the state of the item the service is playing.

                        if (isMatch && isSame) {

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; other states leave it unchanged.
                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {

                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);

                                } else {

                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }

                                dirty = true;

                            } else if (activity.audioService.isPaused()) {

                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }

                } else {

                    // No audio service. Only fix the pinned and downloaded states.

                    int count = activity.playlist.size();
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // corrected, by the same rules as above; items the cache does not hold are
                    // skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        if (!activity.audioCacheService.hasItem(key))
                            continue;

                        CacheItem info = activity.audioCacheService.getItem(key);

                        if (info.cached) {

                            // If keeping this already pinned file, leave it alone.

                            if (isKeepCached && activity.cachedFileExists(key)) {

                                continue;
                            }

                            activity.audioCacheService.setItemFlag(key, false);

                        } else {

                            if (info.state != CacheItem.CacheState.DOWNLOADED) {

                                continue;
                            }

                            if (isKeepCached && activity.cachedFileExists(key)) {

                                activity.audioCacheService.setItemFlag(key, true);

                            } else {

                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                        }

                        dirty = true;
                    }
                }
            }

            // True when any item changed, so that onPostExecute redraws the list.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Boolean result) {

            boolean isCancelled = super.isCancelled();

            // The list is redrawn only when the pass was not cancelled, changed something, and the
            // view still exists.
            if (!isCancelled && result && activity.recyclerView != null) {

                // Tell the view that all items have changed and must be repainted.

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
