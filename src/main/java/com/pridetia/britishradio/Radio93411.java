/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * which it drives with action intents. The playlist comes either straight from resource arrays or
 * from a playlist manager service that loads, expands and saves a json file and answers with local
 * broadcasts. Whichever of the playlist and the service connection arrives last decides whether a
 * pending auto-play starts. Bindings and receivers are set up in onStart and released in onStop,
 * and all of them share the playlist, audioService and auto-play fields. Context-menu actions set
 * a track as a system sound after the settings and storage grants, share it, manage its cached
 * download, or fetch its info in background tasks that fill the managed dialogs 2 and 3.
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
 * The activity is its own view-click, row-click and row-context-menu listener, so
 * refreshPlaylistAdapter passes it as all three to AudioListAdapter.
 */
public class Radio93411 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean logEnabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it, with the material key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate. Every receiver in this class is registered and unregistered through it, so
     * they only hear broadcasts sent within the app's own process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult matches it. It differs from the codes 1 to 3 used for the storage
     * permission requests, so the two kinds of result are not confused.
     */
    private static final int REQUEST_CODE_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * Cancelled and cleared in onStop, so a background pass does not go on for a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track-info dialog's layout, kept from onCreateDialog so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of that dialog's scroll view. It is saved on recreation, reapplied
     * when the description is shown, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog (id 2). These fields are filled by showTrackInfo,
     * TrackInfoResultCallback or AssetFailureRunnable, saved in onSaveInstanceState and read back
     * in onCreate. onPrepareDialog hides each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. onPrepareDialog
     * reads it to pick the lookup task, and it is cleared when the lookup ends or is cancelled. A
     * non-null value is saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares it with a stream uri; when the two are equal, the stream lookup is
     * skipped and empty info is shown. MetadataCallback writes it, and volatile makes a write on
     * any thread visible to the UI thread.
     */
    volatile String lastHtml;

    /**
     * Whether the playlist manager can expand the resource track list. It is set in onCreate or
     * restored from the bundle, and onRestart and onStop check it before reloading or saving the
     * playlist file.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification: the first track should start
     * once both the service and the playlist are ready. Either of those can be ready last, so
     * onServiceConnected and refreshPlaylistAdapter both check this flag and clear it after one
     * attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is wanted but the menu item does not exist yet;
     * onCreateOptionsMenu then starts the spinner. Saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; true only for an expandable playlist.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is open; its OK button and cancelling it both clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. When the service already holds a playlist that isSameAs this one,
     * this field is switched to the service's object, so both share one current index and playback
     * state.
     */
    private Playlist playlist;

    /**
     * These flags gate both the context-menu entries added in onCreateContextMenu and their
     * handlers in onContextItemSelected. The ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * -1 means not yet set; onCreate fills it from the theme's accent colour. The name of this
     * colour is the fallback share text when no track can be described.
     */
    int defaultAccentColor = -1;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved, restored and compared with the no_track string.
     */
    private String statusText;

    /**
     * Set when the binding completes. onServiceDisconnected clears only serviceBound, so code that
     * tests this field for null can still see the last service.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not issue a second bind while one is
     * pending.
     */
    private boolean serviceBinding = false;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession cacheHelper;

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One Toast reused for every message, so setText changes the message of the same toast instead
     * of creating another.
     */
    private Toast toast = null;

    /**
     * Starting colours only. applyThemeColors replaces them when it runs at the end of onCreate
     * and again from onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int toolbarTextColor = -536870913;
    private int swatchColor;

    /**
     * The methods that use these control views look them up lazily. onStop nulls seekBar and
     * trackTitleView, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Visibility that the next blink tick applies to the time text; every tick flips it.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted to it run on that thread's looper, where dialogs are shown.
     */
    private final Handler handler = new Handler();

    /**
     * Pending system-sound request, kept across the permission and settings round trips; -1 means
     * none. The code is 1, 2 or 3 for ringtone, notification or alarm. The same code serves as the
     * permission request code, so onRequestPermissionsResult can map the answer back.
     */
    int permissionRequestCode = -1;
    int pendingTrackIndex = -1;

    /**
     * Binding callback for the audio service. On connection it adopts or hands over the playlist,
     * then starts any auto-play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service; the steps below
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes buttons, title and time first; this does nothing unless the service is
            // already on this playlist.
            updatePlaybackUi();
            // A session paused on this list makes the time text blink, just as the Paused
            // broadcast would.
            if (audioService != null  &&  isPlayingCurrentPlaylist()  &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            // A service that already holds a non-empty playlist keeps it. The activity switches to
            // the service's object, and gives that object to the adapter, only when it isSameAs
            // the activity's own list. A service with no playlist or an empty one receives the
            // activity's list instead. A different non-empty playlist is left alone.
            if (playlist != null  &&  audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null  &&  servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                // Computed after the handover above, so it reflects what the service now holds.
                boolean havePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the launching intent takes priority over the generic
                // pending auto-play. It starts only if the service is stopped, or paused on
                // another playlist, so a session already playing or paused on this list is not
                // interrupted. Both flags are then cleared, so the attempt happens once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped()  ||
                        (audioService.isPaused() && ! havePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    if (audioService.isStopped()  ||
                        (audioService.isPaused() && ! havePlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. onStart binds it on every start and onStop unbinds
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93411_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the time text between visible and hidden to show a paused state.
     * stopTimeBlink stops the timer and forces the text visible, so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read on first creation only; -1
     * means none. It is cleared once onServiceConnected or refreshPlaylistAdapter acts on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Polls the service position once a second while playing. It reposts itself on the seek bar if
     * there is one, else on the time view, and stops reposting as soon as the service is not
     * playing. updatePlaybackUi restarts it and onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int position;
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    // A position of -1 means none is known, so the text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Always false, so onServiceConnected always passes false to setAutoPlay.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Builds the share line for a track. With a title, the artist, year and album are appended in
     * brackets in that order, joined by commas, with empty ones skipped, and a remote track also
     * gets its uri after a space. Without a title, the uri alone is used, or an empty name. The
     * result is formatted into the listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String name = "";
        if (track != null)
        {
            name = track.title;
            if (name == null  ||  name.length() <= 0)
            {
                name = track.uri;
                if (name != null  &&  name.length() > 0)
                {
                    name = track.uri;
                }
                else
                {
                    name = "";
                }
            }
            else
            {
                String artist = track.artist;
                String year = track.year;
                String album = track.album;
                boolean haveArtist = (artist != null  &&  artist.length() > 0);
                boolean haveYear = (year  != null  &&  year.length()  > 0);
                boolean haveAlbum = (album   != null  &&  album.length()   > 0);
                // Example: title Song, artist A, no year and album B give Song (A, B); a year of
                // 1999 alone gives Song (1999); with none of the three, no brackets are added.
                if (haveArtist  ||  haveYear  ||  haveAlbum)
                {
                    name += " (";
                    if (haveArtist)
                    {
                        name += artist;
                        if (haveYear)
                        {
                            name += ", " + year;
                        }
                        if (haveAlbum)
                        {
                            name += ", " + album;
                        }
                    }
                    else
                    {
                        if (haveYear)
                        {
                            name += year;
                            if (haveAlbum)
                            {
                                name += ", " + album;
                            }
                        }
                        else
                        {
                            if (haveAlbum)
                            {
                                name += album;
                            }
                        }
                    }
                    name += ")";
                }
                // For a remote track with title Song and uri u, the name becomes Song u, or Song
                // (A) u when an artist A is present.
                if (track.isRemote())
                {
                    if (name.length()  >  0)
                    {
                        name += " ";
                    }
                    name += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Row tap from the adapter; a negative position such as -1 is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as its item id and the group id as its action: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. A
     * null playlist or an invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                // A null item still gets the ringtone, notification, alarm and share entries, but
                // it gets a generic header and no track-info entry.
                if (item != null)
                {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed  &&  hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /** Sets the selected track as a system sound, asking for storage permission first if needed. */
    private void setRingtoneWithPermission(final int requestCode, final int index)
    {
        // The code and index are stored before asking for anything, because the rationale dialog,
        // the permission result and the settings result all finish the request later from these
        // fields.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, a confirm dialog comes first and its OK
            // makes the request; Cancel or backing out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93411.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // Otherwise the permission is requested directly; the answer arrives in
                // onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // The permission is already held, so the sound is set now and the pending request
            // cleared. A code other than 1 to 3 does nothing but still clears it.
            switch (requestCode)
            {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown during a
     * lookup. The system calls this once per id, then reuses the dialog and calls onPrepareDialog
     * before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int which)
    {
        switch (which)
        {
            case 2:
            {
                // Inflated with no parent because the dialog owns the view; kept in trackInfoView
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_note_dark);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, clears the pending item and
                // removes the dialog, so the next showDialog(3) builds a fresh one. Nothing is
                // done if no task is set.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(which);
    }

    /**
     * Fills the dialog fields from a track and its stream status, then opens the track-info
     * dialog. The task and pending item are cleared at once. The UI work is posted to the handler,
     * so it runs on the handler's thread whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // ShoutcastInfo.empty() is compared by reference, so only null or that shared
                    // empty object means no status. With a status, the song title is added below
                    // the track title after a blank line, and five lines are built: online or
                    // offline (a non-zero status means online), current and unique listeners,
                    // peak, maximum, and bitrate.
                    if (info != null  &&  info != ShoutcastInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }
                        shoutcastInfo = getString((info.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Returns radio_event; the lower-casing is applied to the literal.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93411_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * expander result is stored through the manager's static setter before the start intent is
     * sent, so it is in place when the service handles the intent. The json file name and
     * SAVE_AFTER_EXPANDING as true go with the array ids. The spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93411.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio93411_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93411/radio_playlist_461289_504518_93411";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Repeat is always OFF, while shuffle follows getShuffleMode.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio93411_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio93411_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio93411_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio93411_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio93411_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93411_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /** Refreshes the list adapter after changes to the playlist. */
    private void refreshPlaylistAdapter()
    {
        // Without a list view there is nothing to refresh and no auto-play attempt.
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio93411));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll row that savePlaybackState stored under listIndex, or 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play needs both a playlist and a bound service. If the service is not bound yet,
        // the flags stay set for onServiceConnected to use.
        if (playlist != null)
        {
            if (audioService != null)
            {
                // Same rule as in onServiceConnected: start only when the service is stopped or
                // paused on a different playlist. Example: with AutoPlayTrack 2 while the service
                // is paused on this same playlist, nothing starts and the request is dropped.
                if (autoPlayTrack >= 0)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean havePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped()  ||
                        (audioService.isPaused() && ! havePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean havePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped()  ||
                        (audioService.isPaused() && ! havePlaylist))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    // Nothing is pending, so autoPlayPending is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the shuffle and repeat modes stored
     * here are not keyed to this activity class.
     */
    private SharedPreferences getPlaybackPreferences()
    {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        // A saved value wins even when the playlist holds another mode. The stored text must be a
        // ShuffleMode constant name, as setShuffleMode writes it with name(); Enum.valueOf rejects
        // any other text with an exception.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Without a saved mode, the playlist's mode is used if there is a playlist, even when that
        // mode is null; otherwise the service's, else SEQUENTIAL.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object. It then stores the mode's name under PLAYLIST_MODE with commit, which writes
     * synchronously. A null or empty toast text changes the mode silently, as the options menu
     * does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }
        if (p != null)
        {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null  &&  toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Works like setShuffleMode, but the service is told through setRepeatMode and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null  && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts a SAVE to
     * the json file; the PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93411.PlaylistManager.action.SAVE", null,
            this, Radio93411_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93411_playlist.json");
        Radio93411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when none is fully visible
     * (which reports -1). With a playlist it also stores the playback state name and the current
     * index. Nothing is saved when the list has no layout manager. Called from onPause and before
     * a refresh.
     */
    private void savePlaybackState()
    {
        int listIndex;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this one. Most UI updates and
     * receiver actions depend on it, so playback of another list does not change this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if (audioService != null  &&  playlist != null)
        {
            Playlist servicePlayist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlayist);
        }
        return result;
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /** Hands the new playlist to the audio service, keeping its current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null  &&  newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one, with no index or state
            // copied.
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list no longer matches this screen's but isSameAs the new
                // list, the current track is carried into the new object. A service on an
                // unrelated list is left untouched by the return below.
                if (! servicePlaylist.matches(playlist))
                {
                    if (! servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service list's index is trusted only if its item is the one the service
                    // is on. Otherwise the service's current item is searched for in the new list,
                    // first with indexOf and then by uri. Example: index 4 while the service plays
                    // item Y, found at 7 in the new list, makes 7 current; if Y is not found, the
                    // index stays -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1  ||
                        ! AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            index = newPlaylist.indexOf(track);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(track.uri);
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
                // The playback state is copied from the service so the new list shows the same
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the shown one
     * and is synced to the service, a missing list triggers expansion, and errors matter only for
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: true when the service holds no playlist,
                // or one that isSameAs the old field. Only then is the new list handed over below.
                boolean playSameList = false;
                boolean playerRunning;
                if (audioService != null  &&
                    (audioService.getPlaylist() == null  ||
                      audioService.getPlaylist().isSameAs(playlist)))
                {
                    playSameList = true;
                }
                // A loaded list always gets repeat OFF and the shuffle mode from getShuffleMode,
                // whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio93411_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. The service is synced while it still holds its old list, then
                    // the adapter shows the new one and the file is rewritten with the applied
                    // modes.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    playerRunning = isPlayingCurrentPlaylist();
                    if (audioService != null  &&
                        playerRunning  &&  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // The manager could not supply a saved list, so the list is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same handling as a load, but without savePlaylist; the refresh spinner is
                // stopped whether or not a list arrived.
                boolean playSameList = false;
                if (audioService != null  &&
                    (audioService.getPlaylist() == null  ||
                    audioService.getPlaylist().isSameAs(playlist)))
                {
                    playSameList = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio93411_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus constant name. Only an expansion error
                // needs action here: it stops the spinner that expandPlaylist started.
                PlaylistStatus status;
                String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * True when the path is non-null and differs from lastHtml. A null path gives false, so the
     * lookup is skipped and empty info is shown.
     */
    private boolean hasNewHtml(String trackPath)
    {
        boolean result = (trackPath != null  &&  ! (trackPath.equals(lastHtml)));
        return result;
    }

    /**
     * With a menu item, the action view is expanded now and the pending flag cleared. Without one,
     * only refreshSpinning is set, so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation()
    {
        boolean needSpinner = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needSpinner = false;
        }
        refreshSpinning = needSpinner;
    }

    /**
     * Collapses the action view if there is one and drops any pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * The time view is forced visible because the last tick may have hidden it.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null  &&  currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar, when present, and the time text back to zero after a stop.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False when the cache service is not bound or the path is empty. Otherwise the cache service
     * maps the uri to a file path and the file is checked on disk. CacheSyncTask also calls this
     * on its background thread.
     */
    private boolean isCachedFileExisting(String path)
    {
        return cacheService != null  &&  path != null  &&  path.length() > 0  &&
            new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Used when canWriteSettings is false, which only happens on API 23 and later. The pending
     * code and index are stored, and OK opens the system screen for this package's write-settings
     * grant. onActivityResult, under REQUEST_CODE_WRITE_SYSTEM_SETTINGS, continues the request;
     * Cancel or backing out clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * When shareVisible, the share item is pinned to the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only when refreshAvailable and is stored in refreshItem so
     * the spinner can be driven. A spinner pending from before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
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
     * Items that this switch does not mark as handled go on to the base class. Stop sends the
     * service's stop action, goto_current_track only shows a toast, and the repeat items need a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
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
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved first, so the list returns to it when
                // refreshPlaylistAdapter runs on the expanded result.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text: with a service track, its now-playing text, unless empty or the
                // no_track text, is wrapped in listening_to, plus the uri for a remote item.
                // Without a service track, describeTrack of the playlist's current item is used.
                // An empty result falls back to listening_to with the accent colour's name.
                String shareText = "";
                if (audioService != null  &&  audioService.hasCurrentTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null  &&  trackName.length() > 0  &&
                        ! (trackName.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null  &&  currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null  &&  playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = (shareText.length() == 0) ?
                    getString(R.string.listening_to, ThemeColors.getColorName(this, defaultAccentColor)) : shareText;
                // A plain-text send intent, started directly without a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * A null or empty message is ignored.
     */
    private void showToast(String message)
    {
        if (message != null  &&  message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 means no colour was given, so the text colour comes from the toolbar
     * theme's primary colour when that theme attribute resolves. The toolbar text colour then
     * takes the toolbar theme's accent colour, with the text colour as default. SRC_IN tints each
     * button icon with the colour while keeping the icon's shape from its alpha.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                android.content.res.Resources.Theme toolbarPopupThemeResId = ThemeUtils.obtainTheme(this, toolbarThemeResId);
                int drawableColor = ThemeUtils.getPrimaryColor(toolbarPopupThemeResId);
                textColor = drawableColor;
            }
        }
        else
        {
            textColor = accentColor;
        }
        toolbarTextColor = textColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            android.content.res.Resources.Theme toolbarPopupThemeResId = ThemeUtils.obtainTheme(this, toolbarThemeResId);
            toolbarTextColor = ThemeUtils.getAccentColor(toolbarPopupThemeResId, textColor);
        }
        ImageView indicator = (ImageView)findViewById(R.id.play);
        if (indicator != null)
        {
            indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.pause);
        if (indicator != null)
        {
            indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(textColor);
        }
        indicator = (ImageView)findViewById(R.id.stop);
        if (indicator != null)
        {
            indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when a ringtone is asked for. Each failure shows a long toast, naming the sound
     * type where relevant. On success, SetRingtoneService starts with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setSystemSound(int pendingTrackIndex, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(pendingTrackIndex))
                {
                    trackItem = playlist.getItem(pendingTrackIndex);
                }
                if (trackItem != null)
                {
                    String msg;
                    if (trackItem.type.isLiveStream())
                    {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        msg = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean allowed = true;
                        // A device reporting no phone type can still get notification and alarm
                        // sounds; only the ringtone is refused.
                        if (! hasTelephony()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            allowed = false;
                            msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (allowed)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String name = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Looks the view up once and caches it; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated first, so the text is kept for saving even when the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Order: controls, list, restored state, launch extras, then the playlist source. This way
     * restored flags such as showingTrackInfo are known when the load age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93411_activity_title);

        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            // setInflatedId(NO_ID) leaves the inflated view with the id from the radio_controls
            // layout; a failed inflate hides the stub.
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null)
            {
                vs.setVisibility(View.GONE);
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
        // The layout must contain the recycler view; it is used directly here, in playTrack and in
        // the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1)
        {
            defaultAccentColor = ThemeColors.getAccentColor(this);
        }
        boolean showingDialog = false;
        // Restores what onSaveInstanceState wrote. An open info dialog, or a lookup in progress (a
        // saved pending item), sets showingDialog.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo)
            {
                showingDialog = true;
            }
            // Restores the value MetadataCallback last stored, so a recreated screen keeps
            // skipping lookups for that uri.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean autostart = false;
        Intent autoStartIntent = getIntent();
        if (autoStartIntent != null)
        {
            // AutoPlayTrack is read only on first creation, so recreation does not replay it. A
            // notification launch sets autostart, which turns off the generic auto-play of track
            // 0.
            autoPlayTrack = savedInstanceState == null ? autoStartIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            autostart = autoStartIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null  &&  ! autostart);

        // If the manager is not busy, an expandable list is loaded from its file and a fixed list
        // is built straight from the resource arrays and shown. If the manager is busy, its
        // broadcast will deliver the list, so only the spinner is resumed here.
        if (! Radio93411_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio93411_track_types, R.array.Radio93411_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                boolean stale = (
                    showingTrackInfo  ||
                    showingDialog);
                // Example: restoring with the info dialog open gives a maximum age of 0; otherwise
                // 24 x 60 x 60 x 1000 = 86,400,000 ms, one day.
                long maxAge = (stale) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93411/radio_playlist_461289_504518_93411";
                expander = expander.withResources(this,
                    R.array.Radio93411_track_files,
                    R.array.Radio93411_track_titles,
                    R.array.Radio93411_track_descriptions,
                    R.array.Radio93411_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On recreation these flags were already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93411_track_types, R.array.Radio93411_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio93411_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    /**
     * The dialog's scroll offset is read only while the dialog is open; otherwise TrackInfoScrollY
     * is not written and onCreate falls back to 0. pendingItem is parcelled only while a lookup is
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

    /**
     * Acts only for an expandable list: an EXPANDED status expands again, and a SAVED status
     * reloads the file with the one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio93411_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else  if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Binds the audio service unless it is bound or binding, with player type 3 as an extra on the
     * bind intent. The cache service is bound on every start. The final updatePlaybackUi uses
     * whatever audioService reference is still held; the fresh binding refreshes again in
     * onServiceConnected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound  &&  ! serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // There is no already-bound check here; onStop unbinds on every stop, which keeps each
        // bind paired with an unbind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            // Service state, title, position, track and error broadcasts, all handled by
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // Ringtone results are received but need no action here.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93411.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
     * expansion; PlaylistManagerReceiver handles both.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93411.PlaylistManager.action.LOAD", null,
            this, Radio93411_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93411_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the service is playing this
     * screen's playlist, play in every other case, including when another list is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = ((playing) && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only when the bound service is on this playlist. The title is taken from the service
     * only when trackTitleView is null, which happens after onStop or playTrack clears it;
     * otherwise the receivers keep the title current.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingCurrentPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            // Removing before posting keeps a single pending copy of the updater,
                            // however often this runs.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * cache pass. It then releases the bindings and receivers and stops the position updates.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (! Radio93411_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updater starts again with updatePlaybackUi on the next start.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropped so they are looked up again. A null trackTitleView also lets updatePlaybackUi
        // set the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup and stops the blink timer before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A paletteColor of -1 means there is no palette colour, so the controls keep their
     * background. The contrast colour, possibly -1, then sets the icon and text colours through
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int contrastColor)
    {
        if (paletteColor != -1)
        {
            swatchColor = paletteColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    /**
     * Saves the scroll row and playback state each time the screen is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the dialog before each showing. For id 2, each of the artist, album, year, status and
     * description sections (heading, divider line and text together) is hidden when its value is
     * null or empty. For id 3, the lookup for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog)
    {
        super.onPrepareDialog(which, dialog);
        switch (which)
        {
            case 2:
            {
                if (showingTrackInfo  &&  trackInfoView != null)
                {

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        String title = (trackInfoTitle == null  ||  trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleTextView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null  ||  trackInfoArtist.length() == 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null  ||  trackInfoAlbum.length() == 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null  ||  trackInfoYear.length() == 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null  ||  trackInfoShoutcast.length() == 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null  ||  trackInfoDescription.length() == 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted, so the saved offset is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // A live stream queries its status page, unless its uri equals lastHtml, in which
                // case empty info is shown at once. A file has its tags read: an asset through an
                // AssetFileDescriptor, anything else by uri.
                if (pendingItem != null)
                {
                    AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataCallback callback = new MetadataCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder music and uri a.mp3 open music/a.mp3; a null or
                                // empty folder opens a.mp3.
                                String parent = (playlist != null) ? playlist.folder : null;
                                if (parent != null  &&  ! ("".equals(parent)))
                                {
                                    assetPath = parent + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new AssetFailureRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item, the progress dialog is closed and the user is told
                    // that no track is selected.
                    if (handler != null)
                    {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * On return from the write-settings screen, the grant is checked again through
     * canWriteSettings. With the grant and a stored request, the flow goes on to the storage
     * permission step; without the grant, the request is dropped. Other request codes only reach
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1  &&  pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 map back to ringtone, notification and alarm. A grant in the first result
     * completes the stored request; an empty result array, as an interrupted request gives, or a
     * denial does nothing. The pending request is cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    final int index = pendingTrackIndex;
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    final int index = pendingTrackIndex;
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    final int index = pendingTrackIndex;
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands this screen's playlist to the service and starts its current index, or 0 without
     * a playlist. Prev and next go to the service only when it is playing this playlist; otherwise
     * the selection moves locally and the list is redrawn. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE and shows a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A tap cycles on from the playlist's current repeat mode.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set by onCreateContextMenu.
     * A case that breaks instead of returning still ends at the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    // Sound entries: the settings write grant is secured first, then the storage
                    // permission; each step completes the request later if it has to ask.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        // Shares describeTrack of the row, or the accent-colour fallback. A
                        // missing item or playlist only shows a toast, and the case still ends at
                        // return true.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String trackDescription = describeTrack(audioItem);
                                String text = (trackDescription.length() == 0) ?
                                    getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, defaultAccentColor)) : trackDescription;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            // The item is stored in pendingItem before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null  &&  audioItem.isDownloadable()  &&  ! audioItem.type.isLiveStream())
                        {
                            // Download, then play: a PendingIntent for the service's PLAY action
                            // carries the row index, player type, playlist id, manager prefix and
                            // title, plus a nested PendingIntent that reloads the playlist file.
                            // Each takes a fresh RequestCodes.next() code, so a later request with
                            // an equal intent but other extras does not get an earlier
                            // PendingIntent back.
                            int pendingCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
                                this, AudioService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            if (p != null)
                            {
                                intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93411_PlaylistManager.getPrefix());
                            if (title != null  &&  ! (title.isEmpty()))
                            {
                                intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio93411_PlaylistManager.createLoadIntent(this,
                                "Radio93411_playlist.json");
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                        "com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when PendingIntent.getService returns null; the item is
                            // still reported as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download only, with no playback afterwards; live streams and items that
                        // are not downloadable are skipped.
                        if (audioItem != null  &&  audioItem.isDownloadable()  &&  ! audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback for it.
                    if (playlist != null  &&  cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16:
                {
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; auto-play is turned off first.
                    if (audioService != null  &&  playlist != null  &&
                        playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null  &&  playlist != null  &&
                        playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 18:
                {
                    // Reset progress: the current row is stopped and its saved progress set to 0;
                    // for any other row, only the progress is set to 0, which needs the cache
                    // service. The list is redrawn when anything changed.
                    if (audioService != null  &&  playlist != null)
                    {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            needRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                            needRefresh = true;
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Deletes the cached copy directly when the cache service is bound,
                            // else through a DELETE intent to it.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else
                            {
                                Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // Reached by matched groups that did not return earlier, including those whose conditions
        // failed.
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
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
     * Reacts to audio service broadcasts, but only while the service is playing this screen's
     * playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean playerRunning = isPlayingCurrentPlaylist();
            if (! playerRunning)
            {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                // The state extra must be a PlaybackState constant name. After the state-specific
                // updates, the whole list is redrawn so the row indicators follow the new state.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateText);
                switch (status)
                {
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // A stop clears progress and blanks the title, unless the title already shows
                    // no_track.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null  &&
                            ! (statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button at once and zeroes the progress, before
                    // playback actually starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int trackPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already shows no_track.
                String title = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if (title != null  &&  title.length() != 0)
                {
                    if (audioService != null  &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped  &&
                        statusText != null  &&
                        ! (statusText.equals(getString(R.string.no_track))))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title line; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Sets the current index even without a service, then plays only when the adapter has an item
     * at that index and the service is bound. trackTitleView is nulled so the next
     * updatePlaybackUi writes the new title. If the service is not bound, the same play intent is
     * used to bind.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null  &&  audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (! serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE means no telephony; a missing manager
     * counts as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeName(final int type)
    {
        // Callers pass only the three RingtoneManager types; any other value throws.
        int resId;
        switch (type)
        {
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
        String result = getString(resId);
        return result;
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute dereference
         * it.
         */
        Radio93411 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Works only with a playlist and a bound cache service; otherwise it returns false and
            // the list is not redrawn.
            if (currentPlaylist != null  &&  activity.cacheService != null)
            {
                // With the cache setting off, every cached flag is cleared and every downloaded
                // entry is reset to NONE, because the file checks below also require this setting.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current track is AudioItem.empty(),
                    // and the rows are compared against that instead.
                    AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // pass between rows.
                    for (int i = 0; i < count  &&  ! isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag whose file is missing, or set while caching is
                                // off, is cleared. A DOWNLOADED entry without the flag gets it if
                                // the file exists; otherwise the entry falls back to NONE.
                                if (cacheItem.cached)
                                {
                                    if (! (storageAvailable  &&  activity.isCachedFileExisting(uri)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable  &&  activity.isCachedFileExisting(uri))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is downloaded when auto-download is on. A PLAYING
                                // or STREAMING entry that is not the service's current track is
                                // set to STOPPED.
                                if (networkAvailable  &&  state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable()  &&  ! track.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING)  &&
                                    (! isCurrentList  ||  ! isCurrentTrack))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is left as it
                            // is.
                            if (isCurrentList  &&  isCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (! activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the file checks run. The continue
                    // statements skip rows that need no change, so those rows do not set changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count  &&  ! isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable  &&  activity.isCachedFileExisting(uri))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable  &&  activity.isCachedFileExisting(uri))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it; the adapter is redrawn only when some entry
            // changed and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (! isCancelled()  &&  changed  &&  activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Shows a stream's status page values; a stream without a readable page is remembered. */
    static final class MetadataCallback implements StreamMetadataTask.Listener
    {
        final Radio93411 radio;
        final AudioItem item;

        MetadataCallback(Radio93411 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
        {
            // A null badHtml keeps the earlier value; a non-null one is stored so that hasNewHtml
            // compares later requests against it.
            if (badHtml != null)
            {
                radio.lastHtml = badHtml;
            }
            // showTrackInfo posts its UI work to the activity's handler.
            radio.showTrackInfo(item, info);
        }
    }

    /** Shows the tags read from an asset or a remote file; none read leaves them empty. */
    static final class TrackInfoResultCallback implements TrackInfoTask.Listener
    {
        final Radio93411 radio;
        final AudioItem item;

        TrackInfoResultCallback(Radio93411 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(AudioItem tags)
        {
            // Clears the lookup state, closes the progress dialog and opens dialog 2. Null tags
            // leave artist, album and year empty, so their sections are hidden.
            radio.trackInfoTask = null;
            radio.pendingItem = null;
            radio.removeDialog(3);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = (tags != null) ? tags.artist : "";
            radio.trackInfoAlbum = (tags != null) ? tags.album : "";
            radio.trackInfoYear = (tags != null) ? tags.year : "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Shows the item's own info when its asset cannot be opened. */
    static final class AssetFailureRunnable implements Runnable
    {
        final Radio93411 radio;
        final AudioItem item;

        AssetFailureRunnable(Radio93411 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run()
        {
            // The same dialog swap as a successful read, using only the item's title and
            // description.
            radio.removeDialog(3);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /** Closes the progress dialog when there is no track to look up. */
    static final class NoTrackRunnable implements Runnable
    {
        final Radio93411 radio;

        NoTrackRunnable(Radio93411 radio)
        {
            this.radio = radio;
        }

        @Override
        public void run()
        {
            // The dialog is removed rather than merely hidden, so the next showDialog(3) creates
            // it afresh.
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
        }
    }
}
