/*
 * Runs a radio station list screen. It shows a playlist of audio items in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and drives both through method
 * calls and start-service intents. The playlist arrives asynchronously from
 * Radio93398_PlaylistManager: that service is started with LOAD, EXPAND or SAVE intents, the
 * playlist itself passes through its static current-playlist slot, and the service reports back
 * with local broadcasts that PlaylistManagerReceiver turns into list and service updates. Playback
 * state flows the other way through AudioServiceReceiver, which updates the title, the time text,
 * the play and pause buttons, and a blink timer that runs while paused. Context-menu choices carry
 * the row position as the item id and the action as the group id. They lead to sharing, a track
 * info dialog filled by background tasks, cache downloads, or setting a sound after the
 * write-settings and storage permission steps.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateContextMenu with
 * list positions.
 */
public class Radio93398 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
    {
    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance of the screen; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set when playbackConnection connects and cleared in onDestroy. The bind completes
	 * asynchronously after onStart, so nearly every playback action checks this for null first and
	 * does nothing while it is unset.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection once the bind completes. While it is null, the download and delete
     * actions fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop, so a running sync doesn't carry on after the screen is
     * hidden.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The toolbar swatch color
    private int swatchColor;

    // The accent color
    int accentColor = -1;

    /**
     * Content view of the track info dialog (id 2). It is inflated in onCreateDialog, filled by
     * onPrepareDialog, and read by onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved across restarts and reapplied
     * by onPrepareDialog, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text the track info dialog shows. showTrackInfo sets them, and they
     * are saved and restored as instance state so the dialog can be rebuilt with the same content
     * after a restart.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. It is non-null from the track info menu choice until
     * showTrackInfo or a failure clears it, and it is saved under GettingTrackInfo so a restart
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog, or onDestroy, can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Sound code (1 ringtone, 2 notification, 3 alarm) and list position of a request waiting on a
     * permission answer; -1 means nothing is pending. The same code doubles as the runtime
     * permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Last text given to setTrackTitle. It is saved as instance state and compared with the
     * no_track string to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Set from the stream metadata callback and compared with a stream URI by isNewBadHtml; when
     * the two are equal, no metadata fetch is started for that stream.
     */
    volatile String lastBadPageHtml;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * True once a bind to AudioService has been requested, so onStart doesn't bind a second time
     * while an earlier bind is still connecting.
     */
    private boolean serviceBinding = false;
    private boolean retainingInstance;
    /**
     * Set on a fresh start that didn't come from a notification. It is cleared after the first
     * chance to auto-play, which comes in onServiceConnected or in updateList, whichever first
     * finds both the playlist and the service.
     */
    private boolean autoPlayFirstTrack;
    private boolean serviceBound = false;
    private boolean ringtoneAllowed = false;
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation that was asked for before the options menu existed.
     * onCreateOptionsMenu starts the animation once it has found refreshItem, and the flag is
     * saved across restarts.
     */
    private boolean startProgressWhenReady;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    private boolean notificationAllowed = false;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra on a fresh start, or -1. It
	 * takes precedence over autoPlayFirstTrack and is used up once, the same way.
	 */
	private int autoPlayTrack = -1;
    private CacheSession cacheSession;

	/**
	 * Built along with the activity, so posted runnables run on the UI thread that created it.
	 * showTrackInfo and the dialog failure paths post through it.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when a rebuilt menu
     * drops it; both animation methods check it before use.
     */
    private MenuItem refreshItem;
    private int displayRotation = -1; // Display rotation at last check

	/**
	 * Only looked up in the Stopped broadcast case. While it is null, position updates go to the
	 * time text alone.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
	/**
	 * Makes the elapsed time blink while playback is paused. Each tick applies blinkVisible and
	 * then flips it, so starting from false the first tick hides the text, the next shows it, and
	 * so on. AudioServiceReceiver starts it on Paused and stops it on Preparing, Playing and
	 * Stopped, each time forcing the text back to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
			@Override
            public void run()
            {
				if (timeCurrentView != null)
				{
					if (blinkVisible)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

    /**
     * Builds the share text for an item. A titled item gives its title, then whichever of album,
     * artist and year are non-empty in parentheses, then, for a remote item, a space and its URI.
     * For title Song, album Hits and artist Band it gives Song (Hits, Band). The result is passed
     * through the listening_to format string.
     */
    private String buildListeningText(AudioItem item)
        {
        String listening = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                listening = item.title;
                // Each part counts only when it is non-null and non-empty. The separators depend
                // on which earlier part is present, so no leading comma appears: artist alone
                // gives Song (Band), and album with no artist or year gives Song (Hits).
                boolean alb = item.album != null && item.album.length() > 0;
                boolean art = item.artist != null && item.artist.length() > 0;
                boolean year = item.year != null && item.year.length() > 0;
                if (alb || art || year)
                {
                    listening += " (";
                    if (alb)
                    {
                        listening += item.album;
                        listening += art ? ", " + item.artist : "";
                        listening += year ? ", " + item.year : "";
                    }
                    else if (art)
                    {
                        listening += item.artist;
                        listening += year ? ", " + item.year : "";
                    }
                    else
                    {
                        listening += year ? item.year : "";
                    }
                    listening += ")";
                }
	            if (item.isRemote())
	            {
	                if (listening.length() > 0)
                        listening += " ";
	                listening += item.uri;
	            }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // An untitled item falls back to its URI alone; with neither, the format string
                // gets an empty string.
                listening = item.uri;
            }
        }
        return getString(R.string.listening_to, listening);
        }

    /**
     * Storage step of setting a ringtone, notification or alarm sound. If WRITE_EXTERNAL_STORAGE
     * is already granted (checkSelfPermission returns 0, PERMISSION_GRANTED), the code 1, 2 or 3
     * is mapped to its RingtoneManager type and setItemAsSound runs at once. Otherwise the request
     * is recorded in pendingType and pendingIndex and the permission is asked for, with the code
     * as the request code, so onRequestPermissionsResult can resume the same action.
     */
    private void setSoundWithPermission(int soundType, int index)
        {
        pendingType = soundType;
        pendingIndex = index;
        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != 0)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // With a rationale due, the permission is requested only after the user presses
                // OK; Cancel, back or any other button clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                            {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio93398.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            }
                        },
                    new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public void onCancel(DialogInterface dialog)
                            {
                            // User cancelled the dialog
                            pendingType = -1;
                            pendingIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
                // soundType is the request code that we will check in the callback.
            }
        }
        else
        {
            switch (soundType)
            {
            case 1:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            // ignore default
            }
            // The action finished here, so nothing is left pending for the permission callbacks.
            pendingType = -1;
            pendingIndex = -1;
        }
        }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. maxAge is
     * passed along in milliseconds; onRestart and a normal onCreate pass 86400000, which is one
     * day (24 × 60 × 60 × 1000).
     */
    private void loadPlaylist(long maxAge)
        {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93398.PlaylistManager.action.LOAD",
                null, this, Radio93398_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93398_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
        }

    /**
     * Last step of the track info flow, called by a task callback or directly with
     * ShoutcastInfo.empty(). It clears the pending fields at once, so a restart won't fetch again.
     * Then, on the handler, it closes the progress dialog (3), fills the track fields and opens
     * the info dialog (2), whose onPrepareDialog copies those fields into its views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
        {
        // Finished getting track info
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    // Hide the progress dialog, if necessary
                    removeDialog(3);
                    // Set the track info shown by the track info dialog
                    String trackInfo;
                    // The reference check against the empty sentinel tells a real metadata result
                    // from the no-data case. With metadata, the title gains the current song: item
                    // Station with song Tune gives Station, a blank line, then Tune. The status
                    // block lists the online state, listener counts and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        final String lineSep = System.getProperty("line.separator");
                        trackTitle = info.getSongTitle().length() > 0 ?
                            item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        trackInfo = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackInfo = "";
                    }
                    trackShoutcast = trackInfo;
                    // Artist, album and year are the item's own: a file's tags, none for a stream
                    trackArtist = item.artist;
                    trackAlbum = item.album;
                    trackYear = item.year;
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the dialog
                    showDialog(2);
                    isNewBadHtml(item.uri);
                    }
                });
        }
        }

    /**
     * Returns true when url is non-null and differs from lastBadPageHtml, so a null url always
     * gives false.
     */
    private boolean isNewBadHtml(String url)
        {
        return url != null && !url.equals(lastBadPageHtml);
        }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a touch outside the dialog goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
        {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
        }

    /**
     * Shows pause only while playback is reported and the service holds this screen's playlist;
     * otherwise play shows. For example, isPlaying true with the service on another playlist still
     * shows play. The buttons are looked up lazily because they come from the inflated controls
     * stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
        {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
        }

    /**
     * Write-settings step, used when the app can't write system settings. After the user confirms,
     * it opens the system settings screen for this package with request code 50, and
     * onActivityResult resumes the pending sound if the permission was given. Cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int index)
        {
        pendingType = soundType;
        pendingIndex = index;
        // We do not have write settings permission; ask for it        
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int which)
                    {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelled the dialog
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    
                    case DialogInterface.BUTTON_POSITIVE:
                        // User pressed OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, 50);
                        break;
                    
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                    }
                },
            new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    // User cancelled the dialog
                    pendingType = -1;
                    pendingIndex = -1;
                    }
                });
        }

    /**
     * Reuses one Toast, so a quick run of messages such as repeated shuffle or repeat toggles
     * updates the same toast instead of queuing several. Null and empty messages are ignored.
     */
    private void showToast(String msg)
        {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
        }

    /**
     * Colours the playback controls. A textColor of -1 means none was given: the toolbar theme's
     * primary colour is used when the toolbar_theme attribute resolves, and the previous textColor
     * is kept when it doesn't. tintColor starts as textColor and is replaced by the theme's accent
     * colour when the theme resolves.
     */
    private void applyColors(int textColor)
        {
        // Get the toolbar text color
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            this.textColor = textColor;
        }
        // Get the tint color for ImageButtons
        tintColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.textColor);
        }
        // Apply the text color to the widgets under the toolbar
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(this.textColor);
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(this.textColor);
        img = (ImageView) findViewById(R.id.stop);
        if (img != null)
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

	/**
	 * Final checks before handing off: external storage must be mounted, a playlist must be
	 * loaded, the index must give an item, the item must not be a live stream, and a ringtone also
	 * needs the device to report a phone radio. Each failed check shows a long toast and stops. On
	 * success, SetRingtoneService is started with the item, the playlist's folder and the
	 * RingtoneManager type.
	 */
	private void setItemAsSound(int index, int soundType)
        {
        // Check that external storage is available; if it is not, just quit
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // Get the audio item for the index
        if (playlist == null)
        {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An index outside the playlist leaves item null and ends in the could-not-get-item toast.
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
        if (item != null)
        {
            if (item.type.isLiveStream())
            {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
                return;
            }
            // Ringtones are only set on devices that report a phone radio
            if (!isWifiOnlyDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }
            // The file is written by a service
            Intent intent = new Intent(this, SetRingtoneService.class);
            // Need the selected audio item
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
            // Also the shared folder, if appropriate
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            // Also we need the type being set
            intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        }

    private void setTimeText(String text)
        {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
        }

	/**
	 * Starts playback of the row at index. It moves the playlist cursor, gives the service this
	 * playlist with auto-play off, and sends the play action with the index. Nothing is sent if
	 * the adapter has no item at that position or the service isn't connected yet. The item is
	 * taken from the adapter, so index is a list position.
	 */
	private void playTrack(int index)
        {
		if (playlist != null)
            playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(index);
        if (item != null && audioService != null)
        {
			// Set playlist and player type
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
			// Start playing the track with a play intent to the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(intent);
            // Make sure the current track title and time remaining show
            trackTitleView = null;
            // If the service isn't bound yet, binding with the same play intent lets
            // onServiceConnected bring the UI up to date; when it is already bound, the UI is
            // refreshed here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
        }

	/**
	 * Keeps the text in statusText even when the view isn't found, so onSaveInstanceState can save
	 * it and onCreate can show it again.
	 */
	private void setTrackTitle(String title)
        {
		statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int soundType)
        {
        int resId;
        switch (soundType)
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
        }

    /**
     * Always gives radio_event: the lower-cased Radio followed by _event.
     */
    private static String getEventName()
        {
        return "Radio".toLowerCase() + "_event";
        }

    /**
     * Connection for the AudioService binds made by onStart and playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
        {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
            {
            // The service is reached through the binder's serviceRef field rather than through
            // methods on the binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
            updatePlaybackUi();
            // Adjust blinking
            if (audioService != null)
            {
                // After onStop has stopped the blinker, a service still paused on this playlist
                // needs the blink started again on reconnect.
                if (isPlayingPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        if (blinker != null) blinker.start();
                }
            }
            // Make sure that the loaded playlist is either pushed down to the service if the
            // service doesn't have one, or else pulled up from the service if the service is
            // playing the same playlist 
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the loaded list is pushed down with
                // auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance means that cursor moves and shuffle and
                    // repeat changes made here act on the list the service plays.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
                // See whether we need to auto-play: only a stopped service, or one paused on
                // another playlist, is started
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playingPlaylist);
                // autoPlayTrack wins over autoPlayFirstTrack. Both are cleared whether or not
                // playback started, so neither is tried again later by updateList.
                if (autoPlayTrack >= 0)
                    {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    }
                else if (autoPlayFirstTrack)
                    {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayFirstTrack = false;
                    }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
            {
			// Android calls this when the service is lost unexpectedly, not on unbindService; only
			// the bound flag is cleared here.
			serviceBound = false;
		}
        };

    /**
     * Bound in onStart and unbound in onStop, once for each period the screen is visible.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
            {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93398_cache.dat");
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            cacheBound = false;
            cacheSession = null;
            }
        };

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek
     * bar, when there is one, and to the time text, then reposts itself on whichever view it used.
     * A position of -1 shows 0:00. Once the service stops playing, the chain ends until
     * updatePlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            if (audioService != null)
                {
                if (seekBar != null)
                    {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                        }
                    else
                        {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                        }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                    }
                else
                    {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        setTimeText(TimeFormatter.format(progress));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        };

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander's
     * settings travel through setCurrentPlaylist rather than as extras, while the resource ids and
     * the file name go in the intent. The result comes back as a PLAYLIST_EXPANDED broadcast, or
     * an ERROR one, and either stops the refresh animation started here.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93398.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93398_PlaylistManager.class);
        // Make a playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93398/radio_playlist_461289_504518_93398";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Default to current mode
        expander.shuffleMode = getPlaylistMode();
        // Repeat always starts OFF for a rebuilt list, while shuffle follows the saved mode
        // through getPlaylistMode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93398_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93398_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93398_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93398_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93398_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93398_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
        }

    /**
     * Shows the current playlist. It creates the adapter on first use or gives the existing one
     * the new playlist, scrolls back to the saved listIndex, then gives any pending auto-play its
     * chance. The auto-play rule matches onServiceConnected: only a stopped service, or one paused
     * on another playlist, is started.
     */
    private void updateList()
        {
        // Make sure the RecyclerView has been allocated before trying to use it
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio93398));
        }
        else
        {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restore the RecyclerView scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
            {
            // Check for auto-play
            if (autoPlayTrack >= 0)
                {
                // Check whether we are updating the currently playing playlist
			    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    {
                    playTrack(autoPlayTrack);
                    }
                autoPlayTrack = -1;
                }
            else if (autoPlayFirstTrack)
                {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    {
                    playTrack(0);
                    }
                }
            else
                {
                // No auto-play is pending, so there is nothing to clear.
                return;
                }
            autoPlayFirstTrack = false;
            }
        }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, kept apart from getPreferences, which holds this
     * screen's list position and playback state.
     */
    private SharedPreferences getAudioPreferences()
        {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
        }

	/**
	 * Picks the shuffle mode in this order: the saved PLAYLIST_MODE preference, then the loaded
	 * playlist's mode, then the service's, then SEQUENTIAL. A saved name that isn't a ShuffleMode
	 * constant makes valueOf throw IllegalArgumentException. The playlist's mode is returned as it
	 * is, even if null.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
        {
        Playlist.ShuffleMode mode = null;
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null)
        {
			if (playlist != null)
				return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

    /**
     * Records the first fully visible row, plus the playlist's playback state and current index.
     * It runs from onPause and before a refresh, so updateList can scroll back later; commit
     * writes synchronously.
     */
    private void saveListState()
        {
		if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0; // No views on screen
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
            {
				SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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
     * Returns true when the service holds a playlist that isSameAs this one, whether or not it is
     * playing at that moment; without a service or a playlist it returns false.
     */
    private boolean isPlayingPlaylist()
        {
        boolean playing = false;
        if (audioService != null && playlist != null)
            {
            Playlist serviceList = audioService.getPlaylist();
            playing = playlist.isSameAs(serviceList);
            }
        return playing;
        }

    /**
     * Before API 23 (M) there is no runtime check for this setting, so it returns true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
        {
        boolean canSettings = true;
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M)
            canSettings = Settings.System.canWrite(this);
        return canSettings;
        }

    private boolean isWifiOnlyDevice()
        {
        // True unless the device reports that it has no phone radio
        TelephonyManager telephonyManager = (TelephonyManager)  getSystemService(TELEPHONY_SERVICE);
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        }

    /**
     * Expands the refresh action view as a progress indicator. Before onCreateOptionsMenu has
     * found refreshItem, it only sets startProgressWhenReady, which that method acts on.
     */
    private void startRefreshAnimation()
        {
        if (refreshItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
            }
        }

    /**
     * Also clears the deferred flag, so a menu built later doesn't start an animation for a load
     * that has already finished.
     */
    private void stopRefreshAnimation()
        {
        if (refreshItem != null)
            {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
        startProgressWhenReady = false;
        }

    /**
     * Brings the title, time text and buttons in line with the service, but only when the service
     * holds this playlist; with another playlist in the service the controls are left as they are.
     * The title is set only when trackTitleView is null, which is how playTrack and onStop force a
     * refresh. While playing, it restarts progressRunnable and removes any queued copy first, so
     * repeated calls don't stack copies on the time view.
     */
    private void updatePlaybackUi()
        {
        if (audioService == null)
            return;
        // Make sure that the current track title and time remaining show
        if (isPlayingPlaylist())
            {
            if (audioService.hasCurrentTrack())
                {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeText = position != -1 ?
                        TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying() && timeCurrentView != null)
                    {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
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
     * Writes the current playlist to the JSON file through the manager service, handing the
     * playlist over through setCurrentPlaylist; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93398.PlaylistManager.action.SAVE", null, this,
                Radio93398_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93398_playlist.json");
        Radio93398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    // Carries the service's playback state over to a newly loaded playlist and hands it to the service
    private void syncWithService(Playlist newPlaylist)
        {
        if (audioService != null && newPlaylist != null)
            {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
                {
                Playlist.prepare();
                // When the service's list doesn't match the one shown, the new list takes over
                // only if it isSameAs the service's list; otherwise the method returns and the
                // service keeps its own playlist.
                if (!servicePlaylist.matches(playlist))
                    {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's current index is trusted only if the item there is the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first with indexOf and then by URI. For example, a current item whose URI
                    // sits at position 5 of the new list moves the cursor to 5; an index not found
                    // stays -1 and the cursor is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                            {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        else
                            {
                            index = -1;
                            }
                        }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                    }
                // The new list always takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
                }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
            }
        }

    //========================== AudioListAdapter.ItemClickListener interface ==========================

    @Override
    public void onItemClick(int index)
        {
        // Negative positions are ignored; any other tap plays that row through playTrack.
        if (index < 0)
            return;
        playTrack(index);
        String event = getEventName();
        String title = getActivityTitleForAnalytics();
        }

    //======================= end AudioListAdapter.ItemClickListener interface =========================

	//===================== AudioListAdapter.ContextMenuListener interface =====================

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
        {
        // Make sure we know the current playlist
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        // Builds the long-press menu. Each entry's item id is the row position and its group id
        // the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
        // onContextItemSelected decodes. Only track info needs a non-null item. The sound entries
        // depend on their Allowed flags: ringtoneAllowed, notificationAllowed and alarmAllowed
        // start false, and shareAllowed starts true.
        AudioItem item = playlist.getItem(position);
        if (item != null)
            {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        else
            {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        // The ringtone entry also needs isWifiOnlyDevice, which is true unless the device reports
        // no phone radio; setItemAsSound checks this again.
        if (ringtoneAllowed && isWifiOnlyDevice())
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

	//=================== end AudioListAdapter.ContextMenuListener interface ===================

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Radio93398_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Radio";
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode isn't read; canWriteSettings is asked again, and on success the flow moves on to
     * the storage step, but only while a sound is still pending. Every code, handled or not, also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        switch (requestCode)
        {
        case 50:
            // Activity result from WRITE_SETTINGS permission request
            if (canWriteSettings())
            {
                // Proceed with the pending sound
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            }
            else
            {
                // User didn't agree to let the writing of settings
                pendingType = -1;
                pendingIndex = -1;
            }            
            break;

        default:
            // ignore default
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Routes the control buttons by view id. Play, pause and stop go to the service as intents
     * whenever it is connected. Prev and next go to the service only when it holds this playlist;
     * otherwise they just move this playlist's cursor so the list shows the new current row.
     */
    @Override
    public void onClick(View view)
        {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
            {
            if (audioService != null)
                {
                // Play always hands this playlist to the service first, so the service plays this
                // list even if it held another. The index is the playlist's current one, or 0 with
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                                        null, this, audioService.getClass());
                intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                String event = getEventName();
                String title = getActivityTitleForAnalytics();
                }
            }
        else if (id == R.id.pause)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
                }
            }
        else if (id == R.id.stop)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
                }
            }
        else if (id == R.id.prev)
            {
            if (isPlayingPlaylist())
                {
                // Play the previous track
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
                }
            else
                {
                // Update the playlist, but don't start playback
                if (playlist != null)
                    {
                    // previous() and advance(MANUAL) move only the cursor; the notify lets the
                    // rows redraw around the new current entry.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
        else if (id == R.id.next)
            {
            if (isPlayingPlaylist())
                {
                // Play the next track
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
                }
            else
                {
                // Update the playlist, but don't start playback
                if (playlist != null)
                    {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
        else if (id == R.id.indicator_shuffle)
            {
            // Toggle the shuffle mode
            {
            // getPlaylistMode prefers the saved preference, so the toggle flips the mode that was
            // last saved, not only what the playlist holds.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            }
        else if (id == R.id.indicator_repeat)
            {
            // Toggle the repeat mode
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
            // Each press steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
            // playlist the current mode counts as OFF, so the first press sets ONE_TRACK on the
            // service and in the preferences.
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            // ignore default
            }
            }
        }

	/**
	 * Decodes the long-press choices: the item id is the list position and the group id the
	 * action. Groups 1 to 3 act only when their Allowed flag is set, going to
	 * setSoundWithPermission when settings can be written and to requestWriteSettingsPermission
	 * otherwise. Every known group returns true even when it does nothing, so the superclass sees
	 * only unknown groups and items with id -1.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
        {
		int position = item.getItemId();
		// See whether we have a context item selection
		if (position == -1)
			return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group)
            {
            case 1:     // 1 is Ringtone, if Write Settings for the application is enabled
                if (ringtoneAllowed)
                    {
                    if (canWriteSettings())
                        {
                        setSoundWithPermission(1, position);
                        }
                    else
                        {
                        requestWriteSettingsPermission(1, position);
                        }
                    }
                return true;
                
            case 2:     // 2 is Notification sound, if Write Settings is enabled
                if (notificationAllowed)
                    {
                    if (canWriteSettings())
                        {
                        setSoundWithPermission(2, position);
                        }
                    else
                        {
                        requestWriteSettingsPermission(2, position);
                        }
                    }
                return true;
                
            case 3:     // 3 is Alarm sound, if Write Settings is enabled
                if (alarmAllowed)
                    {
                    if (canWriteSettings())
                        {
                        setSoundWithPermission(3, position);
                        }
                    else
                        {
                        requestWriteSettingsPermission(3, position);
                        }
                    }
                return true;

            case 4:     // Share
                if (shareAllowed)
                    {
                	// Create an intent, then pop the chooser
                	Intent shareIntent = null;
                	// The share text comes from buildListeningText and goes out as a plain
                	// ACTION_SEND of text/plain; a missing item or playlist ends in a toast with
                	// nothing sent.
                	AudioItem audioItem = null;
                    if (playlist != null)
                        {
                        audioItem = playlist.getItem(position);
	                	if (audioItem != null)
	                		{
		                    String listening = buildListeningText(audioItem);
		                    if (listening.length() == 0)
	                            listening = getString(R.string.listening_to,
	                                    ThemeColors.getColorName(this, accentColor));
	                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	                        shareIntent.setType("text/plain");
	                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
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
                    if (shareIntent != null)
                    	{
                        startActivity(shareIntent);
                    	}
                    }
                return true;
                
            case 6: // Track info
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
                        audioItem.type.isLiveStream();
                        // Show the progress dialog, which starts fetching the info
                        pendingItem = audioItem;
                        showDialog(3);
                        }
                    }
                return true;
                
            case 11:
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that aren't live
                    // streams; for other rows the choice does nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                        // Construct a pending intent to play the track, if possible
                        int autoPlayRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String audiobookTitle = audioItem.title;
                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio93398_PlaylistManager.getActionPrefix());
                        if (audiobookTitle != null && !audiobookTitle.isEmpty())
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", audiobookTitle);
                        // Add a pending intent for loading the playlist if necessary
                        Intent loadIntent = Radio93398_PlaylistManager
                                .createLoadIntent(this, "Radio93398_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            autoPlayRequestCode, playIntent, 0);
                        if (pendingIntent == null)
                            {
                            // Unable to get pending intent
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                            }
                        // Start the caching and ask that it pin the result
                        if (cacheService != null)
                            {
                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                        else
                            {
                            // Without a bound cache service, the same download goes as an intent
                            // with AUTOPLAY true and the play PendingIntent attached.
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                            }
                        String event = getEventName();
                        String title = getActivityTitleForAnalytics();
                        }
                    }
                return true;
                
            case 12:
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
	                    // Live streams and items that aren't downloadable are skipped, but the
	                    // choice still counts as handled.
	                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
	                        return true; // ignore
	                    if (cacheService != null)
                            {
                            cacheService.downloadFile(audioItem.uri);
                            }
                        else
                            {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(intent);
                            }
                        }
                    }
                return true;
            
            case 13:
                // Cancelling needs the bound service; there is no intent fallback, so with no
                // service bound the choice does nothing.
                if (playlist != null && cacheService != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
	                    cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                return true;
            
            case 14: // Listen from start
            case 15: // Listen
                {
                playTrack(position); // position == index in playlist
                String event = getEventName();
                String title = getActivityTitleForAnalytics();
                }
                return true;
            
            case 16: // Pause
                if (audioService != null && playlist != null)
                    {
	                // Pause and stop act only on the row that is current in the playlist the
	                // service holds; on any other row they do nothing.
	                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
	                    playlist.isCurrentIndex(position);
                    if (isPlayingPlaylist)
                        {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        }
                    }
                return true;
            
            case 17: // Stop
                if (audioService != null && playlist != null)
                    {
	                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
	                    playlist.isCurrentIndex(position);
                    if (isPlayingPlaylist)
                        {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        }
                    }
                return true;
            
            case 18: // Rewind
                if (audioService != null && playlist != null)
                    {
                    // Rewind resets the saved position to 0. On the current row of the service's
                    // playlist it also stops playback first; on other rows it needs the cache
                    // service. The list is refreshed only when one of these happened.
                    boolean playerActive = false;
	                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
	                    playlist.isCurrentIndex(position);
                    if (isPlayingPlaylist)
                        {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        // Update the saved position
	                    if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUrl(position), 0);
                        playerActive = true;
                        }
                    else if (cacheService != null)
	                    {
                        // Update the saved position
                        cacheService.setItemProgress(playlist.getUrl(position), 0);
                        playerActive = true;
	                    }
                	// Update the items in the RecyclerView
                    if (playerActive)
                    	{
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                return true;
            
            case 19: // Delete file
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
	                    if (cacheService != null)
                            {
                            // Deletion follows the same pattern as downloading: a direct call when
                            // the cache service is bound, a DELETE intent otherwise.
                            cacheService.deleteCachedFile(audioItem.uri);
                            }
                        else
                            {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", 
                                        null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            }
                        }
                    }
                return true;
            }
        return super.onContextItemSelected(item);
        }

    /**
     * Sets up the screen and decides how the playlist arrives. The controls come from a ViewStub,
     * instance state restores the track info and refresh flags, and the launching intent sets
     * auto-play only on a fresh start. If the manager service is idle, an expandable playlist is
     * loaded from its saved file and any other playlist is built directly from the resource
     * arrays; if the manager is busy, the screen waits for its broadcast.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set the toolbar title, if appropriate
        setToolbarTitle(R.string.Radio93398_activity_title);
        
		// Add the playback control and set the appropriate button listeners
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                {
                stub.setVisibility(View.GONE);
                }
            }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Optimize for fixed-size RecyclerView
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        // Pick the current theme's accent color
        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);

        // Restore the instance state
        boolean gettingTrackInfo = false;
        // A dialog that is shown, or an info fetch still pending, counts as gettingTrackInfo,
        // which changes the load's maxAge below.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        // See whether we are being activated from a notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
            {
            // On a restart with saved state, the intent's auto-play is ignored, so the track isn't
            // started a second time.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        // Neither a restart nor a launch from a notification auto-plays the first track.
        autoPlayFirstTrack = savedInstanceState == null && !fromNotification;

        // See whether we can load
        if (!Radio93398_PlaylistManager.isLoadingOrExpanding(this))
            {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93398_track_types, R.array.Radio93398_track_files);
            if (playlistExpandable)
                {
                // Have some cached; load if appropriate
                needRefreshAction = true;
                // Update the playlist in the background if it's more than a day old
                long maxAge = !showingTrackInfo && !gettingTrackInfo 
                    ? 86400000L : 0L;
                // maxAge is normally one day (86400000 ms), and 0 when the track info dialog is
                // shown or its fetch is pending.
                loadPlaylist(maxAge);
                }
            else {
                    // Make a playlist
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Radio93398/radio_playlist_461289_504518_93398";
                    Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                            R.array.Radio93398_track_files,
                            R.array.Radio93398_track_titles,
                            R.array.Radio93398_track_descriptions,
                            R.array.Radio93398_track_types);
                    resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    // Default to current mode
                    resourceExpander.shuffleMode = getPlaylistMode();
                    resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                    resourceExpander.ownerClassName = getClass().getName();
                    // A playlist that can't be expanded is built in place, with no manager round
                    // trip, so the list fills at once.
                    playlist = resourceExpander.build();
                    updateList();
            }
        }
        else
        {
            // The manager is already busy with this playlist. The refresh flags are read from the
            // resources only on a fresh start, since a restart restored them above, and the
            // animation resumes if an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93398_track_types, R.array.Radio93398_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio93398_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
       
		// Set up to adjust volume for music.
        setVolumeControlStream(3);
        
		// If appropriate, enable the ad view and request an ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Get the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
		    displayRotation = display.getRotation();

        // Set the toolbar colors
        applyColors(-1);

		}

    /**
     * Dialog 2 is the track info dialog and 3 the progress dialog shown while the info is fetched.
     * The framework creates each once and calls onPrepareDialog every time it is shown, so their
     * content is set there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        int message;

        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_note_dark)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        // OK and cancel both clear showingTrackInfo, so a later
                        // onSaveInstanceState doesn't mark the dialog as showing and
                        // onPrepareDialog won't fill it.
                        showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        showingTrackInfo = false;
                        }
                    })
                .create();

        case 3:
            message = R.string.getting_track_info;
            // Indeterminate, since the info tasks report no progress to this dialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(message));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                @Override
                public void onCancel(DialogInterface dialog)
                    {
                    // Cancel the task
                    if (pendingTask != null)
                        {
                        // cancel(true) may interrupt the running fetch, and dropping pendingItem
                        // as well means no info dialog follows. Without a task the dialog just
                        // closes.
                        pendingTask.cancel(true);
                        pendingTask = null;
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

    /**
     * Builds the options menu. The share item is pinned to the bar with its icon when shareVisible
     * is set and removed otherwise. The refresh item stays only when needRefreshAction is set, and
     * it is kept in refreshItem for the animation methods.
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
        if (needRefreshAction)
            {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed gets its animation now.
            if (startProgressWhenReady)
                startRefreshAnimation();
            }
        else
            {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
            }
        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        }
    
    /**
     * Cancels any running info fetch and drops the pending item and the service reference;
     * bindings and receivers were already released in onStop.
     */
    @Override
	protected void onDestroy()
        {
        if (pendingTask != null)
            {
            pendingTask.cancel(true);
            pendingTask = null;
            }
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
		}
	
    /**
     * handled decides whether the superclass also gets the item. The shuffle items set handled to
     * false after acting, so they also go to the superclass, and the result is whatever the
     * superclass returns.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
        {
		boolean handled = true;
        switch (item.getItemId())
        {
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so updateList can scroll back once
            // the rebuilt list arrives.
            saveListState();
            expandPlaylist();
            String event = getEventName();
            String title = getActivityTitleForAnalytics();
            break;

        case R.id.share:
            String listening = "";
            // Prefers the service's now-playing text, skipping it when it equals the no_track
            // placeholder, and adds the URI for a remote current item. With no current track in
            // the service, the playlist's current item goes through buildListeningText. An empty
            // result falls back to a text built from the accent colour's name.
            if (audioService != null && audioService.hasCurrentTrack())
                {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
	                listening = getString(R.string.listening_to, nowPlayingText);
	            AudioItem currentItem = audioService.getCurrentItem();
	            if (currentItem != null && currentItem.isRemote())
	                {
	                if (listening.length() > 0)
                        listening += " ";
	            	listening += currentItem.uri;
	                }
                }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = playlist.getCurrentItem();
                listening = buildListeningText(currentItem);
            }
            if (listening.length() == 0)
                listening = getString(R.string.listening_to,
                        ThemeColors.getColorName(this, accentColor));
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
            startActivity(shareIntent);
            break;

        case R.id.stop:
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
                }
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
            {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
            }
        else
            {
            return true;
            }
		}
	
	/**
	 * The list position and playback state are written on every pause, so they are available after
	 * the screen returns or the process ends.
	 */
	@Override
    protected void onPause()
        {
		super.onPause();
		saveListState();
		retainingInstance = false;
		}

	/**
	 * Fills dialog 2 from the track fields and, for dialog 3, starts the fetch for pendingItem. In
	 * the info dialog each section (artist, album, year, stream status, description) shows its
	 * heading, divider and text only when its field is non-empty, and hides all three otherwise;
	 * the title falls back to track_has_no_title.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
		super.onPrepareDialog(id, dialog);
		switch (id)
        {
        case 2:
			{
	        // Nothing is filled when the dialog isn't marked as showing or its view hasn't been
	        // inflated.
	        if (!showingTrackInfo || trackInfoView == null)
                return;

			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null) 
				title.setText(trackTitle != null && trackTitle.length() > 0 ?
	                trackTitle : getString(R.string.track_has_no_title));

			View artistHead = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0)
				{
				if (artistHead != null)
                    artistHead.setVisibility(View.VISIBLE);
				if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
				if (artist != null)
					{
					artist.setText(trackArtist);
					artist.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (artistHead != null)
                    artistHead.setVisibility(View.GONE);
				if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
				if (artist != null)
                    artist.setVisibility(View.GONE);
				}

			View albumHead = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0)
				{
				if (albumHead != null)
                    albumHead.setVisibility(View.VISIBLE);
				if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
				if (album != null)
					{
					album.setText(trackAlbum);
					album.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (albumHead != null)
                    albumHead.setVisibility(View.GONE);
				if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
				if (album != null)
                    album.setVisibility(View.GONE);
				}

			View yearHead = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0)
				{
				if (yearHead != null)
                    yearHead.setVisibility(View.VISIBLE);
				if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
				if (year != null)
					{
					year.setText(trackYear);
					year.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (yearHead != null)
                    yearHead.setVisibility(View.GONE);
				if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
				if (year != null)
                    year.setVisibility(View.GONE);
				}

			View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
				if (shoutcastHead != null)
                    shoutcastHead.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcast != null)
					{
					shoutcast.setText(trackShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (shoutcastHead != null)
                    shoutcastHead.setVisibility(View.GONE);
				if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
				if (shoutcast != null)
                    shoutcast.setVisibility(View.GONE);
				}

			View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0)
				{
				if (descriptionHead != null)
                    descriptionHead.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
				if (description != null)
					{
					description.setText(trackDescription);
					description.setVisibility(View.VISIBLE);
	                // Set the scroll position to the last scroll position
	            	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		            if (scrollView != null)
		            	{
		            	// Posting delays the scroll until the new text has been laid out;
		            	// scrolling earlier could be limited by the dialog's old content height.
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
				if (descriptionHead != null)
                    descriptionHead.setVisibility(View.GONE);
				if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
				if (description != null)
                    description.setVisibility(View.GONE);
				}
			}
			break;

        case 3:
            {
            // With no item to fetch for, the progress dialog is closed through the handler, after
            // this prepare step returns, together with an error toast.
            if (pendingItem == null)
                {
                if (handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            // Hide the progress dialog if necessary
                            removeDialog(3);
                            Toast.makeText(Radio93398.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            else if (pendingItem.type.isLiveStream()) // Stream
                {
                // Streams go through StreamMetadataTask unless their URI equals lastBadPageHtml;
                // in that case the info dialog opens at once with only the item's own fields.
                if (isNewBadHtml(pendingItem.uri))
                    {
                    // The item is captured in a final local, so the callback shows the item this
                    // fetch was for.
                    final AudioItem item = pendingItem;
                    // Start the async task to read information
                    StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener()
                        {
                        @Override
                        public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
                            {
                            // A non-null badHtml is remembered in lastBadPageHtml; showTrackInfo
                            // runs either way.
                            if (badHtml != null)
                                {
                                lastBadPageHtml = badHtml;
                                }
                            showTrackInfo(item, info);
                            }
                        };
                    pendingItem = item; // Hang on to it
                    StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                    pendingTask = metadataTask;
                    metadataTask.execute(new String[] {item.uri});
                    }
                else
                    {
                    showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
            else
                {
                final AudioItem item = pendingItem; // Store item in case it is still here when the task completes
                pendingItem = item; // Hang on to it

                // Have callback post a dialog with the info on completion
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                    @Override
                    public void onTrackInfoLoaded(AudioItem details)
                        {
                        // Show the file's tags, with the item's description, and its title when
                        // the tags hold none
                        if (details != null)
                            {
                            if (details.title == null || details.title.length() == 0)
                                details.title = item.title;
                            details.description = item.description;
                            }
                        // With no details, the item itself is shown, with its own title, artist,
                        // album and year.
                        showTrackInfo(details != null ? details : item, ShoutcastInfo.empty());
                        }
                    };

                // Assets are opened here and read by AssetInfoTask; anything else is read remotely
                // by StreamInfoTask. An asset path gets the playlist folder in front: folder music
                // with uri a.mp3 opens music/a.mp3.
                if (item.isAsset()) // Asset content
                    {
                    // Start the async task to read information
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try
                        {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            {
                            fileName = folder + '/' + fileName;
                            }
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws, and the catch below reports the item as unreadable.
                        AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[] {descriptor});
                        }
                    catch (IOException e)
                        {
                        e.printStackTrace();
                        // Not able to read info without a descriptor
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            {
                            handler.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    // Hide the progress dialog if necessary
                                    removeDialog(3);
                                    Toast.makeText(Radio93398.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                else // Remote content
                    {
                    // Start the async task to read information
                    StreamInfoTask infoTask = new StreamInfoTask(callback);
                    pendingTask = infoTask;
                    infoTask.execute(new String[] {item.uri});
                    }
                }
            }
            break;

        }
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
        {
		return super.onPrepareOptionsMenu(menu);
		}

    /**
     * Resumes the storage step. Request codes 1, 2 and 3 are the sound codes from
     * setSoundWithPermission, and a first grant result of 0 (PERMISSION_GRANTED) calls
     * setItemAsSound for pendingIndex; a denial ends the action silently. The pending pair is
     * cleared afterwards, whatever the answer.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
        {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == 0)
                {
                // Proceed with the ringtone
                setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            break;

        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == 0)
                {
                // Proceed with the notification sound
                setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;

        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == 0)
                {
                // Proceed with the alarm sound
                setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            break;
        
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
        }

    /**
     * Coming back to a stopped screen checks the playlist again: an EXPANDED status expands again,
     * a SAVED one reloads from the file if it is more than a day old, and other statuses change
     * nothing. Playlists that can't be expanded skip all of this.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();
        if (playlistExpandable)
            {
	        AdManager.refresh();
	        // Expand or load as appropriate
	        PlaylistStatus status = Radio93398_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	            {
	            expandPlaylist();
	            }
	        else if (status == PlaylistStatus.SAVED)
	            {
	            // Update the playlist in the background if it's more than a day old
	            loadPlaylist(86400000L);
	            }
            }
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
		// Always call the superclass so it can restore the view hierarchy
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}
	
	/**
	 * Saves what onCreate reads back: the pending fetch item, the info dialog's state and text,
	 * the refresh flags and the status text. The scroll offset is read from the dialog only while
	 * it is showing; otherwise no offset is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
        {
		super.onSaveInstanceState(outState);
		// Save the instance state
        if (pendingItem != null)
		    outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadPageHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If we're showing the track info dialog, need to store the current scroll position
        if (showingTrackInfo && trackInfoView != null)
			{
        	final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            	{
            	trackInfoScrollY = trackInfoScrollView.getScrollY();
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            	}
			}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
		}
	
	/**
	 * Binds both services and registers the three local receivers each time the screen becomes
	 * visible, and onStop undoes each of these. The playback bind sends a START action and is
	 * skipped while a bind is already in place or pending.
	 */
	@Override
	protected void onStart()
        {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
            {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
	    // Register the AudioServiceReceiver
        if (audioServiceReceiver == null)
            {
	        IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null)
        		{
            	// LocalBroadcastManager delivers only broadcasts sent inside this app's process,
            	// which is where the services send their state.
            	broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        		}
            }
        // Register the RingtoneReceiver
        if (setRingtoneReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }
        // Register a PlaylistManagerReceiver
        if (playlistManagerReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
                }
            }
        // Make sure we're up-to-date with the player
        updatePlaybackUi();
		}
	
	/**
	 * Releases everything onStart set up, and saves the playlist unless the manager is already
	 * saving or expanding it.
	 */
	@Override
	protected void onStop()
        {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;
		// Save the current playlist unless the manager is already saving or expanding
        if (playlistExpandable && !Radio93398_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null)
            {
            cacheTask.cancel(true);
            cacheTask = null;
            }
        // Unbind the AudioService
        if (serviceBound)
            {
            // serviceBinding is cleared together with serviceBound, so the next onStart binds
            // again.
            unbindService(playbackConnection);
            serviceBound = false;
        	serviceBinding = false;
        	}
		// Unregister broadcast receivers
        if (audioServiceReceiver != null)
            {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        	}
        if (setRingtoneReceiver != null)
            {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
            }
        if (playlistManagerReceiver != null)
            {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            }
        // The progress updates and the paused blink stop with the screen; onStart's refresh and
        // the next service connection start them again.
        if (timeCurrentView != null)
            {
            timeCurrentView.removeCallbacks(progressRunnable);
            }
        if (blinker != null)
            {
            blinker.stop();
            }

		// Release references to potentially dead objects
        trackTitleView = null;
        seekBar = null;
        // Make sure the playlist is shown as not loading
		stopRefreshAnimation();
		}

	@Override
    protected boolean isDetailActivity()
        {
        return false;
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
     * A swatch colour of -1 means there is none: the controls' background is set only for a real
     * colour. The text colour is always applied, and -1 there again means it is taken from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor)
        {
        // Toolbar swatch colors are used by the playback controls
        if (toolbarSwatchColor != -1)
            {
            swatchColor = toolbarSwatchColor;
            // Set the background color for the playback controls
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
            }
        applyColors(textColor);
        }
    
    @Override
	protected void onUserLeaveHint()
        {
        }
        
    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Sets the mode on both this playlist and the service's playlist, which may be separate
     * instances, and saves it as PLAYLIST_MODE, which getPlaylistMode reads first. The toast
     * appears only for a non-empty message; the options menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
        {
        if (playlist != null)
            playlist.shuffleMode = playlistMode;
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
            serviceList.shuffleMode = playlistMode;
			
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
        {
			SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
        
		if (message != null && message.length() > 0)
			showToast(message);
		}

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
     * through the service's playlist. The options menu passes null messages, and the repeat toggle
     * passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
        {
        // Set the repeat mode on the service and the current playlist, if possible
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Update the saved repeat mode, too
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                }
            }
        // Show a summary of the current repeat mode as a toast if possible
        if (message != null && message.length() > 0)
            showToast(message);
        }

    //======================================= CacheSyncTask ========================================

    final class CacheSyncTask extends AsyncTask
        {
        /**
         * Activity whose playlist and services the task reads; it has to be set before the task
         * runs, since doInBackground reads through it.
         */
        Radio93398 activity;

        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final Object doInBackground(Object[] params)
            {
            // Reconciles each playlist item's cache entry with the files on disk and, when the
            // service is connected, with what the service is playing. It returns whether any entry
            // changed. Entries are looked up by the item's URI, and cancellation is checked before
            // each item.
            boolean result = false;
            // Update the UI to reflect the current cache state
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
                {
                boolean validDownloads = CacheSettings.isCacheEnabled();
                boolean downloading = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                    {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                        {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue; // ignore
                        String fileName = item.uri;
                        boolean currentFile = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(fileName))
                            {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            // A pinned entry is unpinned when caching is turned off, its path is
                            // empty, or its file is gone.
                            if (cacheItem.cached)
                                {
                                // Item is pinned: see if it still exists
                                boolean pinnedFileExists = validDownloads && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(fileName)).exists();
                                if (!pinnedFileExists)
                                    {
                                    activity.cacheService.setItemFlag(fileName, false);
                                    result = true;
                                    }
                                }
                            else
                                {
                                // Item is unpinned
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    // Item is only downloaded: see if the file still exists
                                    boolean unpinnedFileExists = validDownloads && cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(fileName)).exists();
                                    // A downloaded entry that isn't pinned becomes pinned if its
                                    // file exists and is set back to NONE if it doesn't; either
                                    // way it counts as a change.
                                    if (unpinnedFileExists)
                                        activity.cacheService.setItemFlag(fileName, true);
                                    else
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    result = true;
                                    }
                                }
                            // Queued entries are downloaded only while auto-download is on. An
                            // entry marked playing or streaming that isn't the service's current
                            // item is set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            // Download any queued items if allowed
                            if (downloading && state == CacheItem.CacheState.QUEUED)
                                {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !currentFile))
                                {
                                // Item is marked as playing, but this is not the current track in the current playlist
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                result = true;
                                }
                            }
                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the service's state; a stopped current item is left as it is.
                        if (samePlaylist && currentFile)
                            {
                            if (activity.audioService.isPlaying())
                                {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                result = true;
                                }
                            else if (activity.audioService.isPaused())
                                {
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                result = true;
                                }
                            }
                        }
                    }
                else
                    {
                    // Without a service, only the file checks run.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++)
                        {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue; // ignore
                        String fileName = item.uri;
                        if (activity.cacheService.hasItem(fileName))
                            {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.cached)
                                {
                                // Item is pinned: see if it still exists
                                boolean pinnedFileExists = validDownloads && cacheItem.filePath != null &&
                                    cacheItem.filePath.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(fileName)).exists();
                                if (!pinnedFileExists)
                                    {
                                    activity.cacheService.setItemFlag(fileName, false);
                                    result = true;
                                    }
                                }
                            else
                                {
                                // Item is unpinned
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    // Item is only downloaded: see if the file still exists
                                    boolean unpinnedFileExists = validDownloads && cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(fileName)).exists();
                                    if (unpinnedFileExists)
                                        activity.cacheService.setItemFlag(fileName, true);
                                    else
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else if (activity.playlist != null)
                {
                AudioCacheService cacheService = activity.cacheService;
                }
            return new Boolean(result);
            }
        
        @Override
        protected final void onPostExecute(Object result)
            {
            // Refreshes the list only when an entry changed and the task wasn't cancelled.
            boolean playlistChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && playlistChanged)
                {
        		// Update the items in the RecyclerView
        		if (activity.recyclerView != null)
                    {
    	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        
        }
    
    //=================================== Broadcast receiver ===============================

	public class AudioServiceReceiver extends BroadcastReceiver
        {
        
		/**
		 * Reacts to the service's local broadcasts only while the service holds this playlist;
		 * broadcasts while it holds another are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
            {
        	String stateName;
            String action = intent.getAction();
            if (isPlayingPlaylist())
                {
                if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
                    {
                    // Playback state changed
                    stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                    intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name, so a name that isn't a PlaybackState
                    // constant makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                        {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            // Pause is shown from Preparing on, before sound starts, and the time
                            // text is reset for the new track.
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null)
                                {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        case Playing:
                        	updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null)
                                {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            break;

                        case Paused:
                            // Ensure play is shown
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        
                        case Stopped:
                            // The seek bar is looked up here so it can be reset. The title is
                            // blanked only when it doesn't already show the no_track placeholder,
                            // which is left in place.
                            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Reset timer
                            if (blinker != null && timeCurrentView != null)
                                {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                                }
                        	// Update the track title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        default:
                            break;
                        }
                    // Every state change redraws the list, so the rows can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null)
	                    adapter.notifyDataSetChanged();
                    }
                else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
                    {
                    if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPosition);
                	setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));

                    }
                    }
                else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                    // An empty text becomes the no_track placeholder. While the service is
                    // stopped, a new text blanks the title instead, unless the title currently
                    // shows the placeholder.
                    String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    	{
                        text = getString(R.string.no_track);
        	            }
                    else if (audioService != null && 
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        	statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
	                    text = "";
    	                }
                    setTrackTitle(text);
                    }
                else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.pridetia.britishradio.broadcast.ERROR".equals(action))
                    {
                    // Error Playing track
                    String msg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                    // Only ERROR broadcasts reach this branch. The message replaces the title, and
                    // a null message leaves the title as it is.
                    if (msg != null)
                        {
                        setTrackTitle(msg);
                        }
                    }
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

    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
                }
            }
        
        }
    
	/**
	 * Applies the manager service's results. Loaded and expanded playlists replace the current one
	 * and are synced with the service, a failed load starts an expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
        {
		@Override
		public void onReceive(Context context, Intent intent)
            {
			String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // isPlaying is computed before playlist is replaced, so it compares the service's
                // list with the old one. It is true when the service has no playlist or holds the
                // same one, and then the new instance becomes the service's as well.
                boolean isPlaying = audioService != null && 
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Not a good idea to use the current shuffle state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio93398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                    {
                	// The new list gets repeat OFF and the saved shuffle mode. syncWithService
                	// then copies over the service's current index and state before the list and
                	// UI are refreshed.
                	playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    
    				updateList();
	                savePlaylist();
    				// Check whether the service is playing this playlist; if so, set the service's
    				// playlist to be the same instance as this one
    				if (isPlaying)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        }
					updatePlaybackUi();
                    // A service paused on this list resumes the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist())
                        {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            else if ("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // With no saved file to load, the list is rebuilt from resources; the animation
                // runs until PLAYLIST_EXPANDED or an expansion error arrives.
                expandPlaylist();
                }
            else if ("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // This is the same hand-over as PLAYLIST_LOADED, but the expanded list isn't saved
                // here, because expandPlaylist already asks the manager to save after expanding.
                boolean isPlaying = audioService != null && 
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Not a good idea to use the current shuffle state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio93398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                    {
                	playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    
    				updateList();
                    // Check whether the service is playing this playlist; if so, set the service's
    				// playlist to be the same instance as this one
    				if (isPlaying)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        }
                    }
                // The animation stops even if no playlist came back.
                stopRefreshAnimation();
                }
            else if ("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                // Save finished
                }
            else if ("com.pridetia.britishradio.Radio93398.PlaylistManager.broadcast.ERROR".equals(action))
                {
                // Only an expansion error changes the screen, by stopping the animation; load and
                // save errors are ignored here. valueOf throws on a status that isn't a
                // PlaylistStatus name.
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) 
                    {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                        {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                        }
                    }
                }
	        }
        }
	
    }
