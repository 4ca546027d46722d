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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so list rows, buttons and menus all end in the methods below.
 */
public class Radio93432 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; saved under
     * StatusText and compared with the no_track string to decide whether a stop or a new
     * now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; null before the first
     * bind completes, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound on every onStart through cacheConnection; the download and delete actions fall back to
     * starting the cache service with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Radio93432.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from the live ScrollView in onSaveInstanceState
     * and applied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text sections of the track info dialog, set by showTrackInfo and saved in instance state so
     * a recreated activity shows the same content; a null or empty section is hidden along with
     * its heading.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; set before showDialog(3),
     * cleared by the result and error paths, and saved as GettingTrackInfo so onCreate can tell a
     * fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track info dialog; cancelling the progress dialog or destroying the
     * activity cancels it with interrupt.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from the failed-fetch callbacks and read on the UI thread; volatile makes each write
     * visible across threads. Live-stream info is fetched only when the item's uri differs from
     * this value, and a successful fetch resets it to null.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays need expanding; when true the playlist comes from the
     * manager service, is saved in onStop, is reloaded or re-expanded in onRestart, and the
     * refresh action is shown.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; track 0 is then started
     * once, by whichever of updatePlaylistView or onServiceConnected first has both the playlist
     * and the service.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view shows loading; null until the options menu is
     * built and whenever the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before refreshItem exists, so onCreateOptionsMenu can
     * start the animation later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; onServiceConnected may replace it with the very instance the
     * service holds, so index and state changes made on one side are seen by the other.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate takes the theme accent color; its color name fills the share text when no
     * track text is available.
     */
    int defaultColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index remembered while a
     * permission dialog or the settings screen is up; -1 means nothing pending, and the dialogs'
     * cancel paths and the result handlers reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of creating another.
     */
    private Toast toast;
    /**
     * Tint for the control icons and texts, set by setThemeColor.
     */
    private int themeColor;
    private int accentColor;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
     * marks a bindService call still waiting, so onStart does not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Gate the set-as-sound and share context menu entries and their handlers; the instance
     * initializer enables only sharing.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShare;
    /**
     * Current phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the instance initializer on the thread that constructs the activity, so runnables
     * posted here from task callbacks run on the UI thread.
     */
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra on a fresh start, otherwise -1;
     * consumed once by updatePlaylistView or onServiceConnected.
     */
    private int autoPlayTrack;
    /**
     * Both defined in the instance initializer; playbackConnection adopts or feeds the service
     * playlist and runs auto-play, cacheConnection selects the cache file.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Toggles the time text between visible and invisible while playback is paused.
     */
    private BlinkTimer blinkTimer;
    /**
     * Once-per-second loop that refreshes seek bar and time while the service plays; it reposts
     * itself and stops reposting when playback stops.
     */
    private Runnable progressRunnable;

    /**
     * Builds share text for one item. With a title, the non-empty album, artist and year follow in
     * parentheses, comma-joined in that order, and a remote item then gets its uri after a space.
     * Example: title Song, album A, artist empty, year 1999, local item gives Song (A, 1999).
     * Without a title the uri alone is used, or an empty string when there is none. The result is
     * always wrapped in the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if(hasAlbum || hasArtist || hasShoutcast) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasShoutcast) {
                            title = title + ", " + shoutcast;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasShoutcast) {
                            title = title + ", " + shoutcast;
                        }
                    } else if(hasShoutcast) {
                        title = title + shoutcast;
                    }

                    title = title + ")";
                }

                // Remote items also carry their uri in the shared text; local items get only the
                // descriptive part.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second step of setting a sound, reached once write-settings access is confirmed. It stores
     * the request, and if storage write permission is not granted it either explains first in a
     * dialog or asks the system directly; the answer returns through onRequestPermissionsResult
     * with the same request code. With the permission already held it calls setSound at once.
     */
    private void requestSetAs(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; any
                        // other answer drops the pending request just like Cancel.
                        switch(which) {
                        case -2:
                            Radio93432.this.pendingRequestCode = -1;
                            Radio93432.this.pendingIndex = -1;
                            return;
                        case -1:
                            // Passes the stored request code, so onRequestPermissionsResult can
                            // map it back to the sound type.
                            ActivityCompat.requestPermissions(Radio93432.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio93432.this.pendingRequestCode);
                            return;
                        default:
                            Radio93432.this.pendingRequestCode = -1;
                            Radio93432.this.pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio93432.this.pendingRequestCode = -1;
                        Radio93432.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            // Request code 3 maps to sound type 4, because getSoundLabel throws for 3; codes 1 and
            // 2 pass through unchanged.
            switch(requestCode) {
            case 1:
                this.setSound(index, 1);
                break;
            case 2:
                this.setSound(index, 2);
                break;
            case 3:
                this.setSound(index, 4);
            }

            // Cleared here only on the direct path; the permission paths clear them in their own
            // callbacks.
            this.pendingRequestCode = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, forwarding maxAgeMillis
     * under the MAX_AGE_MILLISECS extra (86400000 ms, one day, from onCreate and onRestart, or 0).
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93432.PlaylistManager.action.LOAD", (Uri)null, this, Radio93432_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93432_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Runs on the UI thread through uiHandler, because the callers are task callbacks.
     * ShoutcastInfo.empty() or null gives a title-only dialog. Otherwise the status, listener and
     * bitrate lines fill the shoutcast section. Artist, album and year are always blanked for
     * streams.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final AudioItem tags) {
        // Cleared on the calling thread before posting, so a cancel of the progress dialog after
        // this point finds no task left to cancel.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                public final void run() {
                    // removeDialog rather than dismissDialog, so the next showDialog(3) rebuilds
                    // the progress dialog through onCreateDialog.
                    Radio93432.this.removeDialog(3);
                    String shoutcastText;
                    if(result != null && result != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio93432.this.infoTitle = item.title;
                        // A non-empty stream song title is appended after a blank line below the
                        // item title.
                        if(result.getSongTitle().length() > 0) {
                            Radio93432.this.infoTitle = Radio93432.this.infoTitle + lineSeparator + lineSeparator + result.getSongTitle();
                        }

                        // A nonzero status reads as online; the following lines give current and
                        // unique listeners, peak, maximum and bitrate.
                        String statusLine = Radio93432.this.getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcastText = statusLine + lineSeparator + Radio93432.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator + Radio93432.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + Radio93432.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + Radio93432.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        Radio93432.this.infoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio93432.this.infoShoutcast = shoutcastText;
                    Radio93432.this.infoArtist = tags != null ? tags.artist : "";
                    Radio93432.this.infoAlbum = tags != null ? tags.album : "";
                    Radio93432.this.infoYear = tags != null ? tags.year : "";
                    Radio93432.this.infoDescription = item.description;
                    // A fresh result opens at the top; only a recreated activity applies a saved
                    // offset.
                    Radio93432.this.infoScrollY = 0;
                    Radio93432.this.showingTrackInfo = true;
                    // showDialog(2) builds the dialog on first use, then onPrepareDialog copies
                    // the info fields into its views.
                    Radio93432.this.showDialog(2);
                    Radio93432.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which can be
     * different instances, and saves its name under PLAYLIST_MODE, the first source getShuffleMode
     * reads. commit writes synchronously, so the next read sees the new mode. A null or empty
     * message changes the mode without a toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode, except the service is updated through its setRepeatMode
     * method and the name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; Back or a
     * tap outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play or pause: pause only while playing and only when the service plays
     * this activity's playlist. Example: playing true while the service holds another screen's
     * playlist still shows play. The button views are looked up on first use and then kept.
     */
    private void updatePlayControls(boolean playing) {
        byte showPause = 0;
        if(playing && this.isPlayingPlaylist()) {
            showPause = 1;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False for a null url; otherwise true unless url equals the value stored by the last failed
     * stream fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step for setting a sound when canWriteSettings is false: after the explanation dialog,
     * OK opens the system write-settings screen for this app with request code 50.
     * onActivityResult then rechecks access and continues with requestSetAs.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                    Radio93432.this.pendingRequestCode = -1;
                    Radio93432.this.pendingIndex = -1;
                    return;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                    Radio93432.this.startActivityForResult(intent, 50);
                    return;
                default:
                    Radio93432.this.pendingRequestCode = -1;
                    Radio93432.this.pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio93432.this.pendingRequestCode = -1;
                Radio93432.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and then reused.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * color -1 means take the primary color from the toolbar theme; if that theme attribute does
     * not resolve, themeColor keeps its previous value. The accent falls back to themeColor. The
     * play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
     * replaces its color, and the title and time texts get the same color.
     */
    private void setThemeColor(int color) {
        if(color == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeAttr));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }

        this.accentColor = this.themeColor;
        int toolbarAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarAttr != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarAttr), this.themeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.themeColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and for ringtones a phone radio. The first failed check shows a long toast and
     * stops, naming the sound type where the message has room for it. Otherwise SetRingtoneService
     * receives the item, the playlist folder and soundType (1 ringtone, 2 notification, 4 alarm).
     */
    private void setSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if("mounted".equals(storageState)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundLabel(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundLabel(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and keeps it; does nothing if the layout has no such
     * view.
     */
    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Plays index on the service. The playlist's current index is set first; nothing more happens
     * unless the adapter has an item at index and the service reference exists. recyclerView must
     * already be set up, as onCreate does.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem selected = null;
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            selected = (AudioItem)adapter.getItem(index);
        }

        if(selected != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // As in the other hand-offs, player type 3 is set and the service's own auto-play is
            // turned off before the play intent is sent.
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes syncPlaybackUi rewrite the title from the
            // service's now-playing text, since it only does that while this reference is null.
            this.trackTitleView = null;
            // Not yet bound: bind with the same intent, and onServiceConnected syncs the UI;
            // already bound: sync now.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlaybackUi();
            }
        }

    }

    /**
     * statusText is stored even when the view is absent, so the text survives in saved state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; 3 and any
     * other value throw IllegalArgumentException.
     */
    private String getSoundLabel(int soundType) {
        int labelRes;
        switch(soundType) {
        case 1:
            labelRes = R.string.ringtone;
            break;
        case 2:
            labelRes = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        case 4:
            labelRes = R.string.alarm_sound;
        }

        return this.getString(labelRes);
    }

    /**
     * Builds the analytics event name radio_event from the activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. A playlist built by the expander, with the
     * asset path, shuffle mode from getShuffleMode and repeat OFF, is handed to the manager
     * through its static setter before the EXPAND intent goes out with the four array resource ids
     * and a request to save afterwards. The spinner started here is stopped by PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93432.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio93432_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93432/radio_playlist_461289_504518_93432";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expanded = expander.build();
        Radio93432_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93432_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93432_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93432_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93432_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93432_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist: the adapter is created on the first call and only given the new
     * playlist later. The list then scrolls to the listIndex saved by savePlaylistIndex, 0 if
     * none. With the service bound, a pending auto-play runs once, and the launch intent's track
     * takes priority over track 0.
     */
    private void updatePlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                AudioListAdapter newAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio93432);
                this.recyclerView.setAdapter(newAdapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences opens this activity's private file, separate from the file getPrefs
            // returns.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Parsed as isStopped() || (isPaused() && !samePlaylist): a stopped service
                    // gets the track, a paused one only if it was paused on another playlist, and
                    // a playing service is left alone.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // Cleared even when nothing was played, so the request cannot fire again on a
                    // later call.
                    this.autoPlayTrack = -1;
                } else {
                    // Nothing pending: stop here without touching the service.
                    if(!this.autoPlayFirst) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                // Reached after either branch, so playing a launch-intent track also rules out a
                // later play of track 0.
                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * Named preferences file holding the shuffle and repeat mode names written by setShuffleMode
     * and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, with 0 when the layout manager reports -1 because no row
     * is fully visible, plus the playlist's playback state and current index, to the activity's
     * own preferences. Called from onPause and before a refresh.
     */
    private void savePlaylistIndex() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when the service reference exists and holds a playlist isSameAs this one; most
     * service-driven UI updates are gated on it, so playback started from another screen does not
     * drive this one.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings is granted at install; from API 23
     * Settings.System.canWrite reports the per-app grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on a device without a
     * phone radio, does not. It hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(this.refreshItem != null) {
            pending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            pending = true;
        }

        this.startProgressWhenReady = pending;
    }

    /**
     * Also drops a pending start request, so a later menu build does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, only while it plays this playlist. The
     * title is rewritten only when the view reference is null, which playTrack and onStop arrange.
     * A position of -1 shows 0:00; while paused the time is shown but the progress loop is not
     * started.
     */
    private void syncPlaybackUi() {
        if(this.audioService != null && this.isPlayingPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String timeText = "0:00";
                if(position != -1) {
                    timeText = TimeFormatter.format(position);
                }

                this.setTimeText(timeText);
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Starts the one-second progress loop while playing. A pending tick is removed
                    // first, so calling this again does not add another loop.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            boolean playing = this.audioService.isPlaying();
            this.updatePlayControls(playing);
        }

    }

    /**
     * The intent names only the file; the playlist itself reaches the manager through the static
     * setter, which is called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93432.PlaylistManager.action.SAVE", (Uri)null, this, Radio93432_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93432_playlist.json");
        Radio93432_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFileExisting(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service's playlist
     * matches the activity field, which both callers have already set to newPlaylist, only the
     * playback state is copied. If it is a different playlist altogether, nothing changes.
     * Otherwise the current index is kept when it still points at the service's current item, else
     * that item is found in newPlaylist by equality, then by uri, and an invalid index is not
     * applied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 4 points at item X but it plays Y; Y is looked
                    // up in newPlaylist, say at 2, and 2 becomes the current index.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the new copy.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // When the service had no playlist at all, newPlaylist is handed over without any
            // index work.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Restores VISIBLE because a blink tick may have left the time hidden; does nothing until the
     * time view has been found.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up first since onStop clears the reference, and resets the
     * time to 0:00.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Row taps play the tapped track; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if(index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id names the action and the item id carries the playlist index;
     * onContextItemSelected decodes both. Groups: 6 track info (only when the item exists), 1
     * ringtone (also needs a phone), 2 notification, 3 alarm, 4 share, each only when enabled. An
     * invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio93432_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the app can
     * now write settings and a request is pending, it continues with the storage permission step;
     * if access is still denied, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingIndex != -1) {
                    this.requestSetAs(this.pendingRequestCode, this.pendingIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index (0 without a playlist); pause and stop send the matching service action. Prev and next
     * drive the service only when it plays this playlist; otherwise they only move the playlist's
     * current index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE based on
     * getShuffleMode.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            Intent intent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    // Service not on this playlist: only the local cursor moves, and nothing
                    // starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Starts from the playlist's current mode, so taps cycle OFF, ONE_TRACK, ALL_TRACKS.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Decodes a context menu choice: the item id is the track index and the group id the action;
     * an id of -1 goes to super. Group 6 opens the track info progress dialog, whose
     * onPrepareDialog starts the fetch. Groups 1 to 3 check write-settings access first, 4 shares,
     * 11 to 19 are cache and playback actions on the item, and unknown groups go to super. Paths
     * that fall out of the switches return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId != -1) {
            int groupId = menuItem.getGroupId();
            if(groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                groupSwitch:
                switch(groupId) {
                // Set-as-sound: with write-settings access go straight to the storage permission
                // step, else open the settings screen first. A disabled type falls out of the
                // switch and returns true without acting.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetAs(1, itemId);
                            return true;
                        }

                        this.requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetAs(2, itemId);
                            return true;
                        }

                        this.requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetAs(3, itemId);
                            return true;
                        }

                        this.requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                String listeningText = this.buildListeningText(selected);
                                String shareText = listeningText.length() == 0
                                        ? this.getString(R.string.listening_to, new Object[]{ThemeColors.getColorName(this, this.defaultColor)})
                                        : listeningText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch(groupId) {
                    case 11: {
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            // Download then play, only for downloadable items that are not live
                            // streams. The play intent targets AudioService with the track index,
                            // player type 3, playlist id, manager action prefix and title, plus a
                            // pending intent that loads the saved playlist file. The whole play
                            // intent is wrapped as a PendingIntent and given to the download as
                            // its autoplay callback.
                            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                int requestId = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                if(currentPlaylist != null) {
                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93432_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio93432_PlaylistManager.createLoadIntent(this, "Radio93432_playlist.json");
                                // Each PendingIntent uses a fresh request code from RequestCodes.
                                // Otherwise PendingIntents for the same service component would be
                                // treated as one, and extras from another track could be reused.
                                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                if(autoplayIntent != null) {
                                    // Bound cache service: call it directly; otherwise send the
                                    // same request as a DOWNLOAD intent to the cache service.
                                    if(this.cacheService != null) {
                                        this.cacheService.startDownload(selected.uri, false, true, autoplayIntent);
                                        // These plain breaks leave only the inner switch, so the
                                        // analytics lines below it still run.
                                        break;
                                    }

                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groupSwitch;
                    }
                    case 12: {
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            // Download only: same item checks as group 11, with AUTOPLAY false in
                            // the intent fallback.
                            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.downloadFile(selected.uri);
                                    return true;
                                }

                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break groupSwitch;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if(this.playlist != null && this.cacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                this.cacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break groupSwitch;
                    }
                    // Both groups play the item and then fall through to the analytics lines.
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        break;
                    case 16:
                        // Pause and stop act only on the track the service is playing from this
                        // playlist; any other item falls out of the switch.
                        if(this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                        break groupSwitch;
                    case 17:
                        if(this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                        break groupSwitch;
                    case 18:
                        // Resets the item's saved progress to 0: if it is the track playing,
                        // playback is stopped first; the progress reset itself needs the bound
                        // cache service. The adapter is redrawn only when something changed.
                        if(this.audioService != null && this.playlist != null) {
                            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if(this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                }

                                changed = true;
                            } else if(this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groupSwitch;
                    case 19: {
                        // Deletes the cached file, directly when bound or through a DELETE intent
                        // otherwise.
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                if(this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(selected.uri);
                                    return true;
                                }

                                Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break groupSwitch;
                    }
                    // Unknown groups are left to the base class.
                    default:
                        return super.onContextItemSelected(menuItem);
                    }

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            } else if(this.playlist != null) {
                // Group 6: remember the item and show dialog 3; onPrepareDialog reads
                // trackInfoItem and starts the fetch.
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    selected.type.isLiveStream();
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen and the first playlist. In order: inflate the radio controls into the
     * stub, wire play, pause and stop, set up the list, restore dialog and title state, decide
     * auto-play, then obtain the playlist. If the manager service is idle, an expandable playlist
     * is requested from it and arrives later by broadcast, while a plain one is built from the
     * resource arrays and shown now. If the manager is busy, no new request is made and only the
     * spinner is shown when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio93432_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id it has in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultColor == -1) {
            this.defaultColor = ThemeColors.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a saved trackInfoItem means a fetch was running
        // when the activity was destroyed.
        if(savedInstanceState != null) {
            boolean wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoItem = pendingItem;
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if(launchIntent != null) {
            // The extra is read only on a fresh start, so recreation after rotation does not
            // replay the track.
            this.autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        boolean autoPlay;
        // A fresh start not from a notification auto-plays track 0 later; returning through a
        // notification or recreation does not.
        if(savedInstanceState == null && !fromNotification) {
            autoPlay = true;
        } else {
            autoPlay = false;
        }

        this.autoPlayFirst = autoPlay;
        if(!Radio93432_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Radio93432_track_types, R.array.Radio93432_track_files);
            this.playlistExpandable = expandable;
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 86400000 ms is one day; 0 is passed while the info dialog is showing or its
                // fetch is running.
                if(!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Not expandable: build the playlist now from the four resource arrays and show it
                // without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93432/radio_playlist_461289_504518_93432";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio93432_track_files, R.array.Radio93432_track_titles, R.array.Radio93432_track_descriptions, R.array.Radio93432_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                Playlist builtPlaylist = resourceExpander.build();
                this.playlist = builtPlaylist;
                this.updatePlaylistView();
            }
        } else {
            // Manager busy: recompute expandability only on a fresh start, since on recreation it
            // was restored above.
            if(savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio93432_track_types, R.array.Radio93432_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio93432_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes setThemeColor take the color from the toolbar theme; onToolbarSwatchReady may
        // replace it later.
        this.setThemeColor(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog around trackInfoView, 3 an
     * indeterminate progress dialog shown while info is fetched. OK and cancel on dialog 2 both
     * clear showingTrackInfo, so the dialog is not restored after recreation. Cancelling dialog 3
     * cancels a running task and removes the dialog, so the next fetch gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    Radio93432.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    Radio93432.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = this.getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    if(Radio93432.this.trackInfoTask != null) {
                        Radio93432.this.trackInfoTask.cancel(true);
                        Radio93432.this.trackInfoTask = null;
                        Radio93432.this.trackInfoItem = null;
                        Radio93432.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar when showShare is set, otherwise removed. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch with interrupt and drops the item and service references before
     * the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unknown items and items left unhandled go to super. Share prefers
     * the service's now-playing text unless it is the no_track text, adds the uri of a remote
     * current item, then falls back to the playlist's current item and finally to the default
     * color name. Repeat items need a playlist; the shuffle items change the mode but still pass
     * the item on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int itemId = menuItem.getItemId();
        if(itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if(itemId == R.id.refresh) {
            // Saves the scroll position before expanding, so updatePlaylistView returns to it when
            // PLAYLIST_EXPANDED arrives.
            this.savePlaylistIndex();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
        } else if(itemId == R.id.share) {
            String text = "";
            if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                String currentTitle = this.audioService.getNowPlayingText();
                if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, new Object[]{currentTitle});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildListeningText(this.playlist.getCurrentItem());
            }

            String shareText;
            if(text.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{ThemeColors.getColorName(this, this.defaultColor)});
            } else {
                shareText = text;
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
        } else if(itemId == R.id.repeat_mode_off) {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            } else {
                handled = false;
            }
        } else if(itemId == R.id.repeat_mode_all) {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            } else {
                handled = false;
            }
        } else if(itemId == R.id.repeat_mode_single) {
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            } else {
                handled = false;
            }
        } else if(itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
            handled = false;
        } else if(itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
            handled = false;
        } else if(itemId == R.id.stop) {
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else {
            handled = false;
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistIndex();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the info fields, or starts the fetch for dialog 3. Each info section has
     * a heading, a divider line and a text; a null or empty value hides all three. An empty title
     * falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    String title;
                    if(this.infoTitle != null && this.infoTitle.length() > 0) {
                        title = this.infoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.infoArtist != null && this.infoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.infoYear != null && this.infoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.infoDescription != null && this.infoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so it runs after the text has been laid out; an earlier scrollTo
                        // would find no content height and stay at 0.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            Runnable restoreScroll = new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio93432.this.infoScrollY);
                                }
                            };
                            scrollView.post(restoreScroll);
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 picks a fetch by item kind. Live streams get stream metadata unless their
            // uri equals lastBadHtml, in which case the title-only dialog shows at once; assets
            // are read through an AssetFileDescriptor, other files through their uri. Each
            // listener clears trackInfoTask and trackInfoItem when it reports.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
                                // A returned bad html string is treated as an error and stored in
                                // lastBadHtml.
                                if(badHtml != null) {
                                    onError(badHtml, -1, null);
                                } else {
                                    onTrackResult(result);
                                }
                            }

                            public final void onError(String html, int code, String message) {
                                Radio93432.this.trackInfoTask = null;
                                Radio93432.this.trackInfoItem = null;
                                Radio93432.this.lastBadHtml = html;
                                if(Radio93432.this.uiHandler != null) {
                                    Radio93432.this.uiHandler.post(new Runnable() {
                                        public final void run() {
                                            Radio93432.this.removeDialog(3);
                                            Toast.makeText(Radio93432.this, Radio93432.this.getString(R.string.error_getting_track_info, new Object[]{item.title}), Toast.LENGTH_LONG).show();
                                            // Stream errors still show the dialog, with the title
                                            // only, after the toast.
                                            Radio93432.this.showTrackInfo(item, ShoutcastInfo.empty(), null);
                                        }
                                    });
                                }

                            }

                            public final void onTrackResult(ShoutcastInfo result) {
                                Radio93432.this.trackInfoTask = null;
                                Radio93432.this.trackInfoItem = null;
                                Radio93432.this.lastBadHtml = null;
                                Radio93432.this.showTrackInfo(item, result, null);
                            }
                        };
                        StreamMetadataTask loader = new StreamMetadataTask(streamListener);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfoLoaded(AudioItem details) {
                            // The tags' artist, album and year are shown with the item's own info.
                            if(details == null) {
                                onError(null, -1, null);
                            } else {
                                onTrackResult(details);
                            }
                        }

                        // File errors remove the progress dialog and show a toast, without opening
                        // the info dialog.
                        public final void onError(String html, int code, String message) {
                            Radio93432.this.trackInfoTask = null;
                            Radio93432.this.trackInfoItem = null;
                            Radio93432.this.lastBadHtml = html;
                            if(Radio93432.this.uiHandler != null) {
                                Radio93432.this.uiHandler.post(new Runnable() {
                                    public final void run() {
                                        Radio93432.this.removeDialog(3);
                                        Toast.makeText(Radio93432.this, Radio93432.this.getString(R.string.unable_to_get_track_info_for, new Object[]{item.title}), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                        }

                        public final void onTrackResult(AudioItem details) {
                            Radio93432.this.trackInfoTask = null;
                            Radio93432.this.trackInfoItem = null;
                            Radio93432.this.lastBadHtml = null;
                            // Files have no stream data, so the empty ShoutcastInfo is passed
                            // along with the tags read from the file.
                            Radio93432.this.showTrackInfo(item, ShoutcastInfo.empty(), details);
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        this.trackInfoTask = assetTask;

                        try {
                            // Asset paths are taken relative to the playlist folder when it is
                            // non-empty: folder tracks and uri a.mp3 give tracks/a.mp3.
                            String assetPath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // openFd failed, so no task runs; the fetch state is cleared here and
                            // a toast posted.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    public final void run() {
                                        Toast.makeText(Radio93432.this, Radio93432.this.getString(R.string.unable_to_get_track_info_for, new Object[]{item.title}), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(fileListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.uiHandler != null) {
                // No item to fetch: only a toast is shown.
                this.uiHandler.post(new Runnable() {
                    public final void run() {
                        Toast.makeText(Radio93432.this, Radio93432.this.getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetAs; on a grant the stored index is set as sound
     * type 1, 2 or 4. grantResults can be empty when the request is interrupted, hence the length
     * check. The pending request is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setSound(this.pendingIndex, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setSound(this.pendingIndex, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setSound(this.pendingIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * Returning from stopped with an expandable playlist: an EXPANDED status expands again, SAVED
     * reloads with a one-day age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93432_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The scroll offset is read from the live view only while the
     * info dialog shows; otherwise none is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service unless it is bound or a bind is pending, using the START action
     * with player type 3; binds the cache service; registers the three receivers with
     * LocalBroadcastManager unless already registered; then syncs the UI from the current service
     * reference, if any.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.pridetia.britishradio.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start, and onStop unbinds it each time.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
     * stops the timers and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio93432_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The progress loop restarts through syncPlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }

        this.stopBlinking();
        // Cached title and seek bar references are dropped, so the next sync looks them up again
        // and rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * backgroundColor -1 means no swatch color and keeps the controls' background; foregroundColor
     * goes on to setThemeColor, where -1 derives the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.setThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    {
        // Instance initializer: field defaults, the UI handler, both service connections, the
        // blink timer and the progress loop are all in place before any lifecycle call.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShare = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service instance is taken from the binder's serviceRef.
                Radio93432.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Radio93432.this.serviceBound = true;
                Radio93432.this.syncPlaybackUi();
                // A service already paused on this playlist makes the time blink right away.
                if(Radio93432.this.audioService != null && Radio93432.this.isPlayingPlaylist()
                        && Radio93432.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio93432.this.startBlinking();
                }

                if(Radio93432.this.playlist != null && Radio93432.this.audioService != null) {
                    Playlist servicePlaylist = Radio93432.this.audioService.getPlaylist();
                    // A service holding a non-empty playlist that isSameAs ours lends its instance
                    // to the activity and adapter, so both share index and state; a service with
                    // no playlist or an empty one is given ours.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio93432.this.playlist.isSameAs(servicePlaylist)) {
                            Radio93432.this.playlist = servicePlaylist;
                            Radio93432.this.audioService.playerType = 3;
                            Radio93432.this.audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter)Radio93432.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio93432.this.audioService.setPlaylist(Radio93432.this.playlist);
                        Radio93432.this.audioService.playerType = 3;
                        Radio93432.this.audioService.setAutoPlay(false);
                    }

                    // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, and -1
                    // means none. Clearing autoPlayFirst here stops track 0 from also being
                    // started after the requested track. As in updatePlaylistView, auto-play
                    // applies only when the service is stopped, or paused on another playlist.
                    boolean samePlaylist = Radio93432.this.playlist.isSameAs(Radio93432.this.audioService.getPlaylist());
                    boolean canAutoPlay = Radio93432.this.audioService.isStopped() || Radio93432.this.audioService.isPaused() && !samePlaylist;
                    if(Radio93432.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Radio93432.this.playTrack(Radio93432.this.autoPlayTrack);
                        }

                        Radio93432.this.autoPlayTrack = -1;
                        Radio93432.this.autoPlayFirst = false;
                        return;
                    }

                    if(Radio93432.this.autoPlayFirst) {
                        if(canAutoPlay) {
                            Radio93432.this.playTrack(0);
                        }

                        Radio93432.this.autoPlayFirst = false;
                    }
                }

            }

            // Only the bound flag is cleared; audioService keeps its last reference.
            public final void onServiceDisconnected(ComponentName name) {
                Radio93432.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Selects the shared audio_cache.dat first, then calls mergeAndDelete with this
            // screen's own Radio93432_cache.dat.
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio93432.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Radio93432.this.cacheBound = true;
                Radio93432.this.cacheService.selectFile("audio_cache.dat");
                Radio93432.this.cacheService.mergeAndDelete("Radio93432_cache.dat");
            }

            public final void onServiceDisconnected(ComponentName name) {
                Radio93432.this.cacheBound = false;
                Radio93432.this.cacheSession = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if(Radio93432.this.timeCurrentView != null) {
                    TextView timeView;
                    int visibility;
                    // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the text's
                    // space, so the controls do not shift while it blinks.
                    if(Radio93432.this.blinkVisible) {
                        timeView = Radio93432.this.timeCurrentView;
                        visibility = 0;
                    } else {
                        timeView = Radio93432.this.timeCurrentView;
                        visibility = 4;
                    }

                    timeView.setVisibility(visibility);
                    Radio93432.this.blinkVisible = !Radio93432.this.blinkVisible;
                }

            }
        });
        this.progressRunnable = new Runnable() {
            public final void run() {
                // Reposts itself every 1000 ms while the service plays, on the seek bar if it has
                // been found, else on the time view. A position of -1 shows 0:00, and the -1
                // passed to setProgress is clamped to 0 by ProgressBar.
                if(Radio93432.this.audioService != null) {
                    if(Radio93432.this.seekBar != null) {
                        int position = Radio93432.this.audioService.getPosition();
                        if(position != -1) {
                            Radio93432.this.seekBar.setProgress(position);
                            Radio93432.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio93432.this.seekBar.setProgress(position);
                            Radio93432.this.setTimeText("0:00");
                        }

                        if(Radio93432.this.audioService.isPlaying()) {
                            Radio93432.this.seekBar.postDelayed(Radio93432.this.progressRunnable, 1000L);
                        }

                        return;
                    }

                    int position = Radio93432.this.audioService.getPosition();
                    if(position != -1) {
                        Radio93432.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio93432.this.setTimeText("0:00");
                    }

                    if(Radio93432.this.audioService.isPlaying()) {
                        Radio93432.this.timeCurrentView.postDelayed(Radio93432.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * onReceive only reads the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager service's results. Whether the service was using the old playlist,
     * having none or one isSameAs ours, is checked before the field is replaced, and in that case
     * the new copy is handed to the service too. LOADED and EXPANDED reset repeat to OFF and
     * reapply the saved shuffle mode. NOT_LOADED rebuilds from resources, and an ERROR broadcast
     * stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceUsesPlaylist = false;
            if(loaded) {
                // Checked before this.playlist is replaced, since isSameAs must compare against
                // the old copy.
                if(Radio93432.this.audioService != null
                        && (Radio93432.this.audioService.getPlaylist() == null || Radio93432.this.audioService.getPlaylist().isSameAs(Radio93432.this.playlist))) {
                    serviceUsesPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93432.this.getShuffleMode();
                Playlist loadedPlaylist = Radio93432_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio93432.this.playlist = loadedPlaylist;
                    Radio93432.this.playlist.repeatMode = repeatMode;
                    Radio93432.this.playlist.shuffleMode = shuffleMode;
                    Radio93432.this.syncServicePlaylist(Radio93432.this.playlist);
                    Radio93432.this.updatePlaylistView();
                    // A freshly loaded copy is saved back right away; LOADED also resyncs the
                    // controls and resumes the paused blink, which EXPANDED does not.
                    Radio93432.this.savePlaylist();
                    if(serviceUsesPlaylist) {
                        Radio93432.this.audioService.setPlaylist(Radio93432.this.playlist);
                        Radio93432.this.audioService.playerType = 3;
                    }

                    Radio93432.this.syncPlaybackUi();
                    if(Radio93432.this.audioService != null && Radio93432.this.isPlayingPlaylist()
                            && Radio93432.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio93432.this.startBlinking();
                    }
                }
                return;
            }

            if("com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: fall back to expanding from resources, which answers
                // with PLAYLIST_EXPANDED.
                Radio93432.this.expandPlaylist();
                return;
            }

            if("com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio93432.this.audioService != null
                        && (Radio93432.this.audioService.getPlaylist() == null || Radio93432.this.audioService.getPlaylist().isSameAs(Radio93432.this.playlist))) {
                    serviceUsesPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio93432.this.getShuffleMode();
                Playlist expandedPlaylist = Radio93432_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio93432.this.playlist = expandedPlaylist;
                    Radio93432.this.playlist.repeatMode = repeatMode;
                    Radio93432.this.playlist.shuffleMode = shuffleMode;
                    Radio93432.this.syncServicePlaylist(Radio93432.this.playlist);
                    Radio93432.this.updatePlaylistView();
                    if(serviceUsesPlaylist) {
                        Radio93432.this.audioService.setPlaylist(Radio93432.this.playlist);
                        Radio93432.this.audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when the manager returned no playlist.
                Radio93432.this.stopRefreshAnimation();
                return;
            }

            if(!"com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93432.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Radio93432.this.stopRefreshAnimation();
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
     * Background pass that reconciles the cache service's per-item records with the playlist and
     * the playback service; activity must be set before execute. For each item with a record: a
     * cached flag is dropped when caching is off or the file is gone, a DOWNLOADED record is
     * flagged cached or reset to NONE, queued items are downloaded when auto-download is on, and
     * PLAYING or STREAMING records of items not playing become STOPPED. The current item then gets
     * STREAMING, PLAYING or PAUSED from the service, and the returned Boolean says whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93432 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item so the comparisons below need no null check.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // it early.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if(this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(!(keepCached && this.activity.isCachedFileExisting(url))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepCached && this.activity.isCachedFileExisting(url)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Current item neither playing nor paused, for example stopped: its
                            // record is left as it is.
                            if(isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached flags are reconciled; playback
                    // states are left alone.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            if(this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(keepCached && this.activity.isCachedFileExisting(url)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(keepCached && this.activity.isCachedFileExisting(url)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only if something changed and the task was not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the playback service's local broadcasts into UI updates, but only while the service
     * plays this activity's playlist. STATE_CHANGED sets buttons, blink and progress per state,
     * then redraws the rows; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title. TRACK_CHANGED
     * gets no handling here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio93432.this.isPlayingPlaylist()) {
                return;
            }

            if("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows pause right away, before audio starts, and zeroes the progress.
                case Preparing:
                    if(Radio93432.this.audioService != null) {
                        Radio93432.this.setTrackTitle(Radio93432.this.audioService.getNowPlayingText());
                    }
                    Radio93432.this.updatePlayControls(true);
                    Radio93432.this.stopBlinking();
                    if(Radio93432.this.seekBar != null) {
                        Radio93432.this.seekBar.setProgress(0);
                    }
                    Radio93432.this.setTimeText("0:00");
                    break;
                // Stopped blanks the title unless it already shows the no_track text.
                case Stopped:
                    Radio93432.this.resetProgress();
                    Radio93432.this.updatePlayControls(false);
                    Radio93432.this.stopBlinking();
                    if(Radio93432.this.statusText != null
                            && !Radio93432.this.statusText.equals(Radio93432.this.getString(R.string.no_track))) {
                        Radio93432.this.setTrackTitle("");
                    }
                    break;
                // syncPlaybackUi also restarts the one-second progress loop.
                case Playing:
                    Radio93432.this.syncPlaybackUi();
                    Radio93432.this.updatePlayControls(true);
                    Radio93432.this.stopBlinking();
                    break;
                // Paused: show play and blink the frozen time.
                case Paused:
                    Radio93432.this.updatePlayControls(false);
                    Radio93432.this.startBlinking();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = Radio93432.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio93432.this.seekBar != null) {
                    // SEEK_POSITION reads as 0 when the extra is absent.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    Radio93432.this.seekBar.setProgress(position);
                    Radio93432.this.setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                Radio93432.this.setTimeText(TimeFormatter.format(position));
                return;
            }

            if("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; non-empty text arriving while stopped is
                // blanked unless the title already shows no_track.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio93432.this.audioService != null && Radio93432.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio93432.this.statusText != null
                            && !Radio93432.this.statusText.equals(Radio93432.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio93432.this.getString(R.string.no_track);
                }

                Radio93432.this.setTrackTitle(nowPlaying);
                return;
            }

            if(!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio93432.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
