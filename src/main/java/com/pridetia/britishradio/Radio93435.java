/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService handles downloads. The playlist is
 * either built directly from resource arrays in onCreate or loaded and expanded by the
 * Radio93435_PlaylistManager service, which reports back through local broadcasts. The required
 * order is: onCreate builds or requests the list, onStart binds both services and registers the
 * receivers, onServiceConnected hands the list to the service and may auto-play, and onStop saves,
 * unbinds and unregisters. Broadcasts from the service keep the buttons, title and elapsed time in
 * step. Context-menu entries fetch track info in background tasks, share, download, or set a track
 * as a system sound once permissions allow.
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
import android.text.format.DateUtils;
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

public class Radio93435 extends AndromoActivity
                     implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable passes it this activity and the
	 * fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the accent index is not resolved yet; onCreate fills it from ThemeColors, and the
	 * share fallback text turns it into a colour name.
	 */
	int themeIndex = -1;
    private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, this carries a set-as-sound request across the system
	 * write-settings screen and the storage permission prompt. The value 1, 2 or 3 selects
	 * ringtone, notification or alarm and also serves as the permission request code. -1 in either
	 * field means nothing is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeTextColor = 0xDFFFFFFF;
	private int themeSecondaryColor = 0xDFFFFFFF;
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection arrives, while serviceBinding is set as soon as
	 * bindService is called. onStart checks both, so it never binds the audio service twice while
	 * a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
	 * it to open and close dialogs from background work.
	 */
	private final Handler handler = new Handler();
	/**
	 * The last text given to the title view. It is saved across recreation, and it is compared
	 * with the no_track string to tell the initial "no track" state apart from a title that was
	 * set later.
	 */
	private String statusText;
	private int rotation = -1;
	private int autoPlayTrack = -1; //controls track to auto play if possible
	private boolean autoPlayPending; //indicates autoplay is pending when a playlist is available
	private boolean configChanging; //indicates we are currently in a configuration change
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays describe a list the manager service must expand. It decides
	 * between loading a file and building from resources, and whether onStop and onRestart save or
	 * reload the list.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean showProgress;
	/**
	 * Whether the refresh menu item is kept. When false, onCreateOptionsMenu removes the item and
	 * refreshItem stays null.
	 */
	private boolean needRefresh;

	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so after recreation
	 * onCreate can tell that the progress dialog was up.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelling the progress dialog and onDestroy both cancel it and clear
	 * it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Written from a metadata callback and read on the main thread, hence volatile. It holds the
	 * stream address whose metadata request returned bad HTML, so isNewUrl stops a second fetch
	 * for that same address.
	 */
	volatile String lastUrl;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * These trackInfo fields are filled just before showDialog(DLG_TRACK_INFO), read by
	 * onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt with the same
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private CacheSession cacheSession;

	private Playlist playlist;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service reference is read out of the binder and can come back null, which is why
			// each later step checks audioService first.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			isRadio();
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}

			// Both the activity's list and the service must exist before any playlist is handed
			// over; otherwise the list is passed later, by the playlist receiver or by
			// playTrackAt.
			if (playlist != null && audioService != null) { //set playlist if possible
	            Playlist audioServicePlaylist = audioService.getPlaylist();
	            // If the service already holds a non-empty list that isSameAs ours, the activity
	            // adopts the service's object so both share one current index and state. If the
	            // service's list is non-empty but different, it is left alone, so playback of
	            // another list is not interrupted.
	            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
		            if (playlist.isSameAs(audioServicePlaylist)) {
			            playlist = audioServicePlaylist;
			            audioService.playerType = 3;
			            audioService.setAutoPlay(usesAudioCache());
			            usesAudioCache();
			            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			            if (adapter != null)
			            	adapter.setPlaylist(audioServicePlaylist);
		            }
	            } else {
		            // The service had no list or an empty one, so it takes ours and its playerType
		            // is set to 3.
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 3;
		            audioService.setAutoPlay(usesAudioCache());
		        }
	            usesAudioCache();

				// An explicit track from the intent wins over the default of track 0. Both flags
				// are cleared, so auto-play fires at most once per launch. As in
				// refreshPlaylistView, it starts only when the service is stopped, or paused on a
				// different list.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared here; audioService keeps its last value, and
			// serviceBinding stays as it was.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it selects the shared cache file and then passes
	 * this screen's own cache file name to mergeAndDelete; on disconnect it drops the service's
	 * session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// selectFile runs before mergeAndDelete, so the merge works against the file just
			// selected.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio93435_cache.dat");
			usesAudioCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Dropping cacheSession on disconnect keeps it from pointing at a service that is gone.
			cacheBound = false;
			cacheSession = null;
			usesAudioCache();
		}
	};

    /**
     * Used while playback is paused: each tick flips the elapsed-time view between visible and
     * invisible. Every place that stops it sets the view back to VISIBLE, because the stop can
     * land on the invisible half of the cycle.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
	        if (currentTimeView != null) {
	            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            	blinkVisible = !blinkVisible;
	        }
        }
    });

	/**
	 * Refreshes the elapsed time once a second from the service position. It reposts itself only
	 * while the service is playing, so the chain ends by itself on pause or stop; updatePlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, and the text then reads 0:00. For
				// example, a position of 65000 is formatted by TimeFormatter while playing, and
				// 1000 ms later the next read follows.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				isRadio();
				int pos = audioService.getPosition();
				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Constant feature switches for this screen: not a podcast, a radio, shows now-playing text,
	 * no audio cache. The calls to them elsewhere take these fixed values.
	 */
	private static boolean isPodcast() {
		return false;
	}

	private static boolean isRadio() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean usesAudioCache() {
		return false;
	}

	/**
	 * Turns broadcasts from the audio service into UI changes. Everything is ignored unless the
	 * service holds a list that isSameAs this screen's, so broadcasts about another list never
	 * change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				// The state extra must be an exact PlaybackState name; Enum.valueOf throws for
				// null or an unknown string.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button, stops any paused blink with the time left
					// visible, and resets the time to 0:00 before real positions arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
	                        progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
                        }
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
	                        progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
                        }
						// The initial "no track" text is kept. Only a title shown for a real track
						// is blanked when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) //not initial state
							setTrackTitle("");
						break;
					case Playing:
						isPodcast();
						isRadio();
						updatePlaybackUi();
						updatePlayButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
	                        progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
                        }
						break;
					// Paused keeps the last time on screen but makes it blink until playback
					// resumes or stops.
					case Paused:
						updatePlayButtons(false);
						if (progressBlinker != null)
						    progressBlinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws the rows, so the row markers follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar only the time text moves. For example, SEEK_POSITION 5000
				// becomes the formatted text for that position; a missing extra reads as 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					isRadio();
					int pos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Non-empty text is blanked
				// when the service is stopped and a real title had already been shown, so a late
				// text update does not revive a stopped track's title.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) //not initial state
						text = "";
				} else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
				//nothing for now
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Handles results from the playlist manager service. Successful loads and expansions replace
	 * this screen's list with the manager's current one, reset repeat to OFF, apply the saved
	 * shuffle order, and pass the list on to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// attachToService is computed before playlist is replaced, so it compares the
				// service's list with the old list: the new list is handed over only when the
				// service had none or was on this screen's previous list.
				boolean attachToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio93435_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs while playlist still holds the object just loaded,
                    // carrying over the service's current track and state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // After a load the list is written back, which stores the repeat and shuffle
                    // modes applied above.
                    savePlaylist();

                    if (attachToService) {
                    	audioService.setPlaylist(playlist);
                    	audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                    		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    	if (progressBlinker != null)
                    		progressBlinker.start();
                    }
                    usesAudioCache();
                }

			} else if ("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist(); //expand using resources if necessary
			} else if ("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, but with no save here, because expandPlaylist already
				// asks the manager to save after expanding.
				boolean attachToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio93435_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (attachToService) {
                    	audioService.setPlaylist(playlist);
                    	audioService.playerType = 3;
                    }
                    usesAudioCache();
                }

				// The spinner stops on every expansion result, including when the manager has no
				// current list.
				stopRefreshSpinner();
			} else if ("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//do nothing for now
			} else if ("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// The STATUS extra must be an exact PlaylistStatus name, or valueOf throws.
					// Only ERROR_EXPANDING does anything here: it stops the spinner that
					// expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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
			usesAudioCache();
		}
	}

	/**
	 * Gives newPlaylist to the service while keeping the service's place in it. If the service's
	 * list does not match the current field playlist, the service's list must be isSameAs
	 * newPlaylist, or the method returns and leaves the service untouched. The index is then taken
	 * from the service's list when the item there equals the service's current item; otherwise the
	 * current item is searched in newPlaylist, first as an item and then by uri. Whenever the
	 * service has a list, newPlaylist also takes the service's playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;
					// Example: the service list is at index 2, and its item there equals the
					// current item, so newPlaylist is set to index 2. If the item differs and the
					// current item sits at 5 in newPlaylist, index 5 is used. If it cannot be
					// found, -1 fails isValidIndex and the index is not changed.
					int audioPlaylistIndex = audioServicePlaylist.getCurrentIndex();
					if (audioPlaylistIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioPlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							audioPlaylistIndex = newPlaylist.indexOf(currentItem);
							if (audioPlaylistIndex == -1)
								audioPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							audioPlaylistIndex = -1;
					}

					if (newPlaylist.isValidIndex(audioPlaylistIndex))
						newPlaylist.setCurrentIndex(audioPlaylistIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever both the service and newPlaylist exist, unless the early return
			// above was taken; this sets the service's playerType to 3 as every hand-over in this
			// class does.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False with no bound cache service, or with a null or empty path. Otherwise it checks whether
	 * a file exists at the location the cache service gives for this key.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93435_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Always yields "radio_event", because "Radio" lowercased is "radio" and "_event" is appended.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and the list view, restores dialog and refresh state, then obtains the
     * playlist. If the manager is already loading or expanding it waits for the broadcast; an
     * expandable list is loaded from file; any other list is built straight from resource arrays.
     * Playback is not started here, since the service is bound only in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		boolean orientationChanged = false;
		boolean showingTrackInfo = false;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93435_activity_title);
	    // The radio controls are inflated into the stub; with NO_ID as the inflated id, the
	    // inflated root keeps the id from its own layout.
	    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	    if (controlsStub != null) {
	        controlsStub.setLayoutResource(R.layout.radio_controls);
	        controlsStub.setInflatedId(View.NO_ID);
	        View controls = controlsStub.inflate();
	        if (controls == null)
	            controlsStub.setVisibility(View.GONE);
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
		// The list's size does not depend on its contents, so adapter changes do not force a
		// re-layout of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only while still -1, the value the field starts with.
		if (themeIndex == -1)
			themeIndex = ThemeColors.getAccentColor(this);

		// The local showingTrackInfo also turns true when a fetch was in progress (pendingItem
		// saved), while the field keeps only the saved dialog flag. The two are combined below to
		// pick the file's maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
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
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start; on recreation it is -1, so a
			// rotation does not play the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false); // called from notification
		}

		// Auto-play of track 0 is armed for a fresh launch that did not come from the
		// notification. Opening the screen from the notification therefore leaves current playback
		// alone.
		autoPlayPending = orientationChanged || (savedInstanceState == null && !fromNotification);
		// A loader that is already running, for example one started by an earlier instance, is not
		// started again. Its result arrives through the receiver that onStart registers, and only
		// an expansion shows the spinner.
		boolean loaderStarted = Radio93435_PlaylistManager.isLoadingOrExpanding(this);
		if (loaderStarted) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93435_track_types, R.array.Radio93435_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio93435_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93435_track_types, R.array.Radio93435_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// maxAge is 0 when the info dialog was open or being fetched, otherwise
				// DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, one day.
				loadPlaylistFile((this.showingTrackInfo || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// For a list that is not expandable, the playlist is built here synchronously from
				// the four resource arrays and shown at once, with repeat off and the saved
				// shuffle order.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93435/radio_playlist_461289_504518_93435";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio93435_track_files, R.array.Radio93435_track_titles, R.array.Radio93435_track_descriptions, R.array.Radio93435_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, bottomLayout);

		// The current display rotation is recorded as soon as the screen is built.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		//noinspection ResourceAsColor
		applyThemeColors(-1);
	}

	/**
	 * A fixed preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position and player
	 * state go to getPreferences(MODE_PRIVATE) instead, a different file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name that matches no ShuffleMode makes valueOf throw.
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Checks only that the service holds this same list, not its state: while paused or stopped on
	 * this list it still returns true.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null)
			if (playlist.isSameAs(audioService.getPlaylist()))
				return true;
		return false;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
	 * without it. This hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so no check is needed
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Creates the two managed dialogs. The info view is kept in trackInfoView so onPrepareDialog
	 * can fill it each time it is shown.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLG_TRACK_INFO:
			    // Closing the info dialog with OK or by cancelling clears showingTrackInfo, so a
			    // later rotation does not reopen it.
			    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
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
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next request creates a fresh one; with no task running, a cancel changes nothing
			// here.
			case DLG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});

				return progress;
			}
			default:
				return super.onCreateDialog(id);
		}
    }

	/**
	 * Reconciles the cache service's records with the files on disk and with playback, off the
	 * main thread. A record flagged cached loses the flag when caching is off or its file is
	 * missing. A DOWNLOADED record gets the flag if the file exists, or goes back to NONE. With a
	 * bound audio service, queued items may start downloading and play states are moved to match
	 * the current track. The result tells onPostExecute whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio93435 activity;
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			// Needs both this screen's playlist and the cache service; otherwise nothing is
			// changed and the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service is on another list, currentItem is AudioItem.empty(), so no
					// row counts as the one playing.
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playingItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Example: caching on and the file present keeps the flag; caching
								// off, or the file gone, clears it and marks the pass as changed.
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.cachedFileExists(url))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(url))
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto-download starts a queued item only when it is downloadable
								// and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream())
											activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !playingItem)) {
									// A record still marked PLAYING or STREAMING for a track that
									// is no longer the one playing is moved to STOPPED.
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The playing track's record is set to STREAMING or PLAYING while it
							// plays and to PAUSED while paused; other states leave it as it is.
							if (playlistPlaying && playingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the cached-flag checks run; play states are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.cachedFileExists(url))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(url))
										activity.cacheService.setItemFlag(url, true);
									else
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The result is boxed so onPostExecute can read it as a Boolean.
			return new Boolean(changed);
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled pass, or one that changed nothing, does not redraw the list.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}

    /**
     * The menu item's id is the list position and its group id selects the action: 1 to 3 set a
     * sound, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels a download,
     * 14 and 15 play, 16 pauses, 17 stops, 18 resets progress, 19 deletes the cached file. A group
     * with no case falls through to the base class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

        boolean handled = true;

		AudioItem audioItem = null;
		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:
				// Each sound type is offered only when enabled. With write-settings permission the
				// request goes straight to the storage check; otherwise the user is first sent to
				// grant it, with the choice kept pending.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						saveWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings())
						saveWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings())
						saveWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
            case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							// The share text describes the chosen row, not the track that is
							// playing.
							String listenWith = buildNowPlayingText(playlistItem);
							if (listenWith.length() == 0)
								listenWith = getString(R.string.listening_to, ThemeColors.getColorName(this, themeIndex));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listenWith);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
                break;
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Setting pendingItem before showDialog matters: onPrepareDialog reads it
						// to decide which fetch to start.
						pendingItem = audioItem;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play request is built in advance and wrapped in a PendingIntent for
						// the cache service to fire once the download finishes. It carries the
						// position, player type 3, playlist id, the manager's action prefix, the
						// title, and a pending LOAD intent. Each PendingIntent gets its own
						// request code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93435_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Radio93435_PlaylistManager.createLoadIntent(this, "Radio93435_playlist.json");
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// With a bound cache service the download is started directly;
							// otherwise the service is started with a DOWNLOAD intent carrying the
							// same uri and autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
                break;
            case 12:
                // Only downloadable items that are not live streams can be downloaded; anything
                // else ends the case without action.
                boolean canDownload = false;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream())
                                canDownload = true;
                        }
                    }
                }

                if (!canDownload)
                    break;

                if (cacheService != null) {
                    cacheService.downloadFile(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }
                break;
			case 13:
				// Cancelling needs a bound cache service; without one the entry does nothing.
				boolean canCancel = false;
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null)
						canCancel = true;
				}

				if (canCancel)
					cacheService.cancelDownload(audioItem.uri);
				break;
            case 14:
            case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                break;
            case 16:
				// Pause and stop apply only when the service is on this list and the row is its
				// current track, so the menu cannot pause some other track. Auto-play is turned
				// off first.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
                break;
            case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
                break;
            case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// On the current track, playback is stopped and its stored progress is reset
					// to 0. On any other row only the progress is reset, which needs the cache
					// service. Either way the list is redrawn so the row's progress timer goes
					// away.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(position), 0);
						}

						refresh = true; //need to remove progress timer
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(position), 0);
						refresh = true; //need to remove progress timer
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
                break;
            case 19:
                // The cached file is deleted through the bound service when it is bound, otherwise
                // by starting the service with a DELETE intent.
                boolean canDelete = false;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        canDelete = true;
                }

                if (!canDelete)
                    break;

                if (cacheService != null) {
                    cacheService.deleteCachedFile(audioItem.uri);
                } else {
                    Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);

                    startService(deleteIntent);
                }
                break;
			default:
				handled = false;
				break;
		}

		// Only the default branch sets handled to false; every known group returns true even if
		// nothing could be done.
		if (!handled)
			return super.onContextItemSelected(item);

		return handled;
	}

	/**
	 * Uses the row position as the item id for every entry, which onContextItemSelected reads back
	 * with getItemId. The info entry needs a real item at that row, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen: if the permission is now granted, the
		// pending sound request continues; if not, it is dropped. The base class still receives
		// every result.
		if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
		    if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the choice, then explains the need in a dialog. OK opens the system screen for this
	 * package with request code 50, which onActivityResult recognises; Cancel or dismissing clears
	 * the pending choice.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						Radio93435.this.startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						//clear pending item and return to activity
						Radio93435.this.pendingSoundType = -1;
						Radio93435.this.pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//clear pending item and return to activity
					Radio93435.this.pendingSoundType = -1;
					Radio93435.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage( message )
				.setPositiveButton(android.R.string.ok,  onClickListener )
				.setNegativeButton(android.R.string.cancel,  onClickListener )
				.setOnCancelListener( onCancelListener )
		        .create()
		        .show();
	}

	/**
	 * The sound type doubles as the storage permission request code, so onRequestPermissionsResult
	 * can map code 1, 2 or 3 back to ringtone, notification or alarm. A rationale dialog is shown
	 * first when the system asks for one. With storage access already granted, the sound is set at
	 * once and the pending fields are cleared.
	 */
	private void saveWithPermission(int type, int track) {
		pendingSoundType = type;
		pendingTrackIndex = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio93435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								//clear pending item and return to activity
								Radio93435.this.pendingSoundType = -1;
								Radio93435.this.pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							//clear pending item and return to activity
							Radio93435.this.pendingSoundType = -1;
							Radio93435.this.pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// request codes 1..3 map to ringtone, notification and alarm sounds
			switch (type) {
				// Example: type 2 for row 7 calls setAsSound(7,
				// RingtoneManager.TYPE_NOTIFICATION).
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Handles the storage prompt started by saveWithPermission. On a grant for code 1, 2 or 3 the
	 * pending row is set as that sound; an empty result array, meaning the prompt was cancelled,
	 * does nothing. The pending fields are cleared after every result, including codes passed on
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
			    // If request is cancelled, the result arrays are empty.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			    }
				break;
			}
			case 2: {
			    // If request is cancelled, the result arrays are empty.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			    }
				break;
			}
			case 3: {
			    // If request is cancelled, the result arrays are empty.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			    }
				break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permission, grantResults);
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Ids for the managed dialogs, and the request code for the write-settings screen. Code 50
	 * stays clear of the sound-type codes 1 to 3 used for permission requests.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * A textColor of -1 means: take the primary colour of the toolbar theme. If that theme cannot
	 * be resolved, themeTextColor keeps its previous value. As an ARGB int, -1 is also opaque
	 * white, so opaque white passed in takes the theme path too.
	 */
	private void applyThemeColors(int textColor) {
		//apply current theme to UI elements
		if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
				themeTextColor = textColor;
			}
		} else
			themeTextColor = textColor;

        // The secondary colour starts as the text colour and is replaced by the theme accent when
        // the toolbar theme resolves.
        themeSecondaryColor = themeTextColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
            themeSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), themeTextColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
			pauseImage.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
			titleTextView.setTextColor(themeTextColor);

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
			timeTextView.setTextColor(themeTextColor);

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Called with the toolbar colours. A colour of -1 leaves the controls' background unchanged;
	 * the text colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
		applyThemeColors(textColor);
	}

	/**
	 * For the info dialog, the fields saved by the fetch callbacks are copied in. Each optional
	 * field shows its heading, divider and text only when non-empty, and the title falls back to
	 * track_has_no_title. For the progress dialog, the fetch for pendingItem is started here, so
	 * it runs each time the dialog is shown. With no pendingItem, the dialog is removed through a
	 * posted runnable, after the current show has finished.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				String title = trackInfoTitle;
				if (titleText != null) {
					if (title == null || title.length() == 0)
					    title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll position is applied in a posted runnable because the text has
						// not been laid out yet, so an immediate scrollTo would have nothing to
						// scroll.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DLG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose address last returned bad HTML is not fetched again; its
					// dialog opens with empty metadata instead.
					if (isNewUrl(item.uri)) {
						pendingItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
								if (badHtml != null)
									lastUrl = item.uri; // remember the address that gave no answer
								showTrackInfo(item, info);
							}
						});
						currentTask = task;
						task.execute(new String[]{item.uri});
					} else
                        showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    pendingItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(AudioItem tags) {
							// Missing tags become null. A tagged title wins over the item's own
							// title only when non-empty. The dialog work is posted to the main
							// thread because this callback may arrive off it.
							final String title = (tags != null) ? tags.title : null;
							final String artist = (tags != null) ? tags.artist : null;
							final String album = (tags != null) ? tags.album : null;
							final String year = (tags != null) ? tags.year : null;
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DLG_GETTING_TRACK_INFO);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DLG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset tracks are read through a file descriptor; every other track is read
					// from its uri by StreamInfoTask.
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						currentTask = infoTask;
						try {
							String url = item.uri;
							// Asset paths are relative to the playlist's folder. Example: folder
							// "audio" and uri "track.mp3" open "audio/track.mp3"; a null or empty
							// folder uses the uri as it is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							AssetFileDescriptor afd = getAssets().openFd(url);
							infoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null)
                                handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						currentTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null)
                handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
		}
    }

	/**
	 * A null address returns false, so no fetch starts; otherwise it is new unless it equals
	 * lastUrl.
	 */
	private boolean isNewUrl(String url) {
		if (url == null)
			return false;
		return !url.equals(lastUrl);
	}

	/**
	 * Builds the "listening to" text for one item. Example: title "T", artist "A", no album and
	 * year "Y" gives "T (A, Y)"; with album "B" and no artist it gives "T (B, Y)". A remote item
	 * then gets " " plus its uri. With no title, the uri alone is used. The result is always
	 * passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) { //have some title
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String extraInfo = title + " (";
					if (hasArtist) {
						extraInfo += artist;
						if (hasAlbum) {
							extraInfo += ", ";
							extraInfo += album;
						}
						if (hasYear) {
							extraInfo += ", ";
							extraInfo += year;
						}
					} else if (hasAlbum) {
						extraInfo += album;
						if (hasYear) {
							extraInfo += ", ";
							extraInfo += year;
						}
					} else if (hasYear) {
						extraInfo += year;
					}
					extraInfo += ")";
					title = extraInfo;
				}

				text = title;
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

    /**
     * The fetch task is cancelled and its references dropped, so a late callback finds nothing
     * pending; audioService is cleared before the base class tears down.
     */
    @Override
    protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

        super.onDestroy();
    }

	/**
	 * May be called from a background callback, so task state is cleared at once while the dialog
	 * work is posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					String shoutcastText;
					// ShoutcastInfo.empty() is compared by reference, so only that shared instance
					// counts as "no metadata". Any other instance builds the status, listener,
					// peak, maximum and bitrate lines, and a non-empty song title is added under
					// the item title after a blank line.
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (shoutcast.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle();
						else
							trackInfoTitle = item.title;

						String onlineStatus = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenText = getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners);
						String peakText = getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
						String maxText = getString(R.string.metadata_max_listeners, shoutcast.maxListeners);

						String bitRateText = getString(R.string.metadata_bitrate, shoutcast.bitrate);
						shoutcastText = onlineStatus + lineSeparator + listenText + lineSeparator + peakText + lineSeparator + maxText + lineSeparator + bitRateText;
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked so values left over from an earlier track
					// do not show in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Setting a sound requires mounted external storage, a playlist, and a valid row that is not a
	 * live stream. A ringtone additionally needs telephony; notification and alarm sounds do not.
	 * The work is handed to SetRingtoneService with the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int position, int type) {
		//make sure SD card is mounted
		boolean mounted = true;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
			mounted = false;

		if (mounted) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
				    item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int type) {
		int typeId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeId);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	        // One Toast is reused, so quick repeated messages replace its text instead of queueing
	        // up.
	        if (toast == null)
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
	            toast.setText(message);
		        toast.show();
	        }
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the toolbar when visible, otherwise removed. The refresh item is
	 * kept only while needRefresh holds, and a spinner requested before the menu existed starts
	 * now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showProgress)
				startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list position and playback state are saved before the list is expanded
				// again.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Prefers the service's now-playing text when it has a track, plus the uri for remote
			// items. Otherwise it uses the playlist's current item. When both yield nothing, it
			// falls back to the theme colour name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, ThemeColors.getColorName(this, themeIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			// After the order changes, handled stays false, so the item also reaches the base
			// class's onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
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
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			default:
				handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		} else
			return true;
	}

	/**
	 * Sets the order on this screen's list and on the service's list, which may be the same
	 * object, then stores it under PLAYLIST_MODE, where getPlaybackOrder looks first. commit
	 * writes synchronously.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The service, the local list and the stored REPEAT_MODE all receive the mode; the toast
	 * appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

    /**
     * Binds the audio service only when neither bound nor binding. The cache service is bound on
     * every start, matching the unbind on every stop. A receiver is registered only when its field
     * is null, and onStop nulls each one, so each start registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }

		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.pridetia.britishradio.Radio93435.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// On a restart audioService still holds the previous binding's reference, so the UI can
		// refresh before the new connection arrives; on a first start it is null and this returns
		// at once.
		updatePlaybackUi();
    }

    @Override
    protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio93435_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The cache service is unbound on every stop, pairing with the bind in every onStart.
		unbindService(cacheConnection);
		cacheBound = false;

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

		// The updates restart through updatePlaybackUi in onStart, and a paused blink in
		// onServiceConnected after the next bind.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// titleView and seekBar are looked up again later; a null titleView also makes
		// updatePlaybackUi reload the now-playing title.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
    }

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved first
	 * visible row, which defaults to 0. Auto-play here uses the same rules as onServiceConnected;
	 * whichever runs first with both a list and a service clears the flags, so only one of them
	 * starts playback.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93435));
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
	            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				    playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
	            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				    playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is read only while the dialog is up; otherwise the value
		// restored earlier is not written.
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
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause.
		savePlaybackState();
		configChanging = false;
	}

    @Override
    protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On a restart, an expandable list is refreshed from the manager's last status: EXPANDED
		// expands again, and SAVED reloads the file with a one-day maximum age. Other statuses do
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93435_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Play always gives the service this screen's list and starts at its current index, or at 0
	 * with no list. Pause and stop act on whatever the service is doing. Previous and next go to
	 * the service only when it is on this list; otherwise they move this list's cursor and redraw
	 * it.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int i = v.getId();
		if (i == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (i == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (i == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (i == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (i == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (i == R.id.indicator_shuffle) {
			// The toggle reads the current order through getPlaybackOrder, so a stored mode wins
			// over the list's own.
			Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (i == R.id.indicator_repeat) {
			// repeatMode starts from the playlist's current mode, so taps cycle through the modes.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The list's current index is set before the hand-over so the service starts at the chosen
	 * row. The item is read from the adapter, and nothing starts without it and a service.
	 * Clearing titleView makes updatePlaybackUi load the new title. If the service is not bound,
	 * the play intent is also used to bind it.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * View references are looked up lazily from the layout and can be null when the layout lacks
	 * them; titleView being null also means the title must be reloaded.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * Does nothing unless the service is on this list. With a current track, the title is
	 * refreshed only when titleView is null and the time is taken from the position, with -1 shown
	 * as 0:00. The update chain restarts only while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasCurrentTrack()) {
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
	    	if (audioService.isPlaying() && currentTimeView != null) {
	    		// A pending update is removed first, so only one chain of updates runs.
	    		currentTimeView.removeCallbacks(progressUpdater);
	    		currentTimeView.postDelayed(progressUpdater, 1000);
	    	}
		} else {
			setTimeText("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState can still save it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(title);
	}

	private void updatePlayButtons(boolean playing) {
		// A service playing some other list counts as not playing here, so this screen shows play.
		// Exactly one of play and pause is visible.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The time view is looked up on first use and kept for later calls.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * A bare builder with this list's path, automatic expansion, the saved order and repeat off
	 * becomes the manager's current playlist before the EXPAND request starts. The intent passes
	 * the four resource array ids and the file name, and asks the manager to save after expanding.
	 * The spinner runs until the receiver sees EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93435.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93435_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93435/radio_playlist_461289_504518_93435";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

		Radio93435_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93435_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93435_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93435_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93435_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93435_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93435.PlaylistManager.action.SAVE", null, this, Radio93435_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93435_playlist.json");

		// The playlist is handed to the manager through setCurrentPlaylist, so it must be set
		// before the SAVE request starts.
		Radio93435_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93435.PlaylistManager.action.LOAD", null, this, Radio93435_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93435_playlist.json");
        // maxAge is in milliseconds: 0 after the info dialog was up, otherwise one day. The result
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
	}

	/**
	 * Keys in the getPreferences(MODE_PRIVATE) file; KEY_LIST_INDEX is read back by
	 * refreshPlaylistView.
	 */
	static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0. With a playlist, its state
			// name and current index are stored too.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == -1)
				firstPosition = 0;

		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
		      	SharedPreferences.Editor editor = prefs.edit();
		      	if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstPosition);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
		      		editor.commit();
		      	}
		    }
		}
	}

    /**
     * Before the refresh item exists, the request is stored in showProgress for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
	    if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showProgress = false;
	    } else
		    showProgress = true;
    }

    /**
     * Also clears any stored request, so a menu built later does not start the spinner.
     */
    private void stopRefreshSpinner() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		showProgress = false;
    }

}
