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
 * Rows forward taps and long-presses to this activity through the adapter's ItemClickListener and
 * ContextMenuListener. View.OnClickListener serves the play, pause and stop buttons wired in
 * onCreate, plus the other control ids that onClick checks.
 */
public class Radio93451 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so all instances of this screen share one checker; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Stays -1 until onCreate resolves it through ThemeColors. Both share paths fall back to a
     * text built from its color name when they have nothing better.
     */
    int accentColor = -1;
    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, and -1 for
     * none. requestPermissions also receives it as the request code, which is how
     * onRequestPermissionsResult maps the answer back to a RingtoneManager type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the pending sound request, -1 for none. onActivityResult resumes the
     * request only when both pending fields are set.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no-track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share line for one item. A title gets its non-empty album, artist and year
     * appended in that order inside parentheses, separated by commas, and remote items also get a
     * space and their uri. Without a title the uri alone is used. For title Song, artist Band and
     * year 1999 the text is Song (Band, 1999). The result always goes through the listening_to
     * format, so null input yields that format around an empty text.
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The opening parenthesis is added only when at least one detail exists, so a bare
                // title such as Song stays as it is.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";

                    if (hasAlbum)
                    {
                        title = title + album;

                        if (hasArtist)
                            title = title + ", " + artist;

                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;

                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The uri is appended after the closing parenthesis, so a remote item reads Song
                // (Band) followed by a space and its address.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title = title + " ";

                    title = title + audioItem.uri;
                }

                text = title;
            }
            else
            {
                // With no title the uri stands in, and a null or empty uri leaves the text empty.
                title = audioItem.uri;
                if (title != null && title.length() > 0)
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound, reached after write-settings access. It records the request
     * and, if external-storage write access is missing, asks for it, first through a rationale
     * dialog when the system says one should be shown; the sound type doubles as the permission
     * request code. With access already granted, it calls setAsSound at once and clears the
     * pending request. Types other than 1, 2 or 3 do nothing except clear the request.
     */
    private void requestSetSound(int soundType, int trackIndex)
    {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored type as the request code. It equals
                                    // soundType here because the fields were set on entry, so
                                    // onRequestPermissionsResult receives 1, 2 or 3.
                                    ActivityCompat.requestPermissions(Radio93451.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining ends the whole request, so a later settings return
                                    // or permission result finds nothing pending.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back or a tap outside the dialog counts as declining.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else
            {
                // No rationale is needed, so the system prompt appears directly, and its answer
                // arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // The case values match the numbers onContextItemSelected passes in and
            // onRequestPermissionsResult decodes.
            switch (soundType)
            {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Hands one track to SetRingtoneService. The checks run in order, and each failure shows a
     * toast and stops: external storage must be mounted, a playlist must exist, the index must be
     * valid, the track must not be a live stream, and a ringtone needs a phone. The service
     * receives the item, the playlist folder and the RingtoneManager type as extras.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                // An out-of-range index becomes null instead of reaching getItem, and ends in the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null)
                {
                    // A live stream is refused, and the toast names the requested sound type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds pass on any
                    // device. isPhone also counts a missing TelephonyManager as a phone.
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks Radio93451_PlaylistManager to read the playlist stored in Radio93451_playlist.json,
     * with maxAgeMillis passed as the age extra. onCreate passes one day, or 0 while track info is
     * involved, and onRestart passes one day. The receiver registered in onStart handles the
     * manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and the latter falls back to
     * expanding from resources.
     */
    private void startLoadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93451.PlaylistManager.action.LOAD", null, this, Radio93451_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93451_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, kept across
     * recreation through the instance state, and cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last badHtml value reported by a stream metadata fetch. isDifferentFromLastHtml compares it
     * with a stream's uri, and a match makes onPrepareDialog show empty stream info without
     * fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Final step of the track-info flow. The task listeners and the asset-failure path call it
     * with the item and whatever metadata came back. It clears the task, then, through uiHandler,
     * removes the progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose
     * onPrepareDialog copies those fields into the view.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo, final AudioItem tags)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastString = "";

                    // Stream details are built only for real metadata. A null value or the very
                    // object returned by ShoutcastInfo.empty() leaves the stream section blank, so
                    // onPrepareDialog hides it.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        // With a song title, the heading becomes the item title, a blank line and
                        // then the song title; otherwise it is just the item title.
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the platform line separator: online or offline
                        // (chosen by a non-zero status), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastString =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                      getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                                      getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                                      getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                      getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year come from a file's tags, else are cleared, so
                    // onPrepareDialog hides those rows for this result.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A fresh result starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // ===============================================================================================
    // User Interface
    // ===============================================================================================

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        // The same listener serves OK and Cancel, so callers tell them apart by the which
        // argument. The cancel listener covers back and outside taps, which trigger neither
        // button.
        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Radio93451.this);
        android.support.v7.app.AlertDialog dlg =
                dlgBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create();
        dlg.show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only while the service is playing this
     * screen's playlist; play shows otherwise, including while another playlist plays. Button
     * lookups are lazy and cached in the fields, and a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri counts as not different,
     * so it takes the no-fetch path in onPrepareDialog.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Write-settings step of setting a sound, used when the app may not change system settings.
     * After the user agrees, it opens the system screen for this package. onActivityResult then
     * sees REQUEST_CODE_WRITE_SETTINGS and, if access was granted, continues with requestSetSound
     * using the stored type and track.
     */
    private void requestWriteSettings(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * One Toast is created lazily and reused, so quick repeated taps on shuffle or repeat replace
     * its text instead of queueing new toasts. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color for the control icons, title and time. It starts at a fixed value and applyThemeColor
     * replaces it.
     */
    private int textColor = 0xDFFFFFFF;
    private int themeAccentColor = textColor;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBindRequested
     * stops onStart and playTrack from binding a second time while a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These three flags decide which set-sound entries onCreateContextMenu adds and
     * onContextItemSelected accepts; here all three start false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuEnabled gates the per-track share entry; shareActionVisible decides whether
     * onCreateOptionsMenu keeps the share action in the bar.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved with
     * the instance state, and onPrepareDialog refuses to fill the dialog without it.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the blink: each blinkTimer tick shows the time view when this is true, hides it
     * when false, then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Bound to the thread that constructs the activity. showTrackInfo and onPrepareDialog post
     * dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    private Playlist playlist;
    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack extra of a fresh launch, -1 when none. It is cleared once the
     * service and the playlist are both present to act on it.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays need expanding through the manager. It decides whether onCreate
     * loads, onRestart refreshes and onStop saves through the manager, or whether the playlist is
     * built directly.
     */
    private boolean playlistExpandable;
    /**
     * Start track 0 when the screen opens. It is set only on a fresh launch that is not from a
     * notification, and is cleared after the first chance to use it.
     */
    private boolean autoPlayOnStart;
    private CacheSession cacheSession;
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu entry whose expanded action view shows loading. It is null until the menu is built, and
     * whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while an animation has been requested but the menu item does not exist yet;
     * onCreateOptionsMenu starts it then. It is saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * Recolors the controls. A value of -1 takes the primary color of the toolbar theme attribute,
     * and if that attribute does not resolve, textColor keeps its previous value; any other color
     * is used as given. onCreate passes -1, and onToolbarSwatchReady passes the swatch title
     * color. The accent is then read from the toolbar theme, with textColor as fallback.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        themeAccentColor = textColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), textColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but paints it entirely in textColor.
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    // ===============================================================================================
    // Audio playback
    // ===============================================================================================

    private AudioService audioService;
    /**
     * Set by cacheConnection. Context-menu actions fall back to start-service intents when it is
     * null, and CacheSyncTask does nothing without it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes the position once per tick and re-posts itself one second later only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00. It posts on the seek bar when one exists, otherwise on the time view.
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
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    isTimeDisplayEnabled();

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Fixed feature switches for this screen. The false from isAudioCacheEnabled is the value
     * onServiceConnected passes to the service's setAutoPlay.
     */
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isAudioCacheEnabled()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object; a null from it leaves
            // audioService null, and the steps below check for that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();

            // Reopening the screen while this playlist is paused resumes the blinking time at
            // once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty playlist from another screen is left untouched, so its playback
                // continues. Only a missing or empty service playlist is replaced with this
                // screen's playlist, in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Our playlist is the same - but is it the SAME playlist? It might have changed
                        // off-screen. We'll use the one from the service.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }

                isAudioCacheEnabled();

                // A track index from the launching intent has priority over the plain
                // start-on-open flag. Both are cleared so a later rebind does not start playback
                // again. As in the adapter refresh, auto-play starts only when the player is
                // stopped, or paused on another playlist.
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        // The platform calls this when the connection is lost, not after unbindService; onStop
        // clears serviceBound in the normal case.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache file is selected before mergeAndDelete is called with this screen's own
            // cache file name.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93451_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache session belongs to this binding, so it is dropped when the binding is
            // lost.
            cacheSession = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * Reconciles cache records with files and player state off the UI thread. For each playlist
     * item that has a record: a DOWNLOADED item not flagged as cached gets the flag if its file
     * exists, or goes back to NONE otherwise; a flagged item whose file is gone loses the flag;
     * with auto-download on, a QUEUED downloadable non-stream starts downloading; a PLAYING or
     * STREAMING mark on any track other than the current one becomes STOPPED. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio93451 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // With caching off, every existence check below is false, so flagged items lose
                // their flag. For example, cached true and useCache false give exists false and
                // then setItemFlag(url, false).
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistIsLoaded = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), and both current-track branches also require
                    // playlistIsLoaded.
                    AudioItem nowPlayingItem = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = currentPlaylist.size();
                    // Checked before every item, so cancel(true) from onStop ends the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;
                        boolean isCurrentTrack = item.isSameAs(nowPlayingItem);

                        if (activity.audioCacheService.hasItem(itemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                            if (cacheItem.cached == false)
                            {
                                // File doesn't say it's cached. Does it have a file?
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The record's path only has to be non-empty; the file
                                    // actually tested is the path the service returns for the url.
                                    boolean exists = useCache && activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(itemUrl)).exists();
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                            else
                            {
                                boolean exists = useCache && activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(itemUrl)).exists();

                                if (!exists)
                                {
                                    // NOT in cache system. No longer cached.
                                    activity.audioCacheService.setItemFlag(itemUrl, false);

                                    dataChanged = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            if (allowDownloads && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && item.type.isLiveStream() == false)
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Only the current track of a loaded playlist may keep a playing
                                // or streaming mark, so stale marks from an earlier track or
                                // playlist are reset.
                                if (!playlistIsLoaded || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // This sits outside the hasItem check, so setItemStatus is called for the
                        // current track whether or not it had a record, with STREAMING, PLAYING or
                        // PAUSED taken from the service.
                        if (playlistIsLoaded && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                dataChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Check the cache status of every item in this playlist.
                    int count = currentPlaylist.size();
                    // Without a bound player, only the file reconciliation runs; status marks and
                    // queued downloads are left as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;

                        if (activity.audioCacheService.hasItem(itemUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                            if (cacheItem.cached == false)
                            {
                                // File doesn't say it's cached. Does it have a file?
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = useCache && activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(itemUrl)).exists();
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                            else
                            {
                                boolean exists = useCache && activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(itemUrl)).exists();
                                if (!exists)
                                {
                                    // NOT in cache system. No longer cached.
                                    activity.audioCacheService.setItemFlag(itemUrl, false);

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because this AsyncTask is untyped; onPostExecute casts it back, and true means
            // at least one row changed.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            Boolean dataChanged = (Boolean)resultObject;

            // A cancelled task skips the redraw even if it changed records.
            if (!isCancelled() && dataChanged.booleanValue() && activity.recyclerView != null)
            {
                // Data changed. Notify adapter.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAudioCacheEnabled();
        }
    }

    /**
     * The time view is found once and kept; unlike trackTitleView and seekBar, onStop leaves it
     * set.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Selects and starts one track. The playlist's current index moves first, so the list reflects
     * the choice even without a service. The item comes from the adapter, and only when it exists
     * and the service is known is the playlist handed over with auto-play off and a play intent
     * carrying TRACK_INDEX sent. recyclerView must already be set, as it is after onCreate.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which writes the title only
            // when that field is null, show the new now-playing text.
            trackTitleView = null;

            if (serviceBound)
            {
                updatePlaybackUi();
            }
            else
            {
                // Not bound yet, so the play intent doubles as the bind intent; onServiceConnected
                // refreshes the UI once the connection arrives.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Brings the title, time, progress loop and buttons in line with the service, but only while
     * it plays this screen's playlist; otherwise the controls stay as they are. The title is
     * written only when trackTitleView is null, which playTrack and onStop arrange.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPos = audioService.getPosition();
                setCurrentTime(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

                // Starts the once-a-second position loop, which then keeps itself going while
                // playback lasts. A pending one is removed first, so only one loop runs.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Views found lazily. onStop clears trackTitleView and seekBar so they are looked up again
     * after the next start.
     */
    private TextView currentTimeView, trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Records the text in statusText even when the view is missing, so it survives in the instance
     * state and drives the Stopped and now-playing checks.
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
     * Contents of the info dialog, kept in fields rather than only in the view, so
     * onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog. Null
     * or empty sections are hidden.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only RINGTONE, NOTIFICATION and
     * ALARM are accepted, and anything else throws IllegalArgumentException, so callers pass only
     * those three.
     */
    private String getRingtoneTypeName(int type)
    {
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

        return getString(resId);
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
     * Turns the player's local broadcasts into UI changes. Every broadcast is ignored unless the
     * service is on this screen's playlist, so another screen's playback leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                int streamStatusMap = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the sender must use
                // a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                // Preparing shows the pause button early, ends any blink and resets the display to
                // 0:00 before playback begins.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    // Playing restarts the position loop, and updatePlaybackUi refreshes the title
                    // if its view was cleared.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused keeps the last position on screen and makes it blink until another
                    // state stops the timer.
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                case Stopped:
                    // The seek bar is looked up here too, because onStop cleared the field.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && currentTimeView != null)
                    {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked on stop unless it already shows the no-track text, so
                    // that placeholder stays. For example, Song (Band) becomes empty, but the
                    // no-track message remains.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows, so the adapter's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0 and is shown as that time.
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    isTimeDisplayEnabled();
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text that arrives while the
                // service is stopped is turned into empty, unless the title currently shows the
                // no-track string.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errMsg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's playlist, keep the
     * current repeat and shuffle modes, pass the playlist to the service and the adapter, and
     * refresh the controls; LOADED also saves it back. NOT_LOADED falls back to expanding from
     * resources. EXPANDED, or an ERROR_EXPANDING status, ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Ensure music controls are on the correct playlist.
                boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getLoopMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // Both modes and changePlaylist are read before the field changes, because
                // getLoopMode and the isSameAs test look at the old playlist. The new playlist
                // itself comes from a static on the manager, not from the broadcast, and null
                // leaves everything unchanged.
                Playlist managerPlaylist = Radio93451_PlaylistManager.getPlaylist();

                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh, so the service's current track index and
                    // playback state are copied into the new playlist before the list shows it.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter(); // This loads the starting position.
                    savePlaylist(); // Ensure cached playlist is up to date with the latest shuffle and loop mode.

                    // changePlaylist makes the service take the new playlist even when
                    // updateServicePlaylist returned early, as long as the service had no playlist
                    // or one the same as the old one.
                    if (changePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();

                    // A paused player on this playlist blinks again after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }

                    isAudioCacheEnabled();
                }
            }
            else if ("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file could not be read, so the playlist is rebuilt from the resource
                // arrays through loadPlaylistFromResources, which also starts the refresh
                // animation.
                loadPlaylistFromResources();
            }
            else if ("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Ensure music controls are on the correct playlist.
                boolean changePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getLoopMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist managerPlaylist = Radio93451_PlaylistManager.getPlaylist();

                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter(); // This loads the starting position.

                    // No savePlaylist here: the expand request already set SAVE_AFTER_EXPANDING.
                    if (changePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAudioCacheEnabled();
                }

                // Runs even when the manager has no playlist, so the animation never outlives an
                // expansion reply.
                stopRefreshAnimation();
            }
            else if ("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // an expand error needs handling, to end the animation; load and save errors
                    // leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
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

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is still there.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // When the service already holds a playlist that does not match, the new one is handed
            // over only if it isSameAs the service's, and the current track carries over. The
            // service's index is kept when its item is the service's current item; otherwise the
            // current item is looked up in the new list, by item first and then by uri. For
            // example, index -1 with the playing uri at position 5 of the new list sets index 5.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // At both call sites the field playlist already refers to newPlaylist, because the
                // receiver assigns it before calling.
                if (!servicePlaylist.matches(playlist))
                {
                    // A different playlist keeps playing in the service, untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in the new list is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The state is copied whether or not the index moved, so savePlaybackState later
                // stores the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist in the list. It creates the adapter on first use, with this
     * activity as click and context-menu listener, or swaps the playlist in; it then scrolls to
     * the saved first row and runs any pending auto-play. Auto-play runs only when the service is
     * stopped or paused on another playlist, so it never interrupts this screen's own playback.
     * autoPlayOnStart is cleared only once a service was present to decide.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, Radio93451.this, Radio93451.this, playlist, R.layout.audio_list_row_radio93451);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0); // Last list index - may be beyond boundaries of list.
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // A launch track takes priority over autoPlayOnStart, as in onServiceConnected; with
            // neither pending, the method returns early.
            if (autoPlayTrack >= 0)
            {
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist))
                    playTrack(0);
            }
            else
            {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Negative indices, such as the list's no-position value, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93451_activity_title);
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

    /**
     * Lowercases the activity type, giving radio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // ===============================================================================================
    // Preferences
    // ===============================================================================================

    private SharedPreferences getPlayerPreferences()
    {
        // Named preference file shared by name across activities; it holds REPEAT_MODE and
        // PLAYLIST_MODE. The list position and saved track live in this activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist's current mode, OFF when there is no playlist, so the repeat button moves on
     * from the mode in use.
     */
    private Playlist.RepeatMode getLoopMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a repeat mode to the service, this playlist and the stored REPEAT_MODE, then toasts
     * the message if there is one. Menu items pass null for a silent change, and the repeat button
     * passes the text of the new mode. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws for a stored name that is not a ShuffleMode constant. A stored value
        // takes priority over both playlists, so it persists across playlist reloads.
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Sets shuffle on this playlist and on the service's, which may be the same object, then
     * stores PLAYLIST_MODE so getPlaylistOrder returns it from then on.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode newShuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = newShuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newShuffleMode;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. refreshPlaylistAdapter scrolls back to
     * listIndex. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); // Save this so we can scroll to it on restore.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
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
     * The playlist travels through the manager's static setter before the SAVE intent starts; the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93451.PlaylistManager.action.SAVE", null, this, Radio93451_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93451_playlist.json");
        Radio93451_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a service and a playlist both exist and isSameAs matches. Button updates and
     * every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions have no such runtime check,
     * so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Counts a device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Play hands this screen's playlist to the service and plays its current index, or 0
            // without a playlist. Previous and next go to the service only when it plays this
            // playlist; otherwise they only move the highlighted row and redraw the list.
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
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
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks the move as user-driven, for the playlist's advance rules.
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
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two and shows the matching toast.
                Playlist.ShuffleMode currentShuffleMode = getPlaylistOrder();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getLoopMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a tap while
                // repeating one track switches to repeating all of them.
                switch (repeatMode)
                {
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
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the menu from radio_list_options_menu. Share is either forced into the action bar
     * with its icon or removed. The refresh item is kept only when needRefreshAction is true, and
     * if startRefreshAnimation ran before the menu existed, the pending animation starts now.
     * refreshMenuItem links the two and is null when there is no refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data)
    {
        // Return from the system write-settings screen. With access now granted and a request
        // pending, requestSetSound continues with the storage step; otherwise the pending request
        // is dropped. Other request codes reach only the superclass.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    requestSetSound(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the sound types used by requestSetSound. An empty grant array, as
        // after an interrupted request, or a denial does nothing. pendingPermissionTrack is read
        // before the fields are cleared at the end, which happens for every code, including codes
        // passed to the superclass.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;

        // Stores the current scroll row, then re-expands from resources; PlaylistManagerReceiver's
        // EXPANDED branch picks up the result.
        case R.id.refresh:
            savePlaybackState();
            loadPlaylistFromResources();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        // Repeat entries are handled only when a playlist exists; without one they fall through to
        // the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;

        // The shuffle entries break instead of returning, so after the change the item also
        // reaches super.onOptionsItemSelected.
        case R.id.shuffle_mode_off:
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Prefers the service's now-playing text when the service has a track, skipping the
        // no-track placeholder, and adds the uri of a remote current item. Without a service
        // track, it describes the playlist's current item. When the text is still empty, it is
        // built from the color name of accentColor.
        case R.id.share:
        {
            String shareText = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = describeNowPlaying(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            return true;
        }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it to
     * Radio93451_playlist.json afterwards. A playlist shell with path, expand mode, current
     * shuffle mode and repeat OFF is built first and placed in the manager through its static
     * setter. The local variable shadows the field, so this screen's playlist stays unchanged
     * until PLAYLIST_EXPANDED is handled.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93451_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93451/radio_playlist_461289_504518_93451";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();
        Radio93451_PlaylistManager.setPlaylist(playlist);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93451_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93451_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93451_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93451_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93451_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped by the EXPANDED branch or an ERROR_EXPANDING status in PlaylistManagerReceiver,
        // and by onStop.
        startRefreshAnimation();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's item id is the track index and its group id is the action;
        // onContextItemSelected decodes both. An invalid index adds no entries, and the info entry
        // needs a real item.
        if (playlist != null)
        {
            if (!playlist.isValidIndex(trackIndex))
                return;

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone, matching the check in setAsSound.
            if (ringtoneMenuEnabled && isPhone())
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Entries from this menu carry track indices of zero or more, so -1 goes straight to the
        // superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
        // Only remembers the item and shows the progress dialog; onPrepareDialog for
        // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
        case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE:
            if (!ringtoneMenuEnabled)
                break;

            // The write-settings step comes first when needed. The 1, 2 and 3 passed here equal
            // the group values and later serve as permission request codes.
            if (canWriteSettings())
                requestSetSound(1, itemId);
            else
                requestWriteSettings(1, itemId);

            return true;

        case AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
            if (!notificationMenuEnabled)
                break;

            if (canWriteSettings())
                requestSetSound(2, itemId);
            else
                requestWriteSettings(2, itemId);

            return true;

        case AUDIO_CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
            if (!alarmMenuEnabled)
                break;

            if (canWriteSettings())
                requestSetSound(3, itemId);
            else
                requestWriteSettings(3, itemId);

            return true;

        case AUDIO_CONTEXT_MENU_GROUP_SHARE:
        {
            if (!shareMenuEnabled)
                break;

            Intent shareIntent = null;
            int errorMsgResId = 0;

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null)
                {
                    // The same builder as the options-menu share, but always for the long-pressed
                    // track rather than the playing one.
                    String shareText = describeNowPlaying(audioItem);
                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                else
                {
                    errorMsgResId = R.string.error_could_not_get_selected_item;
                }
            }
            else
            {
                errorMsgResId = R.string.error_no_playlist;
            }

            if (shareIntent != null)
            {
                startActivity(shareIntent);
                return true;
            }
            else
            {
                Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG).show();
            }

            break;
        }

        case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable())
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // Builds a PendingIntent that plays this track in AudioService after the
                        // download, carrying the track index, player type, playlist id, manager
                        // action prefix, title, and a nested PendingIntent that loads
                        // Radio93451_playlist.json. Each PendingIntent takes its own
                        // RequestCodes.next() value, because extras are not part of PendingIntent
                        // matching and flag 0 would otherwise return an existing one with its old
                        // extras.
                        int downloadRequestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent;
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        int item_index = itemId;

                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", item_index);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93451_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);

                        Intent loadIntent = Radio93451_PlaylistManager.createLoadIntent(this, "Radio93451_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                                              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        autoPlayIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound, the download starts through it;
                                // otherwise a DOWNLOAD intent carrying the same uri and auto-play
                                // PendingIntent starts the service.
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                // Streams and non-downloadable items are skipped without a message, and the
                // handler still returns true at the end.
                if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(audioItem.uri);
                        return true;
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;

        case AUDIO_CONTEXT_MENU_GROUP_PLAY:
        case AUDIO_CONTEXT_MENU_GROUP_STREAM:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
            // Acts only on the row the service is currently playing from this playlist; any other
            // row is consumed without effect.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case AUDIO_CONTEXT_MENU_GROUP_STOP:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case AUDIO_CONTEXT_MENU_GROUP_RESET:
            if (audioService != null && playlist != null)
            {
                // Resets the saved progress of the row's url to 0, stopping the row first if it is
                // the one playing. The list is redrawn only when something was reset.
                boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                boolean okay = false;

                if (playingThisTrack)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);

                    okay = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
                    okay = true;
                }

                if (okay)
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

        case AUDIO_CONTEXT_MENU_GROUP_DELETE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    // With the cache service bound, the cached file is deleted directly; otherwise
                    // a DELETE intent with the uri starts the service.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Cases that break end here and count as handled, so they do not reach the superclass.
        return true;
    }

    private Toast toast = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93451_activity_title);

        // The radio_controls layout is inflated into the music_controls stub; NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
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

        // playTrack and the receivers call recyclerView.getAdapter() directly, so audio_main must
        // contain this view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);

        // Restores the fields onSaveInstanceState wrote; the keys must match there exactly,
        // LastBad7Html included.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Only a fresh launch honors AutoPlayTrack; after recreation it is -1, so a rotation
            // never restarts playback. A launch with the fromNotification extra does not start
            // track 0.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is busy, no new request is sent. On a fresh launch the refresh action
        // appears if the arrays are expandable, and the animation resumes if an expansion is
        // running; the running job's reply reaches the receiver registered in onStart.
        if (Radio93451_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93451_track_types, R.array.Radio93451_track_files);
            }

            if (Radio93451_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93451_track_types, R.array.Radio93451_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload the playlist if it is older than one day, unless track info is being shown.
                startLoadPlaylist(!showingTrackInfo && trackInfoItem == null ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable arrays become a playlist here without the manager and are shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93451/radio_playlist_461289_504518_93451";

                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio93451_track_files, R.array.Radio93451_track_titles,
                              R.array.Radio93451_track_descriptions, R.array.Radio93451_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        }

        // Volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved at every pause, so refresh and restore use the latest row and track.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is in progress, so a restored progress
        // dialog can restart it.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view, so a rotation reopens the dialog at the
        // same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status re-expands from resources,
        // and a SAVED status reloads the file with the one-day age limit; other statuses send
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio93451_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                loadPlaylistFromResources();
            else if (status == PlaylistStatus.SAVED)
                startLoadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound at most once per start, because playTrack may already have
        // asked; the START action and player type ride on the bind intent.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so there is one registration per start.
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Uses whichever audioService is already known; onServiceConnected repeats this once the
        // bind completes.
        updatePlaybackUi();
    }

    /**
     * Expanding the refresh item's action view shows the loading state. When the item does not
     * exist yet, refreshAnimating stays true so onCreateOptionsMenu can start it later; the flag
     * is also saved with the instance state.
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        refreshAnimating = pending;
    }

    /**
     * Collapses the loading view if the item exists, and always drops any pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids; the first three equal the sound type numbers requestSetSound
     * receives.
     */
    static final int AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    static final int AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    static final int AUDIO_CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
    static final int AUDIO_CONTEXT_MENU_GROUP_STREAM = 15;
    static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    static final int AUDIO_CONTEXT_MENU_GROUP_RESET = 18;
    static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio93451_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws for a connection that is not bound, so the player is unbound only
        // after a completed bind; the cache connection is unbound every time, matching the bind in
        // every onStart.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The loop restarts through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Forces fresh view lookups after the next start, and makes updatePlaybackUi rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running metadata fetch and drops the item and service references before the
        // superclass finishes.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        // -1 means no background color, so the controls keep theirs. The title color is always
        // passed on, and -1 there makes applyThemeColor use the toolbar theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // =========================================================================
    // DIALOG MANAGEMENT
    // =========================================================================

    private View trackInfoView;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: each is built once here and filled by onPrepareDialog before every
        // show. The info view is kept in trackInfoView for that filling and for the scroll offset
        // saved on rotation. OK and cancel both end showingTrackInfo.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            return builder.setIcon(R.drawable.ic_note_dark).setView(trackInfoView)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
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
                          }).create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            // Cancelling the wait stops the fetch and removes the dialog, so the next request
            // creates a fresh one. With no task running, the cancel only dismisses it.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dlg;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // Nothing is filled unless showTrackInfo has produced content and the view exists.
            if (!showingTrackInfo || trackInfoView == null)
                break;

            TextView textView;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty title shows the track_has_no_title string instead.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text together when its field is non-empty, and hides all three
            // otherwise. For example, a file with no year tag shows no year row.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a post, so it runs after the text is laid
                    // out; only the description branch restores it.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            break;
        }
        case DIALOG_GETTING_TRACK_INFO:
        {
            // Starts the fetch for the item chosen in the context menu, or for one restored from
            // the instance state.
            final AudioItem item = trackInfoItem;

            // With no item, the dialog is removed through a post rather than during preparation.
            if (item == null)
            {
                if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                break;
            }

            // Streams fetch status-page metadata unless their uri matches the last bad HTML value;
            // in that case empty stream info is shown at once.
            if (item.type.isLiveStream())
            {
                if (isDifferentFromLastHtml(item.uri))
                {
                    trackInfoItem = item;
                    StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(final ShoutcastInfo info, final String badHtml)
                        {
                            // A non-null badHtml is remembered, so a later request for a stream
                            // whose uri equals it skips the fetch.
                            if (badHtml != null) {
                                lastBadHtml = badHtml;
                            }
                            showTrackInfo(item, info, null);
                        }
                    };

                    StreamMetadataTask task = new StreamMetadataTask(listener);

                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                }
            }
            else
            {
                // Files have no status page, so the listener always passes empty stream info
                // together with the tags it read.
                trackInfoItem = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoLoaded(final AudioItem tags)
                    {
                        // Files have no status page: the item's own title and description are shown,
                        // with the tags' artist, album and year.
                        final ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(item, info, tags);
                    }
                };

                // Asset files are opened from the app's assets, with the playlist folder as a
                // prefix: folder music and uri a.mp3 open music/a.mp3. Other files go to
                // StreamInfoTask by uri.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try
                    {
                        String URL = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            URL = folder + "/" + URL;
                        AssetFileDescriptor afd = getAssets().openFd(URL);
                        task.execute(afd);
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still appears, with the item's
                        // own title and description and no tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null)
                            uiHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                                }
                            });
                    }
                }
                else
                {
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
            break;
        }
        }
    }
}
