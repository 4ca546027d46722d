/*
 * Runs a radio screen that shows a playlist of stations or tracks, drives playback through a bound
 * AudioService and keeps download state in a bound AudioCacheService. Playlists arrive one of two
 * ways: onCreate builds a fixed playlist from resource arrays, or it asks
 * Radio93292_PlaylistManager to load one, expanding it when no saved copy exists. The manager's
 * replies come back as local broadcasts to PlaylistManagerReceiver, which installs the playlist,
 * syncs it with the service and refreshes the list. onStart binds both services and registers the
 * receivers, and onStop undoes both. Button taps, row taps and context-menu picks become service
 * intents. Track details are fetched behind progress dialog 3 and shown in dialog 2.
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

import com.pridetia.britishradio.AndromoActivity.ParentChecker;
import com.pridetia.britishradio.AudioListAdapter.ContextMenuListener;
import com.pridetia.britishradio.AudioListAdapter.ItemClickListener;
import com.pridetia.britishradio.AudioService.PlaybackState;
import com.pridetia.britishradio.CacheItem.CacheState;
import com.pridetia.britishradio.Playlist.AdvanceReason;
import com.pridetia.britishradio.Playlist.ExpandMode;
import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles button clicks through View.OnClickListener, and row taps and long-press menus from
 * AudioListAdapter through ItemClickListener and ContextMenuListener; refreshPlaylistView passes
 * this activity as both listeners.
 */
public class Radio93292 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Gates both adding the alarm-sound context item in onCreateContextMenu and acting on group 3
     * in onContextItemSelected.
     */
    private boolean alarmMenuEnabled = false;
    /**
     * Starts at -1 so onCreate fills it from ThemeColors.getAccentColor once; the share paths pass
     * it to ThemeColors.getColorName to build fallback text when no track text exists.
     */
    int appIndex = -1;
    /**
     * Set only when playerConnection connects, taken from the binder's serviceRef, and cleared in
     * onDestroy. Binding is asynchronous, so every use checks for null first.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private AudioCacheService audioCacheService = null;
    private boolean cacheBound = false;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;
    /**
     * Cancelled and dropped in onStop so a background cache pass cannot post results to a stopped
     * screen.
     */
    private CacheSyncTask loadTask = null;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position, so both need the dialog to have been created first.
     */
    private View trackInfoView = null;
    /**
     * Scroll offset of the info dialog's ScrollView: saved in onSaveInstanceState, restored in
     * onCreate, reset to 0 by showTrackInfo and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY = 0;
    /**
     * This field and the five below hold the text of the info dialog. showTrackInfo writes them,
     * the instance bundle keeps them across recreation, and onPrepareDialog hides the section of
     * any that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Cached lookup of the title view. playTrack and onStop null it on purpose, because
     * updateControls writes the now-playing title only while this is null, which forces one fresh
     * title after a track change or restart.
     */
    private TextView trackTitleView = null;
    private TextView timeCurrentView = null;
    private SeekBar seekBar = null;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
     * bundle, and the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with no_track to
     * decide whether to clear the title.
     */
    private String statusText = null;
    private boolean notificationMenuEnabled = false;
    /**
     * Row index waiting on a permission answer, paired with pendingPermissionType; -1 means no
     * request is waiting.
     */
    private int pendingTrackIndex = -1;
    private CacheSession pendingInfo = null;
    /**
     * True when the resource playlist needs expanding by the playlist manager. It decides whether
     * onRestart reloads or re-expands and whether onStop saves; it also survives recreation
     * through the bundle.
     */
    private boolean playlistExpandable = false;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private Toast toast = null;
    /**
     * True on a fresh launch that did not come from a notification. refreshPlaylistView or
     * onServiceConnected consumes it, whichever first has both a playlist and a service, and it
     * then plays track 0.
     */
    private boolean autoPlayPending = false;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    /**
     * True while the info dialog is up; saved in the bundle, and onCreate passes max age 0 to
     * loadPlaylist while it is set.
     */
    boolean showingTrackInfo = false;
    /**
     * Item whose details are loading. Task listeners compare it by reference with the item they
     * started for; a mismatch means the request was cancelled or replaced, and the listener only
     * dismisses the progress dialog.
     */
    AudioItem pendingTrackInfoItem = null;
    TrackInfoTask trackInfoTask = null;
    /**
     * URI of the last live stream whose metadata lookup came back empty. It is written from the
     * metadata task's callback and read on the UI thread. isDifferentFromLast uses it to skip
     * asking again for the same failing stream.
     */
    volatile String lastBadHtml;
    /**
     * Colour applied to the control icons and texts; applyToolbarColor replaces it, and it keeps
     * this starting value if no toolbar theme resolves.
     */
    private int iconColor = -536870913;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needRefreshAction = false;
    /**
     * Records a refresh-animation request made before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady = false;
    private MenuItem refreshMenuItem = null;
    /**
     * Set when the system asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance = false;
    private boolean ringtoneMenuEnabled = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so the two then share one object and its
     * current index and playback state.
     */
    private Playlist playlist = null;
    /**
     * serviceBinding marks a bind that is in flight and serviceBound a live connection; onStart
     * binds only when both are false, so repeated starts do not stack bindings.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Accent derived from the toolbar theme, with iconColor as the fallback; computed in
     * applyToolbarColor.
     */
    private int tintColor = -536870913;
    private boolean shareActionVisible = true;
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on that thread. Task
     * callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text as "title (artist, album, year)" with only the parts present, then wraps
     * it in the listening_to string. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". When the title is empty it falls back to the URI, and for a null
     * item the wrapped text is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                boolean hasAlbum;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                boolean hasYear;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + (new StringBuilder()).append(", ").append(year).toString();
                    } else
                    if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + (new StringBuilder()).append(", ").append(year).toString();
                    } else
                    if (hasYear)
                        details = details + year;
                    title = details + ")";
                }
                // Remote items get their URI appended after a space so the shared text carries a
                // playable link.
                if (audioItem.isRemote())
                    title = (new StringBuilder()).append(title.length() <= 0 ? title : title + " ").append(audioItem.uri).toString();
                text = title;
            } else
            {
                // Without a title, the URI alone is used, and only if non-empty; otherwise the
                // text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE, where 0 is
     * PackageManager.PERMISSION_GRANTED. If the permission is missing, it either explains first or
     * asks directly, using permissionType as the request code so onRequestPermissionsResult can
     * map the answer back. If granted, it starts at once, mapping types 1, 2 and 3 to ringtone
     * types 1, 2 and 4.
     */
    private void setSoundWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE;
                        // showConfirmDialog gives one listener to both buttons, so the code is the
                        // only way to tell them apart.
                        switch (i) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case -1:
                                // The request code is the stored permission type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio93292.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionType);
                                return;
                        }
                        // Any other button clears the pending request so a later answer cannot act
                        // on a stale row.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                }, new DialogInterface.OnCancelListener() {

                    // Back or an outside tap cancels the dialog without a button, so this clears
                    // the pending request too.
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else
            {
                // No rationale is needed, so the system prompt is shown straight away with the
                // same request-code convention.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, permissionType);
            }
        } else
        {
            // Permission type 3 (alarm) maps to ringtone type 4, which getRingtoneTypeName names
            // as the alarm sound.
            switch (permissionType) {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;

                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;

                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;
            }
            // Cleared after starting because the request has been fully handled on this path.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old the file
     * may be. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93292.PlaylistManager.action.LOAD", null, this, Radio93292_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93292_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from task listeners once details are ready. It clears the task and pending item, then
     * posts the dialog work through handler. There it removes progress dialog 3 and shows info
     * dialog 2, which onPrepareDialog fills from the trackInfo fields set here.
     */
    private void showTrackInfo(final AudioItem pendingItem, final AudioItem tags, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    String shoutcastMetaData = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that instance or
                    // null counts as having no stream metadata.
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = pendingItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the display title becomes the item title, two line
                        // separators, then the song title; with an empty song title it is the item
                        // title alone.
                        trackInfoTitle = (new StringBuilder()).append(result.getSongTitle().length() <= 0 ? pendingItem.title : (new StringBuilder()).append(pendingItem.title).append(lineSeparator).append(lineSeparator).append(result.getSongTitle()).toString()).toString();
                        // Five lines are built: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak, maximum and bitrate.
                        shoutcastMetaData = (new StringBuilder()).append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(result.peakListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(result.maxListeners)
                        })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(result.bitrate)
                        })).toString();
                    }
                    trackInfoShoutcast = shoutcastMetaData;
                    // Streams pass null tags, so artist, album and year become empty strings and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = pendingItem.description;
                    // A new item's details always open scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(pendingItem.uri);
                }

            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * may be the same object. It saves the enum name under PLAYLIST_MODE so getPlaylistMode reads
     * it back. commit() writes synchronously. Menu callers pass a null message and so get no
     * toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for repeat, but the service gets the mode through
     * setRepeatMode and the choice is saved under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, so callers switch on the button code; cancelling
     * without a button goes only to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when state is true and the service is playing this playlist; otherwise
     * shows play. The two buttons are never both visible.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean showPause = false;
        if (state && isPlayingPlaylist())
            showPause = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True for a non-null URL other than the last URL whose metadata failed, so a null URL also
     * counts as "not different".
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service to map the URI to a local path, then checks that file on disk;
     * false whenever the service is unbound or the URI is empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult picks up code 50 and re-enters
     * setSoundWithPermission if permission was granted, so the pending values must survive until
     * then.
     */
    private void requestWriteSettings(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;

                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.pridetia.britishradio").toString()));
                        startActivityForResult(intent, 50);
                        return;
                }
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        }, new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Brings the service's copy of the playlist in line with the newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Skipped whenever the service's playlist still matches the activity's old one;
                // then only the playback state is copied before the swap.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // When the service holds a different playlist, the method returns without
                    // replacing it, so the service keeps playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise the current item is looked up in the new playlist, first by
                    // identity and then by URI. Example: a service whose current track moved from
                    // row 4 to row 6 resolves to 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 is not valid, so the new playlist keeps its own current index
                    // when no match is found.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so rows show whether the carried-over track
                // is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no analysed colour, so the toolbar theme's primary colour is used;
     * if that theme is absent, iconColor keeps its previous value. The tint is the theme accent
     * with iconColor as the default. The colour is applied as an SRC_IN filter to the play, pause
     * and stop icons and as text colour to the title and time.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                iconColor = swatchColor;
            }
        } else
        {
            iconColor = swatchColor;
        }
        tintColor = iconColor;
        // swatchColor is reused here to hold the toolbar theme resource id, no longer a colour.
        swatchColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (swatchColor != 0)
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, swatchColor), iconColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(iconColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(iconColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a phone exists for type 1. Each
     * failure shows its own toast. Otherwise the item, its folder and the type go to
     * SetRingtoneService, whose reply is broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily, because onStop drops some cached views and the controls come
     * from an inflated stub.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Marks the row current and reads the item from the adapter, so the adapter must already be
     * set. It hands the playlist to the service, turns off autoplay and sends the play action with
     * the row index. When the connection is not live it binds with the same intent, and
     * onServiceConnected then refreshes the controls; otherwise updateControls runs now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        else
            item = null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next updateControls writes the new now-playing title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateControls();
            }
        }
    }

    /**
     * Stores the text even when the view cannot be found, so it is still saved in the bundle and
     * restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
    }

    /**
     * Lower-cases and joins two fixed parts, giving "radio_event"; an empty part is skipped.
     */
    private static String getEventName() {
        String s = "";
        String s1 = "Radio".toLowerCase();
        if (s1.length() > 0)
            s = s.concat(s1);
        s1 = "_event".toLowerCase();
        if (s1.length() > 0)
            s = s.concat(s1);
        return s;
    }

    /**
     * Publishes an empty expander through setCurrentPlaylist with AUTOMATIC mode, the saved
     * shuffle mode, repeat off and this class as owner, then sends EXPAND with the track resource
     * arrays. SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file. The
     * refresh animation started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93292_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.path = "Radio93292/radio_playlist_461289_504518_93292";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio93292_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93292_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93292_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93292_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93292_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93292_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the row saved under listIndex by savePlaybackState. It then consumes one autoplay request:
     * an explicit autoPlayTrack first, else autoPlayPending for track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93292));
            } else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Plays only if the service is stopped, or paused on another playlist, so a
                    // track paused in this playlist is not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                        playTrack(autoPlayTrack);
                    // Cleared whether or not a track started, so autoplay happens at most once per
                    // launch.
                    autoPlayTrack = -1;
                } else
                {
                    if (!autoPlayPending)
                        return;
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                        playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * All audio settings live in one private preferences file named after the audio activity, so
     * every screen using this file name shares the saved shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without one it falls back to the playlist's mode, then the
     * service's mode, then SEQUENTIAL. ShuffleMode.valueOf throws if the stored name is not a
     * constant.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null)
                shuffleMode = ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and the playlist's
     * playback state name and current index in the activity's private preferences. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            Object preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                android.content.SharedPreferences.Editor editor = ((SharedPreferences) (preferences)).edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * True only when the service is bound and its playlist is the same as the one shown, which
     * gates most control updates and broadcasts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent is reachable from this
        // activity.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Before API 23 there is no runtime check, so permission is assumed.
     */
    private boolean hasWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        boolean hasPhone;
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = true;
        else
            hasPhone = false;
        return hasPhone;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * it records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else
        {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears any deferred request so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Toggles the time view on each tick through the blink runnable.
     */
    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Forces the time view visible after stopping so it is not left hidden mid-blink; it does
     * nothing until the view has been cached.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed and returns both bar and time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Acts only when the service is playing this playlist. Position -1 means unknown and shows
     * "0:00". While playing, it removes any queued progressUpdater before posting a new one one
     * second later, so repeated calls do not start parallel update loops.
     */
    private void updateControls() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Writes the title only while the cached view is null, that is, once after
                // playTrack or a restart.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeText;
                if (position != -1)
                    timeText = TimeFormatter.format(position);
                else
                    timeText = "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from the static setCurrentPlaylist slot, so it must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93292.PlaylistManager.action.SAVE", null, this, Radio93292_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93292_playlist.json");
        Radio93292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row to autoplay from the launching intent's AutoPlayTrack extra; -1 means none, and the
     * constructor sets -1 because the field has no initializer.
     */
    private int autoPlayTrack;
    private int toolbarColor;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Callbacks that receive the AudioService once the bind completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through serviceRef; its get() result is cast and kept
            // here.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // Starts the paused blink when the service is already paused on this playlist, for
            // example after the screen comes back.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. When it is the same list, the
                // activity adopts the service's instance so both share the current index and
                // state. A service with no playlist or an empty one gets this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this playlist gives false, so nothing restarts;
                // paused on a different playlist gives true, and the requested track plays.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // Both autoplay flags are cleared whichever branch runs, so the request cannot
                // fire again in refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

    };
    /**
     * Callbacks for the cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is given the per-activity
            // file name, so the merge targets the selected file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93292_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops pendingInfo because it belongs to the lost connection.
            pendingInfo = null;
        }

    };

    /**
     * Each tick alternates the time text between visible (0) and invisible (4). Invisible keeps
     * its layout space, so the controls do not shift while paused. Example: starting with
     * timeVisible false, the first tick hides the text and sets timeVisible true, and the next
     * tick shows it again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        public final void run() {
            if (timeCurrentView != null) {
                TextView timeView;
                int visibility;
                if (timeVisible) {
                    timeView = timeCurrentView;
                    visibility = 0;
                } else
                {
                    timeView = timeCurrentView;
                    visibility = 4;
                }
                timeView.setVisibility(visibility);
                timeVisible = timeVisible ^ true;
            }
        }

    });
    /**
     * Reads the service position, updates the seek bar and time text, and reposts itself one
     * second later only while playing, so the loop ends on its own after pause or stop. Without a
     * cached seek bar it updates only the text and reposts on the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    // A position of -1 means unknown and is shown as "0:00".
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    int i = audioService.getPosition();
                    if (i != -1)
                        setTimeText(TimeFormatter.format(i));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * Resets the fields to their defaults; autoPlayTrack is the one that needs it, since it is
     * declared without an initializer and 0 would mean "play row 0".
     */
    public Radio93292() {
        pendingInfo = null;
        playlistExpandable = false;
        playerType = PlayerType.STREAM;
        broadcastManager = null;
        playlistManagerReceiver = null;
        toast = null;
        autoPlayPending = false;
        autoPlayTrack = -1;
        setRingtoneReceiver = null;
        showingTrackInfo = false;
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        lastBadHtml = null;
    }

    // Reconciles the cache entries of the playlist with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and bound services the task reads; must be set before execute.
         */
        Radio93292 activity;

        /**
         * Walks every playlist item that has a cache entry, stopping early if cancelled. With a
         * bound player, it also stops stale PLAYING or STREAMING entries, starts queued
         * auto-downloads and writes the current item's live state. Without one, it only checks
         * cached flags against files. The result is a Boolean saying whether any entry changed.
         */
        protected final Object doInBackground(Object aobj[]) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty(), so none of them counts as current.
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when caching is off or its
                                    // file is gone.
                                    if (!(cacheEnabled && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!servicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Status follows the service for the current item: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the entry unchanged.
                            if (servicePlaylist && isCurrent) {
                                CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheState.STREAMING;
                                    else
                                        newState = CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag and the DOWNLOADED state are
                    // reconciled; entries that need no change are skipped by continue.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(uri))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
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
        /**
         * Redraws the list only if something changed, the task was not cancelled and the list
         * still exists.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * Kind of sound waiting on a permission: 1 ringtone, 2 notification, 3 alarm, matching context
     * groups 1 to 3 and the permission request codes; -1 means none.
     */
    private int pendingPermissionType = -1;

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the current row, or row 0 without a
     * playlist. Pause and stop send their actions. Previous and next go through the service when
     * it plays this playlist, and otherwise only move the local selection and redraw. The shuffle
     * indicator toggles shuffle, and the repeat indicator cycles repeat.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null)
                        currentIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (id == R.id.prev) {
                // Routing through the service keeps its current track and the list in step; the
                // local path moves only the highlighted row.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, shuffle included, toggles back to SEQUENTIAL.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = RepeatMode.OFF;
                if (playlist != null)
                    repeatMode = playlist.repeatMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // current mode is taken as OFF, so the first tap selects ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the row index and the group id selects the action, as set up by
     * onCreateContextMenu. Id -1 goes to super. Groups 1 to 3 check write-settings permission
     * first, then storage permission through setSoundWithPermission. Every handled group returns
     * true, even when its feature flag is off.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (hasWriteSettingsPermission())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (hasWriteSettingsPermission())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (hasWriteSettingsPermission())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                return true;

            case 4:
                // The row's description is shared as plain text; an empty description falls back
                // to the app's colour name in the listening_to string.
                if (shareMenuEnabled) {
                    Object shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                    ThemeColors.getColorName(this, appIndex)
                                });
                            Intent sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                            shareIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(((Intent) (shareIntent)));
                }
                return true;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stores the row and shows progress dialog 3; onPrepareDialog starts the
                        // actual loading.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-then-play applies only to downloadable, non-live items. It builds a
                    // play intent with the row, playlist id, manager prefix and title. It attaches
                    // a PendingIntent that reloads the playlist file. The cache service fires the
                    // play intent after the download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(); with
                        // flags 0, a PendingIntent matching an existing one returns the older one
                        // without the new extras such as TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93292_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        Intent loadIntent = Radio93292_PlaylistManager.createLoadIntent(this, "Radio93292_playlist.json");
                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Uses the bound cache service when available; otherwise the same
                            // request goes as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                        }
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only, no autoplay; the unbound fallback sets AUTOPLAY false
                        // explicitly.
                        if (audioCacheService!=null){
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }else{
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent;
                    // Pause and stop act only when the chosen row is the current row of the
                    // playlist the service is playing, so another row's menu cannot pause the
                    // current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        isCurrent = true;
                    else
                        isCurrent = false;
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        isCurrent = true;
                    else
                        isCurrent = false;
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        reset = true;
                    else
                        reset = false;
                    // For the current row, playback stops before the saved progress is reset to 0.
                    // For other rows, only the progress is reset, which needs the cache service.
                    // The list is redrawn only if a reset happened.
                    if (reset) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        reset = true;
                    } else
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        reset = true;
                    } else {
                        reset = false;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Bound cache service deletes directly; otherwise a DELETE intent
                            // starts it with the URI.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Repeat items need a playlist, otherwise they fall to super. Shuffle items change the mode
     * but leave handled false, so super also sees them. Share prefers the service's now-playing
     * text, then the current row's description, then the app colour name. Refresh saves the scroll
     * position and re-expands the playlist.
     */
    public  boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled=true;

        switch(item.getItemId()){
            case R.id.repeat_mode_off:
                if(playlist!=null){
                    setRepeatMode(RepeatMode.OFF, null);
                    handled=true;
                }else{
                    handled=false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null){
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled=true;
                }else{
                    handled=false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null){
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }else{
                    handled=false;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled=false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled=false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            case R.id.share:
                String text = "";
                if (audioService!=null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared; a remote current item still
                    // contributes its URI.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, new Object[] {
                            nowPlaying
                        });
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String prefix = text;
                        if (text.length() > 0)
                            prefix = (new StringBuilder()).append(text).append(" ").toString();
                        text = (new StringBuilder()).append(prefix).append(currentItem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[] {
                        ThemeColors.getColorName(this, appIndex)
                    });
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled=true;
                break;
            case R.id.stop:
                if(audioService!=null){
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    handled=true;
                }else{
                    handled=true;
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;
            default:
                handled=false;
                break;
        }

        // super is consulted only when this method did not handle the item.
        if (handled || super.onOptionsItemSelected(item)) {
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
    public  boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground, for
     * refreshPlaylistView to restore.
     */
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section and hides its heading, divider line and text when the value
     * is empty. For dialog 3, starts loading the details of pendingTrackInfoItem. Live streams use
     * metadata, assets use asset info and other URIs use stream info; each listener ends in
     * showTrackInfo or dismissal.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling immediately could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            final AudioItem pendingItem = pendingTrackInfoItem;
            // With nothing pending, the progress dialog is dismissed through the handler.
            if (pendingItem == null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
            } else if (pendingItem.type.isLiveStream()) {
                // Metadata is fetched only when this URL differs from the last failing one.
                // Example: a stream that just returned no metadata opens straight away with empty
                // stream info and makes no new request.
                if (isDifferentFromLast(pendingItem.uri)) {
                    pendingTrackInfoItem = pendingItem;
                    StreamMetadataTask trackInfoLoader = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                        public void onMetadataLoaded(ShoutcastInfo trackResult, String badHtml) {
                            trackInfoTask = null;
                            // A replaced or cancelled request only dismisses the progress dialog
                            // and never shows stale details.
                            if (pendingTrackInfoItem != pendingItem) {
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                            } else {
                                // An empty result records the URL as failing, and a good one
                                // clears the record, so a later try on another stream still
                                // fetches.
                                if (trackResult == null || trackResult == ShoutcastInfo.empty())
                                    lastBadHtml = pendingItem.uri;
                                else
                                    lastBadHtml = null;
                                showTrackInfo(pendingItem, null, trackResult);
                            }
                        }
                    });
                    trackInfoTask = trackInfoLoader;
                    trackInfoLoader.execute(new String[] {
                        pendingItem.uri
                    });
                } else {
                    showTrackInfo(pendingItem, null, ShoutcastInfo.empty());
                }
            } else {
                pendingTrackInfoItem = pendingItem;
                TrackInfoTask.Listener trackInfoTaskListener = new TrackInfoTask.Listener() {
                    public void onTrackInfoLoaded(AudioItem details) {
                        final ShoutcastInfo trackResult = ShoutcastInfo.empty();
                        trackInfoTask = null;
                        if (pendingTrackInfoItem != pendingItem) {
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                        } else {
                            showTrackInfo(pendingItem, details, trackResult);
                        }
                    }
                };
                // Assets are opened from the app's asset folder, prefixed with the playlist folder
                // when set. Example: folder "music" and URI "a.mp3" give "music/a.mp3".
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String uri = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String asset;
                        if (folder != null && !"".equals(folder)) {
                            asset = folder + "/" + uri;
                        } else {
                            asset = uri;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(asset)
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                    }
                } else {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] {
                        pendingItem.uri
                    });
                }
            }
        }
    }

    /**
     * For expandable playlists only, it refreshes ads and then follows the manager's status:
     * EXPANDED re-expands and SAVED reloads the file with the same fixed age limit onCreate uses.
     * Other statuses do nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio93292_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume(){   super.onResume();   }
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player only when neither bound nor binding. It binds the cache service on every
     * start, matching the unconditional unbind in onStop, and registers each receiver once.
     * broadcastManager comes from onCreate. The closing updateControls uses whatever service
     * reference is already held, because the new binding completes later.
     */
    protected void onStart(){
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding){
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver==null){
            IntentFilter audioServiceFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if(setRingtoneReceiver == null){
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if(playlistManagerReceiver==null){
            IntentFilter playlistManagerFilter = new IntentFilter("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding. It then
     * cancels the cache pass, unbinds both services and unregisters the receivers. It also drops
     * cached views so they are looked up again after restart.
     */
    protected void onStop(){
        super.onStop();
        if(playlistExpandable && !Radio93292_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(loadTask!=null){
            loadTask.cancel(true);
            loadTask=null;
        }
        if(serviceBound){
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding=false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if(audioServiceReceiver!=null){
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver!=null){
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver=null;
        }
        if(playlistManagerReceiver!=null){
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }
        // Stop the progress updates and the paused blink; onServiceConnected starts them again once
        // onStart binds.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView=null;
        seekBar=null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the control bar background unchanged; the analysed colour goes
     * to applyToolbarColor, where -1 falls back to the theme.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int analyzedColor){
        if(toolbarSwatchColor!=-1){
            toolbarColor=toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls!=null){
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(analyzedColor);
    }

    protected void onUserLeaveHint(){}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. It handles
     * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR; TRACK_CHANGED is
     * matched and does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{

        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(!isPlayingPlaylist())
                return;
            if("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)){
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is missing or is not a constant
                // name.
                switch(PlaybackState.valueOf(state)){
                    case Preparing:
                        if(audioService!=null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar!=null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows the no_track text.
                        if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateControls();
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
                // The list is redrawn after every state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }else if("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)){
                if(seekBar != null){
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }else if("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, new text is blanked instead.
                if(nowPlayingText==null || nowPlayingText.length()==0){
                    nowPlayingText=getString(R.string.no_track);
                }else if(audioService!=null && audioService.getPlaybackState()==PlaybackState.Stopped && statusText!=null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }else  if(!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
                if("com.pridetia.britishradio.broadcast.ERROR".equals(action)){
                    // The error message is shown in place of the title when present.
                    action = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                    if(action!=null)
                        setTrackTitle(action);
                }
        }

    }

    /**
     * Gets broadcastManager first because onStart registers receivers with it. It inflates the
     * controls stub, wires buttons and list, restores dialog and status state, and decides
     * autoplay. If the manager is idle, an expandable playlist is loaded asynchronously, and a
     * fixed one is built here from resource arrays and shown at once. If the manager is busy, its
     * broadcast delivers the playlist later.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        broadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93292_activity_title);
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub!=null){
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own root.
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate()==null)
                musicControlsStub.setVisibility(View.GONE);
        }
        if(playButton==null)
            playButton=(ImageButton)findViewById(R.id.play);
        if(playButton!=null)
            playButton.setOnClickListener(this);
        if(pauseButton==null)
            pauseButton=(ImageButton)findViewById(R.id.pause);
        if(pauseButton!=null)
            pauseButton.setOnClickListener(this);
        if(stopButton==null)
            stopButton=(ImageButton)findViewById(R.id.stop);
        if(stopButton!=null)
            stopButton.setOnClickListener(this);
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appIndex==-1)
            appIndex = ThemeColors.getAccentColor(this);
        boolean restoringState = false;
        if(savedInstanceState!=null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-progress item marks this as a restore, which makes loadPlaylist accept a
            // file of any age.
            if ((pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null)
                restoringState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText!=null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }else{
            restoringState=false;
        }
        boolean fromNotification=false;
        Intent intent = getIntent();
        if(intent!=null){
            // Autoplay comes only from a fresh launch; after recreation it is -1, so a rotation
            // does not replay.
            autoPlayTrack=savedInstanceState==null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from a notification or from recreation do not start track 0.
        autoPlayPending = savedInstanceState==null && !fromNotification;
        if(!Radio93292_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93292_track_types, R.array.Radio93292_track_files);
            if(playlistExpandable){
                needRefreshAction=true;
                // Max age 0 while track info is showing or being restored; otherwise a fixed age
                // limit.
                loadPlaylist(!showingTrackInfo && !restoringState ? 0x5265c00L : 0L);
            }else{
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.path = "Radio93292/radio_playlist_461289_504518_93292";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio93292_track_files, R.array.Radio93292_track_titles, R.array.Radio93292_track_descriptions, R.array.Radio93292_track_types);
                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, only the flags are set; the playlist
                // itself comes from the manager's broadcast.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93292_track_types, R.array.Radio93292_track_files);
            }
            boolean expanding = Radio93292_PlaylistManager.isExpanding(this);
            if (expanding)
                startRefreshAnimation();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies an analysed colour.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the info dialog; its inflated view is kept for onPrepareDialog. OK or cancel
     * clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog;
     * cancelling it cancels the task, drops the pending item and removes the dialog, so the next
     * show builds and prepares a fresh one.
     */
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which)
                    {
                      showingTrackInfo = false;

                    }


                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(dialogId);
    }
    /**
     * Share is always shown as an action when visible. Refresh is kept only when needRefreshAction
     * is set, and its item is captured so a deferred animation can start now; otherwise the item
     * is removed and the reference cleared.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Loads the content ad into the same layout used in onCreate once the delayed load fires.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels any detail task and drops the pending item, so a late callback sees a mismatch and
     * only dismisses its dialog.
     */
    protected void onDestroy()
    {
        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * The request code is the permission type, so codes 1, 2 and 3 map to ringtone types 1, 2 and
     * 4. An empty grantResults array, as when the prompt is interrupted, is treated as a denial.
     * The pending request is cleared for every code.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                startSetRingtone(pendingTrackIndex, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                startSetRingtone(pendingTrackIndex, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                startSetRingtone(pendingTrackIndex, 4);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The scroll offset is captured only while the info dialog is up. Every key here must match
     * the one onCreate reads, including "LastBad7Html".
     */
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }



    /**
     * Title string reported for analytics.
     */
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio93292_activity_title);
    }


    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names listed in the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Layout supplying the recycler, control stub, ad layout and other ids looked up in onCreate.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Uses the row index as each item id and the action as the group id, so onContextItemSelected
     * can recover both. The ringtone entry also needs a phone. An invalid index gets an empty
     * menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. When granted, the
     * stored request resumes if both pending values are set; otherwise they are cleared. super
     * always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (hasWriteSettingsPermission()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as from a row that is no longer bound, are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both install the manager's
     * playlist with repeat off and the saved shuffle mode, sync it with the service and redraw.
     * LOADED also saves and refreshes controls, while EXPANDED skips the save that expansion
     * already requested and always stops the refresh animation. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Decided before the playlist field is replaced, because it compares the service's
                // playlist with the old one.
                boolean updateService = false;
                if (audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio93292_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null && isPlayingPlaylist()){
                        if (audioService.getPlaybackState() == PlaybackState.Paused){
                            // Restarts the blink when the service is paused on the newly installed
                            // playlist.
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }

            } else if ("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio93292_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null){
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.britishradio.Radio93292.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown status name; only
                    // ERROR_EXPANDING changes anything, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else
            {
                "com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
