/*
 * Drives a radio-station screen. It shows a playlist of stations in a RecyclerView, sends play,
 * pause, stop, next and previous commands to AudioService as intents, and mirrors the service's
 * state back into the controls, seek bar, time text and track title. The playlist is either built
 * directly from string-array resources or, when expandable, loaded and expanded by
 * Radio93416_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop undoes each of these, so binding and receivers are active only between the
 * two calls. A per-row context menu offers track info, fetched by background tasks and shown in a
 * managed dialog, sharing, and ringtone-style uses behind write-settings and storage permission
 * steps, while shuffle and repeat choices go to the playlist, the service and shared preferences.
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
 * Music player activity.
 * <p/>
 * This activity displays the user interface for playing audio files.
 */
public class Radio93416 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Index handed to ThemeColors.getColorName for the share text fallback; -1 means unset, and
     * onCreate then fills it from ThemeColors.getAccentColor, so a value assigned before onCreate
     * is kept.
     */
    int stationIndex = -1;
    ////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////

    // Dialog IDs
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog. onCreateDialog builds the matching managed dialog once, and
     * onPrepareDialog refills it on every show. DIALOG_GETTING_TRACK_INFO is a progress dialog
     * whose preparation starts the fetch, and DIALOG_SHOW_TRACK_INFO shows the result.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    // Constants for permission handling
    private static final int PERMISSIONS_REQUEST_WRITE_TO_RINGTONE = 1;
    /**
     * Request codes for the storage permission, one per ringtone type. The same value is stored in
     * pendingPermissionRequest and switched on in saveToStorage and onRequestPermissionsResult to
     * pick TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_TO_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * before retrying the save.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    // Default track index
    private static final int DEFAULT_TRACK_INDEX = 0;    // the first track

    // Permission request codes
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, remembers which save was asked for and for which
     * list position while a permission dialog or the settings screen is open. -1 in either means
     * nothing is pending, and each way out of the permission flow sets both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    ////////////////////////////////////////////////////////////////////
    //
    // Static member variables
    //
    ////////////////////////////////////////////////////////////////////
    private static boolean defaultEnabled = true;

    ////////////////////////////////////////////////////////////////////
    //
    // Member variables
    //
    ////////////////////////////////////////////////////////////////////
    // Thematic colors
    private int textColor = 0xdfffffff;
    /**
     * Accent derived in applyToolbarColors from the toolbar theme, falling back to the text color
     * when the theme attribute is absent.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Background for the music controls, set from the swatch in onToolbarSwatchReady; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // Toast that is used to display temporary information messages
    private Toast toast = null;
    // Player control buttons
    private ImageButton playButton;
    /**
     * Looked up lazily: onCreate and updateControls call findViewById only while the field is
     * null, so each view is fetched once and then reused.
     */
    private ImageButton pauseButton;
    /**
     * Only wired to onClick; updateControls never changes its visibility, unlike play and pause.
     */
    private ImageButton stopButton;

    // The currently playing playlist
    private Playlist playlist;
    // The player mode
    private PlayerType playerMode = PlayerType.STREAM;

    // The audio service
    private AudioService audioService;
    // The cache service
    private AudioCacheService audioCacheService;

    // The current time
    private TextView timeCurrentView;
    // The visibility state of the text, used to alternate between visible and invisible
    // in order to create a blinking effect when the sound is paused
    private boolean timeVisible = false;


    // The state of the service connection
    private boolean serviceBound = false;
    // Whether binding to the service is in progress
    private boolean serviceBinding = false;
    // The cache service connection
    private boolean cacheBound;

    // The broadcast receivers for updating UI when playback state changes
    private AudioServiceReceiver audioReceiver;
    // The broadcast receiver for updating UI when ringtone state changes
    private SetRingtoneReceiver ringtoneReceiver;
    // The broadcast receiver for updating UI when playlist state changes
    private PlaylistManagerReceiver playlistReceiver;
    // The local broadcast manager for entire application
    private LocalBroadcastManager broadcastManager;
    // The seek bar
    private SeekBar seekBar;
    // Handler used to update UI on a regular basis
    private final Handler uiHandler = new Handler();

    // The text view for displaying the currently playing track
    private TextView trackTitleView;
    // The current status line (i.e. track, buffering, error, etc.)
    private String statusText;
    // The view for displaying track info
    private View trackInfoView;
    // The scroll position for the track info dialog
    int trackInfoScrollY;
    // The current track info text
    String trackInfoTitle;
    /**
     * These track info fields are set together by showTrackInfo on the main thread, read by
     * onPrepareDialog to fill the dialog's sections, and written to and read back from the saved
     * state so the dialog survives recreation. trackInfoShoutcast holds the formatted stream
     * statistics and is empty when none were loaded.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The selected track for retrieving track info
    AudioItem pendingTrack;
    // The task for retrieving track info
    TrackInfoTask currentTask;
    // The last bad7 HTML data
    volatile String lastBad7Html;

    // The task for synchronizing cache status
    private CacheSyncTask cacheTask;
    // Whether the playlist object is expandable
    private boolean playlistExpandable;
    // Whether the playlist should auto play track when it becomes ready
    private boolean autoPlayPending;
    // A pending track number to start after the service is bound
    private int autoPlayTrack = -1;
    // Whether the activity is being paused because of a configuration change
    private boolean retainingConfig;

    // The view displaying the list of items
    protected RecyclerView recyclerView;
    // The layout manager associated with the RecyclerView user interface element
    protected LinearLayoutManager layoutManager;

    // The refresh (playlist expand) button
    private MenuItem refreshItem;
    // Whether the animation should be resumed when the refresh item is ready to animate
    private boolean refreshInProgress;
    // Whether the refresh item should be visible
    private boolean refreshNeeded;

    // Whether the track info dialog is currently being displayed
    boolean showingTrackInfo;

    // The last recorded orientation
    private int rotation = -1;

    // The cache session, released when the cache service disconnects
    private CacheSession cacheService;
    /**
     * Gates for context menu entries, checked both when the menu is built and again when an entry
     * is chosen; with these initial values only the track info and share entries are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When shareMenuShown is true, onCreateOptionsMenu pins the share item as an always-visible
     * action with its icon; otherwise the item is removed from the menu.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareMenuShown = true;

    /**
     * Builds the share text for an item: its title, then whichever of album, artist and the year
     * field (held in a local named shoutcast) are present, in parentheses and separated by commas,
     * then the uri for remote items. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)". With no title the uri alone is used, and a null item or one with
     * neither gives empty text; the result is always passed through the listening_to format
     * string.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                // Parentheses are added only when at least one part is present, and commas go only
                // between present parts, so no leading or doubled separators appear.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasShoutcast) {
                                title += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                title += shoutcast;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items get their uri after a space; title is non-empty in this branch, so
                // the length check always adds the space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                // Without a title the uri stands in; a null or empty uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Fills the track info fields from the item and optional stream statistics, then swaps the
     * progress dialog for the info dialog. The task and pending track are cleared at once on the
     * calling thread, so a later cancel of the progress dialog finds no task to cancel. The dialog
     * and field work is posted to uiHandler, created with the activity on the main thread, so it
     * runs there whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo remoteShoutcastInfo) {
        currentTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // A null info or the shared empty instance (compared by identity) means no
                    // statistics: the title is just the track title, and the statistics text stays
                    // empty so onPrepareDialog hides that section.
                    if (remoteShoutcastInfo == null || remoteShoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With statistics, a non-empty song title is placed two line separators
                        // below the station title. The statistics text has five lines: online when
                        // status is non-zero, else offline; current with unique listeners; peak;
                        // maximum; and bitrate, each through its string resource.
                        trackInfoTitle = (remoteShoutcastInfo.getSongTitle().length() > 0) ? track.title + newline + newline + remoteShoutcastInfo.getSongTitle() : track.title;
                        shoutcast = (getString(remoteShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, remoteShoutcastInfo.currentListeners, remoteShoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, remoteShoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, remoteShoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, remoteShoutcastInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are the track's own, which carries a file's tags once
                    // they are read.
                    trackInfoArtist = track.artist;
                    trackInfoAlbum = track.album;
                    trackInfoYear = track.year;
                    trackInfoDescription = track.description;
                    // The scroll position is reset for each newly loaded track; only
                    // onSaveInstanceState records a non-zero one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastBad7Html. onPrepareDialog passes a live
     * stream's uri here, so a stream whose uri equals the stored value is shown with empty
     * statistics instead of being fetched again.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBad7Html));
    }

    // Whether the cache service holds an existing file for the given cached file name
    private boolean hasCachedFile(String fileName) {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // asks the service for the file path and checks the file system. CacheSyncTask calls it
        // from doInBackground, so there the disk check runs off the main thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service holds a list that
        // does not match the field playlist and is not the same list as newPlaylist, the method
        // returns and the service keeps its own list. Otherwise the service's current track is
        // carried over: its index is reused if it still points at the current item, else the item
        // is searched for in newPlaylist by identity and then by uri, and an index outside the new
        // list leaves its current index alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 2 but item 2 is not the service's
                    // current item, so the current item is searched for; if newPlaylist holds it
                    // at 5, then 5 becomes newPlaylist's current index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The playback state is copied whenever the service had a list, so the new list
                // shows playing or paused correctly; with no service list it keeps its own state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the early return above is not taken, including when the service had
            // no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Cache sync
    final class CacheSyncTask extends AsyncTask {
        /**
         * The enclosing task reconciles the cache service's per-track records with the files on
         * disk and with the service's playback state, off the main thread, and redraws the list
         * afterwards when anything changed. This owner must be set before execute, since every
         * step dereferences it without a null check; the Boolean result tells onPostExecute
         * whether to redraw.
         */
        Radio93416 audioCacheOwner;

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task skips the redraw; onStop cancels and drops the task, so a late
            // result does not touch the views.
            if (!isCancelled()) {
                boolean updated = ((Boolean) result).booleanValue();
                if (updated) {
                    if (audioCacheOwner.recyclerView != null) {
                        RecyclerView.Adapter adapter = audioCacheOwner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;

            if ((audioCacheOwner.playlist != null) && (audioCacheOwner.audioCacheService != null)) {
               // Cache enablement decides whether existence is checked at all: when caching is
               // off, hasCachedFile is not consulted, so each track's cached flag is cleared and
               // each DOWNLOADED record is reset to NONE. Auto download decides whether QUEUED
               // tracks are started.
               boolean validateExistence = CacheSettings.isCacheEnabled();
               boolean restoreMissing = CacheSettings.isAutoDownloadEnabled();

               if (audioCacheOwner.audioService != null) {
                   // If we're playing the current playlist then we need to know which track is
                   // currently playing so that we can set its cache status correctly
                   boolean isPlayingPlaylist = audioCacheOwner.playlist.isSameAs(audioCacheOwner.audioService.getPlaylist());
                   // When another list is playing, AudioItem.empty() stands in, and the
                   // isPlayingPlaylist checks below keep any track from being treated as the
                   // playing one.
                   AudioItem currentItem = (isPlayingPlaylist) ? audioCacheOwner.audioService.getCurrentItem() : AudioItem.empty();
                   // Synchronize the cached status of each track
                   int size = audioCacheOwner.playlist.size();
                   // isCancelled is checked before each track, so cancel(true) from onStop ends
                   // the loop between tracks.
                   for (int i = 0; (i < size) && !isCancelled(); i++) {
                       AudioItem track = audioCacheOwner.playlist.getItem(i);
                       if (track != null) {
                           String key = track.uri;
                           boolean isPlaying = track.isSameAs(currentItem);
                           if (audioCacheOwner.audioCacheService.hasItem(key)) {
                               CacheItem item = audioCacheOwner.audioCacheService.getItem(key);
                               // A record flagged as cached whose file is missing, or whose
                               // existence is not checked, loses the flag. A DOWNLOADED record not
                               // yet flagged is either promoted to cached when its file exists or
                               // sent back to NONE; both outcomes count as an update.
                               if (item.cached) {
                                   boolean hasCachedFile = validateExistence && audioCacheOwner.hasCachedFile(key);
                                   if (!hasCachedFile) {
                                       audioCacheOwner.audioCacheService.setItemFlag(key, false);
                                       updated = true;
                                   }
                               } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                   boolean hasCachedFile = validateExistence && audioCacheOwner.hasCachedFile(key);
                                   if (hasCachedFile) {
                                       audioCacheOwner.audioCacheService.setItemFlag(key, true);
                                   } else {
                                       audioCacheOwner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                   }
                                   updated = true;
                               }
                               // The state read here comes from the record object fetched before
                               // the updates above. A QUEUED record restarts its download only
                               // when auto download is on and the track is a downloadable,
                               // non-live item.
                               CacheItem.CacheState state = item.state;
                               boolean isQueued = (restoreMissing && (state == CacheItem.CacheState.QUEUED));
                               if (isQueued) {
                                   if (track.isDownloadable() && !track.type.isLiveStream()) {
                                       audioCacheOwner.audioCacheService.downloadFile(track.uri);
                                   }
                               } else {
                                   // A record still marked PLAYING or STREAMING that is not the
                                   // service's current track of this list is set to STOPPED, so
                                   // stale indicators clear once playback has moved on.
                                   boolean isActive = ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING));
                                   if (isActive) {
                                       if (!isPlayingPlaylist || !isPlaying) {
                                           audioCacheOwner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                           updated = true;
                                       }
                                   }
                               }
                           }
                           // The playing track takes its state from the service: playing and
                           // streaming gives STREAMING, playing otherwise gives PLAYING, and
                           // paused gives PAUSED. In any other service state, for instance
                           // stopped, the record is left as it is and the track is skipped.
                           if (isPlayingPlaylist && isPlaying) {
                               CacheItem.CacheState state;
                               if (audioCacheOwner.audioService.isPlaying()) {
                                   if (audioCacheOwner.audioService.isStreaming()) {
                                       state = CacheItem.CacheState.STREAMING;
                                   } else {
                                       state = CacheItem.CacheState.PLAYING;
                                   }
                               } else if (audioCacheOwner.audioService.isPaused()) {
                                   state = CacheItem.CacheState.PAUSED;
                               } else {
                                   continue;
                               }
                               audioCacheOwner.audioCacheService.setItemStatus(key, state);
                               updated = true;
                           }
                       }
                   }
               } else {
                   // Synchronize the cached status of each track
                   int size = audioCacheOwner.playlist.size();
                   // Without a bound service only the cached flag and DOWNLOADED records are
                   // reconciled. The continue statements skip setting updated when a record needed
                   // no change, so a list already in sync returns false and no redraw follows.
                   for (int i = 0; (i < size) && !isCancelled(); i++) {
                       AudioItem track = audioCacheOwner.playlist.getItem(i);
                       if (track != null) {
                           String key = track.uri;
                           if (audioCacheOwner.audioCacheService.hasItem(key)) {
                               CacheItem item = audioCacheOwner.audioCacheService.getItem(key);
                               if (item.cached) {
                                   boolean hasCachedFile = validateExistence && audioCacheOwner.hasCachedFile(key);
                                   if (!hasCachedFile) {
                                       audioCacheOwner.audioCacheService.setItemFlag(key, false);
                                   } else {
                                       continue;
                                   }
                               } else {
                                   CacheItem.CacheState state = item.state;
                                   if (state == CacheItem.CacheState.DOWNLOADED) {
                                       boolean hasCachedFile = validateExistence && audioCacheOwner.hasCachedFile(key);
                                       if (hasCachedFile) {
                                           audioCacheOwner.audioCacheService.setItemFlag(key, true);
                                       } else {
                                           audioCacheOwner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                       }
                                   } else {
                                       continue;
                                   }
                               }
                               updated = true;
                           }
                       }
                   }
               }
           } else {
               if (audioCacheOwner.playlist != null) {
                   AudioCacheService service = audioCacheOwner.audioCacheService;
               }
           }

            // Boxed because AsyncTask's result type here is Object; onPostExecute unboxes it.
            return new Boolean(updated);
        }
    }

    ////////////////////////////////////////////////////////////////////
    //
    // Private classes
    //
    ////////////////////////////////////////////////////////////////////
    // The playlist manager updated receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's broadcasts. Loaded and expanded lists replace the
         * activity's playlist and go to the service, a failed load falls back to expanding, and an
         * expand error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field playlist is replaced, because it asks whether the
                // service holds nothing or the old list; only then is the new list also forced
                // onto the service below, even if syncServicePlaylist left the service's own list
                // in place.
                boolean canTransferState = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                // Loaded lists always start with repeat OFF. Shuffle comes from getPlaybackMode,
                // called before the field changes, so its fallback is the old list's mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The manager passes the list through a static holder rather than in the intent; a
                // null there leaves the current list and the UI untouched.
                Playlist loadedPlaylist = Radio93416_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved back: savePlaylist puts this list into the
                    // manager's static holder before starting the save request.
                    savePlaylist();
                    if (canTransferState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // If the service is paused on this list, the time starts blinking
                            // here, because AudioServiceReceiver ignores state broadcasts while
                            // another list is current.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canTransferState = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist expandedPlaylist = Radio93416_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (canTransferState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no expanded list was available.
                stopRefreshAnimation();
            } else if ("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the list as not loaded, an expand request builds one
                // instead, and its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update once the playlist is saved
            } else if ("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant. Only an expand error needs UI work, since it would
                    // leave the refresh spinner running; load and save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    // The ringtone updated receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update when the ringtone was set
            } else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }

    }

    // The service updated receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors AudioService broadcasts into the controls. Broadcasts are dropped unless the
         * service's list is this activity's list, so another screen's playback never changes these
         * views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // See if we're the selected item
            String action = intent.getAction();
            if (!Radio93416.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for anything else, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // The seek bar is looked up here when missing; a layout without one leaves
                        // it null, and only the time text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Stopped resets the time to the start and shows the play button; the
                        // blink is stopped and the time forced visible, since the timer may have
                        // left it invisible mid-blink.
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already shows the no_track text, so a
                        // stopped player shows an empty title rather than the last track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text at once and switches
                            // to the pause button before playback actually begins.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress updater for the
                        // playing state.
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time; the blink is
                        // stopped again by a Stopped, Preparing or Playing broadcast or in
                        // onDestroy.
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the new state;
                // recyclerView is read without a null check because onCreate sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which shows as the start.
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no_track string. Non-empty text that arrives while
                // the service is stopped is blanked unless the title currently shows no_track, so
                // stopping keeps the title cleared.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
                // This broadcast is ignored; the state change broadcast updates the UI
            } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message changes nothing.
                String msg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    // The cache service updated receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Connection to the audio cache service so that we can know when to turn on/off the cache status indicators

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. On every connection, including
            // each reconnect from onStart, selectFile gets the shared "audio_cache.dat" name
            // first, and only then does mergeAndDelete get this activity's "Radio93416_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93416_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheService are cleared; audioCacheService keeps its reference,
            // and onStop unbinds regardless of this flag.
            cacheBound = false;
            cacheService = null;
        }
    };

    ////////////////////////////////////////////////////////////////////
    //
    // Runnables
    //
    ////////////////////////////////////////////////////////////////////

    // Timer that blinks the current time when the sound is paused

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored visibility and then flips it, so successive ticks
            // alternate visible and invisible; BlinkTimer decides the tick interval. The stop
            // calls in AudioServiceReceiver force the view visible afterwards, since a stop can
            // land on an invisible tick.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Runnable that keeps the seek bar and current time updated while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the service position and shows it, with -1 (no position) shown as
            // 0:00 and handed to the seek bar unchanged. It re-posts itself one second later only
            // while the service is playing, so the chain ends on its own at pause or stop. It
            // posts on the seek bar when there is one, else on the time view, and onStop removes
            // it from both.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated; setTimeText looks the time
                // view up when needed, and the next run is posted on that view.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////
    //
    // Service connections
    //
    ////////////////////////////////////////////////////////////////////

    // Connection to the audio service so that we can update our UI when the playlist changes

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs when the bind from onStart or playTrack completes. It records the service,
            // refreshes the controls and restarts the blink for a paused list, then settles which
            // list is used: a service with no list or an empty one takes this activity's list,
            // while a service already holding the same list lends its instance, so activity and
            // service share one object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playingList = audioService.getPlaylist();
                if ((playingList == null) || (playingList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(playingList)) {
                        playlist = playingList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance as well, so the rows
                        // reflect its current index and state.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play is allowed only when the service is stopped, or paused on some other
                // list, so reopening the screen never interrupts playback in progress. A track
                // from the launching intent wins over the default first track, and both requests
                // are cleared whether or not playback started. refreshPlaylistView runs the same
                // check, so the request is served by whichever of the two first finds both a list
                // and a service.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(DEFAULT_TRACK_INDEX);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    ////////////////////////////////////////////////////////////////////
    //
    // Utility methods
    //
    ////////////////////////////////////////////////////////////////////

    private void saveToStorage(int requestCode, int position) {
        // Store info in case we need to request permission (in which case we need to know the pending type and request)
        pendingPermissionRequest = requestCode;
        // The request is stored before anything else so onRequestPermissionsResult can resume it
        // by code and position. With storage permission already granted, the save runs at once
        // through setAsRingtone and the pending values are cleared; otherwise the user is asked,
        // through a rationale dialog first when the platform suggests one, and the save resumes in
        // onRequestPermissionsResult.
        pendingTrackIndex = position;
        // Check permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks for the permission with the stored request code; its
            // Cancel button, or cancelling the dialog, clears the pending values so nothing
            // resumes later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93416.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Each request code maps to its ringtone type; an unknown code does nothing, but the
            // pending values are still cleared.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_TO_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_TO_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the button id
        // (BUTTON_POSITIVE for OK); the cancel listener covers dialog cancellation such as a back
        // press.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Below API 23 apps need no runtime grant to write system settings, so true is returned;
        // from API 23 on, the system's per-app write-settings grant decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Store info in case we need to request permission (in which case we need to know the pending type and request)
        pendingPermissionRequest = requestCode;
        // The pending values survive the trip to the system settings screen. OK opens that screen
        // for this package with REQUEST_CODE_WRITE_SETTINGS, and on return onActivityResult
        // retries saveToStorage if the grant is now held, which then still has to pass the storage
        // permission step.
        pendingTrackIndex = position;
        // Display a dialog with rationale.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri names this app, so the settings screen opens
                                // on this app's own toggle.
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String text) {
        if ((text != null) && text.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one on screen instead of queuing behind it; null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int textColor) {
        // -1 asks for the text color from the toolbar theme; when the theme attribute is missing
        // (0), the previous textColor is kept. The accent is then derived from the same theme with
        // the text color as fallback, and the play, pause and stop icons are tinted with SRC_IN so
        // only their shapes take the color, along with the title and time texts.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        int accentColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.textColor);
        }
        this.accentColor = accentColor;

        // Tint the player controls
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView timeViewText = (TextView) findViewById(R.id.time_current);
        if (timeViewText != null) {
            timeViewText.setTextColor(this.textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid and yields an item, that the item is not a live stream, and, for ringtones, that
     * the device has telephony, showing a long toast for the first check that fails. When all
     * pass, SetRingtoneService is started with the item, the list's folder and the type; its
     * outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        // Save mediaFile to storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio93416.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio93416.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio93416.this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio93416.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio93416.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio93416.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here, and the grant is checked directly with
        // canWriteSettings instead of reading resultCode. If it is granted and a request is still
        // pending, saveToStorage resumes it; otherwise the pending values are cleared.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Retrieve info for retry
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    saveToStorage(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use, and the call does nothing when the layout has
        // none.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the position current in the activity's list, then reads the row's item from the
     * adapter; nothing plays unless both the item and a bound service exist, though the index
     * change stays. The service gets the list, auto play off and a play command with the track
     * index. trackTitleView is dropped so that updatePlaybackUi, which sets the title only when
     * that field is null, looks the view up again and writes the new title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Get the RecyclerView adapter
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio93416.this, audioService.getClass());
                playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;
                // If not yet bound, the play intent doubles as the bind intent, and serviceBinding
                // stops onStart from starting a second bind in the meantime.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks Radio93416_PlaylistManager to expand the playlist in its service. Unlike the direct
     * build in onCreate, this expander is built without withResources and stored in the manager's
     * static holder before the request starts, while the resource array ids travel as extras along
     * with the JSON file name and a request to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast with ERROR_EXPANDING, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93416_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93416/radio_playlist_461289_504518_93416";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist builtPlaylist = expander.build();
        Radio93416_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93416_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93416_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93416_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93416_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93416_playlist.json");
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Requests a load of the saved JSON list, passing a maximum age in milliseconds; the callers
     * pass 86400000, which is 24 hours, or 0. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long milliseconds) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93416.PlaylistManager.action.LOAD", null, Radio93416.this, Radio93416_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93416_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * The manager takes the list from its static holder, so the holder is set before the save
     * request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93416.PlaylistManager.action.SAVE", null, this, Radio93416_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93416_playlist.json");
        Radio93416_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when no title view exists, because the receivers compare it with
     * the no_track text and onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only when the service is bound and holds this list. The title is written only when
     * trackTitleView is null, so it refreshes after playTrack or onStop drop the view rather than
     * on every call. A pending progress run on the time view is removed before one is posted a
     * second later, so repeated calls do not stack several once-a-second chains there.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                boolean isPlayingTrack = audioService.hasCurrentTrack();
                if (isPlayingTrack) {
                    if (trackTitleView == null) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    // Keep the progress updated while playing
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's list and stores its name under
     * REPEAT_MODE with a synchronous commit; a null or empty message skips the toast. Lists loaded
     * or expanded later are still given OFF by their callers.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Returns the shuffle mode to use

    private Playlist.ShuffleMode getPlaybackMode() {
        // The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
        // constant. Example: nothing saved, no playlist and no bound service yields SEQUENTIAL.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same object
     * after onServiceConnected adopted it, and stores the name under PLAYLIST_MODE, which
     * getPlaybackMode then prefers over both.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A named preference file, separate from the activity-private one that savePlaybackState and
     * refreshPlaylistView use for the list position; the shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * stored as 0, plus the playlist's playback state name and current index, in this activity's
     * private preferences. Runs from onPause and before a refresh; refreshPlaylistView reads
     * listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * The gate that decides whether service broadcasts and playback controls apply to this screen;
     * false whenever the service is unbound or the activity has no list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context menu listener,
     * or hands the existing adapter the current list, then scrolls to the saved listIndex. When a
     * list and a bound service are both present, it serves a pending auto play request with the
     * same rule as onServiceConnected; the intent's track is cleared after one try, and
     * autoPlayPending is cleared whenever either request was handled.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93416));
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restore the index (first visible child position)
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(DEFAULT_TRACK_INDEX);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before the options menu exists
     * the item is null, so refreshInProgress records the request and onCreateOptionsMenu calls
     * back here once the item is found.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start the animation once the refresh item is available
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a later
     * menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Shows pause while playing and play otherwise, never both. The playing flag also requires the
     * service to hold this list, so another screen's playback leaves the play button visible here.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            ImageButton image = (ImageButton) findViewById(R.id.play);
            playButton = image;
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            ImageButton image = (ImageButton) findViewById(R.id.pause);
            pauseButton = image;
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lowercases the type name and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    ////////////////////////////////////////////////////////////////////
    //
    // Overriden Methods
    //
    ////////////////////////////////////////////////////////////////////

    // Implements OnClickListener

    @Override
    public void onClick(View view) {
        // Play hands the list to the service and sends a play command for the list's current
        // index, or index 0 when there is no list. Pause and stop send their commands to the bound
        // service, and each of these three does nothing while the service is unbound.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio93416.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : DEFAULT_TRACK_INDEX;
                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio93416.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio93416.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise only
                // the activity's list moves its current index and the rows redraw, without
                // anything playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Radio93416.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio93416.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio93416.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio93416.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles against the effective mode from getPlaybackMode, so a saved
                // preference wins over the list's own field.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch cycles on from the playlist's current mode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Example: from ONE_TRACK a tap gives ALL_TRACKS, and the next tap gives OFF. With
                // no list the mode counts as OFF, yet the service and the preferences are still
                // updated.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Implements ItemClickListener

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION for a row no longer bound, is
        // ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Implements ContextMenuListener

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Menu entries encode their action in the group id and the row position in the item id,
        // which onContextItemSelected decodes. Nothing is added for an invalid position; a null
        // item still gets the permission-gated entries, but no track info entry.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise the answer is false only
     * for PHONE_TYPE_NONE, as on devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position and the group id the action. An id of -1 and unknown
        // groups go to the superclass; each handled group returns true even when its checks fail
        // and nothing happens.
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Only the pending track is set here; showDialog then calls onPrepareDialog,
                    // which starts the fetch for it.
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 1:
                if (ringtoneAllowed) {
                    // On API 23 and later the system write-settings grant is asked for first; once
                    // it is held, saveToStorage handles the storage permission, and both paths end
                    // in setAsRingtone.
                    if (canWriteSettings()) {
                        saveToStorage(PERMISSIONS_REQUEST_WRITE_TO_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_TO_RINGTONE, id);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION, id);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(PERMISSIONS_REQUEST_WRITE_TO_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_TO_ALARM, id);
                    }
                }
                return true;

            case 4:
                // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            // describeItem wraps its text in the listening_to string, and the
                            // station-name fallback below is used only when that yields an empty
                            // result.
                            String text = describeItem(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getColorName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            case 11:
                // Play a downloaded track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play command is wrapped in a PendingIntent so the cache service can
                        // start playback once the download finishes. Each PendingIntent gets a
                        // fresh request code from RequestCodes.next, because PendingIntents with
                        // the same code and intents that differ only in extras are treated as one.
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, Radio93416.this, AudioService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", id);
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93416_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                        }
                        // Add a load intent in case the service or the process is killed
                        Intent loadIntent = Radio93416_PlaylistManager.createLoadIntent(this, "Radio93416_playlist.json");
                        intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // A null PendingIntent ends the action with an error toast before any
                        // download starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Call the cache service and pass this pending intent
                        if (audioCacheService != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent carries the uri, the auto play flag and
                            // the PendingIntent to the service.
                            audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            // Start the service
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download without playing, for downloadable non-live items only, by the
                        // same direct-call or intent route with auto play off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15:
                // Play / replay
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause it if it's currently playing
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service holds, so choosing them on another row does nothing.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio93416.this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                // Stop it if it's currently playing
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio93416.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    // Restart stops playback when the row is the one playing and resets the cache
                    // service's stored progress for its uri to 0; for any other row only the
                    // progress is reset, which needs the cache service. The rows redraw only when
                    // something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Delete goes straight to the bound cache service, or through a DELETE
                        // intent carrying the uri when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gets the array of parent class names.
     *
     * @return An array of parent class names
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93416_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager is taken here, before onStart registers and onStop unregisters the
        // receivers through it.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager for this application context
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93416_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is replaced by the radio controls layout, and NO_ID keeps the inflated
            // root's own id.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Watch for button clicks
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

        // recyclerView is relied on from here on: several methods read its adapter without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = ThemeColors.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;

        // Restores the track info dialog state, the status line and the refresh flags after
        // recreation. A restored pendingTrack means a fetch was in progress, and gettingTrackInfo
        // records that for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrack != null);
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track to auto play is honoured only on a fresh start, never on
            // recreation. autoPlayPending is likewise set only on a fresh start not opened from
            // the notification, so returning through the notification leaves current playback
            // alone.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, the playlist is either loaded from its saved JSON, for
        // expandable lists, or built at once from the four resource arrays and shown. The load
        // accepts a saved list up to 24 hours old (86400000 ms), or passes 0 while track info is
        // being shown or fetched.
        if (!Radio93416_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93416_track_types, R.array.Radio93416_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93416/radio_playlist_461289_504518_93416";
                expander = expander.withResources(this, R.array.Radio93416_track_files, R.array.Radio93416_track_titles, R.array.Radio93416_track_descriptions, R.array.Radio93416_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, no new request is sent; the flags are recomputed only on
            // a fresh start, since recreation restored them, and the spinner resumes if an
            // expansion is running. The list then arrives through PlaylistManagerReceiver once
            // onStart registers it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93416_track_types, R.array.Radio93416_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio93416_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme;
        // onToolbarSwatchReady later passes a concrete color.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog;

        switch (dialogID) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its sections and
                // onSaveInstanceState can read its scroll position. OK and cancel both clear
                // showingTrackInfo, so a later save does not reopen the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_note_dark)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch with
                        // interruption and removes the managed dialog, so the next showDialog
                        // creates a fresh one; with no task running, cancelling changes nothing
                        // here.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogID);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and forgotten, the service reference dropped and the
        // blink stopped before the superclass tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Get the menu inflater
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu from xml.
        inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);

        // The refresh item is kept only for expandable lists; if a refresh started before the menu
        // existed, the saved refreshInProgress flag starts the spinner now that the item is found.
        // Otherwise the item is removed and the field cleared, so the spinner methods skip it.
        if (shareMenuShown) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result passes the item on to the superclass: the shuffle items are handled and
        // still passed on, and the repeat items are passed on when there is no list.
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio93416.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
        } else if (id == R.id.share) {
            String currentTrack = "";
            // Share text prefers the service's now-playing text in the listening_to format,
            // skipping the no_track text, then appends the uri of a remote current item. Example:
            // now playing "News" from a remote item with uri u gives the formatted text plus " u".
            // Without a current service track, describeItem of the list's current item is used,
            // and an empty result falls back to the station name for stationIndex.
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                    currentTrack = getString(R.string.listening_to, nowPlaying);
                }
                // Add URL for current track, if it's a remote one
                AudioItem audioDescriptor = audioService.getCurrentItem();
                if ((audioDescriptor != null) && audioDescriptor.isRemote()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += audioDescriptor.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem track = playlist.getCurrentItem();
                currentTrack = describeItem(track);
            }

            // Share the text
            if (currentTrack.length() == 0) {
                currentTrack = getString(R.string.listening_to, ThemeColors.getColorName(this, stationIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
            startActivity(sendIntent);
        } else {
            result = false;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, and retainingConfig is
        // reset; onRetainCustomNonConfigurationInstance sets it again during a configuration
        // change.
        super.onPause();
        // Save the list position and playback state
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        // Runs on every showDialog and again when managed dialogs are restored after recreation,
        // so a fetch restarts from a restored pendingTrack.
        super.onPrepareDialog(dialogID, dialog);
        if (dialogID == DIALOG_SHOW_TRACK_INFO) {
            // The track info uses heterogeneous sections
            if ((showingTrackInfo) && (trackInfoView != null)) {
                // Decide what sections to show
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // Each of the artist, album, year, statistics and description sections has a
                // heading, a line view and a text; all three are shown only for non-empty text and
                // hidden together otherwise, while the title falls back to track_has_no_title.
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied in a posted runnable, after the
                        // dialog lays out its new text, since scrolling before layout has nothing
                        // to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogID == DIALOG_GETTING_TRACK_INFO) {
            // Start loading the track info
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams fetch stream statistics with StreamMetadataTask, and a non-null bad
                // HTML value it reports is stored in lastBad7Html; a stream whose uri equals that
                // stored value goes straight to the info dialog with empty statistics.
                if (track.type.isLiveStream()) {
                    boolean newHtml = isNewHtml(track.uri);
                    if (newHtml) {
                        pendingTrack = track;
                        // Create a task for loading the live metadata
                        StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                if (badHtml != null) {
                                    lastBad7Html = badHtml;
                                }
                                showTrackInfo(track, info);
                            }
                        });
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    // Non-live items read tags from an asset or a remote file. The listener builds
                    // a new item copying title, description, uri and type from the track and
                    // taking artist, album and year from the tags, so the playlist's own item is
                    // not changed; null details show the track as it is.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(AudioItem details) {
                            // The item's own info is shown with the file's tags.
                            AudioItem tagged = track;
                            if (details != null) {
                                tagged = new AudioItem(track.title, track.description, track.uri, track.type);
                                tagged.artist = details.artist;
                                tagged.album = details.album;
                                tagged.year = details.year;
                            }
                            showTrackInfo(tagged, ShoutcastInfo.empty());
                        }
                    };
                    if (track.isAsset()) {
                        // Read the info from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String assetBaseName = (playlist != null) ? playlist.folder : null;
                            // Assets are opened under the playlist's folder when it has one:
                            // folder "f" and uri "a.mp3" open "f/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String assetFile = ((assetBaseName == null) || ("".equals(assetBaseName))) ? fileName : (assetBaseName + "/" + fileName);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException error) {
                            // When the asset cannot be opened, the dialog still shows, with the
                            // item's own info and no statistics.
                            error.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The process ended early so show the track info
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Create a task for loading the stream info
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable, which runs after showDialog has finished showing
                // it.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each known code resumes the stored position with its ringtone type only when the first
        // result is a grant; an empty array means the request was cancelled. Unknown codes go to
        // the superclass, and the pending values are cleared in every case.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_TO_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the list position chosen from the context menu.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_TO_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // On returning to a stopped screen with an expandable list, the ad is refreshed and the
        // list renewed: a manager status of EXPANDED triggers a new expansion, SAVED a load
        // accepting a list up to 24 hours old, and any other status nothing.
        super.onRestart();
        // Update the content if we're allowing it
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93416_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand again (this gets us a fresh copy of the content)
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The scroll position is read from the live view only while the info dialog shows;
        // otherwise no scroll value is written, and onCreate then falls back to 0.
        if ((pendingTrack) != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedState.putString("LastBad7Html", lastBad7Html);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Reads the player type preference, then binds the audio service unless it is bound or a
        // bind is in flight, marking the bind in progress so playTrack does not start another. The
        // cache service is bound on every start, matched by the unconditional unbind in onStop.
        super.onStart();

        // Receive the player type from the prefs
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Manage broadcast receivers
        if (audioReceiver == null) {
            // Each receiver is created and registered with the local broadcast manager only when
            // its field is null; onStop unregisters and nulls them, so each start and stop cycle
            // registers each receiver once.
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until the service connection arrives; onServiceConnected calls it again
        // then.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding, the cache
        // task is cancelled, and both services are unbound: the player only when bound, the cache
        // always, to match onStart.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio93416_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Remove broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updater starts again with updatePlaybackUi on the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached view references are dropped so the next start looks them up again, which also
        // makes updatePlaybackUi rewrite the title; the spinner stops and its pending flag clears.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        // Set the intended color if present
        if (swatchRgb != -1) {
            // Reached only for a real swatch rather than -1; the controls take it as background,
            // while the text color below is applied in either case.
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    // Returns the display name for the given ringtone type

    private String ringtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException, and the callers here pass only those three.
        int typeStringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStringId);
    }

}
