/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, sending it play, pause, stop and skip intents. The playlist is either built at
 * once from resource arrays or produced by Radio93454_PlaylistManager, which this activity asks to
 * load, expand or save; replies arrive as local broadcasts, and the playlist itself is passed
 * through the manager's static shared slot. onStart binds the audio and cache services and
 * registers three local receivers; onStop saves the playlist, unbinds and unregisters them. The
 * playlist field is shared with the service, and the auto-play flags are consumed by whichever of
 * refreshAdapter or onServiceConnected first sees both a playlist and a bound service. Track
 * details appear in two legacy managed dialogs: id 3 is a progress dialog while a lookup runs, and
 * id 2 shows the result.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshAdapter passes this instance to AudioListAdapter in
 * all three roles.
 */
public class Radio93454 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Obtained in onCreate. onStart registers all three receivers on it and onStop unregisters
     * them, so onCreate must have run before onStart uses it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Only cancelled and dropped in onStop; nothing in this class starts it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Filled from the binder in playerConnection.onServiceConnected and cleared in onDestroy. It
     * is null until the first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Starts at -1 and is set once in onCreate from ThemeColors.getAccentColor. The share actions
     * pass it to ThemeColors.getColorName to build fallback text when no track label is available.
     */
    int stationId = -1;

    /**
     * True from onServiceConnected until onStop unbinds. When it is true, playTrack refreshes the
     * UI directly instead of binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call, so a second onStart or playTrack does not bind again
     * while a connection is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingDialog;

    /**
     * These four flags decide which context-menu entries onCreateContextMenu adds.
     * onContextItemSelected checks them again before acting, so an entry that is not allowed does
     * nothing even if its group id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) carried across the permission dialog,
     * the system settings screen and the permission callback. -1 means nothing is pending. Every
     * path that ends the flow resets it together with pendingTrackIndex.
     */
    private int pendingPermissionCode = -1;
    /**
     * List position whose sound is to be set once permission arrives; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private SeekBar seekBar;
    /**
     * Read from PodcastPreferences in onStart. The intents and service fields set in this class
     * use the fixed value 3 instead of this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-shown action; when false it
     * removes the item.
     */
    private boolean shareMenuShown = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is stored even if the view is missing, saved and
     * restored across recreation, and compared with the no_track string to decide whether a stop
     * clears the title.
     */
    private String statusText;
    private TextView currentTimeView;
    /**
     * Runs the blink runnable set up in the instance initializer. It is started when playback of
     * this playlist pauses and stopped, with the time view made visible again, on stop, prepare,
     * play and in onStop.
     */
    private BlinkTimer blinkHelper;
    /**
     * Visibility that the next blink tick applies; each tick flips it, so the time alternates
     * between shown and hidden.
     */
    private boolean timeVisible = false;
    private Toast toast = null;

    /**
     * Placeholder values that applyThemeColors replaces from onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set only when a toolbar swatch with a real default color arrives; also applied as the
     * background of the control bar.
     */
    private int toolbarColor;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * showTrackInfo and the track-info error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * True only for a fresh launch that did not come from the notification. refreshAdapter or
     * onServiceConnected clears it after trying to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayPending and is cleared together with it after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the resource arrays describe a playlist that must be expanded by the manager. It
     * controls saving in onStop, reloading in onRestart and the refresh action, and is kept in
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Refresh menu item, present only while the options menu exists and refreshNeeded is true; the
     * spinner methods animate it through its action view.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and kept in instance state.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner later; also kept in instance state.
     */
    private boolean progressWhenReady;

    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo fills the fields until the user dismisses or cancels
     * dialog 2. It is saved so a recreated activity keeps its data and loads the playlist with a
     * maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Lowercases the activity type string and appends "_event", giving the analytics event name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    {
        // Each tick flips the time view between visible and invisible. Until setCurrentTime has
        // found currentTimeView, the tick does nothing, and timeVisible is not flipped either.
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int darkColor) {

        if (defaultColor != -1) {
            // Set the toolbar color:
            toolbarColor = defaultColor;

            // Set the control layout background color:
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Recolors the controls with the swatch's dark color, or with the theme's primary color
        // when darkColor is -1.
        applyThemeColors(darkColor);
    }

    /**
     * Works out primaryColor (override, or the toolbar theme's primary color when the override is
     * -1) and then accentColor from the same theme. It then tints the play, pause and stop icons
     * and colors the title and time text with primaryColor. Each view is looked up and skipped if
     * absent.
     */
    private void applyThemeColors(int overrideColor) {

        // -1 means: take the primary color from the toolbar theme.
        if (overrideColor == -1) {
            // resolveAttr returns 0 when the toolbar_theme attribute is not set. In that case
            // primaryColor keeps its previous value.
            int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                android.content.res.Resources.Theme styleResource = ThemeUtils.obtainTheme(this, themeResource);
                primaryColor = ThemeUtils.getPrimaryColor(styleResource);
            }
        } else {
            primaryColor = overrideColor;
        }

        // Accent defaults to the primary color so it still has a value when there is no toolbar
        // theme to derive it from.
        accentColor = primaryColor;
        int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            android.content.res.Resources.Theme styleResource = ThemeUtils.obtainTheme(this, themeResource);
            accentColor = ThemeUtils.getAccentColor(styleResource, primaryColor);
        }

        // Set the play indicator color:
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the pause indicator color:
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track title color:
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Set the current time color:
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Set the stop indicator color:
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, because these can
     * be different objects. The mode name is then saved where getShuffleMode reads it first, so
     * the choice outlives both playlists. commit writes synchronously. A null or empty message
     * shows no toast, which is how the menu path stays silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as available. setRingtone and onCreateContextMenu use it to refuse or hide
     * the ringtone option.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pushes the mode to the service through its setter and onto the activity's playlist, then
     * saves the name under REPEAT_MODE. Only the indicator button passes a toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds a fresh playlist description, places it in the manager's shared slot, and asks the
     * manager to expand it with the four track resource arrays. The manager is also told to save
     * the result to the JSON file. The reply arrives as PLAYLIST_EXPANDED, where the expanded
     * playlist is read back from the same shared slot and the spinner stops.
     */
    private void refreshPlaylist() {

        Intent intent = new Intent("com.pridetia.britishradio.Radio93454.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio93454_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93454/radio_playlist_461289_504518_93454";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode comes from getShuffleMode, so a saved user choice survives the refresh.
        // Repeat mode is reset to OFF, matching what the receiver applies afterwards.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist travels through the manager's static slot, not the intent; only resource
        // ids, the file name and the save flag go into the extras.
        Radio93454_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93454_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93454_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93454_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93454_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93454_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // startService returns at once, so the spinner starts right after the request and stops
        // when the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON playlist, accepting it only if it is no older than
     * maxAge milliseconds. PLAYLIST_LOADED installs it; PLAYLIST_NOT_LOADED makes the receiver
     * fall back to refreshPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent("com.pridetia.britishradio.Radio93454.PlaylistManager.action.LOAD", null,
                this, Radio93454_PlaylistManager.class);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93454_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The permission request code doubles as the pending ringtone kind (1 ringtone, 2
     * notification, 3 alarm). The track index is held in pendingTrackIndex until
     * onRequestPermissionsResult reads it back.
     */
    private void ensureStoragePermission(int ringtoneType, int index) {

        // Recorded before any check, so both the rationale dialog and onRequestPermissionsResult
        // can read the kind and index back after this method returns.
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = index;

        // A value other than 0 (PERMISSION_GRANTED) means storage permission is missing. Without
        // it, the code either explains first and then asks, or asks directly. In both cases the
        // ringtone is set later, in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            // True when the user has declined before. The dialog's OK button then issues the
            // request with the stored kind as request code, while Cancel or dismissal clears both
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once the explanation has been shown
                                        ActivityCompat.requestPermissions(
                                                Radio93454.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the pending values still set; the dialog buttons either use or
                // clear them.
                return;
            }

            // The request code is the pending type; the ringtone is set in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            // The pending values are left set until onRequestPermissionsResult, which uses and
            // then clears them.
            return;
        }

        // We already have permission:
        switch (ringtoneType) {
            // Maps the kind codes 1, 2 and 3 to RingtoneManager types. Any other code sets nothing
            // but still clears the pending values below.
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Permission was already granted, so the flow ends here; clearing keeps a stale index from
        // being used by a later callback.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below Android 6.0 no runtime grant is checked for writing system settings, so true is
     * returned. From 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Stores the kind and index, explains the need for write-settings access, and on OK opens the
     * system screen for this package with request code 50. onActivityResult then checks the grant
     * again and resumes through ensureStoragePermission. Cancel or dismissal clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int permissionCode, int index) {

        pendingPermissionCode = permissionCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once the explanation has been shown
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The separate
     * cancel listener covers the back key and outside taps, which press no button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that a ringtone is not being set on a
     * device without telephony. The first failed check shows a long toast and returns. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type; its outcome comes back
     * to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex is tested first, so an index of -1 or one past the end gives null and the
        // error toast, never a lookup.
        AudioItem item = (playlist.isValidIndex(index))
                ? playlist.getItem(index)
                : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds pass on any
        // device.
        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Returns the localized name used in the error toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Null or empty text shows nothing. One Toast is created lazily and reused, so repeated taps
     * on the shuffle or repeat indicator update the same toast's text.
     */
    private void showToast(String message) {

        if (message == null || message.length() == 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), the per-activity file used for list position and playback
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * On the first call it creates the adapter with this activity as its listeners; later calls
     * only swap the playlist. It then scrolls to the saved position and, if the service is bound,
     * consumes any pending auto-play. With no recyclerView it does nothing at all, including no
     * auto-play.
     */
    private void refreshAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio93454));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState; with no saved value, position 0 scrolls to
        // the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If auto-play may have been pending and we now have the playlist,
        // check to see if the service needs it:
        if (playlist != null && audioService != null) {
            // Auto-play fires only if the service is stopped, or paused on a different playlist.
            // For example, if the service is paused on this station nothing starts; if it is
            // paused on another station, track autoPlayTrack (or 0) starts.
            Playlist servicePlaylist;

            // If we want to auto-play a specific track, start that:
            if (autoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }

                // Forget about the auto-play track:
                autoPlayTrack = -1;
                // Clearing both flags means onServiceConnected will not start the same track a
                // second time, whichever of the two paths runs first.
                autoPlayPending = false;

            } else if (autoPlayPending) {
                // Without a specific track, a fresh launch starts from track 0 under the same
                // stopped-or-paused-elsewhere rule.
                servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                // Forget about the auto-play attempt:
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes index current on the activity's playlist first, so the playlist handed to the service
     * already points at it. The item is then fetched through the adapter to confirm it exists
     * before anything is sent. Needs recyclerView to be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {

            // Update the playlist:
            playlist.setCurrentIndex(index);
        }

        // Find out if the item is playable, and only play it if so:
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {

            // The service gets this playlist before the PLAY intent is sent, so TRACK_INDEX refers
            // to entries of this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // setAutoPlay(false) is called on every explicit play from this activity, in playTrack
            // and in onServiceConnected.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes the next updatePlaybackUi fetch the now-playing text
            // again, because it only sets the title while trackTitleView is null.
            trackTitleView = null;

            // If necessary, start a binding:
            if (!serviceBound) {
                // The bind reuses the PLAY intent. When the connection arrives, onServiceConnected
                // refreshes the UI; an already bound service is refreshed right away.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Saves the first fully visible row (or 0 when no row is fully visible, which gives -1), plus
     * the playback state name and current index when a playlist exists. It does nothing without a
     * layout manager. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) return;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the service is on this
     * activity's playlist. Otherwise play is visible and pause is gone. Both buttons are looked up
     * lazily, and a missing view is skipped.
     */
    private void updateControlVisibility(boolean isPlaying) {

        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        // If we have not yet gotten the play indicator view, find it:
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // If we have the play indicator view, set its visibility:
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // If we have not yet gotten the pause indicator view, find it:
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // If we have the pause indicator view, set its visibility:
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved in
     * instance state and restored.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        // If not yet set up, find the track title view:
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        // Set the track title:
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {

        // If we have not yet found the view, find it:
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        // If we have the view, set the text:
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * If the menu is not built yet there is no item to expand. progressWhenReady then records the
     * request, and onCreateOptionsMenu starts the spinner when it finds the item.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady in every case, so a menu created later will not start a spinner
     * that was already stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and playing this activity's playlist. With a
     * current track it sets the title (only when the title view is not cached), the elapsed time
     * and, while playing, one progress loop. Without a track it shows "0:00". Play and pause
     * visibility follow last.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingCurrentPlaylist()) {

            // Display the track if present:
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // getPosition returns -1 when no position is known; that case shows "0:00" instead
                // of a formatted time.
                int position = audioService.getPosition();
                String timeText = (position != -1)
                        ? TimeFormatter.format(position)
                        : "0:00";
                setCurrentTime(timeText);
                // While playing, progressUpdater reschedules itself every second until playback
                // stops. A pending one is removed first, so only one loop runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one pending progressUpdater on this
                    // view, however often updatePlaybackUi runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * For example, a saved "SHUFFLE" wins even if the playlist says SEQUENTIAL. With nothing
     * saved, the playlist's mode is used, then the service's, and SEQUENTIAL when neither exists.
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
     * constant; setPlaylistMode stores name(), which always matches.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode comes first, then the playlist's or the service's.
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null)
                ? Playlist.ShuffleMode.valueOf(savedMode)
                : null;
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
     * Updates the seek bar (when one is cached) and the elapsed time, then reposts itself one
     * second later for as long as the service reports playing. Once playback stops, the loop ends
     * after its next run. onStop removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            // seekBar stays null until a Stopped broadcast looks it up, so usually the else branch
            // runs and reschedules on currentTimeView.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Puts the current playlist in the manager's shared slot and asks it to write the JSON file.
     * The PLAYLIST_SAVED reply needs no handling. Called from onStop and after each load.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.pridetia.britishradio.Radio93454.PlaylistManager.action.SAVE",
                null,
                this,
                Radio93454_PlaylistManager.class);

        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93454_playlist.json");
        Radio93454_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist is the same list. Broadcasts, control visibility and prev/next routing all depend
     * on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track if possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // If the service has no playlist, the new one is simply handed over. Otherwise, when
            // the service's list does not match the activity's old list, it must be the same list
            // as newPlaylist, or the method returns and leaves the service alone.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the service's
                    // current item. If not (for example, index 4 now holds a different entry), the
                    // current item is searched in the new list, first as an item and then by URI;
                    // a hit at 2 becomes the new current index. No current item gives -1, which is
                    // not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before replacing the service's
                // playlist, so the list rows show the live state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever a service and a new playlist exist, except through the early return
            // above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Snapshot of what dialog 2 shows. showTrackInfo fills these fields, they are saved in and
     * restored from instance state, and onPrepareDialog reads them, so a recreated dialog shows
     * the same details at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set before showDialog(3), saved under
     * GettingTrackInfo while non-null, and cleared by showTrackInfo, the cancel listener and
     * onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running lookup (stream metadata, asset tags or stream tags). It is cancelled when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose status page last gave an unusable response; requests for it skip the network.
     * Declared volatile so a write made from a task callback is visible to other threads. Kept in
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for a null URL or for the URL recorded as bad, so such live streams go
     * straight to an empty-metadata dialog.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Clears the pending lookup first, so onSaveInstanceState stops saving a lookup that has
     * finished. The rest is posted to the handler because the task listeners call in here. On the
     * handler it dismisses the progress dialog, builds the dialog fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata, final AudioItem tags) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    removeDialog(3);

                    String shoutcast;
                    // Metadata that is null or is the ShoutcastInfo.empty() object gives a
                    // title-only entry and an empty status section, which onPrepareDialog then
                    // hides.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title is shown under the item title after two line
                        // separators, leaving a blank line between them.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + sep + sep + metadata.getSongTitle()
                                : item.title;
                        // The status section lists online or offline (a non-zero status is
                        // online), current and unique listeners, peak and maximum listeners and
                        // bitrate, one per line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A fresh lookup opens the dialog at the top. Only a rebuild after recreation
                    // scrolls to a restored position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) calls onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * When the bind completes it takes the service from the binder, refreshes the UI and blinks
     * the time if this playlist is paused. It then reconciles playlists and consumes any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through a reference that get() dereferences; the cast
            // assumes the service bound here is an AudioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If we are paused, start blinking the time element.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's copy of the same playlist:
                    playlist = servicePlaylist;
                    // Reached when the service already holds the same list: the activity adopts
                    // the service's instance and gives it to the adapter, so index and state
                    // changes made by the service appear in the rows.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play only if the service is stopped, or paused on another playlist, as
                // when the list is refreshed:
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in refreshAdapter: start only when stopped, or paused on a
                // different playlist, so playback of this station is never restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);

                // If we want to auto-play a specific track, start that:
                if (autoPlayTrack >= 0) {
                    // A specific track from the launching intent wins over the generic track-0
                    // auto-play; both flags are then cleared, so refreshAdapter will not try
                    // again.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // Forget about the auto-play track:
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    // Forget about the auto-play attempt:
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Takes the cache service from the binder, selects the shared cache file, and then passes
        // this activity's own cache file name to mergeAndDelete, in that order.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93454_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingDialog = null;
        }
    };

    /**
     * The key names must match the reads in onCreate, including LastBad7Html and GettingTrackInfo.
     * The scroll position is captured only while dialog 2 is up and its view exists; otherwise the
     * last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether or not we are showing the track info dialog:
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position and also each of the elements:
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

        // These three flags restore the spinner, the refresh action and expandability without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Calls only the base class; all restoring happens in onCreate, which gets the same Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running track-info lookup and drops the item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Inflates the control bar and wires its buttons, sets up the list, restores saved fields, and
     * reads auto-play extras. It then obtains a playlist in one of three ways: waiting on a busy
     * manager, loading the saved file, or building directly from resources. Finally it sets the
     * volume stream, loads an ad, records rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93454_activity_title);

        // Inject the custom playback controls view:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio_controls layout; NO_ID lets the inflated root keep
            // the id declared in that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up, and this activity becomes its click listener only when the
        // view exists, so a layout without it still works.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ThemeColors.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        // A non-null Bundle means recreation. Every saved field is read back here, and a restored
        // status text is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved forces the playlist load below to
            // use a maximum age of 0.
            restoringTrackInfo = pendingItem != null;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we were given an index of which track to auto-play:
        boolean autoStarting = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh start, so a rotation does not
            // replay it. For example, extra 3 on first launch gives autoPlayTrack 3; after
            // recreation it is -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoStarting = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto-play applies to fresh starts only, and not when the activity was opened
        // from the notification.
        autoPlayPending = (savedInstanceState == null && !autoStarting);

        boolean newInstance = (savedInstanceState == null);
        // The manager is already loading or expanding, so nothing new is requested and its
        // broadcast will bring the playlist. A new instance still works out expandability to show
        // the refresh action; the spinner appears only for an expansion.
        if (Radio93454_PlaylistManager.isLoadingOrExpanding(this)) {
            if (newInstance) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93454_track_types,
                        R.array.Radio93454_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio93454_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // See if the playlist is expandable:
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93454_track_types,
                    R.array.Radio93454_track_files);
            if (playlistExpandable) {
                // Show the refresh action and load the saved playlist;
                // a day-old playlist is accepted unless track info is being shown.
                refreshNeeded = true;
                // 24 × 3600 × 1000 = 86,400,000 ms: a saved playlist up to one day old is
                // accepted.
                long maxAge = 24 * 3600 * 1000L;
                // While track info is shown or being fetched, the maximum age drops to 0.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);

            } else {

                // We can expand locally to get a local playlist:
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the same four resource
                // arrays and shown at once; no manager round trip is needed.
                playlistExpander.path = "Radio93454/radio_playlist_461289_504518_93454";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Radio93454_track_files,
                        R.array.Radio93454_track_titles,
                        R.array.Radio93454_track_descriptions,
                        R.array.Radio93454_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads:
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation; it stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may recolor later with the
        // swatch.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Runs on every showDialog. For id 3 it starts the lookup that feeds the progress dialog; for
     * id 2 it copies the trackInfo fields into the inflated view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Live streams query their status page unless the URL is known to be bad. Assets are
            // read through an AssetFileDescriptor, and other files through their URI. Without a
            // pending item the progress dialog is removed.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            pendingTask =
                                    new StreamMetadataTask(
                                            new StreamMetadataTask.Listener() {
                                                @Override
                                                public void onMetadataLoaded(final ShoutcastInfo metadata, final String badHtml) {
                                                    // A bad response is remembered so the next request
                                                    // for this URL skips the network; the dialog still
                                                    // opens with whatever metadata came back.
                                                    if (badHtml != null) {
                                                        lastBadHtml = badHtml;
                                                    }
                                                    showTrackInfo(item, metadata, null);
                                                }
                                            });
                            pendingTask.execute(new String[]{item.uri});
                        } else {
                            // The url already gave a bad response:
                            showTrackInfo(item, ShoutcastInfo.empty(), null);
                        }
                    } else {
                        pendingItem = item;
                        // A single listener serves both file paths: the item's own title and
                        // description are combined with the artist, album and year read from the
                        // tags.
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfoLoaded(final AudioItem tags) {
                                        // Files have no status page: the item's own title and description are shown,
                                        // with the tags' artist, album and year.
                                        final ShoutcastInfo result = ShoutcastInfo.empty();
                                        showTrackInfo(item, result, tags);
                                    }
                                };

                        if (item.isAsset()) {
                            pendingTask = new AssetInfoTask(listener);
                            try {
                                String url = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                ((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a title-only dialog is posted in its place.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {

                                            final ShoutcastInfo emptyResult = ShoutcastInfo.empty();
                                            showTrackInfo(item, emptyResult, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            pendingTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) pendingTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch; the removal is posted, so
                    // it runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            case 2:
                // Each optional section (artist, album, year, status, description) is shown only
                // when its text is non-empty; its heading, divider and text are hidden together
                // otherwise. An empty title shows the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText, artistText, albumText, yearText, shoutcastText, descriptionText;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View headingView, lineView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after layout has measured the new
                            // text; an earlier scroll would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Id 2 inflates
     * trackInfoView, which later prepare and save calls read, and id 3 is an indeterminate
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case 2: {
                inflater = LayoutInflater.from(this);
                // OK and cancel both clear showingTrackInfo, so a later save records the dialog as
                // closed.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a fresh one. With no task pending, the cancel does nothing
                // further.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the list position and playback state survive even if the process is
        // killed while in the background.
        savePlaybackState();

        // Reset each time the activity pauses; onRetainCustomNonConfigurationInstance sets it, and
        // the framework calls that only after onPause when the activity is recreated for a
        // configuration change.
        retainedOnPause = false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 50 is the request code that requestWriteSettingsPermission uses to open the settings
        // screen. The grant is checked again with canWriteSettings rather than taken from
        // resultCode.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                // If we have the permission, go set the ringtone:
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    // Continues into the storage check with the kind and index stored before
                    // leaving, and only if both are still set.
                    ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                // Write access was not granted, so the pending ringtone is dropped.
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone kind (1, 2 or 3) passed by ensureStoragePermission. Any
     * other code goes to the base class. Pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted; 0 is
                // PERMISSION_GRANTED, so only a granted request sets the sound.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when ads load late; reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93454_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Keeps the share item as an always-shown action or removes it. The refresh item is kept only
     * while refreshNeeded; a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner now finds refreshItem set and expands it, clearing
            // progressWhenReady.
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh action, the spinner methods find no item and only clear the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share and stop are always marked handled, and the repeat items are handled only when a
     * playlist exists. The shuffle items leave handled false, so the base class also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String trackInfo = "";
                // With a current track in the service, the share text is "listening to" the
                // now-playing title, unless that title is the no_track string. A remote item's URI
                // is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Share info about the current track:
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else {
                    // Share info about the item at the current index:
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a service track, the playlist's current item is described
                        // through buildTrackLabel, which includes artist, album and year.
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackInfo = buildTrackLabel(currentItem);
                    }
                }
                // When nothing describes a track, the text names the station through the color
                // name derived from stationId.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ThemeColors.getColorName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Only reports that there is no current track to go to.
            case R.id.goto_current_track: {
                Toast.makeText(Radio93454.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Saves the list position first, so refreshAdapter can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh: {
                savePlaybackState();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * With a title, the label is the title followed by the non-empty parts of artist, album and
     * year in parentheses, joined by ", ". Remote items also get their URI appended after a space.
     * For example, title "Song", artist "A" and year "2001" give "Song (A, 2001)". Without a title
     * the URI is used; a null item leaves the label empty.
     */
    private String buildTrackLabel(AudioItem item) {

        String label = "";
        if (item != null) {
            // If we have a title, do all the parts of it,
            // and then append the address if shareable:
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                label = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                }
                if (hasArtist) {
                    label += artist;
                    if (hasAlbum) {
                        label += ", ";
                        label += album;
                    }
                    if (hasYear) {
                        label += ", ";
                        label += year;
                    }
                } else if (hasAlbum) {
                    label += album;
                    if (hasYear) {
                        label += ", ";
                        label += year;
                    }
                } else if (hasYear) {
                    label += year;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    label += ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // Without a title, use the url for the label if we have one:
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // The label is always wrapped in the listening_to format string, including the empty-label
        // case.
        return getString(R.string.listening_to, label);
    }

    /**
     * Binds the audio service (unless already bound or binding) and the cache service, registers
     * the three local receivers, and refreshes the playback UI. onStop undoes each of these, so
     * every start is paired with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or binding:
        if (!serviceBound && !serviceBinding) {

            // Set before bindService, so a second onStart during a slow bind does not bind again;
            // onServiceConnected later sets serviceBound.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.pridetia.britishradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The START intent carries player type 3, the same value used for every play intent in
            // this class.
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, with no bound check; onStop always unbinds
        // it.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Create and register the receivers if necessary; they are removed in onStop.

        if (audioServiceReceiver == null) {
            // Receivers are created only when null, and onStop nulls them after unregistering, so
            // each start registers each receiver exactly once.
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        audioIntentFilter);
            }
        }

        // Listens for the outcome broadcasts of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        setRingtoneIntentFilter);
            }
        }

        // Covers all five manager replies: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        // Refreshes from the current service state when the activity becomes visible again; before
        // the first bind completes, the service is still null and this does nothing.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, cancels cache syncing, unbinds both services, unregisters the receivers,
     * stops progress updates and blinking, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If necessary, start saving the playlist
        if (playlistExpandable && !Radio93454_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // cancel(true) also interrupts the worker thread; the task checks isCancelled on each item
        // and returns early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Now unbind the service connection and remove the receivers.

        if (serviceBound) {
            // Only a completed bind is unbound. A bind still pending at this point leaves
            // serviceBinding set, so the next onStart does not bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The updates restart through updatePlaybackUi in onStart, and a paused blink in
        // onServiceConnected after the next bind.
        if (currentTimeView != null) {
            // Removes a pending progress update from the time view; updatePlaybackUi schedules a
            // new one after the next start.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // trackTitleView is dropped so the next updatePlaybackUi fetches the title again; seekBar
        // is looked up again on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears progressWhenReady, so a spinner does not restart
        // when the menu is rebuilt.
        stopRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react. The manager's last status decides: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93454_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 3600 * 1000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Reset in onPause and set in onRetainCustomNonConfigurationInstance.
     */
    private boolean retainedOnPause = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnPause = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Play, pause and stop send intents only when the service is bound. Prev and next go to the
     * service when it plays this playlist, and otherwise just move the list's current index. The
     * two indicators toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View v) {

        if (v == null) return;

        switch (v.getId()) {

            case R.id.play: {
                if (audioService != null) {
                    // The service receives this playlist before play, so TRACK_INDEX refers to it;
                    // without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {

                // When the service plays another playlist or none, only the local current index
                // moves and the rows are redrawn; nothing starts playing.
                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {

                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {
                        // MANUAL tells the playlist that the advance is a user skip.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {

                // Toggle between sequential and shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The current mode comes from getShuffleMode, so a saved preference wins over
                    // the playlist's field when deciding which way to toggle.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {

                // Cycle forward through the repeat options, from the playlist's current one:
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the switch
                    // sees OFF, so the first tap selects ONE_TRACK.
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

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; RecyclerView reports a row without an adapter position as
        // -1.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Without a valid playlist item, leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        // The item id carries the list position and the group id selects the action;
        // onContextItemSelected reads both back.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the position has an item.
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check made later in
        // setRingtone.
        if (ringtoneAllowed && isTelephonyAvailable()) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 means no position was attached, so the base class handles it. Otherwise the
     * group id picks the action. Track info (group 6) shows progress dialog 3 for the item, and
     * onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to decide
        // what to fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {

            // For each sound kind, write-settings access is checked first: a missing grant goes
            // through the settings screen, a present one goes straight to the storage permission
            // check. The kind code 1–3 carries through both flows.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }

            // Shares a label for the chosen row, falling back to the station's color name when the
            // label is empty; a missing playlist or item shows an error toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String trackInfo = buildTrackLabel(item);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        ThemeColors.getColorName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }

            // Plays a downloadable, non-live item once it is cached. A PLAY intent for the audio
            // service is wrapped in a PendingIntent that the cache service receives with the
            // download, together with a second PendingIntent for loading the saved playlist.
            case 11: {
                // Play from the cache, downloading first if needed:
                if (playlist == null) {
                    // Every early exit still returns true, so the menu selection counts as
                    // consumed.
                    return true;
                }
                AudioItem item = playlist.getItem(index);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    return true;
                }
                // Each PendingIntent gets its own request code from RequestCodes.next(). Two
                // PendingIntents whose intents differ only in extras would otherwise be the same
                // PendingIntent.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio93454_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                }
                Intent loadIntent = Radio93454_PlaylistManager.createLoadIntent(this,
                        "Radio93454_playlist.json");
                playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service starts the download directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY and the play PendingIntent is sent to the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }
                break;
            }

            // Downloads only, under the same checks as group 11, without queuing playback.
            case 12: {
                // Download only:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }

            // Cancels a download, but only through a bound cache service; without it nothing
            // happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }

            // Both group ids simply play the row.
            case 14:
            case 15: {
                playTrack(index);
                break;
            }

            // Pause (16) and stop (17) act only when the row is the service's current item on this
            // same playlist; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            // Resets the row's saved progress to 0. If that row is playing on this playlist,
            // playback is stopped first. The rows are redrawn only when something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Here the service is stopped by a direct method call rather than a STOP
                        // intent.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Deletes a cached file through the bound service when available, otherwise through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only by the cases that break out of the switch (11, 14 and 15); every other case
        // returns earlier.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Ignores every broadcast while the service is not playing this activity's playlist. Otherwise
     * it maps state changes to controls, blinking and title, position changes to the time display,
     * and text and error broadcasts to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String actionName = intent.getAction();

            // Ignore state changes unless the service is playing our playlist:
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(actionName)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name and is converted back with valueOf.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows play, stops blinking, and blanks
                    // the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControlVisibility(false);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused: {
                        updateControlVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }

                    // Preparing shows the new title and the pause button right away and resets the
                    // time before any position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi starts the one-second progress loop, because the
                        // service now reports playing.
                        updatePlaybackUi();
                        updateControlVisibility(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(actionName)) {

                // The broadcast position is formatted directly; a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int timeMillis = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(timeMillis));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives after a stop is
                // blanked, unless the title currently reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(actionName)) {
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(actionName)) {
                // A service error message replaces the title; an error without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager's replies. A loaded or expanded playlist is taken from the shared slot,
     * merged with the service, shown and, when loaded, saved again. "Not loaded" starts a fresh
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if ("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {

                // Decided before the playlist field is replaced: the service gets the new list
                // only if it had none or held the activity's previous list.
                boolean setNewPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        setNewPlaylist = true;
                    }
                }

                // Loaded playlists always get repeat OFF and the effective shuffle mode,
                // overriding whatever the file stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Radio93454_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {

                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge runs before refreshAdapter, so any auto-play inside refreshAdapter
                    // sees the service already holding the merged list.
                    mergeServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    // Give the playlist to the service if it has none or the same one:
                    if (setNewPlaylist) {
                        // audioService is non-null here, because setNewPlaylist can only be true
                        // when the service was bound.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Re-reads the service state for the new list and restarts blinking if it is
                    // paused.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // No usable saved playlist exists, so the resource arrays are expanded again.
                refreshPlaylist();
            } else if ("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {

                // Same adoption as for a loaded playlist, without saving afterwards, since the
                // expand request itself asked the manager to save. The spinner stops even when no
                // playlist came back.
                boolean setNewPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        setNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Radio93454_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {

                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    // Give the playlist to the service if it has none or the same one:
                    if (setNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
            } else if ("com.pridetia.britishradio.Radio93454.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING needs action,
                // stopping the spinner; load and save errors are left as they are.
                String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(actionName);
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each cache entry with the files on disk
     * and with the player's state. It returns a Boolean telling whether any entry changed, and
     * onPostExecute then redraws the list. It reads the activity's fields through the activity
     * reference.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio93454 activity;

        @Override
        protected Object doInBackground(Object[] args) {

            boolean hasUpdates = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Get the cache settings only once for this set of updates:
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                // Both settings are read once per run, so every item is judged by the same values.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // With a bound player, the pass also restarts queued downloads, resets stale
                    // playing states and writes the live state of the current item.
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared against
                    // instead of the service's current item.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        // Cancellation is checked per item, so onStop's cancel ends the loop early
                        // and returns the changes made so far.
                        if (isCancelled()) {
                            return new Boolean(hasUpdates);
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Bring the cache state up to date:
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A cached flag is kept only while caching is enabled, the entry
                                // has a file path and the file exists. For example, if the file
                                // was deleted the flag is cleared and hasUpdates becomes true.
                                if (cacheItem.cached) {
                                    boolean keepFile = keepCachedFiles
                                            && (activity.audioCacheService != null
                                                    && cacheItem.filePath != null
                                                    && cacheItem.filePath.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(url)).exists())
                                            ? true
                                            : false;
                                    if (!keepFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        hasUpdates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged is either flagged as
                                    // cached, when its file is kept, or reset to NONE; either way
                                    // it counts as an update.
                                    boolean keepFile = keepCachedFiles
                                            && (activity.audioCacheService != null
                                                    && cacheItem.filePath != null
                                                    && cacheItem.filePath.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(url)).exists())
                                            ? true
                                            : false;
                                    if (keepFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdates = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Restart queued downloads when auto-download is on;
                                // items shown as playing that are not current are set to stopped.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, queued items that are downloadable
                                    // and not live streams are started again.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // An entry marked playing or streaming that is not the current
                                    // item of the playing playlist is set to STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        hasUpdates = true;
                                    }
                                }
                            }

                            // If this is the current item, set its state from the player:
                            boolean isSame = isCurrentItem;
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if (isPlayingCurrentPlaylist && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    hasUpdates = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a bound player, only the cached flags and finished downloads are
                    // reconciled.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            return new Boolean(hasUpdates);
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // Bring the cache state up to date:
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean keepFile = keepCachedFiles
                                            && (activity.audioCacheService != null
                                                    && cacheItem.filePath != null
                                                    && cacheItem.filePath.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(url)).exists())
                                            ? true
                                            : false;
                                    if (!keepFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        hasUpdates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = keepCachedFiles
                                            && (activity.audioCacheService != null
                                                    && cacheItem.filePath != null
                                                    && cacheItem.filePath.length() > 0
                                                    && new File(activity.audioCacheService.getFilePath(url)).exists())
                                            ? true
                                            : false;
                                    if (keepFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                }


            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(hasUpdates);
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean hasUpdates = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && hasUpdates && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
