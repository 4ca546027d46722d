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

    private static AndromoActivity.ParentChecker themeHelper;
    private static boolean logEnabled = true;

    static
    {
        themeHelper = new AndromoActivity.ParentChecker();
    }

    private int swatchColor;

    // list (view) objects
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int autoPlayTrack;
    private CacheSession pendingTask;
    private int rotation;

    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    volatile String lastBadHtml;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;

    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // status flags
    private boolean autoPlayPending;
    int themeColor = -1;
    private Playlist playlist;
    private boolean retainedForConfig;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;

    private TextView currentTimeView;
    private boolean timeVisible;

    private Toast toast;

    private int primaryColor;
    private int secondaryColor;

    private int pendingRequestType;

    private int pendingRequestIndex;
    private PlayerType playerType = PlayerType.STREAM;

    private boolean serviceBound;

    private boolean bindRequested;

    private final Handler handler;
    private BlinkTimer blinkController;
    private Runnable progressUpdater;
    /**
     * Connection to the playback service. Each connect re-syncs the UI and the shared playlist and
     * runs any pending auto-play; a disconnect only clears the bound flag and keeps the service
     * reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder carries a reference to the service, and get() may return null, so every
            // later use is null-checked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist sync, so it reflects what the service was
            // already playing.
            refreshPlaybackUi();

            if (audioService != null) {
                // Reconnecting while paused restarts the blinking elapsed time that the paused
                // state shows.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Adopt the service's playlist object when it represents the same list, so
                    // that the current index and state already held by the service are shared
                    // rather than replaced.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audiolistadapter != null) {
                            audiolistadapter.setPlaylist(p);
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
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !flag;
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
     * Connection to the cache service. On connect it selects the current cache file and folds the
     * entries of the older per-activity file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            AudioCacheService audiocacheservice = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheService = audiocacheservice;
            cacheBound = true;
            String cacheFile = "audio_cache.dat";
            audioCacheService.selectFile(cacheFile);

            String cacheOldFile = "Radio93384_cache.dat";
            // Merging after selectFile lets the older entries land in the newly selected file, and
            // the old file is then removed.
            audioCacheService.mergeAndDelete(cacheOldFile);
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // The pending cache observer belongs to the lost connection, so it is dropped.
            pendingTask = null;
        }

    };

    /**
     * Request slots start at -1, meaning "no pending ringtone request". autoPlayTrack -1 means no
     * track was requested, and rotation -1 means not read yet.
     */
    public Radio93384()
    {
        pendingRequestType = -1;
        pendingRequestIndex = -1;

        toast = null;
        // Placeholder colours until applyThemeColors resolves the theme colours.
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
                    TextView textview = currentTimeView;
                    int i;
                    if (timeVisible) {
                        i = 0;
                    } else {
                        i = 4;
                    }
                    textview.setVisibility(i);
                    boolean flag;
                    if (timeVisible) {
                        flag = false;
                    } else {
                        flag = true;
                    }
                    timeVisible = flag;
                    return;
                }
            }
        });
        // Polls the service once a second while it plays. It reschedules itself only while
        // isPlaying() is true, so it stops on its own after pause or stop.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    int i;
                    if (seekBar != null) {
                        i = audioService.getPosition();
                        // A position of -1 means the service has no position, so "0:00" is shown.
                        // The seek bar is still given -1.
                        if (i != -1) {
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        i = audioService.getPosition();
                        if (i != -1) {
                            setTimeText(TimeFormatter.format(i));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Without a seek bar, the time view carries the repost. A null
                            // currentTimeView here would throw, so setTimeText has to have found
                            // it first.
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" share text: the title, then the artist, album and year in
     * parentheses when present, then the URI for web items. For example, title "Song", artist "A",
     * year "1999" gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem audioitem) {
        String s = "";
        if (audioitem != null && audioitem.title != null && audioitem.title.length() > 0) {
            boolean flag = false;
            boolean flag1 = false;
            boolean flag2 = false;
            String s1 = audioitem.title;
            String s2 = audioitem.artist;
            String s3 = audioitem.album;
            String s4 = audioitem.year;
            if (s2 != null && s2.length() > 0) {
                flag = true;
            }
            if (s3 != null && s3.length() > 0) {
                flag1 = true;
            }
            if (s4 != null && s4.length() > 0) {
                flag2 = true;
            }
            if (flag || flag1 || flag2) {
                s1 = s1 + " (";
                if (flag) {
                    s1 = s1 + s2;
                    if (flag1) {
                        s1 = s1 + ", " + s3;
                    }
                    if (flag2) {
                        s1 = s1 + ", " + s4;
                        s = s1;
                    } else {
                        s = s1;
                    }
                } else if (flag1) {
                    s1 = s1 + s3;
                    if (flag2) {
                        s1 = s1 + ", " + s4;
                        s = s1;
                    } else {
                        s = s1;
                    }
                } else {
                    s = s1;
                    // With only a year present, "Song" with year "1999" gives "Song (1999)".
                    if (flag2) {
                        s1 = s1 + s4;
                        s = s1;
                    }
                }
                s += ")";
            } else {
                s = s1;
            }
            // Web items append their URI after a space, so a shared message carries a playable
            // link.
            if (audioitem.isRemote()) {
                String s5 = s;
                if (s.length() > 0) {
                    s5 = s + " ";
                }
                s = s5 + audioitem.uri;
            }
        } else {
            // Without a title, the URI alone is used. A null item, or one with no URI, gives an
            // empty argument to the format string.
            if (audioitem != null && audioitem.uri != null && audioitem.uri.length() > 0) {
                s = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * type 1, 2 and 3 stand for ringtone, notification and alarm. They map to ringtone kinds 1, 2
     * and 4, matching getRingtoneTypeName. The type also serves as the permission request code,
     * and onRequestPermissionsResult decodes it the same way.
     */
    private void requestRingtonePermission(int type, int index) {
        // Stored before asking, because the answer arrives asynchronously and must find the item
        // index again.
        pendingRequestType = type;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // A rationale dialog is shown only when the platform says so. Declining or cancelling
            // it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // The permission is already granted, so the ringtone is set at once and the pending
            // slots are cleared.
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
            pendingRequestType = -1;
            pendingRequestIndex = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is no
     * older than the given age in milliseconds. The answer comes back as a loaded or not-loaded
     * broadcast.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93384.PlaylistManager.action.LOAD",
                null, this, Radio93384_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93384_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Called from a worker task's listener, so the dialog work is posted to the main thread. The
     * task and item are cleared first, so a cancel after this point does nothing.
     */
    private void showTrackInfo(final AudioItem audioitem, final ShoutcastInfo trackresult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The "getting track info" progress dialog is removed before the info dialog
                    // is shown.
                    removeDialog(3);
                    // The empty result is compared by identity, so the empty instance is a
                    // sentinel meaning "no metadata". Such a result gets no listener block.
                    if (trackresult != null && trackresult != ShoutcastInfo.empty()) {
                        String s8 = System.getProperty("line.separator");
                        if (trackresult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioitem.title + s8 + s8 + trackresult.getSongTitle();
                        } else {
                            trackInfoTitle = audioitem.title;
                        }
                        StringBuilder stringbuilder = new StringBuilder();
                        // A non-zero status means the stream reports itself online.
                        String s = getString(trackresult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        stringbuilder = stringbuilder.append(s).append(s8);
                        s = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackresult.currentListeners), Integer.valueOf(trackresult.uniqueListeners));
                        stringbuilder = stringbuilder.append(s).append(s8);
                        s = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackresult.peakListeners));
                        stringbuilder = stringbuilder.append(s).append(s8);
                        s = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackresult.maxListeners));
                        stringbuilder = stringbuilder.append(s).append(s8);
                        s = getString(R.string.metadata_bitrate, Integer.valueOf(trackresult.bitrate));
                        s = stringbuilder.append(s).toString();
                        trackInfoShoutcast = s;
                    } else {
                        trackInfoTitle = audioitem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the item's own: a file's tags, none for a stream.
                    trackInfoArtist = audioitem.artist;
                    trackInfoAlbum = audioitem.album;
                    trackInfoYear = audioitem.year;
                    trackInfoDescription = audioitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The result of this call is not used.
                    isNewHtml(audioitem.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener,
                                   DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, 
                onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The play button is hidden and pause is shown only when playing and the service holds this
     * activity's playlist. Otherwise play is shown, so a list that is not the active one always
     * offers play. 8 is GONE and 0 is VISIBLE.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1;
        if (flag && isPlayingThisPlaylist())
            flag1 = true;
        else
            flag1 = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            View view = playButton;
            int i;
            if (flag1)
                i = 8;
            else
                i = 0;
            view.setVisibility(i);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            View view1 = pauseButton;
            int j;
            if (flag1)
                j = 0;
            else
                j = 8;
            view1.setVisibility(j);
        }
    }

    /**
     * True when the URI is not the one remembered as having returned no metadata. A stream already
     * known to have no metadata is not queried again.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Exists only when the cache service is bound, a name is given and the resolved file is
     * present on disk.
     */
    private boolean cachedFileExists(String s) {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getFilePath(s)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // isIdentical against the field playlist rather than newPlaylist: when the service
                // already holds this activity's list object, only the state is copied.
                if (!current.matches((Object) playlist)) {
                    // A service playing some other list is left alone; its playlist is not
                    // replaced.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is trusted only when the item at that index is the item the
                    // service is actually playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by its URI, and -1 means not found.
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
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the list objects are identical, so the
                // list shows the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On API 23+, changing system sounds needs the Settings.System write grant, which the user
     * gives on a system screen. Request code 50 brings the user back to onActivityResult, which
     * continues with the storage permission.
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
                                // The package URI opens the settings page for this app only.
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
     * A single Toast is reused and its text replaced, so rapid messages replace each other instead
     * of queueing. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                int i = android.widget.Toast.LENGTH_SHORT;
                toast = android.widget.Toast.makeText(this, "", i);
            }
            if (toast != null) {
                Toast toast1 = toast;
                CharSequence charsequence = s;
                toast1.setText(charsequence);
                toast.show();
            }
        }
    }

    /**
     * -1 means "derive the colour from the toolbar theme". If that theme attribute is missing,
     * primaryColor keeps its previous value.
     */
    private void applyThemeColors(int i) {
        int k;
        ImageView imageview2;
        if(i == -1) {
            int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(j != 0) {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, j));
                primaryColor = i;
            }
        } else {
            primaryColor = i;
        }
        // Without a toolbar theme, the secondary colour falls back to the primary one.
        secondaryColor = primaryColor;
        k = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(k != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, k), primaryColor);
        }
        imageview2 = (ImageView)findViewById(R.id.play);
        if(imageview2 != null ) {
            imageview2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageview2 = (ImageView)findViewById(R.id.pause);
        if(imageview2 != null ) {
            imageview2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview;
        textview = (TextView)findViewById(R.id.track_title);
        if(textview != null ) {
            textview.setTextColor(primaryColor);
        }

        TextView textview3;
        textview3 = (TextView)findViewById(R.id.time_current);
        if(textview3 != null ) {
            textview3.setTextColor(primaryColor);
        }

        ImageView imageview;
        imageview = (ImageView)findViewById(R.id.stop);
        if(imageview != null ) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below API 23 there is no separate settings-write grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean flag;
        if (Build.VERSION.SDK_INT >= 23) {
            flag = Settings.System.canWrite(this);
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Runs the ringtone service for one list item. It refuses when external storage is not
     * mounted, when there is no playlist, for an invalid index, for live streams, and when setting
     * a ringtone (j == 1) on a device without telephony.
     */
    private void setRingtoneForItem(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(i)) {
                    audioitem = playlist.getItem(i);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        String s5 = getString(R.string.unable_to_set_live_stream,
                                new Object[]{getRingtoneTypeName(j)});
                        Toast.makeText(this, s5, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone kind needs a phone; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!hasTelephony() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioitem);
                    // The playlist folder is passed on so the service can locate the item's file.
                    String s3 = playlist.folder;
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", s3);
                    intent.putExtra(
                            "com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            String s6 = getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getRingtoneTypeName(j)});
            Toast.makeText(this, s6, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * The playlist's current index is set even if no adapter item exists, so the selection can
     * move without playback.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
        Object obj;
        if (audiolistadapter != null) {
            obj = audiolistadapter.getItem(i);
        } else {
            obj = null;
        }
        if ((AudioItem) (obj) != null && audioService != null) {
            // The service is handed this list on every play, so the play intent's track index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so the next refresh looks the title view up again and sets the new
            // now-playing text.
            trackTitleView = null;
            // Binding after startService keeps the service running after unbind. An unbound
            // activity requests a bind, and the connection callback refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Type 3 is a request code, not a ringtone kind. Only 1, 2 and 4 are valid, and anything else
     * throws.
     */
    private String getRingtoneTypeName(int i) {
        String s;
        switch (i) {
            case 1:
                s = getString(R.string.ringtone);
                break;
            case 2:
                s = getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            case 4:
                s = getString(R.string.alarm_sound);
                break;
        }
        return s;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled track resources in the playlist manager service and
     * saves it after expanding. Completion arrives as the expanded broadcast, which also stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93384.PlaylistManager.action.EXPAND",
                null, context, Radio93384_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio93384/" + "radio_playlist_461289_504518" + "_" + "93384";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shufflemode = getPlaylistMode();
        playlistexpander.shuffleMode = shufflemode;
        Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
        playlistexpander.repeatMode = repeatmode;
        String s = getClass().getName();
        playlistexpander.ownerClassName = s;
        Playlist playlist1 = playlistexpander.build();
        // The manager reads the list set here as its starting point, so it has to be set before
        // startService.
        Radio93384_PlaylistManager.setCurrentPlaylist(playlist1);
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
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll position and runs any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter audiolistadapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio93384);
            recyclerView.setAdapter(audiolistadapter);
        } else {
            AudioListAdapter audiolistadapter1 = (AudioListAdapter) recyclerView.getAdapter();
            if (audiolistadapter1 != null) {
                audiolistadapter1.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null) {
            // The saved scroll position defaults to the first row.
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null) {
               layoutManager.scrollToPosition(i);
            }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean flag2 = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play does not interrupt a service that is already playing, or that is
                // paused on this same list. It starts only from a stopped state, or a pause on a
                // different list.
                if(audioService.isStopped() || audioService.isPaused() && !flag2) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // never replayed later.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, the pending flag is left unchanged.
                if(!autoPlayPending) {
                    return;
                }
                boolean flag3 = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag3) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shufflemode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences sharedpreferences = getPrefs();
        String name = sharedpreferences != null ? sharedpreferences.getString("PLAYLIST_MODE", null) : null;
        if(name != null) {
            shufflemode = Playlist.ShuffleMode.valueOf(name);
        }
        if(shufflemode == null) {
            if(playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if(audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Persists the first fully visible row, or 0 if none is fully visible, plus the playlist's
     * state and current index. commit() writes synchronously.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", i);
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
     * True only when both the service and the list exist and the service holds the same list, as
     * decided by isSame.
     */
    private boolean isPlayingThisPlaylist() {
        boolean flag = true;
        if (audioService == null || playlist == null) {
            return false;
        } else {
            Playlist playlist1 = audioService.getPlaylist();
            if (!playlist.isSameAs(playlist1)) {
                flag = false;
            }
            return flag;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        // Without a TelephonyManager the device is assumed to have telephony. Otherwise phone type
        // 0 (none) means no telephony.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * The menu item may not exist yet, for example before onCreateOptionsMenu. The flag records
     * the request so the menu can start the spinner once the item is created.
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

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Only updates the UI for this activity's playlist. An existing title view keeps its text, and
     * a repeating position update starts only while playing.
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
                int i = audioService.getPosition();
                String s;
                if (i != -1) {
                    s = TimeFormatter.format(i);
                } else {
                    s = "0:00";
                }
                setTimeText(s);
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

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93384.PlaylistManager.action.SAVE",
                null, this, Radio93384_PlaylistManager.class);
        String s = "Radio93384_playlist.json";
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", s);
        Radio93384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode is applied to both this list and the service's list and stored under PLAYLIST_MODE.
     * A toast is shown only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
        }
        Playlist playlist1;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        } else {
            playlist1 = null;
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                String name = shufflemode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The repeat mode goes to the service and this list, and is stored under REPEAT_MODE in the
     * shared audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                String name = repeatmode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if(i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu groups carry the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info).
     * The item id carries the row index that onContextItemSelected uses.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int i) {
        if(playlist == null)
            return;
        if(!playlist.isValidIndex(i)) {
            return;
        }
        AudioItem audioitem = playlist.getItem(i);
        if(audioitem != null) {
            String s = audioitem.title;
            contextmenu.setHeaderTitle(s);
            contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            int j = R.string.audio_context_menu_title;
            contextmenu.setHeaderTitle(j);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtoneForItem.
        if(ringtoneAllowed && hasTelephony()) {
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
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

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        // 50 is the request code used for the system settings-write screen. If the grant is still
        // missing, the pending request is dropped.
        if (i == 50) {
            if (canWriteSettings()) {
                // Both slots must still be set, because a cancelled dialog clears them.
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int i;
                        // Plays from the list's current index, or from 0 without a list.
                        if (playlist != null) {
                            i = playlist.getCurrentIndex();
                        } else {
                            i = 0;
                        }
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", i);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent4 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent4);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent5 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent5);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent6 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent6);
                    } else if (playlist != null) {
                        // Without playback on this list, previous and next only move the selection
                        // and redraw the rows.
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
                        Intent intent7 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent7);
                    } else if (playlist != null) {
                        Playlist.AdvanceReason advancemode = Playlist.AdvanceReason.MANUAL;
                        playlist.advance(advancemode);
                        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String enabled = getString(R.string.audio_shuffle_is_on);
                        Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shufflemode, enabled);
                    } else {
                        String disabled = getString(R.string.audio_shuffle_is_off);
                        Playlist.ShuffleMode shufflemode1 = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shufflemode1, disabled);
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each press moves on from the playlist's current repeat mode.
                    Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String enabled1;
                    String disenabled1;
                    switch (repeatmode) {
                        default:
                            break;

                        case OFF:
                            enabled1 = getString(R.string.repeating_current_song);
                            repeatmode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatmode, enabled1);
                            break;

                        case ONE_TRACK:
                            enabled1 = getString(R.string.repeating_all_songs);
                            repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatmode, enabled1);
                            break;

                        case ALL_TRACKS:
                            disenabled1 = getString(R.string.repeat_is_off);
                            repeatmode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatmode, disenabled1);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        boolean flag;
        // An id of -1 carries no row index, so the base class handles it.
        if (i == -1) {
            flag = super.onContextItemSelected(menuitem);
            return flag;
        }
        switch (menuitem.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // On API 23+ the settings-write grant is obtained first; its result path then
                    // asks for the storage permission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, i);
                    } else {
                        requestWriteSettingsPermission(1, i);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, i);
                    } else {
                        requestWriteSettingsPermission(2, i);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, i);
                    } else {
                        requestWriteSettingsPermission(3, i);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String s7 = describeItem(audioitem);
                            String s8 = s7;
                            // An empty description falls back to the theme label.
                            if (s7.length() == 0)
                                s8 = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s8);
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
                flag = super.onContextItemSelected(menuitem);
                return flag;

            case 6:
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(i);
                    if (audioitem1 != null) {
                        // The result of this call is not used.
                        audioitem1.type.isLiveStream();
                        trackInfoItem = audioitem1;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioitem2 = playlist.getItem(i);
                    if (audioitem2 != null && audioitem2.isDownloadable()) {
                        boolean streaming = audioitem2.type.isLiveStream();
                        if (!streaming) {
                            // Separate request codes for the two PendingIntents keep them from
                            // matching and replacing each other.
                            int randomInteger = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioitem2.title;
                            Intent playIntent = new Intent(
                                    "com.pridetia.britishradio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                            // The playlist id and the manager prefix let the service find and load
                            // this list when the download finishes and playback starts.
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
                                // When the cache service is not bound, the same download with
                                // auto-play is sent as a start intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioitem2.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent5 = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent5.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioitem2.uri);
                                    intent5.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    intent5.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent5);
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

            case 12:
                if (playlist != null) {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if (audioitem3 != null && audioitem3.isDownloadable()) {
                        boolean streaming = audioitem3.type.isLiveStream();
                        if (!streaming) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioitem3.uri);
                            } else {
                                Intent intent6 = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent6.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioitem3.uri);
                                intent6.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                startService(intent6);
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem4 = playlist.getItem(i);
                    if (audioitem4 != null)
                        audioCacheService.cancelDownload(audioitem4.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // Pause, stop and restart act only on the row that is currently playing in
                    // this list.
                    if (playing && playlist.isCurrentIndex(i)) {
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
                    if (playing && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intentStop);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // The saved progress is reset for the row. The playback position is reset only
                    // when this row is the active track.
                    if (playing && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUrl(i), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(i), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when some progress was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioitem5 = playlist.getItem(i);
                    if (audioitem5 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioitem5.uri);
                        } else {
                            Intent intent7 = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioitem5.uri);
                            startService(intent7);
                        }
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93384_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 keeps the inflated layout's own id, so R.id.music_controls still finds it in
            // onToolbarSwatchReady.
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if (view == null) {
                // 8 is GONE, so a failed inflate takes no space.
                viewstub.setVisibility(8);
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
        boolean flag;
        if (bundle != null) {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            // "LastBad7Html" must match the key written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // An in-flight info lookup counts like an open dialog: the playlist is reloaded fresh
            // rather than with the one-day cache.
            if (trackInfoItem != null)
                flag = true;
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
            flag = false;
        }
        Intent intent = getIntent();
        boolean flag1;
        if (intent != null) {
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            flag1 = intent.getBooleanExtra("fromNotification", false);
        } else {
            flag1 = false;
        }
        // Auto-play only on a fresh launch: a restored instance (non-null bundle) or a launch from
        // the playback notification must not restart playback. autoPlayTrack, read from the launch
        // intent, still takes priority once the service connects.
        autoPlayPending = bundle == null && !flag1;
        // If the playlist manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is started here. Only the expandable flags and the
        // refresh spinner are restored.
        if (!Radio93384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93384_track_types, R.array.Radio93384_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age forces the playlist manager to reload from the saved file when
                // the dialog state is being restored. Otherwise a saved file younger than one day
                // (86400000 ms) is accepted.
                loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Radio93384" + "/" + "radio_playlist_461289_504518" + "_" + "93384";
                Playlist.PlaylistExpander playlistexpander1 = playlistexpander.withResources(this,
                        R.array.Radio93384_track_files,
                        R.array.Radio93384_track_titles,
                        R.array.Radio93384_track_descriptions,
                        R.array.Radio93384_track_types);
                playlistexpander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander1.shuffleMode = getPlaylistMode();
                playlistexpander1.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander1.ownerClassName = getClass().getName();
                playlist = playlistexpander1.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh instance the expandable flags are not in a bundle, so they are
                // recomputed from the track resources. On a restored instance the bundle values
                // read above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93384_track_types, R.array.Radio93384_track_files);
            }
            if (Radio93384_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is the music stream, so the volume keys control playback volume.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 is the track info view. Both closing paths clear showingTrackInfo, so
                // it is not restored after rotation.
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
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running lookup, so no info
                // dialog follows.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressdialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the item is
            // available.
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class call gets the inflater, with false as its third argument.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearlayout);
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        Playlist.ShuffleMode shufflemode;
        Playlist.RepeatMode repeatmode;
        int flag;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = 1;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = 1;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatmode, null);
                    flag = 1;
                    break;
                }
                flag = 0;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatmode, null);
                    flag = 1;
                    break;
                }
                flag = 0;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatmode, null);
                    flag = 1;
                    break;
                }
                flag = 0;
                break;

            case R.id.share: {
                String s7 = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" text is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s7 = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s7.length() > 0) {
                            s7 = s7 + " ";
                        }
                        s7 = s7 + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s7 = describeItem(playlist.getCurrentItem());
                }
                String description = s7.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : s7;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", description);
                startActivity(intent);
                flag = 1;
                break;
            }

            case R.id.shuffle_mode_off:
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shufflemode, null);
                // Returning unhandled passes the shuffle items on to the base class as well.
                flag = 0;
                break;

            case R.id.shuffle_mode_on:
                shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shufflemode, null);
                flag = 0;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent6 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent6);
                }
                flag = 1;
                break;

            default:
                flag = 0;
                break;
        }
        if (flag == 0) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance sets this again for a configuration change.
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Rows for empty fields are hidden, heading and divider included, so the dialog only
            // lists known values.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(0);
                    if (line != null)
                        line.setVisibility(0);
                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(0);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(8);
                    if (line != null)
                        line.setVisibility(8);
                    if (textview != null)
                        textview.setVisibility(8);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(0);
                    if (line != null)
                        line.setVisibility(0);
                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(0);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(8);
                    if (line != null)
                        line.setVisibility(8);
                    if (textview != null)
                        textview.setVisibility(8);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(0);
                    if (line != null)
                        line.setVisibility(0);
                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(0);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(8);
                    if (line != null)
                        line.setVisibility(8);
                    if (textview != null)
                        textview.setVisibility(8);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(0);
                    if (line != null)
                        line.setVisibility(0);
                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(0);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(8);
                    if (line != null)
                        line.setVisibility(8);
                    if (textview != null)
                        textview.setVisibility(8);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(0);
                    if (line != null)
                        line.setVisibility(0);
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(0);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can apply.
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
                        heading.setVisibility(8);
                    if (line != null)
                        line.setVisibility(8);
                    if (textview != null)
                        textview.setVisibility(8);
                }
                return;
            }
        } else if (i == 3) {
            // Dialog 3 starts the lookup when it is shown: stream metadata for streams, file tags
            // for assets, or a stream task for other URIs.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream already known to return no metadata skips the network lookup and
                    // shows the basic info.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask.Listener trackinfolistener = new StreamMetadataTask.Listener() {

                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo trackresult, String badHtml) {
                                // A failed lookup remembers the URI, so a later request for the
                                // same stream skips the query.
                                if (trackresult == null || trackresult == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackresult);
                            }
                        };
                        StreamMetadataTask trackinfoloader = new StreamMetadataTask(trackinfolistener);
                        trackInfoTask = trackinfoloader;
                        trackinfoloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.Listener trackinfolistener1 = new TrackInfoTask.Listener() {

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
                        showTrackInfo(details != null ? details : item, ShoutcastInfo.empty());

                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetinfotask = new AssetInfoTask(trackinfolistener1);
                    trackInfoTask = assetinfotask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set.
                        String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[]{getAssets().openFd(s)});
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
                StreamInfoTask streaminfotask = new StreamInfoTask(trackinfolistener1);
                trackInfoTask = streaminfotask;
                streaminfotask.execute(new String[]{item.uri});
                return;
            }
            // With no item, the progress dialog is removed right after it is shown.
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
        boolean flag = super.onPrepareOptionsMenu(menu);
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        switch (i) {
            case 1:
                // Grant result 0 is PERMISSION_GRANTED. The request code maps to ringtone kinds
                // exactly as in requestRingtonePermission.
                if (ai.length > 0 && ai[0] == 0) {
                    setRingtoneForItem(pendingRequestIndex, 1);
                }
                break;
            case 2:
                if (ai.length > 0 && ai[0] == 0) {
                    setRingtoneForItem(pendingRequestIndex, 2);
                }
                break;
            case 3:
                if (ai.length > 0 && ai[0] == 0) {
                    setRingtoneForItem(pendingRequestIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        // The slots are cleared for every answer, including a denial.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93384_PlaylistManager.getStatus(this);
            // An expanded list that was never saved is expanded again; a saved list is reloaded
            // with the one-day age limit.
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

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is open, so it can be restored after
        // rotation.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int i = view.getScrollY();
                trackInfoScrollY = i;
                String s8 = "TrackInfoScrollY";
                int j = trackInfoScrollY;
                bundle.putInt(s8, j);
            }
        }
        String s = "TrackInfoTitle";
        String infoTitle = trackInfoTitle;
        bundle.putString(s, infoTitle);
        s = "TrackInfoAlbum";
        infoTitle = trackInfoAlbum;
        bundle.putString(s, infoTitle);
        s = "TrackInfoArtist";
        infoTitle = trackInfoArtist;
        bundle.putString(s, infoTitle);
        s = "TrackInfoYear";
        infoTitle = trackInfoYear;
        bundle.putString(s, infoTitle);
        s = "TrackInfoShoutcast";
        infoTitle = trackInfoShoutcast;
        bundle.putString(s, infoTitle);
        s = "TrackInfoDescription";
        infoTitle = trackInfoDescription;
        bundle.putString(s, infoTitle);
        s = "StartProgressWhenActionReady";
        boolean refreshSpin = refreshSpinning;
        bundle.putBoolean(s, refreshSpin);
        s = "NeedRefreshAction";
        refreshSpin = needRefreshAction;
        bundle.putBoolean(s, refreshSpin);
        s = "PlaylistIsExpandable";
        refreshSpin = playlistExpandable;
        bundle.putBoolean(s, refreshSpin);
        s = "StatusText";
        infoTitle = statusText;
        bundle.putString(s, infoTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a bind that is still pending from being issued twice before the
        // connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            int type = 3;
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", type);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered only once per start; onStop unregisters them and nulls the
        // fields.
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
            IntentFilter intent3 = new IntentFilter(RINGTONE_SET);
            intent3.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intent3.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intent3);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intent4 = new IntentFilter("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent4.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent4.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent4.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent4.addAction("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.ERROR");
            intent4.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intent4);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;

        // An expandable list is saved on stop unless a save or expansion is already in progress.
        if (playlistExpandable && !Radio93384_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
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

        // The cached views are dropped, so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        // -1 means no swatch colour, so the controls background stays unchanged.
        if (i != -1) {
            swatchColor = i;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the files on disk and with the playback state, off the main
     * thread. It returns whether any record changed, so that rows are redrawn.
     */
    final class CacheSyncTask
            extends AsyncTask {

        @Override
        protected final Object doInBackground(Object aobj[]) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Items in another playlist are compared with the empty item, so none of them
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem1 = activity.playlist.getItem(position);
                        if (audioItem1 != null) {
                            String s = audioItem1.uri;
                            boolean isCurrentItem = audioItem1.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(s)) {
                                CacheItem cacheitem1 = activity.audioCacheService.getItem(s);
                                if (cacheitem1.cached) {
                                    // A record marked saved whose file is gone, or whose cache is
                                    // disabled, loses the saved flag.
                                    if (!(cacheEnabled && activity.cachedFileExists(s))) {
                                        activity.audioCacheService.setItemFlag(s, false);
                                        changed = true;
                                    }
                                } else if (cacheitem1.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(s)) {
                                        activity.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem1.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem1.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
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
                                    // A current item that is neither playing nor paused keeps its
                                    // record as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(s, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem3 = activity.playlist.getItem(position);
                        if (audioItem3 != null) {
                            String s1 = audioItem3.uri;
                            if (activity.audioCacheService.hasItem(s1)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s1);
                                if (cacheitem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(s1)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(s1, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(s1)) {
                                        activity.audioCacheService.setItemFlag(s1, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean)obj;
            // Rows are redrawn only when the task was not cancelled and a record changed.
            if (!isCancelled() && boolean1 && activity.recyclerView != null) {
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

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Broadcasts from a service playing another playlist are ignored, so this screen never
            // shows another list's progress or title.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(s)) {
                String s1 = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string, so the service must always
                // send a PlaybackState name in this extra.
                switch (AudioService.PlaybackState.valueOf(s1)) {
                    case Preparing:
                        if (audioService != null) {
                            String s2 = audioService.getNowPlayingText();
                            setTrackTitle(s2);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(0);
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
                            currentTimeView.setVisibility(0);
                        }
                        // On stop the title is cleared, unless it already shows the "no track"
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(0);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the whole list, because rows show per-track playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(s)) {
                int position;
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which shows as "0:00".
                    position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String dynamicText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track". A non-empty text that arrives after
                // playback stopped is blanked, unless the title already reads "no track".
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

            // The track-changed action is received but has no handling here; only the error action
            // updates the title.
            if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(s)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(s)) {
                String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useLoaded = false;
            if("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field playlist is replaced: the service may take the new list
                // only if it has none, or holds the same list this activity was showing.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoaded = true;
                }

                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist loaded = Radio93384_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Order matters: the service list is synced first, so the adapter and the
                    // saved file reflect the service's current index and state.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    // A service holding another playlist keeps it; only this activity's view
                    // switches to the loaded list.
                    if(useLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // After a reload while paused, the blinking of the elapsed time is restarted,
                    // because the old view's state is not carried over.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

                return;
            }

            if("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources;
                // the expand broadcast then supplies the list.
                expandPlaylist();
                return;
            }

            if("com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same rule as for a loaded list: the service is only handed the expanded list
                // if it has none or holds the same list.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoaded = true;
                }

                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                Playlist expanded = Radio93384_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if(useLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when no expanded playlist is available, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
                return;
            }

            // Only the error broadcast is acted on here; a saved notice falls through with nothing
            // to do.
            if(!"com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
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
