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
import android.media.MediaMetadataRetriever;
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

public class Radio93460 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Name of the shared preferences file that getPrefs opens for the shuffle and repeat modes. It
     * is a different store from getPreferences(MODE_PRIVATE), which holds the list scroll position
     * and playback snapshot written by savePlaybackState.
     */
    private static final String PREFS_NAME = "com.pridetia.britishradio.AudioActivity";

    /**
     * Keys in the activity's own preferences. listIndex is written by savePlaybackState and read
     * back by updatePlaylistView to scroll the list; playerState and currentTrack are only written
     * here, in savePlaybackState.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * File name handed to the playlist manager for every load, save and expand-then-save request,
     * and inside the nested load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio93460_playlist.json";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, and the fetch result swaps that
     * progress dialog for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve three roles: the value kept in pendingRequestCode, the request code for
     * the storage permission, and the switch key in onRequestPermissionsResult.
     * REQUEST_WRITE_SETTINGS is only used with startActivityForResult, and onActivityResult tells
     * it apart from those three by its value.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound type values sent as the RINGTONE_TYPE extra to SetRingtoneService. getRingtoneTypeName
     * maps each of the three to a display string and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so that a recreated
     * activity can redraw the track info dialog, resume a pending metadata fetch, keep the refresh
     * menu state and restore the title text.
     */
    private static final String KEY_HTML_7_BAD = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean defaultEnabled = true;

    // private member variables
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Kept in step by setTrackTitle even when the view is missing, so the text survives recreation
     * under KEY_STATUS_TEXT; AudioServiceReceiver compares it with the no_track string to decide
     * whether to blank the title on stop.
     */
    private String statusText; // text shown in the Track Title control
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. It is null until the first
     * bind completes, so every user checks it first or goes through isPlaylistPlaying, which
     * includes that check.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver; // BroadcastReceiver for the PlaylistManager service
    /**
     * Cancelled and cleared in onStop; the task's loop checks isCancelled on each item, so
     * cancelling ends a pass early.
     */
    private CacheSyncTask cacheTask; // AsyncTask to sync UI with cache state in the background
    /**
     * Track info dialog contents. showTrackInfo fills them from fetched metadata, onPrepareDialog
     * renders them, and they are saved and restored so the dialog can be redrawn after recreation
     * without fetching again.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. The TRACK_INFO menu action sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the task, and showTrackInfo or a cancel
     * clears it. It is saved as a Parcelable, so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * Holds whatever the stream metadata task last reported as badHtml. isNewBadHtml compares a
     * stream URI with it, and when they are equal the fetch is skipped and the dialog opens
     * without Shoutcast details.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded. It chooses the
     * manager-driven load, expand and save path over building the playlist directly in onCreate,
     * and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. It is
     * cleared by whichever of onServiceConnected or updatePlaylistView first runs with both a
     * playlist and a bound service, so track 0 is auto-played at most once per launch.
     */
    private boolean shouldAutoPlay;
    private boolean configChanging;
    /**
     * Looked up only when a Stopped broadcast arrives and nulled in onStop; progressUpdater and
     * the POSITION_CHANGED handler fall back to updating just the time text while it is null.
     */
    private SeekBar seekBar;

    /**
     * The refresh item whose action view is expanded as a busy indicator; it is non-null only
     * while refreshNeeded keeps the item in the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it later; it is also carried across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo; // true while the Track Info dialog is showing
    /**
     * The playlist shown in the list. It is replaced by the service's copy in onServiceConnected
     * when both describe the same playlist, and by the manager's copy on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED. It is null until built or loaded.
     */
    private Playlist playlist;

    /**
     * Starts at -1, and onCreate replaces it from ThemeColors.getAccentColor when still -1. Its
     * only use is ThemeColors.getColorName in the fallback share message.
     */
    int stationId = -1;
    // Radio Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up lazily by setTimeText. progressUpdater is posted on this view, and the blinker
     * toggles its visibility while playback is paused.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView; // shows the title of the currently playing track
    private boolean blinkState = false; // used to show/hide the time display while playback is paused
    /**
     * A single Toast reused by showToast, so each new message changes the text of that one toast
     * before showing it.
     */
    private Toast toast = null;

    // Indicators
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private boolean shareMenuVisible = true; // if true, the Share menu item will show in the Options Menu
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    // used when storing a ring/notif/alarm tone on the device
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    // dialogs
    private View trackInfoView; // if non-null, we're showing the Track Info dialog

    private final Handler uiHandler = new Handler(); // use to post stuff to the UI thread
    private int autoPlayTrack = -1; // track to play once we're bound to the service

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * serviceStarting stops onStart from binding again while a bind is in flight; it stays true
     * after the connection arrives, and onStop clears both flags after unbinding so the next
     * onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // members related to AudioService
    private AudioCacheService cacheService;
    /**
     * Tracks the AudioCacheService binding made in onStart and released in onStop.
     */
    private boolean cacheConnected;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled = false; // if true, allow storing audio as device ringtones
    private boolean notificationEnabled = false; // if true, allow storing audio as notification sounds
    private boolean alarmEnabled = false; // if true, allow storing audio as alarm sounds
    private boolean shareEnabled = true; // if true, allow sharing audio
    /**
     * trackList must exist once onCreate has run, because several methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Header colour from the toolbar swatch, also used for the playback control bar.
     */
    private int toolbarColor;

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service maps that name to exists on disk. CacheSyncTask uses it to confirm that a
     * downloaded file is still present.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Lower-cases the fixed word and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Row tap from AudioListAdapter. Negative positions such as -1 are ignored; any other position
     * goes to playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            final String analyticsEventName = getAnalyticsEventName();
            final String analyticsEventCategory = getActivityTitleForAnalytics();
        }
    }

    /**
     * The context menu item id is set to the row position, and onContextItemSelected reads it back
     * through getItemId to find the track; the group id selects the action.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // For an invalid position no items are added, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The track-info item is offered only when the row has an item; otherwise a
                // generic header is used and the remaining actions still appear.
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroups.TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                // Uses isCellularNetwork, so the ringtone item appears only on devices that report
                // a phone radio or no TelephonyManager at all.
                if (isCellularNetwork())
                {   // ringtones only make sense on a phone
                    menu.add(ContextMenuGroups.RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(ContextMenuGroups.NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ContextMenuGroups.ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(ContextMenuGroups.SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text "title (artist, album, year)", including only the non-empty parts and
     * joining them with ", ". For example, title "News" with no artist, album "A" and year "1999"
     * gives "News (A, 1999)". Remote items also get their URI after a space, and an item with no
     * title falls back to its URI alone. The result is always wrapped in the listening_to format
     * string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays unadorned.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // For a remote item the URI follows the formatted title; a local item shares only
                // the title.
                if (item.isRemote())
                {
                    text = title.length() > 0 ? title + " " + item.uri : item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Binding callback for AudioService. It adopts or hands over the playlist and performs the
     * one-time auto-play once both the service and the playlist are available.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef.get(); the null checks below allow
            // for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes buttons, title and time at once from whatever the service is already
            // doing, for example after returning to a running stream.
            updatePlaybackUi();
            // A service that is paused on this playlist starts the time display blinking, the same
            // as a Paused broadcast would.
            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // blink the time display while paused
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            // Three cases: a service with no tracks gets this playlist; a service already holding
            // the same playlist becomes the owner of the copy used here, so the current index and
            // state shown match what is playing; a service playing a different playlist is left
            // alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // service has no playlist set yet, so set it
                    audioService.setPlaylist(playlist);
                    // Every hand-off in this class sets playerType to 3 and turns service
                    // auto-play off; the same 3 is sent as the PLAYER_TYPE extra in play intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // take over the service's copy of the playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's copy so row indicators read the same
                    // object the service updates.
                    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent comes before the general auto-play
                // of track 0. Both flags are cleared so that playback starts only once per launch.
                // As in updatePlaylistView, it starts only when the service is stopped, or paused
                // on another playlist.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play is allowed when the service is stopped, or paused on some other
                // playlist. For example, a service paused mid-track on this playlist gives false,
                // so its paused position is not replaced. After the empty-playlist case above,
                // isCurrentPlaylist is true, so only a stopped service qualifies.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. On connect it selects the common cache data file
     * first and then calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93460_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flags are cleared here; cacheService keeps its last reference.
            cacheConnected = false;
            cacheSession = null;
        }
    };
    private CacheSession cacheSession;
    /**
     * Each tick flips the time text between visible and invisible. It is started when playback
     * pauses and stopped on Preparing, Playing, Stopped and in onStop, and each stop is followed
     * by making the view visible again so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Reads the service position once and shows it; -1 means no position yet and shows "0:00". It
     * reposts itself 1000 ms later only while the service reports playing, so the chain ends by
     * itself on pause or stop, and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // For example, a position of 75000 is formatted by TimeFormatter and shown
                    // both on the seek bar and in the time text.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles only the return from the write-settings screen. Its result code is ignored and the
     * permission is checked again with canWriteSystemSettings. If the permission was granted and a
     * request is pending, the storage-permission step follows; if not, the pending request is
     * dropped so a later request starts clean.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestCode != -1 && pendingTrack != -1)
                { // these were set when we sent the request to open the settings screen
                    requestStorageThenSetRingtone(pendingRequestCode, pendingTrack);
                }
            }
            else
            { // don't get stuck-- reset this state
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound; the caller has already made sure system settings can be
     * written. It records the request so the permission callbacks can finish it. Without storage
     * permission it either explains first, through a confirm dialog, or asks at once;
     * onRequestPermissionsResult then uses pendingTrack. With the permission already granted it
     * starts the service directly.
     */
    private void requestStorageThenSetRingtone(int requestCode, int which)
    {
        // record the request code and track number so we can continue after the permission request
        pendingRequestCode = requestCode;
        pendingTrack = which;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should we request or explain why we need to request?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog's OK button asks using the stored pendingRequestCode,
                                // so the permission result arrives with the same code that was
                                // recorded above.
                                ActivityCompat.requestPermissions(Radio93460.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel, or any other button, drops the pending request so nothing
                            // fires later.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                // this will trigger the permission callback
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // permissions are already granted, so set the sound
            switch (requestCode)
            {
                // Maps the request code to its sound type; an unknown code starts nothing, and the
                // pending fields are still reset below.
                case REQUEST_RINGTONE:
                    startSetRingtoneService(which, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    startSetRingtoneService(which, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    startSetRingtoneService(which, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*
     * Compares the items in the playlist with the items in the cache in the
     * background, updates their cache state, and notifies the adapter if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio93460 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Collects whether any cache record changed, so onPostExecute refreshes the list once
            // per pass instead of once per item.
            boolean shouldUpdateAdapter = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result stays false.
            if (playlist == null || cacheService == null)
            {
                if (playlist != null)
                {
                    AudioCacheService service = cacheService;
                }
            }
            else
            {
                // Both settings are read once, so the whole pass uses the same values even if they
                // change while it runs.
                final boolean shouldDownload = CacheSettings.isCacheEnabled();
                final boolean shouldRequeueDownloads = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, the pass also brings the PLAYING, STREAMING and PAUSED
                // states in line with live playback; without it, only the cached flag and the
                // DOWNLOADED state are checked.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    AudioItem currentTrack;
                    // When another playlist is playing, the comparison target is
                    // AudioItem.empty(); the live-state update below also requires
                    // isCurrentPlaylist, so no row here receives playing state from the service.
                    if (isCurrentPlaylist)
                    {
                        currentTrack = audioService.getCurrentItem();
                    }
                    else
                    {
                        currentTrack = AudioItem.empty();
                    }
                    // isCancelled is checked on every item, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            CacheItem cacheItem;
                            if (cacheService.hasItem(uri))
                            {
                                cacheItem = cacheService.getItem(uri);
                                // A record marked cached loses the mark when caching is off or its
                                // file is gone. A DOWNLOADED record without the mark gains it if
                                // the file is present and caching is on; otherwise it is reset to
                                // NONE. For example, turning caching off clears the mark on every
                                // cached row in one pass.
                                if (cacheItem.cached)
                                {
                                    if (!shouldDownload || !isCachedFileAvailable(uri))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        shouldUpdateAdapter = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (shouldDownload && isCachedFileAvailable(uri))
                                        {
                                            cacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        shouldUpdateAdapter = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are handed to the currently bound cache service
                                // again when auto-download is enabled, skipping items that cannot
                                // be downloaded and live streams.
                                if (shouldRequeueDownloads && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // re-queue it with the current service instance
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrent)
                                    { // otherwise a track that is no longer playing would stay PLAYING or STREAMING
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        shouldUpdateAdapter = true;
                                    }
                                }
                            }

                            // The row that the service is playing on this playlist takes its state
                            // from playback: STREAMING or PLAYING depending on isStreaming, or
                            // PAUSED. A stopped service leaves the row's state unchanged.
                            if (isCurrent && isCurrentPlaylist)
                            {
                                if (audioService.isPlaying())
                                {
                                    cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    shouldUpdateAdapter = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    shouldUpdateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same cached-flag rules as above, applied when the player service is not
                    // bound.
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null)
                        {
                            continue;
                        }

                        String uri = trackItem.uri;
                        CacheItem cacheItem = null;
                        if (cacheService.hasItem(uri))
                        {
                            cacheItem = cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (!shouldDownload || !isCachedFileAvailable(uri))
                                { // caching turned off, or the file is gone
                                    cacheService.setItemFlag(uri, false);
                                    shouldUpdateAdapter = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (shouldDownload && isCachedFileAvailable(uri))
                                    {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    shouldUpdateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so it fits the AsyncTask Object result; onPostExecute unboxes it.
            return new Boolean(shouldUpdateAdapter);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean shouldUpdate = (Boolean) resultObject;
            // A cancelled pass, or one that changed nothing, leaves the list alone; otherwise the
            // whole adapter is refreshed because several rows may have changed.
            if (!isCancelled() && shouldUpdate && trackList != null)
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives fetched metadata from a task listener or from a failure path. infoTask and
     * pendingItem are cleared at once so a state save does not record a finished fetch as pending.
     * The dialog work is posted to the UI thread. Missing tags give empty artist, album and year,
     * and a null or empty ShoutcastInfo gives no Shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final AudioItem tags)
    {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not dismissed, so the next showDialog of
                    // that id builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackTitle = "";
                    trackArtist = tags != null ? tags.artist : "";
                    trackAlbum = tags != null ? tags.album : "";
                    trackYear = tags != null ? tags.year : "";
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackShoutcast = "";
                        trackTitle = item.title;
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the item
                        // title, a blank line, then the song, for example "Station\n\nArtist -
                        // Song"; without one it is the item title alone.
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // Five lines: online or offline status (online for any non-zero status),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each built from a format string resource.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackDescription = item.description;
                    // A new dialog starts scrolled to the top; a saved scroll value is only
                    // brought back through onCreate after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    final int dialogId = DIALOG_TRACK_INFO;
                    showDialog(dialogId);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Group ids for context menu items; onContextItemSelected switches on the group and reads the
     * track position from the item id. Any other group is passed to the superclass.
     */
    static interface ContextMenuGroups
    {
        int RINGTONE = 1;
        int NOTIFICATION = 2;
        int ALARM = 3;
        int SHARE = 4;
        int TRACK_INFO = 6;
        int DOWNLOAD_AND_PLAY = 11;
        int DOWNLOAD = 12;
        int CANCEL_DOWNLOAD = 13;
        int PLAY = 14; // menu item
        int TAP_TO_PLAY = 15; // clicking on the track
        int PAUSE = 16;
        int STOP = 17;
        int RESET = 18;
        int DELETE = 19;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument; the
     * cancel listener covers dismissing by the back key or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; for
     * example, while the service plays another playlist, play stays visible here. Buttons are
     * looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null or for a value equal to lastBadHtml, and true otherwise, including
     * every non-null value while lastBadHtml is still null.
     */
    private boolean isNewBadHtml(String html)
    {
        if (html == null)
        {
            return false;
        }
        if (html.equals(lastBadHtml))
        {
            return false;
        }
        return true;
    }

    /**
     * Empty or null text is ignored, so callers can pass an optional message straight through.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /*
     * Asks the user to allow writing system settings. The request code and track number are saved
     * so the work can continue in onActivityResult().
     */
    private void requestWriteSettingsThenSet(int requestCode, int whichTrack)
    {
        // Both values are stored before the dialog so onActivityResult can continue with the same
        // request after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrack = whichTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // this fires a call to onActivityResult() when the user responds
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request so onActivityResult has
                                // nothing to continue.
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Looks the view up on first use and does nothing while it is missing, so it is safe to call
     * before the controls are inflated.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A titleColor of -1 means no swatch colour: the toolbar theme's primary colour is used when
     * the theme attribute resolves to a non-zero style; otherwise textColor keeps its previous
     * value. The accent colour is taken from the same theme, falling back to textColor. The play,
     * pause and stop icons and both text views are then tinted. It runs from onCreate with -1 and
     * again when the swatch arrives.
     */
    private void applyTheme(int titleColor)
    {
        if (titleColor == -1)
        {
            int toolbarThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0)
            {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeStyle));
                textColor = titleColor;
            }
        }
        else
        {
            textColor = titleColor;
        }

        accentColor = textColor;
        int toolbarThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeStyle), textColor);
        }

        // tint the controls with the text color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream
     * and, for ringtones, a phone radio. Each failure shows a long toast and stops. Only when
     * every check passes is SetRingtoneService started, with the item, the playlist folder and the
     * sound type.
     */
    private void startSetRingtoneService(int which, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!isCellularNetwork() && type == RINGTONE_TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playing the track at the specified index in the current playlist.
     *
     * @param which the index of the track to play in the current playlist
     */
    private void playTrack(int which)
    {
        // The index is set before the hand-off, so the playlist given to the service already
        // points at the chosen track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(which);
        }

        // The item comes from the adapter; if it has none at that position nothing is started,
        // although the playlist index has already been changed above.
        final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(which) : null;
        if (trackItem != null)
        {
            if (audioService != null)
            {
                // Makes this activity's playlist the service's one before playing, taking over
                // from any other playlist the service held.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service's own play action and class are used, with the chosen index as the
                // TRACK_INDEX extra.
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", which);
                startService(intent);

                // Clearing the cached view makes updatePlaybackUi fetch the title from the service
                // again, because it only sets the title while trackTitleView is null.
                if (trackTitleView != null)
                {
                    trackTitleView = null;
                }

                // Without a binding the same intent is used to bind, and the connection callback
                // refreshes the UI; with a binding the UI is refreshed now.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so it counts as
     * available there.
     */
    private boolean canWriteSystemSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only the three RINGTONE_TYPE constants are valid; any other value throws
     * IllegalArgumentException instead of returning a string.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * A missing TelephonyManager counts as cellular; a device reporting PHONE_TYPE_NONE, such as a
     * tablet without a radio, does not.
     */
    private boolean isCellularNetwork()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise progressPending is
     * set so onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation()
    {
        boolean progressShouldRun = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressShouldRun = false;
        }
        progressPending = progressShouldRun;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is taken from the service
     * only while trackTitleView is null, which is the case after onStop or playTrack. It shows the
     * position (or "0:00" with no current track), restarts the once-a-second updater while
     * playing, and sets the play and pause buttons.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known yet and shows "0:00"; any other value is
                // formatted, for example 5000 by TimeFormatter.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // A pending update is removed first, so only one chain of updates runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        // The first update comes one second later, because the time text has just
                        // been set.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles the play, pause, stop, previous and next buttons and the shuffle and repeat
     * indicators. Actions that need the service are ignored while it is unbound.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    final String analyticsEventName = getAnalyticsEventName();
                    final String analyticsEventCategory = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                // stop the audioService
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // isPlaylistPlaying includes a null check on audioService, so the service calls
                // here are guarded. When this playlist is not with the service, previous and next
                // only move the local index and refresh the rows.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, which
                // prefers the saved preference; setShuffleMode saves the new mode and shows the
                // toast.
                Playlist.ShuffleMode newMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, newMode == Playlist.ShuffleMode.SHUFFLE ?
                        // alert user shuffle is on
                        getString(R.string.audio_shuffle_is_on) :
                        // alert user shuffle is off
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // The starting mode is the playlist's current one, so each tap moves to the next
                // mode of the cycle.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
                // playlist the cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                // alert user of new mode
                String alertMessage = null;
                switch (repeatMode)
                {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        alertMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        alertMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        alertMessage = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(newMode, alertMessage);
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu; -1 goes straight to the
     * superclass. Handled groups return true even when a guard skipped the action; unknown groups
     * propagate.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id != -1)
        {
            boolean propagate = false;
            switch (item.getGroupId())
            {
                case ContextMenuGroups.RINGTONE:
                {
                    // Setting a sound is a two-step chain: on API 23 and later, write-settings
                    // access is requested first if missing, and its result leads on to the
                    // storage-permission step; with write access it goes straight to the storage
                    // step.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestStorageThenSetRingtone(REQUEST_RINGTONE, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                }
                case ContextMenuGroups.NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestStorageThenSetRingtone(REQUEST_NOTIFICATION, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case ContextMenuGroups.ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestStorageThenSetRingtone(REQUEST_ALARM, id);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(REQUEST_ALARM, id);
                        }
                    }
                    break;
                }
                case ContextMenuGroups.SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                // Share text comes from formatNowPlaying for the long-pressed row;
                                // an empty result falls back to a message built from stationId.
                                String message = formatNowPlaying(audioItem);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case ContextMenuGroups.TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            // Only pendingItem is recorded here; showing the progress dialog
                            // triggers onPrepareDialog, which starts the matching fetch task.
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        // Download-and-play applies only to downloadable tracks that are not live
                        // streams.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            // Two separate RequestCodes.next() values are used, so the load
                            // PendingIntent and the play PendingIntent do not match each other and
                            // one does not replace the other.
                            int requestCode = RequestCodes.next();
                            String title = trackItem.title;
                            // The play intent carries the track index, player type, playlist id
                            // and the playlist manager's action prefix. A nested PendingIntent
                            // loads PLAYLIST_FILENAME through the manager, and the optional title
                            // is added only when non-empty.
                            Intent play = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", id);
                            play.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            play.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                            play.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93460_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                play.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio93460_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            play.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, play, 0);
                            if (pendingPlay != null)
                            {
                                // The bound cache service receives the play PendingIntent
                                // directly; without a binding the same request is sent as a
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(trackItem.uri, false, true, pendingPlay);
                                }
                                else
                                {
                                    Intent download = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                                    download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(download);
                                }
                                final String analyticsEventName = getAnalyticsEventName();
                                final String analyticsEventCategory = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroups.DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            // A plain download uses the same eligibility rules as
                            // download-and-play and sends AUTOPLAY false when it has to go through
                            // an intent.
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(trackItem.uri);
                                }
                                else
                                {
                                    Intent download = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                                    download.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroups.CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // A tap delivered through the context menu path plays the track the same way as
                // the Play item.
                case ContextMenuGroups.TAP_TO_PLAY:   // fall-through
                case ContextMenuGroups.PLAY:
                {
                    playTrack(id);
                    final String analyticsEventName = getAnalyticsEventName();
                    final String analyticsEventCategory = getActivityTitleForAnalytics();
                    break;
                }
                case ContextMenuGroups.PAUSE:
                {
                    // Pause and stop apply only to the row that is current on the playlist the
                    // service holds; for any other row the action is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case ContextMenuGroups.STOP:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case ContextMenuGroups.RESET:
                {
                    boolean shouldNotify = false;
                    if (audioService != null && playlist != null)
                    {
                        // Resetting the current row also stops playback before clearing its saved
                        // progress; for any other row only the stored progress, keyed by the track
                        // URL, is set to 0.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUrl(id), 0);
                            }

                            shouldNotify = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUrl(id), 0);
                            shouldNotify = true;
                        }
                        if (shouldNotify)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroups.DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null)
                        {
                            // Deletion goes to the bound cache service, or through a DELETE intent
                            // when it is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                            else
                            {
                                Intent delete = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                }
                default:
                    propagate = true;
            }
            return propagate ? super.onContextItemSelected(item) : true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps below run in order: broadcast manager, toolbar title, inflation of the
        // controls, listeners, list setup, state restore, auto-play flags, playlist setup, and
        // theme.
        super.onCreate(savedInstanceState);
        // Broadcasting setup
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets base activity title from strings file
        setToolbarTitle(R.string.Radio93460_activity_title);

        // Setup custom layout
        ViewStub customStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the stub; NO_ID lets the inflated root keep the id given
        // in its own layout.
        if (customStub != null)
        {
            customStub.setLayoutResource(R.layout.radio_controls);
            customStub.setInflatedId(View.NO_ID);
            View tabView = customStub.inflate();
            if (tabView == null)
            {
                customStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list is required from here on; later code calls getAdapter on it without a null
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = ThemeColors.getAccentColor(this);
        }

        boolean trackInfoPending = false;
        // trackInfoPending is true when the dialog was showing or a fetch was pending; it forces a
        // playlist load with a max age of 0 further down.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_HTML_7_BAD);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);

            // The saved title is put back on screen at once, before the service connects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        boolean cameFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so recreation after
            // rotation does not start the track again. For example, AutoPlayTrack=2 plays track 2
            // once both the service and the playlist are ready.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            cameFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the notification plays track 0 once the service
        // and playlist are ready, unless AutoPlayTrack chose a track.
        shouldAutoPlay = savedInstanceState == null && !cameFromNotification;
        // If the manager is already loading or expanding, for instance for an earlier instance
        // before recreation, no new request is sent; the broadcast receiver takes the result. The
        // expandable flag is computed again only on a fresh launch, since otherwise it was
        // restored.
        if (Radio93460_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93460_track_types, R.array.Radio93460_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio93460_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // no expansion/loading in progress, so start the process
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93460_track_types, R.array.Radio93460_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // One day is 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening
                // to long. If the manager answers PLAYLIST_NOT_LOADED, the receiver starts an
                // expansion.
                long maxAge = showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else
            {
                // Generate a playlist from the strings file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93460/radio_playlist_461289_504518_93460";
                expander = expander.withResources(
                        this,
                        R.array.Radio93460_track_files,
                        R.array.Radio93460_track_titles,
                        R.array.Radio93460_track_descriptions,
                        R.array.Radio93460_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Orientation detection
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // Uses the toolbar theme's colours until onToolbarSwatchReady supplies a swatch.
        applyTheme(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates its content into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads; OK or cancel marks the dialog as closed. The progress dialog's
     * cancel stops the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a task is running; it also clears pendingItem
                        // so a recreated activity does not restart the fetch.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is always shown as an action. The refresh item is kept only for expandable
     * playlists, and a refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It scrolls to the saved
     * list index, 0 by default, and then performs the pending auto-play if the service is bound.
     * An explicit AutoPlayTrack wins over auto-playing track 0, and both run only when the service
     * is stopped or paused on another playlist.
     */
    private void updatePlaylistView()
    {
        if (trackList == null)
        {
            return;
        }
        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93460));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int which = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(which);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            // shouldAutoPlay is cleared whenever both the playlist and the service are present,
            // even if playback was not started, so a later reload does not auto-play.
            shouldAutoPlay = false;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service holds an unrelated playlist, nothing is done. Otherwise the service's current
     * item is located in the new playlist: the service playlist's index is trusted when it still
     * points at that item, else the item is searched for by identity and then by URI. The
     * service's playback state is copied before the new playlist is handed over.
     */
    private void syncWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service playlist already matches the one shown here, the index is not
                // remapped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service is playing the item at index 3 of its copy but
                    // expansion moved it to index 5, the search finds 5 and sets it as current; -1
                    // from both searches leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Stored names come from mode.name() in setShuffleMode; valueOf throws
        // IllegalArgumentException for a name that is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to both this playlist and the service's playlist (which may be the same
     * object) and stores it so getShuffleMode returns it first from then on. commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, stores it under REPEAT_MODE, and shows
     * the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Cancels a running info fetch so its listener does not post a dialog for a destroyed
     * activity; the service binding itself was already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and starts an expansion; share
     * builds a message from the service or the playlist; the shuffle items are not marked consumed
     * and also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        else if (id == R.id.refresh)
        {
            savePlaybackState();
            expandPlaylist();
            final String analyticsEventName = getAnalyticsEventName();
            final String analyticsEventCategory = getActivityTitleForAnalytics();
            consumed = true;
        }
        else if (id == R.id.share)
        {
            String message = "";
            // With a current track on the service, the now-playing text is used unless it equals
            // the no_track placeholder, and remote items add their URI. Otherwise the playlist's
            // current item is formatted, and the station-based message is the last fallback.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            }
            else if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    AudioItem currItem = playlist.getCurrentItem();
                    message = formatNowPlaying(currItem);
                }
            }
            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            consumed = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            consumed = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_all)
        {
            // The repeat items apply only while a playlist exists; otherwise they fall through to
            // the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        // A consumed item returns true; otherwise the superclass decides.
        return consumed ? consumed : super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Saves the list position and playback snapshot at every pause, so updatePlaylistView can
     * scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * DIALOG_TRACK_INFO fills the dialog from the saved fields. DIALOG_GETTING_TRACK_INFO starts
     * the fetch for pendingItem that will later replace the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title string instead of an empty line.
                    String text = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (label != null)
                    {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll restore is posted so it runs after the current pass, once
                            // the new description text has been set.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // With no pending item the progress dialog is removed through a posted call, after
            // this prepare call has finished.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null)
            {
                // Live streams fetch Shoutcast metadata unless the stream matches the last
                // bad-HTML report, in which case the dialog opens at once without Shoutcast
                // details.
                if (trackItem.type.isLiveStream())
                {
                    if (isNewBadHtml(trackItem.uri))
                    {
                        pendingItem = trackItem;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener()
                        {
                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo info, String badHtml)
                            {
                                // A cancelled task reports nothing.
                                if (badHtml != null)
                                {
                                    // A null badHtml keeps the previous value, so one good fetch
                                    // does not clear the earlier report.
                                    lastBadHtml = badHtml;
                                }
                                showTrackInfo(trackItem, info, null);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(trackItem.uri);
                    }
                    else
                    { // this stream is already known to give no metadata
                        showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
                    }
                }
                else
                {
                    pendingItem = trackItem;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public final void onTrackInfoLoaded(AudioItem tags)
                        {
                            showTrackInfo(trackItem, ShoutcastInfo.empty(), tags);
                        }
                    };

                    // Bundled assets are opened under the playlist folder when it is non-empty,
                    // for example folder "music" and URI "a.mp3" give "music/a.mp3". Other tracks
                    // are read from their URI by StreamInfoTask.
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;

                        try
                        {
                            String filename = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    }
                }
            }
            else
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for pendingTrack with the type that matches the request code. An
     * empty grantResults array, as for an interrupted request, counts as a denial. The pending
     * request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * For expandable playlists, re-reads the manager's status, because the receivers are
     * unregistered while stopped and a broadcast sent in that time is missed: EXPANDED leads to
     * expanding again and SAVED to loading with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio93460_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything the track info dialog and the refresh state need. The scroll offset is read
     * and saved only while the dialog is showing; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
        {
            // Saving pendingItem makes onCreate treat the fetch as pending and request a fresh
            // playlist load.
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(KEY_HTML_7_BAD, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS, progressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player unless a bind is already done or under way, and binds the cache service on
     * every start to match the unbind in onStop. Each receiver is registered only if it is not
     * registered yet. The final updatePlaybackUi uses any service reference left from an earlier
     * bind; onServiceConnected refreshes again when the new bind completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The START action with the player type in the intent is used only for binding;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding (an expansion
     * saves by itself). It cancels the cache pass, releases both bindings, unregisters the
     * receivers so onStart registers them again, and stops the time updater and blinking. The
     * cached views are dropped so the title is fetched again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio93460_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(this.cacheConnection);
        this.cacheConnected = false;

        if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The updates restart through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // With trackTitleView null, updatePlaybackUi takes the title from the service on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A header colour of -1 leaves the control bar as it is; any other value paints the bar and is
     * kept in toolbarColor. The controls are re-tinted with the title colour either way.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int titleColor)
    {
        if (headerColor != -1)
        {
            toolbarColor = headerColor;
            // set the control-bar color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Sends a playlist shell (path, modes and owner class) through the manager's static
     * current-playlist slot, and sends the resource array ids and file name in the EXPAND intent,
     * asking for a save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93460_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93460/radio_playlist_461289_504518_93460";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93460_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93460_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93460_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93460_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93460_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Opens the PREFS_NAME file used for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped, so the whole playback UI follows the service only for this playlist.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * playlist's state and current index are stored only when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1)
            {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(PREF_LIST_INDEX, scrollPos);
                    if (playlist != null)
                    {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static slot; the SAVE intent carries only the
     * file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93460.PlaylistManager.action.SAVE", null, this, Radio93460_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio93460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMS. The answer comes
     * back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93460.PlaylistManager.action.LOAD", null, this, Radio93460_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Collapses the action view if the item exists, and always clears progressPending so a later
     * menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names that this activity treats as its possible parents, read from a string-array
     * resource.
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

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93460_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Loads the content ad again into the same layout as onCreate when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Layout that holds the control stub, the RecyclerView and the ad container that onCreate
     * looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Takes playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist
     * with the manager's, set repeat off and the saved shuffle mode, sync with the service and
     * refresh the list. PLAYLIST_NOT_LOADED starts an expansion, and of the error statuses only
     * ERROR_EXPANDING changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it asks whether the service had no
                // playlist or the one that was on screen.
                boolean serviceHasMatchingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field, so the field is written through Radio93460.this.
                Playlist playlist = Radio93460_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio93460.this.playlist = playlist;
                    Radio93460.this.playlist.repeatMode = repeatMode;
                    Radio93460.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Radio93460.this.playlist);
                    updatePlaylistView();

                    // A loaded playlist is saved back through the manager right after being
                    // adopted.
                    savePlaylist();
                    if (serviceHasMatchingPlaylist)
                    {
                        audioService.setPlaylist(Radio93460.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist makes the time
                    // display blink.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            // blink the time display while paused
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHasMatchingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio93460_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio93460.this.playlist = playlist;
                    Radio93460.this.playlist.repeatMode = repeatMode;
                    Radio93460.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Radio93460.this.playlist);
                    updatePlaylistView();
                    if (serviceHasMatchingPlaylist)
                    {
                        audioService.setPlaylist(Radio93460.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.Radio93460.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes playback broadcasts from the service and ignores all of them unless the service holds
     * this playlist. State changes update buttons, title, time and blinking, then refresh every
     * row's playing indicator; the other actions update the position, the title or an error
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                return;
            }
            // playback state changed, update UI to reflect this
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int playerType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState constant name; a missing or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play, and stops blinking. The
                    // title is blanked unless it already shows the no_track string.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which restarts the once-a-second
                    // position updates, and makes sure the time text is visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // update the list's playing indicators
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // update the position in the seek bar
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0, shown as the formatted value for
                    // 0.
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                    return;
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                    return;
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text that
                // arrives while the service is stopped is replaced with an empty title, unless the
                // title already reads no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
                // Errors from the service are shown in the title area, replacing the now-playing
                // text.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
