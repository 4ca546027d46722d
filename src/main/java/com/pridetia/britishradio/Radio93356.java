/*
 * Runs a radio-station screen: a RecyclerView list of the station's tracks and streams, with play,
 * pause and stop controls, a blinking clock and a title line, all driven by a bound AudioService.
 * The playlist is either built straight from resource arrays or obtained from
 * Radio93356_PlaylistManager, which loads, expands and saves it and reports back through local
 * broadcasts. Each new list replaces the `playlist` field and is pushed into the service when the
 * service has no list or already holds this one. onStart binds the audio and cache services and
 * registers the broadcast receivers, and onStop undoes these steps, so the UI only reacts to
 * events while it is visible. An auto-play request from the launching intent is consumed by
 * whichever runs first with both a service and a playlist: the service connection or the adapter
 * refresh.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row-click, context-menu and button-click listener, so onItemClick,
 * onCreateContextMenu and onClick here receive every list and control event. Playback itself lives
 * in AudioService; this class only sends it intents and mirrors its state into the views.
 */
public class Radio93356 extends AndromoActivity
    implements AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener,
               View.OnClickListener
{

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the title, clock, seek bar, buttons and list rows.
     * onStart registers it with the local broadcast manager and onStop removes it, so it only runs
     * while the screen is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback started from another screen never rewrites this title, clock or button
            // state.
            if(!isPlayingThisPlaylist())
                return;

            if("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name and is parsed with valueOf, so the sender must
                // use exactly the PlaybackState constant names; an unknown name throws
                // IllegalArgumentException inside the receiver.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, starts the clock blinking while forcing it visible, and resets the
                    // seek bar and clock to 0:00 before any position arrives.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // onStop clears `seekBar`, so it is looked up again here. After a stop the
                    // position and clock go back to 0:00 and the play button returns.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) Radio93356.this.findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared after a stop unless it currently holds the "no
                        // track" message, which is kept so the empty state stays explained.
                        if(statusText != null && !statusText.equals(Radio93356.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackState rewrites the clock from the service position and
                    // restarts the one-second progress loop; the blinker is restarted as in the
                    // other non-paused states.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused is the only state that stops the blinker; Preparing, Stopped and
                    // Playing all restart it and force the clock visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // The rows draw their own playing or paused indicators from the playlist, so every
                // state change redraws the whole list. `recycler` is set in onCreate before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra defaults to 0. The seek bar is updated only when it
                    // was already found; the clock text is updated either way.
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the "no track" string. Non-empty text is blanked when
                // the service is stopped and the title does not already read "no track", so a late
                // broadcast cannot bring back the name of a track that has ended.
                String nowPlaying = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio93356.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio93356.this.getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if(!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message leaves the current
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Radio93356_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before `playlist` is replaced, so it compares the service's list
                // with the old local one: the service adopts the new list only if it had none or
                // was already on this screen's list.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                // A loaded list always starts with repeat off, while shuffle comes from
                // getShuffleMode, that is from the saved preference first.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current-playlist holder
                // rather than inside the intent; a null there leaves the screen unchanged.
                Playlist loaded = Radio93356_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's current index and state are carried into
                    // the new list first, then the rows are rebuilt from it, and only then is it
                    // written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();

                    // A list loaded while the service is paused on it must not leave the clock
                    // blinking, since the receiver's Paused branch will not run again.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.stop();
                        }
                    }
                }
                return;
            }

            if("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no usable saved playlist, the list is rebuilt from
                // resources; that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            if("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a load: it is taken before `playlist` is overwritten.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio93356_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    // An expanded list is not saved here because expandPlaylist already asks the
                    // manager to save after expanding.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is collapsed even when no expanded list was handed over, so
                // a failed refresh cannot leave it spinning.
                hideRefreshAction();
                return;
            }

            if(!"com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with valueOf, so it must match a PlaylistStatus name
                // exactly. Only an expansion error has a visible effect: it ends the refresh
                // progress.
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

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
     * -1 means "not resolved yet". onCreate fills it from ThemeColors.getAccentColor, and the
     * share actions pass it to ThemeColors.getColorName for their fallback text.
     */
    int appNameRes = -1;
    private static boolean sDeveloperMode = true;
    /**
     * Concatenation gives "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and survives recreation through the saved instance state.
     */
    private boolean needRefresh;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone action waiting on a
     * permission; -1 means none. It carries the choice through the confirm dialog, the system
     * settings screen and the permission callback.
     */
    private int pendingRequest = -1;
    /**
     * Row index paired with `pendingRequest`; both are reset to -1 together after every outcome,
     * whether granted, denied or cancelled.
     */
    private int pendingTrack = -1;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers that a refresh is running when the menu item does not exist yet, so
     * onCreateOptionsMenu can expand its action view later. It is saved with the instance state.
     */
    private boolean showProgress;
    /**
     * True between onServiceConnected and unbind or disconnect; onStop only unbinds when it is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Set from the binder on connect and cleared in onDestroy. Almost every method checks it for
     * null because UI events can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * This screen's list. After connecting it may be the very instance the service holds, in which
     * case index and state changes made by either side are visible to both.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls before the screen is
     * shown.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Guards against a second bindService from onStart while a bind is already in flight.
     */
    private boolean serviceBinding = false;
    private int displayRotation = -1;
    /**
     * Connects this screen to AudioService and then consumes any auto-play request that was
     * waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through `serviceRef`; a null result is tolerated
            // because the following steps check `audioService` before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            // If the service is already paused on this list, the clock must stop blinking, since
            // no Paused broadcast will arrive for it.
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.stop();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same as ours replaces the local instance so
                // both sides share one object. A non-empty list of another screen is left alone,
                // so connecting never interrupts other playback.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it gets this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Playback starts only when the service is stopped, or paused on a different list;
                // anything playing, or paused on this list, is left running. The index is then
                // cleared so the request fires once, and the generic auto-play flag is dropped
                // with it.
                if(autoPlayIndex >= 0) {
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                // On a fresh launch not opened from a notification, track 0 is started under the
                // same conditions as above.
                if(autoPlayPending) {
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; `audioService` keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93356_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The session is dropped because it belonged to the disconnected service.
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * These flags decide which long-press items onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheSession;
    /**
     * The following views are cached and looked up lazily. A null `trackTitleView` also tells
     * refreshPlaybackState to rewrite the title, which is why playTrack and onStop clear it.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the clock between VISIBLE (0) and INVISIBLE (4). Starting from false, the
     * first tick hides the clock, the second shows it, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio93356.this.timeCurrentView != null) {
                int visibility;
                TextView view;
                if(Radio93356.this.blinkVisible) {
                    view = Radio93356.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio93356.this.timeCurrentView;
                    visibility = 4;
                }

                view.setVisibility(visibility);
                Radio93356.this.blinkVisible = !Radio93356.this.blinkVisible;
            }

        }
    });
    /**
     * Assigned in the instance initializer below; the one-second loop that moves the clock and
     * seek bar while playing.
     */
    private Runnable progressRunnable;
    /**
     * Created in the instance initializer, so it is bound to the thread that constructs the
     * activity; background metadata callbacks post their dialog changes through it.
     */
    private final Handler handler;
    private CacheSyncTask cacheTask;
    /**
     * Last text put on the title line. It is kept even when the view is missing, saved in
     * onSaveInstanceState and compared with the "no track" string by the receiver.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; captured on save and reapplied when the dialog is
     * prepared again.
     */
    int trackInfoScrollY;
    /**
     * The fields below hold the contents of the track info dialog (id 2). They are filled by
     * setTrackInfo or by the metadata listener, read by onPrepareDialog and saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Listeners compare it by identity, so clearing or replacing
     * it makes any late result be ignored. It is saved as a Parcelable so the fetch restarts after
     * recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Last badHtml value reported by the stream metadata listener. A live stream whose uri equals
     * it is shown with empty stream info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on fresh creation only;
     * -1 means none, which the instance initializer sets as the default.
     */
    private int autoPlayIndex;

    /**
     * True on a fresh launch not coming from a notification; it asks for track 0 to start once a
     * service and a playlist both exist.
     */
    private boolean autoPlayPending;

    /**
     * Whether the track resources need expansion through the playlist manager; it decides between
     * loading and direct building and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Menu item whose action view is expanded while a refresh runs; it stays null when the refresh
     * item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the info dialog is open; cleared by its OK button or by cancelling, and saved
     * with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year are
     * appended in brackets and comma-separated, e.g. "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)". For a remote item a space and its uri follow. Without a title the bare uri
     * is used. The text is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        // A null item, or one with no title and no uri, leaves the text empty.
        if(item != null) {
            String title = item.title;
            if(title == null || title.length() <= 0) {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if(year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // Only the first present part is written without a comma: artist and album give
                // "(A, Album)", while album and year alone give "(Album, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items also carry their address so the recipient can open the stream.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Tints the play, pause and stop icons, the title and the clock. A `color` of -1 means "derive
     * it": the primary colour of the theme named by the toolbar_theme attribute is used, and if
     * that attribute does not resolve, `themeColor` keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            this.themeColor = color;
        }

        // The accent falls back to the theme colour and is replaced only when the toolbar theme
        // resolves; getAccentColor receives `themeColor` as its default.
        this.accentColor = this.themeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeRes), this.themeColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.themeColor);
        }

        ImageView stop = (ImageView)this.findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 on, changing system sound settings needs the user's explicit grant; on older
        // releases the manifest permission is enough, so the check always passes there.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it afterwards. The expander template is handed over through the manager's static holder
     * before the service starts; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93356.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio93356_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93356/radio_playlist_461289_504518_93356";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the saved preference while repeat always starts off, the same rules the
        // receiver applies to loaded lists.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio93356_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93356_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93356_track_titles);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93356_track_descriptions);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93356_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93356_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the refresh spinner now, or flags it for onCreateOptionsMenu when the menu item
        // does not exist yet.
        this.updateRefreshAction();
    }

    private SharedPreferences getPlayerPreferences() {
        // A private preferences file shared under a fixed name; it holds the PLAYLIST_MODE and
        // REPEAT_MODE keys written by the mode setters.
        return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps RingtoneManager types (1 ringtone, 2 notification, 4 alarm) to their display names for
     * error toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(res);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE preference, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPlayerPreferences();
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if(name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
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

    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE. A device with no telephony manager at all is
        // treated as a phone, while PHONE_TYPE_NONE (such as a Wi-Fi-only tablet) counts as no
        // telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Collapses the spinner and clears `showProgress` so a menu recreated later does not start it
     * again.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.showProgress = false;
    }

    private boolean isCachedFileAvailable(String file) {
        // A file only counts as available when the cache service is bound and a file exists at the
        // path it reports for that uri.
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
        // "Playing" here means the service holds the same list, in any playback state including
        // paused or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved JSON file; `maxAgeMillis` is passed along as the maximum
     * age the manager should accept. The reply arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93356.PlaylistManager.action.LOAD", (Uri)null, this, Radio93356_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93356_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The local index moves first, even if playback cannot start. The item is read from the
     * adapter, so nothing plays before the adapter exists or without a service. With both present,
     * the list is pushed to the service and the track index is sent as a play intent.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
        AudioItem track = adapter != null?(AudioItem)adapter.getItem(index):null;
        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes the next refreshPlaybackState write the new
            // track's title.
            this.trackTitleView = null;
            // If the service is not bound yet, bind with the same play intent; onServiceConnected
            // then refreshes the UI. Otherwise refresh right away.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackState();
            }
        }

    }

    /**
     * Reads the service state into the title, clock and buttons, but only while the service holds
     * this list. A position of -1 is shown as 0:00.
     */
    private void refreshPlaybackState() {
        if(this.audioService != null && isPlayingThisPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                // The title is rewritten only when the cached view was cleared, so title text set
                // by broadcasts is not overwritten on every refresh.
                if(this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps a single one-second update chain; calling this
                    // twice would otherwise double the tick rate.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Creates the adapter on first use and swaps its list afterwards, restores the scroll position
     * saved under "listIndex", then consumes any waiting auto-play request with the same rules as
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if(this.recycler == null) {
            return;
        }

        if(this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio93356));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayIndex >= 0) {
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Start only if the service is stopped, or paused on another list. For example,
                // after a rotation while this list plays, nothing restarts.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
            } else {
                // No explicit index and no generic request means there is nothing to consume, so
                // the flag is left as it is.
                if(!this.autoPlayPending) {
                    return;
                }

                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Asks the user to grant the system write-settings right before a ringtone action. OK opens
     * the system screen for this package with request code 50, which onActivityResult picks up to
     * continue with the stored type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.pendingRequest = type;
        this.pendingTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog passes this listener to both buttons, so `which` tells them
                // apart: -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Negative or any other
                // value abandons the pending request.
                switch(which) {
                    case -2:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * this activity's private preferences. A result of -1 (no row fully visible) is stored as 0.
     */
    private void savePlayerState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }

    }

    /**
     * The playlist is handed over through the manager's static holder before the SAVE request
     * starts, so the service saves this exact list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.britishradio.Radio93356.PlaylistManager.action.SAVE", (Uri)null, this, Radio93356_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93356_playlist.json");
        Radio93356_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies a repeat mode to the service and the local list and stores it under REPEAT_MODE. A
     * null or empty message suppresses the toast, which the options-menu items rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * `type` is a RingtoneManager type (1, 2 or 4). Checks run in order: external storage mounted,
     * a playlist exists, the index is valid, the item is not a live stream, and for ringtones
     * (type 1) the device has telephony. Each failure shows its own toast; success hands item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtoneFor(int trackIndex, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem trackItem;
            if(this.playlist.isValidIndex(trackIndex)) {
                trackItem = this.playlist.getItem(trackIndex);
            } else {
                trackItem = null;
            }

            if(trackItem != null) {
                // A live stream has no file to copy, so it can never become a ringtone.
                if(trackItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                }

                if(!this.hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Takes a request code 1 to 3, not a ringtone type. It stores the pending request first
     * because every path that asks for permission finishes in onRequestPermissionsResult, which
     * reads those fields.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        this.pendingRequest = type;
        this.pendingTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android suggests explaining first, the explanation dialog comes before the
            // system prompt; its OK button issues the request using `pendingRequest` as the
            // request code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio93356.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequest);
                                return;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }

            // The request code doubles as the ringtone choice so onRequestPermissionsResult can
            // tell which action to finish.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }

        // request codes 1-3 map to ringtone types 1, 2 and 4
        switch (type) {
            case 1:
                this.setRingtoneFor(trackIndex, 1);
                break;
            case 2:
                this.setRingtoneFor(trackIndex, 2);
                break;
            case 3:
                this.setRingtoneFor(trackIndex, 4);
                break;
            default:
                break;
        }

        // Reached only when the permission was already held; the request is complete, so the
        // pending fields reset.
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Sets the mode on the local list and on the service's list (which may be the same object) and
     * stores it under PLAYLIST_MODE, which getShuffleMode reads first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The clock view is looked up on first use because broadcasts may arrive before anything else
     * cached it.
     */
    private void setTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Fills the info fields for a live stream. When `info` is a real result (compared by reference
     * with ShoutcastInfo.empty()), a non-empty song title goes under the item title after a blank
     * line, and the status, listener counts and bitrate form the stream section. Artist, album and
     * year are blanked so their sections hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String text;
        if(info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            text = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            text = "";
        }

        this.trackInfoShoutcast = text;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * `statusText` is updated even when the view is missing, so the text survives into
     * onSaveInstanceState and is restored in onCreate.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Both buttons receive `okListener`; callers branch on the `which` value. Dismissing without a
     * button goes to `cancelListener`.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Called from the stream metadata listener. The task and pending item are cleared at once so
     * nothing treats the fetch as still running; the dialog swap is posted to the handler, which
     * removes the progress dialog (3) and opens the info dialog (2) with its scroll reset to the
     * top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio93356.this.removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio93356.this.showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. `this.playlist` already refers to
        // `newPlaylist` at both call sites.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the local one but is the same as the new list,
                // the new list inherits the position. If it is another screen's list, the method
                // returns without touching the service.
                if(!servicePlaylist.matches((Object) this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri. For example, with a stale index and the current stream
                    // at row 4 of the new list, the index becomes 4.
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

                    // An index not found (-1) is never applied, so the new list keeps its own
                    // position.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the rows show the right indicator at
                // once, then the list is handed to the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Shows exactly one of play or pause. A request to show pause is honoured only while the
     * service holds this list; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing;
        if(show && this.isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Expands the spinner if the menu item exists; if it does not, `showProgress` is set so
     * onCreateOptionsMenu expands it once the item is created.
     */
    private void updateRefreshAction() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.showProgress = pending;
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row being removed, is
        // ignored.
        if(index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id carries the row index, which onContextItemSelected reads back.
     * Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem track = this.playlist.getItem(index);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setRingtoneFor.
            if(this.allowRingtone && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio93356_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the right is now granted, the stored action continues to
     * the storage-permission step; otherwise it is abandoned. super always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequest != -1 && this.pendingTrack != -1) {
                    this.setRingtoneWithPermission(this.pendingRequest, this.pendingTrack);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need a bound service; prev and next go
     * through the service only when it holds this list.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play pushes this list and asks the service for its current index, or index 0
                // when there is no list.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else {
                RecyclerView.Adapter adapter;
                if(id == R.id.prev) {
                    // If the service holds this list, it changes tracks itself. Otherwise only the
                    // local index moves and the rows redraw, without starting playback.
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast for each step; no list counts as OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * The group id selects the action and the item id is the row index set by onCreateContextMenu.
     * An item id of -1 is not one of these rows, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId != 6) {
            Intent intent = null;
            boolean progressReset = false;

            // The label lets the download and cache cases end the outer switch directly, skipping
            // the analytics calls after the inner switch and falling through to the final return.
            groups:
            switch (groupId) {
                // Ringtone, notification and alarm first need the write-settings right, then
                // storage permission; either step may open a dialog, so the item is consumed
                // either way.
                case 1:
                    if(this.allowRingtone) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if(this.allowNotificationSound) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if(this.allowAlarmSound) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if(this.allowShare) {
                        // Shares a text built from the selected row; a row without a title or uri
                        // falls back to a listening_to text made from `appNameRes`.
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if(track != null) {
                                String text = this.buildNowPlayingText(track);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.appNameRes)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Downloads the track and has the cache service start playback once it is
                        // done: a play intent naming this track, list and loader is wrapped in a
                        // PendingIntent and passed along. Live streams and non-downloadable items
                        // are ignored.
                        case 11:
                            if(this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next(), so the play and load intents cannot be
                                    // merged with older ones that have the same action.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = track.title;
                                    Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93356_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio93356_PlaylistManager.createLoadIntent(this, "Radio93356_playlist.json");
                                    playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        // A bound cache service takes the request directly;
                                        // otherwise the download is sent as an intent that starts
                                        // the service.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                                            break;
                                        }

                                        Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                        break;
                                    }

                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groups;
                        // Plain download without auto-play, under the same downloadable and
                        // non-live rules.
                        case 12:
                            if(this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(track.uri);
                                        return true;
                                    }

                                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            break groups;
                        case 13:
                            // Cancelling needs a bound cache service; otherwise the item falls
                            // through and is still consumed.
                            if(this.playlist != null && this.audioCacheService != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if(track != null) {
                                    this.audioCacheService.cancelDownload(track.uri);
                                    return true;
                                }
                            }
                            break groups;
                        // Both group ids play the selected row, then log analytics like the other
                        // playback actions.
                        case 14:
                        case 15:
                            this.playTrack(itemId);
                            break;
                        case 16:
                            // Pause and stop apply only to the row that is current in the list the
                            // service is playing; long-pressing any other row does nothing.
                            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        case 17:
                            if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        case 18:
                            // Resets the saved listening position to 0. For the current row,
                            // playback is stopped first; for other rows only the cache record
                            // changes. The rows redraw when anything was reset.
                            if(this.audioService != null && this.playlist != null) {
                                if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                    }

                                    progressReset = true;
                                } else if(this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                    progressReset = true;
                                }

                                if(progressReset) {
                                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        // Deletes the cached file, directly or by starting the cache service with
                        // a DELETE intent.
                        case 19:
                            if(this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if(track != null) {
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(track.uri);
                                        return true;
                                    }

                                    Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            break groups;
                        default:
                            return super.onContextItemSelected(item);
                    }

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
            }
        } else if(this.playlist != null) {
            // Track info: the row is stored as `pendingItem` and the progress dialog (3) is shown;
            // onPrepareDialog for that id starts the actual fetch.
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
                track.type.isLiveStream();
                this.pendingItem = track;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Builds the screen, restores track info and title state, picks up auto-play from the intent,
     * and either builds the playlist at once or starts a load through the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio93356_activity_title);
        // The controls come from a ViewStub; with NO_ID as inflated id the inflated root keeps the
        // id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // Resolved once per instance; -1 is the "not set" value.
        if(this.appNameRes == -1) {
            this.appNameRes = ThemeColors.getAccentColor(this);
        }

        boolean trackInfoPending;
        // A visible info dialog or an unfinished fetch both count as pending track info; a pending
        // fetch also means the progress dialog will be reopened.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is written back at once so the line is not empty while the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if(intent != null) {
            // AutoPlayTrack is honoured only on fresh creation, so a rotation does not restart the
            // requested track.
            this.autoPlayIndex = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not busy: an expandable list is loaded from its saved file, accepting
        // one up to 86400000 ms (24 hours) old, or any age (0) while track info is pending; a
        // plain list is built straight from resources and shown. A manager already at work will
        // answer through the receiver, so only the flags and spinner are set up.
        if(!Radio93356_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93356_track_types, R.array.Radio93356_track_files);

            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93356/radio_playlist_461289_504518_93356";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio93356_track_files, R.array.Radio93356_track_titles, R.array.Radio93356_track_descriptions, R.array.Radio93356_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93356_track_types, R.array.Radio93356_track_files);
            }

            if(Radio93356_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change the music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose inflated view is kept in `trackInfoView` for
     * onPrepareDialog and for saving its scroll; id 3 is the indeterminate "getting track info"
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setIcon(R.drawable.ic_note_dark).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio93356.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio93356.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears
                // `pendingItem`, so a result arriving later fails the identity check and is
                // dropped.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio93356.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item is kept only when the list is expandable; if a refresh began before the
     * menu existed, `showProgress` expands its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(!this.showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if(this.needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(showProgress) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so it cannot open dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        // The paused blink is released with the screen.
        if(this.blinker != null) {
            this.blinker.stop();
        }
        // The service reference is dropped; the binding itself was already released in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list state and re-expands. Share prefers the service's now-playing text
     * plus the remote uri, then the local current item, then the fallback text. The shuffle items
     * are still offered to the superclass after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlayerState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The "no track" text is never shared as a track name.
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.appNameRes)) : text;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saving here, rather than only on stop, keeps the scroll row and current index even if the
     * process is killed after pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlayerState();
        this.retainingInstance = false;
    }

    /**
     * For id 2, each info section (title, artist, album, year, stream, description) is filled when
     * it has text and hidden with its heading and divider when it is empty; a missing title shows
     * track_has_no_title. For id 3, the fetch for `pendingItem` starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the dialog has
                        // laid out its text; scrolling before layout would have no effect.
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams query stream metadata unless their uri matches the last bad result,
                // in which case the dialog opens with empty stream info.
                if(item.type.isLiveStream()) {
                    if(this.isDifferentHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                if(badHtml != null) {
                                    lastBadHtml = badHtml;
                                }
                                // Only the newest request may open the dialog; a result for a
                                // replaced or cancelled item just closes the progress dialog.
                                if(item == pendingItem) {
                                    showTrackInfo(item, info);
                                } else {
                                    pendingItem = null;
                                    infoTask = null;
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(listener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                final TrackInfoTask.Listener audioListener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoLoaded(AudioItem details) {
                        // Tags read count as success (1); none read as "no metadata" (2).
                        gotAudioInfo(details != null ? 1 : 2, details);
                    }

                    // Result codes: 0 closes quietly, 1 not an MP3, 2 no metadata, 3 file not
                    // found (toast with folder and uri), anything else a generic error. Any
                    // non-zero code that comes with info opens the info dialog instead.
                    public final void gotAudioInfo(final int result, final AudioItem info) {
                        // Identity check against `pendingItem`: a cancel or a newer request makes
                        // this result stale, and it is dropped.
                        if(pendingItem != item) {
                            return;
                        }

                        pendingItem = null;
                        infoTask = null;
                        if(handler == null) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if(result != 0 && info != null) {
                                    Radio93356.this.removeDialog(3);
                                    // Tag title wins over the playlist title when present; the
                                    // description always comes from the playlist item.
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Radio93356.this.showDialog(2);
                                    return;
                                }

                                int resid;
                                switch(result) {
                                    case 0:
                                        Radio93356.this.removeDialog(3);
                                        return;
                                    case 1:
                                        resid = R.string.error_track_is_not_mp3;
                                        break;
                                    case 2:
                                        resid = R.string.error_no_metadata_for_track_file;
                                        break;
                                    case 3:
                                        String folder = "";
                                        if(playlist != null && playlist.folder != null) {
                                            folder = playlist.folder;
                                        }

                                        Radio93356.this.showToast(Radio93356.this.getString(R.string.error_could_not_find_track_file, new Object[]{folder + "/" + item.uri}));
                                        Radio93356.this.removeDialog(3);
                                        return;
                                    default:
                                        resid = R.string.could_not_get_track_info;
                                }

                                Radio93356.this.showToast(Radio93356.this.getString(resid));
                                Radio93356.this.removeDialog(3);
                            }
                        });
                    }
                };

                // Bundled tracks are read from assets, with the playlist folder prefixed when it
                // is set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(audioListener);
                    this.infoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio93356.this.showToast(Radio93356.this.getString(R.string.error_could_not_find_track_file, new Object[]{item.uri}));
                                    Radio93356.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other file or remote track is read by StreamInfoTask from its uri.
                StreamInfoTask streamTask = new StreamInfoTask(audioListener);
                this.infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example after recreation with nothing in flight: close the
            // progress dialog.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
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

    /**
     * Request codes 1 to 3 become ringtone types 1, 2 and 4 once the first result is 0
     * (PERMISSION_GRANTED). Other codes go to the superclass. The pending fields are cleared in
     * every case, even after a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFor(this.pendingTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFor(this.pendingTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFor(this.pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Coming back to the screen: a list last seen as EXPANDED is expanded again, and one seen as
     * SAVED is reloaded if its file is within 24 hours; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio93356_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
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
        // Records that the instance is being kept across a configuration change; onPause resets
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state, the pending fetch, the refresh flags and the title under the
     * keys onCreate reads back. The scroll position is taken from the live dialog view only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent unless already bound or binding, binds the cache
     * service, registers the three receivers, then refreshes the UI from whatever state the
     * service already holds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.pridetia.britishradio.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start without a guard; onStop unbinds it on every stop, which keeps the
        // pair balanced.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // The null checks pair with onStop, which unregisters and nulls each receiver, so each
        // start registers exactly one instance.
        if(this.audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            iFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, iFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, iFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.pridetia.britishradio.Radio93356.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, iFilter);
            }
        }

        this.refreshPlaybackState();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is already running, cancels the cache
     * task, unbinds both services, unregisters the receivers and stops the progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio93356_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Matches the unconditional bind in onStart.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The progress updates stop with the screen; onStart's refresh starts them again.
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }

        // Cleared so the next start looks the views up again; a null title view also makes
        // refreshPlaybackState rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 means none was extracted, so the control bar keeps its background; the
     * control colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int controlColor) {
        if(toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }


    {
        // Moves the clock and seek bar once per second while playing. It reposts itself on
        // whichever view it updated and stops once the service is no longer playing; a position of
        // -1 shows 0:00.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Radio93356.this.audioService != null) {
                    int position;
                    if(Radio93356.this.seekBar != null) {
                        position = Radio93356.this.audioService.getPosition();
                        if(position != -1) {
                            Radio93356.this.seekBar.setProgress(position);
                            Radio93356.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio93356.this.seekBar.setProgress(position);
                            Radio93356.this.setTimeText("0:00");
                        }

                        if(Radio93356.this.audioService.isPlaying()) {
                            Radio93356.this.seekBar.postDelayed(Radio93356.this.progressRunnable, 1000L);
                        }
                    } else {
                        position = Radio93356.this.audioService.getPosition();
                        if(position != -1) {
                            Radio93356.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio93356.this.setTimeText("0:00");
                        }

                        if(Radio93356.this.audioService.isPlaying()) {
                            Radio93356.this.timeCurrentView.postDelayed(Radio93356.this.progressRunnable, 1000L);
                        }
                    }
                }

            }
        };
        // Created here so it belongs to the thread constructing the activity; auto-play starts
        // unset (-1).
        handler = new Handler();
        autoPlayIndex = -1;
    }


    /**
     * Reconciles the cache service's records with the files on disk and the live playback state
     * for every row. `activity` must be assigned before execute. It returns TRUE when any record
     * changed, and the rows then redraw on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93356 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // Both switches are read once per run, so a setting changed mid-run takes effect
                // on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // and the playback-state step at the end of the loop is skipped because it
                    // needs `isPlaying`.
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row so onStop's cancel ends it between
                    // rows.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked cached loses the mark if caching is off or the
                                // file is gone. A DOWNLOADED record without the mark gains it if
                                // the file exists, or drops back to NONE if it does not.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && activity.isCachedFileAvailable(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows start downloading, except
                                // live streams and items that are not downloadable.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other state (such as stopped)
                            // leaves the record unchanged.
                            if(isPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file and cached-flag checks run; playback states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String url = track.uri;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled run or one that changed nothing leaves the list
            // as it is.
            Boolean changed = (Boolean) result;
            if(!this.isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
