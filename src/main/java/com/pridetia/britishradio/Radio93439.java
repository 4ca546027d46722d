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
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
 * Receives row clicks and context-menu requests from AudioListAdapter, which is built with this
 * activity as both listeners, and view clicks through onClick; onCreate registers only the play,
 * pause and stop buttons itself.
 */
public class Radio93439 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	// Analytics
	private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Localized title reported for analytics; the toolbar is given the same string resource in
	 * onCreate.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93439_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    /**
     * Lower-cases the type name and appends a suffix, so "Radio" yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Title text color from the toolbar swatch, also painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;
	
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    /**
     * Read from the activity_000_classes array resource on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	// View holders
    protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	// Misc member vars
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation so the rebuilt menu matches the old one.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when updateRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
	 * then expands the item once it has found it, and hideRefreshAction drops the request.
	 */
	private boolean progressWhenReady;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean activityRetained;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager; it
	 * decides between loading through the manager and building in place, and whether onRestart
	 * reloads and onStop saves.
	 */
	private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; refreshList or
     * onServiceConnected consumes it once, whichever first finds both a playlist and a bound
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none; it takes
     * priority over autoPlayPending and is reset to -1 after the first attempt.
     */
    private int autoPlayTrack = -1;

    // Play / Pause mode
    private PlayerType playerType = PlayerType.STREAM;

    // Toasts
    private Toast toast = null;

    // Item whose info is being shown (or fetched for the progress dialog) and the task fetching it
    AudioItem pendingItem;
    /**
     * Fetch started by the progress dialog's prepare step; cleared when a callback or the dialog's
     * cancel finishes with it, and cancelled in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the badHtml value last reported by MetadataCallback; isNewHtml compares a stream URI
     * against it, and an equal URI makes the progress dialog show the item's info without starting
     * another metadata fetch.
     */
    volatile String lastBadHtml;

	// Track info dialog
    boolean showingTrackInfo;
    /**
     * These six strings are the contents of the track info dialog, filled by showTrackInfo,
     * TrackCallback or LoadFailedRunnable and saved across recreation; showingTrackInfo, just
     * above, is true while dialog 2 should be up and is cleared by its OK button and by cancel.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState, put back by
     * onPrepareDialog, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;

    // Dialogs
    private CacheSession pendingDialog;
    /**
     * Dialog id for the indeterminate "getting track info" dialog; the track info dialog itself
     * uses the literal id 2.
     */
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;

    // Play/Pause and Stop buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Themes
    int themeIndex = -1;
    /**
     * Color for the transport icons and the title and time text, a partly transparent white until
     * setIconColor resolves one from the theme.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    // Permission-request constants
    private static final int PERMISSION_REQUEST_ASSIGN_RINGTONE = 1;
    /**
     * The three sound-type values serve at once as the type argument of saveTrackAsSound, as the
     * storage permission request code and as the switch keys in onRequestPermissionsResult, so
     * they must stay distinct from each other and from the write-settings code.
     */
    private static final int PERMISSION_REQUEST_ASSIGN_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ASSIGN_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // Track pending permission request
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, the sound type and playlist position waiting on a
     * permission answer; -1 in both means nothing is pending, and the answer handlers reset both
     * to -1.
     */
    private int pendingPermissionItem = -1;
    
	// Audio service
    private AudioService audioService;
    /**
     * Set by playerConnection on connect; cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not
     * request a second bind; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Non-null exactly while registered with localBroadcastManager; the other two receivers follow
     * the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
	private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
	private TextView timeCurrentView;
	/**
	 * Next visibility the blinker applies; it starts false so the first tick hides the time.
	 */
	private boolean blinkVisible = false;
    /**
     * Blinks the current time while playback is paused; started on a Paused state and stopped,
     * with the time made visible again, on Playing, Preparing, Stopped and in onStop.
     */
    private BlinkTimer progressBlinker;
    /**
     * Self-rescheduling position poll, built in onCreate and started by updateNowPlaying.
     */
    private Runnable progressUpdater;

    // Cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

		// After binding, selects "audio_cache.dat" and then calls mergeAndDelete with the
		// activity's own cache file name, in that order.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93439_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingDialog = null;
		}
	};
    /**
     * Set when the cache service connects; cachedFileExists checks it for null, and several
     * context-menu cache actions fall back to starting AudioCacheService with an intent when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Playlist
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
    // Ringtone setter
    private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * With these three at false, onCreateContextMenu adds no ringtone, notification or alarm
	 * entry, and the matching groups in onContextItemSelected fall through to their break.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	
	// Share
	private boolean shareEnabled = true;
	/**
	 * showShareAction keeps the share action on the action bar in onCreateOptionsMenu;
	 * shareEnabled, above, gates the per-item share entry of the context menu.
	 */
	private boolean showShareAction = true;
	
	// Seek
    private SeekBar seekBar;
    /**
     * Bound to the thread that creates the activity, so runnables posted from fetch callbacks run
     * there.
     */
    private final Handler handler = new Handler();
	
    // Rotation handling
    private int lastRotation = -1;
	
	/**
	 * Controls are inflated before the buttons are looked up, and the list view and its layout
	 * manager exist before the playlist branch can call refreshList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // One LocalBroadcastManager instance serves registration and unregistration of all three
        // receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar
		setToolbarTitle(R.string.Radio93439_activity_title);

        // Audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Fills the music_controls stub with radio_controls; NO_ID keeps the inflated root's own
        // id, and a null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and wired only when the inflated layout contains it.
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

        // List view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on its contents, which lets it skip a layout
		// pass when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Theme
		if (themeIndex == -1) {
			// Computed only while still -1; the value is later given to ThemeColors.getColorName
			// for the fallback share text.
			themeIndex = ThemeColors.getAccentColor(this);
		}
		
    	// Progress blinker and updater
        blinkVisible = false;
        // Each tick applies blinkVisible and then flips it: false hides the time on the first
        // tick, the next tick shows it, and so on until stop is called.
        progressBlinker = new BlinkTimer(new Runnable() {
			@Override
	        public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
        });
        // Reads the service position; -1 means no position and shows "0:00". It posts itself again
        // after 1000 ms only while the service reports playing, on the seek bar when there is one
        // and otherwise on the time view, so the poll ends by itself on pause or stop.
        progressUpdater = new Runnable() {
        	@Override
        	public void run() {
        		if (audioService != null) {
        			if (seekBar != null) {
        				int progress = audioService.getPosition();
        				if (progress != -1) {
        					seekBar.setProgress(progress);
        					setTimeText(TimeFormatter.format(progress));
        				} else {
        					seekBar.setProgress(progress);
        					setTimeText("0:00");
        				}
        				if (audioService.isPlaying()) { 
        					seekBar.postDelayed(progressUpdater, 1000);
        				}
        			} else {
        				int progress = audioService.getPosition();
        				if (progress != -1) {
        					setTimeText(TimeFormatter.format(progress));
        				} else {
        					setTimeText("0:00");
        				}
        				if (audioService.isPlaying()) {
        					timeCurrentView.postDelayed(progressUpdater, 1000);
        				}
        			}
        		}
        	}
        };

        // Intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
        	// The extra is honored only on a fresh launch; after recreation autoPlayTrack stays
        	// -1, so a rotation does not restart a track.
        	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch from the notification does not auto-play track 0, which leaves the
        // service's current playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

		// Saved instance state or defaults
		if (savedInstanceState != null) {
            // Restores the info dialog state and any item whose info was being fetched, so
            // onPrepareDialog can start that fetch again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back into the title view before the service reconnects.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            // Refresh progress flags are restored so onCreateOptionsMenu rebuilds the menu as it
            // was.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
        // Get playlist
		if (!Radio93439_PlaylistManager.isLoading(this)) {

			// No manager job is running: expandable playlists go to the manager, others are built
			// here from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93439_track_types, R.array.Radio93439_track_files);
			if (playlistExpandable) {
				
				// Get playlist from storage
				needRefreshAction = true;
                // Max age 0 while track info is shown or pending, otherwise 86400000 ms, that is
                // 24 × 60 × 60 × 1000, one day.
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 86400000L);
			} else {
				
				// Create new playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Builds the playlist synchronously from the files, titles, descriptions and types
				// arrays, with repeat off and the shuffle mode from getPlaylistShuffleMode, and
				// then fills the list.
				expander.path = "Radio93439/radio_playlist_461289_504518_93439";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio93439_track_files, R.array.Radio93439_track_titles, R.array.Radio93439_track_descriptions, R.array.Radio93439_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
		        playlist = tracksExpander.build();
		        refreshList();
			}
		} else {
			// The manager is still busy from an earlier instance; a fresh launch works out the
			// expandable flag itself, while recreation keeps the restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93439_track_types, R.array.Radio93439_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows refresh progress while expansion runs; with no menu yet, updateRefreshAction
			// defers it through progressWhenReady.
			if (Radio93439_PlaylistManager.isExpanding(this)) {
		        updateRefreshAction();
			}
		}

		// Sound
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
        // Get starting rotation
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The starting rotation is kept in lastRotation when a default display is returned;
        // otherwise it stays -1.
        Display display = wm.getDefaultDisplay();
    	if (display != null) {
    		lastRotation = display.getRotation();
    	}

        // -1 makes setIconColor resolve the colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        setIconColor(-1);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout again when the base class signals a delayed
        // load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	protected void onToolbarSwatchReady(int titleTextColor, int themeColor) {
        // -1 means the swatch gave no title color; the controls background then keeps its current
        // color.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
	    setIconColor(themeColor);
    }

    private void setIconColor(int themeColor) {
        // -1 asks for the toolbar theme's primary color; when the theme attribute does not
        // resolve, the previous iconColor stays.
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Resources.Theme th = ThemeUtils.obtainTheme(this, theme);
                iconColor = ThemeUtils.getPrimaryColor(th);
            }
        } else {
            iconColor = themeColor;
        }
        // accentColor falls back to iconColor and is replaced by the toolbar theme's accent when
        // that theme resolves.
        accentColor = iconColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Resources.Theme th = ThemeUtils.obtainTheme(this, theme);
            accentColor = ThemeUtils.getAccentColor(th, iconColor);
        }

        // Play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, so each icon's shape keeps only the
        // new color; the title and time text take the same color.
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        // Current time
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        // Stop button
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Points the adapter at the current playlist, creating the adapter on first use, scrolls to
	 * the saved first visible row, and then tries auto-play when both the playlist and the service
	 * are ready.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93439));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaybackState in onPause and before a refresh; the default 0
        // scrolls to the top.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
		}
        
        // Handle auto-play
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist;
            // paused on this one is left for the user to resume. For example, with autoPlayTrack 2
            // and a stopped service, track 2 plays; with the service paused on this playlist,
            // nothing starts and the request is still dropped.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceActive = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceActive)) {
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared whether or not playback started, so auto-play is tried
                // once per launch.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceActive = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceActive)) {
                    playTrack(0);
                }
                autoPlayPending = false;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }

    // Hand the new playlist to the audio service, keeping the service's current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// Nothing happens until the service is bound.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.prepare();
    			// When the service's playlist differs from the outgoing one, the new playlist is
    			// handed over only if it is the same playlist as the service's; otherwise the
    			// service keeps its own and the method returns.
    			if (!servicePlaylist.matches(playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				// The service's index is trusted only while it still points at the service's
    				// current item; else that item is looked up in the new playlist by identity,
    				// then by URI. For example, if the playing item moved from index 4 to 6 after
    				// expansion, indexOf finds 6 and that index becomes current.
    				int servicePlayIndex = servicePlaylist.getCurrentIndex();
    				if (servicePlayIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayIndex), audioService.getCurrentItem())) {
    					AudioItem playItem = audioService.getCurrentItem();
    					if (playItem != null) {
    						servicePlayIndex = newPlaylist.indexOf(playItem);
    						if (servicePlayIndex == -1) {
    							servicePlayIndex = newPlaylist.indexOfUri(playItem.uri);
    						}
    					} else {
    						servicePlayIndex = -1;
    					}
    				}
    				// An index of -1 or out of range leaves the new playlist's current index as it
    				// was.
    				if (newPlaylist.isValidIndex(servicePlayIndex)) {
    					newPlaylist.setCurrentIndex(servicePlayIndex);
    				}
    			}
    			// The new playlist takes the service's playback state, so both report the same
    			// state.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		// Reached with no service playlist or after a successful match; the service then works
    		// from the new instance.
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }
    
	/**
	 * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the manager's shared
	 * playlist, NOT_LOADED starts an expansion from resources, SAVED needs no action, and ERROR
	 * may collapse the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service against the
				// outgoing playlist: true when the service has none or was on the same one.
				boolean autostart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist restarts with repeat off and with the shuffle mode from
				// getPlaylistShuffleMode, which prefers the persisted choice.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
		        Playlist newPlaylist = Radio93439_PlaylistManager.getSharedPlaylist();
		        if (newPlaylist != null) {
		        	playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		// Syncing comes before refreshList so the service's current index is copied
		    		// into the new playlist before the rows are redrawn and auto-play is tried.
		    		syncServicePlaylist(playlist);
		    		refreshList();
                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();
		    		if (autostart) {
	            		audioService.setPlaylist(playlist);
				        audioService.playerType = 3;
		    		}
		    		updateNowPlaying();
                    // A service paused on this playlist gets the blinking time again.
                    if (audioService != null && isPlayingPlaylist()) {
                        switch (audioService.getPlaybackState()) {
                            case Paused:
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                                break;
                        }
                    }
		        }
			} else if ("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist: rebuild it from the resource arrays.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED but without savePlaylist, since the expand request
				// already asked the manager to save; the refresh progress is collapsed afterwards.
				boolean autostart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
		        Playlist newPlaylist = Radio93439_PlaylistManager.getSharedPlaylist();
		        if (newPlaylist != null) {
		        	playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		syncServicePlaylist(playlist);
		    		refreshList();
		    		if (autostart) {
	            		audioService.setPlaylist(playlist);
				        audioService.playerType = 3;
		    		}
		        }
				hideRefreshAction();
			} else if ("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum.valueOf needs the status extra to be an exact PlaylistStatus name; any
				// other string throws IllegalArgumentException.
				String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					
					// Error expanding: cancel auto-refresh
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
						
					// Error loading/saving: no auto refresh, no need to cancel
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

    /**
     * On connect: record the service, refresh the now-playing view, resume blinking if paused on
     * this playlist, share one playlist instance with the service, and then run any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist()) {
				switch (audioService.getPlaybackState()) {
					case Paused:
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist or an empty one receives this playlist, with its
					// own auto-play turned off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
				        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
						// Same playlist: the activity adopts the service's instance so both see
						// one current index and playback state, and the adapter is switched to
						// that instance.
						playlist = servicePlaylist;
						audioService.playerType = 3;
                        audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Auto-play runs here because the service may connect after refreshList has
					// already skipped it for lack of a service. An explicit AutoPlayTrack extra
					// takes priority over starting at track 0. As in refreshList, it starts only
					// when the service is stopped, or paused on a different playlist.
					boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceActive);
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Shared file for the shuffle and repeat modes, separate from getPreferences, which is keyed
	 * to this activity and holds listIndex and the saved playback state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The PLAYLIST_MODE preference written by setPlaylistMode, else the playlist's mode, else the
	 * service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// valueOf throws if the stored string is no longer a ShuffleMode name.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Seeds the manager's shared playlist with an expander-built one carrying path, modes and
	 * owner, then starts the manager with the four resource array ids, the JSON file name and a
	 * request to save after expanding; PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and
	 * ERROR broadcasts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93439.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93439_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93439/radio_playlist_461289_504518_93439";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93439_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93439_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93439_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93439_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93439_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93439_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows refresh progress now, or defers it until the menu exists.
		updateRefreshAction();
	}
	
    /**
     * Asks the manager to load the JSON playlist, passing maxAge in milliseconds as the maximum
     * age; PlaylistManagerReceiver takes the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
     */
    private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93439.PlaylistManager.action.LOAD", null, this, Radio93439_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93439_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The shared playlist is set before the start request so the manager is handed this playlist
	 * rather than an older one.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93439.PlaylistManager.action.SAVE", null, this, Radio93439_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93439_playlist.json");
        Radio93439_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index; commit writes synchronously before
     * returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Acts only while the service plays this playlist.
     */
    private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is rewritten only when trackTitleView is null, which happens after
				// nullifyResources or playTrack cleared it; setTrackTitle then looks the view up
				// again, so later calls leave the title to the broadcasts.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Position -1 means no position yet and shows "0:00".
				int progress = audioService.getPosition();
        		if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
                } else {
                	setTimeText("0:00");
                }
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the once-a-second position poll. progressUpdater reschedules itself
					// only while playing; a pending poll is removed first, so only one runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

    /**
     * True only when both exist and the service's playlist is the same one as the list's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for null and for the URI last reported as bad; for example, with lastBadHtml null any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

    /**
     * Pause shows only when playing and the service is on this playlist; play shows otherwise.
     * GONE, rather than INVISIBLE, removes the hidden button from layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean haveMedia = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        if (haveMedia) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (haveMedia) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is found lazily, so calls made after nullifyResources find it again.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is kept even when the view is missing, so onSaveInstanceState can save it.
     */
    private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
    @Override
    public void onClick(View v) {
    	if (v != null) {
    		int viewId = v.getId();
    		if (viewId == R.id.play) {
                // Play hands the list's playlist to the service and sends its play action with the
                // current index, or 0 without a playlist, and player type 3.
                if (audioService != null) {
	    			audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
			        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
	    			startService(intent);
	    			getEventName();
	    			getActivityTitleForAnalytics();
	    		}
			} else if (viewId == R.id.pause) {
                // Pause and stop only send the service's own action intents; the buttons change
                // when AudioServiceReceiver gets the new state.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			} else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			} else if (viewId == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise only
                // the list's cursor moves and the rows are redrawn, with a toast when there is no
                // playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
				} else if (playlist  != null) {
					playlist.previous();
					RecyclerView.Adapter ra = recyclerView.getAdapter();
					if (ra != null) {
						ra.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
				} else if (playlist  != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter ra = recyclerView.getAdapter();
					if (ra != null) {
						ra.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
                // mode.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
				// repeatMode starts from the playlist's current mode, so taps cycle through the modes.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	    		}
			}
    	}
	}

	/**
	 * Sets the mode on the list's playlist and on the service's, which may be the same object,
	 * then persists its name under PLAYLIST_MODE for getPlaylistShuffleMode. Menu callers pass
	 * null, so only taps on the indicator show a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

	/**
	 * Repeat mode goes to the service through setRepeatMode and onto the list's playlist, and is
	 * persisted under REPEAT_MODE; a playlist later installed by PlaylistManagerReceiver starts at
	 * OFF again.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * already showing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Moves the playlist's cursor first, then returns unless the adapter has an item at index;
     * otherwise hands the playlist to the service, sends play for that index, and binds when not
     * yet bound. The cursor move happens before the check and stays even on the early return.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			if (adapter.getItem(index) == null) return;
		} else {
			return;
		}
        if (audioService != null) {
			audioService.setPlaylist(playlist);
	        audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear track title so it's reset
			trackTitleView = null;
			// An unbound service is bound with the same play intent and onServiceConnected
			// refreshes the view; a bound one refreshes at once.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
        }
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist, so playback of another
	 * playlist leaves this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (!isPlayingPlaylist()) {
	        	return;
	        }
	        if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
	        	// The state extra must be an exact PlaybackState name for valueOf.
	        	String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
	            intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
	            switch (AudioService.PlaybackState.valueOf(state)) {
	            	// Playing refreshes through updateNowPlaying, which also restarts the position
	            	// poll, and stops the blinker with the time forced visible, since the blinker
	            	// may have left it hidden.
	            	case Playing:
						updateNowPlaying();
	                    updatePlayPauseButtons(true);
	                    if (progressBlinker != null && timeCurrentView != null) {
		                    progressBlinker.stop();
	                        timeCurrentView.setVisibility(View.VISIBLE);
	                    }
	                    break;
	                    
	            	// Preparing shows the service's now-playing text, switches to the pause button
	            	// and resets the seek bar and time to zero.
	            	case Preparing:
	    				if (audioService != null) {
	    			        setTrackTitle(audioService.getNowPlayingText());
	    				}
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setTimeText("0:00");
	    				break;
	    				
	    			// Paused swaps to the play button and blinks the time.
	    			case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
	                    break;
	                    
	    			// Stopped resets position and buttons and blanks the title unless it already
	    			// shows the no_track text.
	    			case Stopped:
	                    if (seekBar == null) {
	                    	seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
	                    if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
	                    break;
	                }
	            // Rows are redrawn after each state change so their indicators follow the service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	               	adapter.notifyDataSetChanged();
	            }
	        } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
	        	// The position extra defaults to 0; it drives the seek bar when one was found, and
	        	// the time text in both branches.
	        	int position;
	        	if (seekBar != null) {
	                position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
	        	} else {
	                position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
	        } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// Empty text becomes the no_track string. While the service is stopped, new text
	        	// blanks the title unless it already shows no_track; for example, after a stop
	        	// with the title "Song", incoming "Song2" leaves the title empty.
	        	String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
			        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
				    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			        		nowPlayingText = "";
			        	}
		        	}
				}
				setTrackTitle(nowPlayingText);
	        } else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
	        }
	    }
	}

	/**
	 * Builds the "listening to" share text. The form is title (artist, album, year), with empty
	 * parts skipped and the URI appended when shareable. With no title the label is the bare URI.
	 * For example, a title "Radio", album "UK" and year "2001" give "Radio (UK, 2001)".
	 */
	private String getTrackLabel(AudioItem item) {

		// Build label
		String trackLabel = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// haveLanguage, haveCountry and haveFormat are true when artist, album and year
				// are non-empty; the first present part follows the opening parenthesis and the
				// rest are joined with ", ".
				boolean haveLanguage = (item.artist != null && item.artist.length() > 0);
				boolean haveCountry = (item.album != null && item.album.length() > 0);
				boolean haveFormat = (item.year != null && item.year.length() > 0);
				if (haveLanguage || haveCountry || haveFormat) {
					trackLabel = item.title + " (";
					if (haveLanguage) {
						trackLabel += item.artist;
						if (haveCountry) {
							trackLabel += ", " + item.album;
						}
						if (haveFormat) {
							trackLabel += ", " + item.year;
						}
					} else if (haveCountry) {
						trackLabel += item.album;
						if (haveFormat) {
							trackLabel += ", " + item.year;
						}
					} else if (haveFormat) {
						trackLabel += item.year;
					}
					trackLabel += ")";
				} else {
					trackLabel = item.title;
				}
				// Remote items append their URI after a space.
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackLabel = item.uri;
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * False when the cache service is unbound or the name is empty; callers pass the item URI,
	 * which getFilePath turns into the path checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Background pass that reconciles the cache service's entries for this playlist with the files
	 * on disk and with what the service is playing, and redraws the list when anything changed.
	 * The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio93439 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		// -- runs in background thread --
		@Override 
		protected Object doInBackground(Object[] params) {
	    	// Records whether any cache entry changed, which decides the redraw in onPostExecute.
	    	boolean dirty = false;
	        if (activity.playlist != null && activity.audioCacheService != null) {
	    		boolean keepInCache = CacheSettings.isCacheEnabled();
	    		boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
	    		// With a service, entries also follow playback; without one only the cached flags
	    		// and DOWNLOADED states are reconciled.
	    		if (activity.audioService != null) {
	    			boolean serviceActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	    			// When the service is on another playlist, the comparison item is
	    			// AudioItem.empty().
	    			AudioItem playItem = serviceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int cnt = activity.playlist.size();
			        for (int i = 0; i < cnt; i++) {
			        	// Cancellation is checked before each item, so the cancel in onStop ends
			        	// the loop at the next item.
			        	if (isCancelled()) {
			        		break;
			        	}
			        	AudioItem item = activity.playlist.getItem(i);
			        	if (item != null) {
				        	String uri = item.uri;
			            	boolean itemPlaying = item.isSameAs(playItem);
			        		if (activity.audioCacheService.hasItem(uri)) {
			        			CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			        			// Flagged as cached but the file is gone or caching is off: the
			        			// flag is cleared.
			        			if (cacheItem.cached) {
		        					boolean inCache = keepInCache && activity.cachedFileExists(uri);
			        				if (!inCache) {
			        					activity.audioCacheService.setItemFlag(uri, false);
			        					dirty = true;
			        				}
			        			} else {
			        				// DOWNLOADED without the flag: reset to NONE when the file is
			        				// missing or caching is off, otherwise set the flag; either
			        				// way the entry changed.
			        				boolean downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
			        				if (downloaded) {
			        					boolean inCache = keepInCache && activity.cachedFileExists(uri);
				        				if (!inCache) {
				        					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
				        				} else {
				        					activity.audioCacheService.setItemFlag(uri, true);
				        				}
			        					dirty = true;
			        				}
			        			}
				                CacheItem.CacheState state = cacheItem.state;
				                // With auto-download on, QUEUED downloadable items that are not
				                // live streams are downloaded; entries still marked PLAYING or
				                // STREAMING for an item the service is not playing are set to
				                // STOPPED.
				                if (downloadAll && state == CacheItem.CacheState.QUEUED) {
			        				if (item.isDownloadable() && !item.type.isLiveStream()) {
			        					activity.audioCacheService.downloadFile(item.uri);
			        				}
				        		} else if (state == CacheItem.CacheState.PLAYING ||
				        				state == CacheItem.CacheState.STREAMING) {
	                        		if (!serviceActive || !itemPlaying) {
		        				        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
		        				        dirty = true;
	                        		}
				        		}
			        		}
			        		// The item being played gets STREAMING or PLAYING, or PAUSED when
			        		// paused, which marks the pass dirty on each run while playback
			        		// continues.
			        		if (serviceActive && itemPlaying) {
	        		            if (activity.audioService.isPlaying()) {
	        		            	if (activity.audioService.isStreaming()) {
		        				        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
	        		            	} else {
		        				        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
	        		            	}
		        				        dirty = true;
	        		            } else if (activity.audioService.isPaused()) {
	        				        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
	        				        dirty = true;
	        		            }
			        		}
			        	}
			        }
	    		} else {
					int cnt = activity.playlist.size();
			        for (int i = 0; i < cnt; i++) {
			        	if (isCancelled()) {
			        		break;
			        	}
			        	AudioItem item = activity.playlist.getItem(i);
			        	if (item != null) {
				        	String uri = item.uri;
			        		if (activity.audioCacheService.hasItem(uri)) {
			        			CacheItem cacheItem = activity.audioCacheService.getItem(uri);
			        			if (cacheItem.cached) {
				        			boolean inCache = keepInCache && activity.cachedFileExists(uri);
			        				if (!inCache) {
			        					activity.audioCacheService.setItemFlag(uri, false);
			        					dirty = true;
				        			}
			        			} else {
				        			boolean downloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
				        			if (downloaded) {
			        					boolean inCache = keepInCache && activity.cachedFileExists(uri);
				        				if (!inCache) {
				        					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
				        				} else {
				        					activity.audioCacheService.setItemFlag(uri, true);
				        				}
										dirty = true;
				        			}
								}
			        		}
			        	}
			        }
	    		}
	        } else {
	            if (activity.playlist != null) {
	            	AudioCacheService service = activity.audioCacheService;
	            }
	        }
			return new Boolean(dirty);
	    }
	
		// -- runs in UI thread --
		@Override
		protected void onPostExecute(Object result) {
			// A cancelled pass skips the redraw even when entries changed.
			Boolean dirty = (Boolean) result;
			if (!isCancelled() && dirty) {
		        if (activity.recyclerView != null) {
		        	RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
		        	if (ra != null) {
		        		ra.notifyDataSetChanged();
		        	}
		        }
			}
		}
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected reads back: 6 is track info and 1 to 4 are ringtone, notification
	 * sound, alarm sound and share. An invalid position adds nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) return;
		if (playlist.isValidIndex(position)) {
			
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {

    	// Track info dialog: its view is inflated here and filled by onPrepareDialog; OK and
    	// cancel both clear showingTrackInfo.
    	case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_note_dark)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
    		
    	// Cancelling the progress dialog cancels the fetch, clears the pending item and removes
    	// the dialog, so the next showDialog creates it fresh.
    	case PROGRESS_DIALOG:
    		ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(this.getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			return dialog;
    	}
    	return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id) {

    	// Fills each section from the trackInfo fields, hiding its heading, divider line and text
    	// when the value is empty; an empty title shows track_has_no_title instead.
    	case 2:
    		if (showingTrackInfo && trackInfoView != null) {
    			
    			// Title
            	TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    	    	if (textView != null) {
    	    		textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
    	    	}
    	    	
    	    	// Artist
    	    	View heading = trackInfoView.findViewById(R.id.artist_heading);
    	    	View line = trackInfoView.findViewById(R.id.artist_line);
            	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    	    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {	    		
	    	    	if (heading != null) {
	    	    		heading.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (line != null) {
	    	    		line.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (textView != null) {
	            		textView.setText(trackInfoArtist);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	    		} else {
	    			if (heading != null) {
    	    			heading.setVisibility(View.GONE);
    	    		}
	    			if (line != null) {
	    	    		line.setVisibility(View.GONE);
	    	    	}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
       	    	
    	    	// Album
    	    	heading = trackInfoView.findViewById(R.id.album_heading);
    	    	line = trackInfoView.findViewById(R.id.album_line);
    	    	textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    	    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {	    		
	    	    	if (heading != null) {
	    	    		heading.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (line != null) {
	    	    		line.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (textView != null) {
	            		textView.setText(trackInfoAlbum);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	    		} else {
	    			if (heading != null) {
    	    			heading.setVisibility(View.GONE);
    	    		}
	    			if (line != null) {
	    	    		line.setVisibility(View.GONE);
	    	    	}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

    	    	// Year
    	    	heading = trackInfoView.findViewById(R.id.year_heading);
    	    	line = trackInfoView.findViewById(R.id.year_line);
    	    	textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    	    	if (trackInfoYear != null && trackInfoYear.length() > 0) {	    		
	    	    	if (heading != null) {
	    	    		heading.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (line != null) {
	    	    		line.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (textView != null) {
	            		textView.setText(trackInfoYear);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	    		} else {
	    			if (heading != null) {
    	    			heading.setVisibility(View.GONE);
    	    		}
	    			if (line != null) {
	    	    		line.setVisibility(View.GONE);
	    	    	}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

    	    	// Shoutcast info
    	    	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    	    	line = trackInfoView.findViewById(R.id.shoutcast_line);
    	    	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    	    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {	    		
	    	    	if (heading != null) {
	    	    		heading.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (line != null) {
	    	    		line.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (textView != null) {
	            		textView.setText(trackInfoShoutcast);
	            		textView.setVisibility(View.VISIBLE);
	            	}
	    		} else {
	    			if (heading != null) {
    	    			heading.setVisibility(View.GONE);
    	    		}
	    			if (line != null) {
	    	    		line.setVisibility(View.GONE);
	    	    	}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
    	    	
    	    	// Description
    	    	heading = trackInfoView.findViewById(R.id.description_heading);
    	    	line = trackInfoView.findViewById(R.id.description_line);
            	textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {	    		
	    	    	if (heading != null) {
	    	    		heading.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (line != null) {
	    	    		line.setVisibility(View.VISIBLE);
	    	    	}
	    	    	if (textView != null) {
	            		textView.setText(trackInfoDescription);
	            		textView.setVisibility(View.VISIBLE);

	            		// Scroll view
	            		final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	            		// The scroll is posted so it runs after the dialog's views are laid out,
	            		// restoring the offset saved across recreation.
	            		if (scrollView != null) {
	            			scrollView.post(new Runnable() {
	            				public void run() {
	            					scrollView.scrollTo(0, trackInfoScrollY);
	            				}
	            			});
	            		}
	            	}
	    		} else {
	    			if (heading != null) {
    	    			heading.setVisibility(View.GONE);
    	    		}
	    			if (line != null) {
	    	    		line.setVisibility(View.GONE);
	    	    	}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
	    		}
    		}
    		return;
    		
    	// The fetch starts here because prepare runs each time the dialog is shown, including
    	// after recreation with pendingItem restored from the bundle.
    	case PROGRESS_DIALOG:
    		if (pendingItem != null) {
    			AudioItem item = pendingItem;
    			// Live streams fetch status metadata unless the URI was last reported as bad, in
    			// which case the info shows at once with empty ShoutcastInfo.
    			if (item.type.isLiveStream()) {
		    		if (isNewHtml(item.uri)) {
		    			pendingItem = item;
	    				MetadataCallback callback = new MetadataCallback(this, item);
	    				pendingTask = new StreamMetadataTask(callback);
		    			pendingTask.execute(item.uri);
		    		} else {
		    			showTrackInfo(item, ShoutcastInfo.empty());
		    		}
    			} else {
					pendingItem = item;
			    	TrackCallback callback = new TrackCallback(this, item);
    				// Assets are opened with the playlist folder as prefix: folder "tracks" and
    				// URI "a.mp3" give "tracks/a.mp3", while a null or empty folder uses the URI
    				// alone.
    				if (item.isAsset()) {
    					pendingTask = new AssetInfoTask(callback);
    					try {
    						String filePath = item.uri;
    						String prefix = (playlist != null) ? playlist.folder : null;
    						if (prefix != null && !"".equals(prefix)) {
    							filePath = prefix + "/" + filePath;
    						}
    						pendingTask.execute(getAssets().openFd(filePath));
    					} catch (IOException e) {
    						// An unopenable asset clears the pending state and posts
    						// LoadFailedRunnable, which shows the item's own title and
    						// description.
    						e.printStackTrace();
		    				pendingTask = null;
		    				pendingItem = null;
		    				if (handler != null) {
			    				handler.post(new LoadFailedRunnable(this, item));
		    				}
	    			    }
    				} else {
	    				// Other items read their tags through StreamInfoTask from the URI.
	    				pendingTask = new StreamInfoTask(callback);
	    				pendingTask.execute(item.uri);
    				}
    			}
    		} else {
    			// With no pending item, a posted runnable closes the dialog after this prepare
    			// call has returned.
    			if (handler != null) {
	    			handler.post(new ClearPendingRunnable(this));
    			}
    		}
		}
    }
    
    // Nullify frequently accessed resources (will be re-initialised as required)
    private void nullifyResources() {
    	// Dropping trackTitleView also makes the next updateNowPlaying rewrite the title.
    	trackTitleView = null;
    	seekBar = null;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
        // List position and playback state are saved on every pause.
        savePlaybackState();
        activityRetained = false;
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
    	// Share is forced onto the action bar with its icon, or removed when showShareAction is
    	// false.
    	if (showShareAction) {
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
		// The refresh item exists only when needRefreshAction is set; a progress request made
		// before the menu existed is applied here.
		if (needRefreshAction) {
    	    refreshMenuItem = menu.findItem(R.id.refresh);
    	    if (progressWhenReady) {
		        updateRefreshAction();
    	    }
		} else {
    	    refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
    		// Repeat items need a playlist; without one they leave handled false and reach the
    		// base class.
    		if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    		
		case R.id.repeat_mode_single:
    		if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    		
		case R.id.repeat_mode_all:
    		if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
    		
		case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    		
		case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    		
		case R.id.goto_current_track:
			// Only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
			break;
			
		case R.id.refresh:
	        // Saves the list position before rebuilding the playlist from the resource arrays.
	        savePlaybackState();
	        expandPlaylist();
	        getEventName();
	        getActivityTitleForAnalytics();
            handled = true;
			break;

		case R.id.share:

			// Get item title and URL
            String trackLabel = "";
            // Prefers the service's now-playing text unless it is empty or the no_track text,
            // adding the URI of a remote current item; without a service track, the list's current
            // item is labelled by getTrackLabel.
            if (audioService != null && audioService.hasCurrentTrack()) {
            	String trackTitle = audioService.getNowPlayingText();
            	if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            		trackLabel = getString(R.string.listening_to, trackTitle);
            	}
				AudioItem serviceItem = audioService.getCurrentItem();
            	if (serviceItem != null && serviceItem.isRemote()) {
            		if (trackLabel.length() > 0) {
            			trackLabel += " ";
            		}
            		trackLabel += serviceItem.uri;
            	}
            } else {
            	if (playlist != null && playlist.getCurrentIndex() != -1) {
    				AudioItem currentItem = playlist.getCurrentItem();
    				trackLabel = getTrackLabel(currentItem);
            	}
			}

            // The fallback names the color from themeIndex, so an empty label still yields share
            // text.
            if (trackLabel.length() == 0) {
            	trackLabel = getString(R.string.listening_to, ThemeColors.getColorName(this, themeIndex));
            }

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
			startActivity(shareIntent);
            handled = true;
            break;
    		
		case R.id.stop:
            if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the row position set in onCreateContextMenu; -1 goes straight to the
    	// base class.
    	int position = item.getItemId();
    	if (position != -1) {
        	int menuGroupId = item.getGroupId();
	    	switch (menuGroupId) {

            // Track info
            case 6:
				// Both branches record the item and show the progress dialog; onPrepareDialog
				// chooses between stream metadata and tag reading.
				if (playlist != null) {
					AudioItem serverItem = playlist.getItem(position);
					if (serverItem != null) {
		    			if (serverItem.type.isLiveStream()) {
		    				pendingItem = serverItem;
	    					showDialog(PROGRESS_DIALOG);
		    				return true;
		    			}
		    			pendingItem = serverItem;
			    		showDialog(PROGRESS_DIALOG);
					}
				}
	    		return true;
	    		
	    	// Ringtone
	    	case 1:
                // The sound entries first need write-settings access; the sound-type constant
                // doubles as the pending request code.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
						saveTrackAsSound(PERMISSION_REQUEST_ASSIGN_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ASSIGN_RINGTONE, position);
                    }
                    return true;
                }
                break;
                
	    	// Notification sound
	    	case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
						saveTrackAsSound(PERMISSION_REQUEST_ASSIGN_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ASSIGN_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
	    	    break;
	    	    
	    	// Alarm sound
	    	case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
						saveTrackAsSound(PERMISSION_REQUEST_ASSIGN_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ASSIGN_ALARM_SOUND, position);
                    }
                    return true;
                }
	    	    break;
	    		
	    	// Share
	    	case 4:
	    		// Shares one row's label, with a toast when the playlist or item is missing.
	    		if (shareEnabled) {
		    		Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {

							// Get item title and URL
				            String trackLabel = getTrackLabel(shareItem);
				            if (trackLabel.length() == 0) {
				            	trackLabel = getString(R.string.listening_to, ThemeColors.getColorName(this, themeIndex));
				            }

				    		shareIntent = new Intent(Intent.ACTION_SEND);
				    		shareIntent.setType("text/plain");
				    		shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
	    		}
	    		break;
	    		
			// Play
			case 14:
			// Plays the row as a row click would.
			case 15:
		    	playTrack(position);
		    	getEventName();
		    	getActivityTitleForAnalytics();
		    	return true;
		    	
			// Pause
			case 16:
		    	// Pause and stop act only on the row the service is currently playing from this
		    	// playlist.
		    	if (audioService != null && playlist != null) {
		            boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
		    		if (serviceActive && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
                        return true;
			        }
		    	}
		    	break;
		    	
			// Stop
			case 17:
		    	if (audioService != null && playlist != null) {
		            boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
			    	if (serviceActive && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
                        return true;
			        }
		    	}
		    	break;
		    	
			// Clear buffer
			case 18:
		    	// Stops playback if this row is the one playing, and resets its cached progress to
		    	// 0 when the cache service is bound; rows are redrawn only when something was
		    	// cleared.
		    	if (audioService != null && playlist != null) {
		    		boolean cleared = false;
				    boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
			    	if (serviceActive && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
					    if (audioCacheService != null) {
			        		audioCacheService.setItemProgress(playlist.getUrl(position), 0);
				        }
					    cleared = true;
			    	} else if (audioCacheService != null) {
		        		audioCacheService.setItemProgress(playlist.getUrl(position), 0);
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
		    	break;
		    	
			// Queue for download
			case 12:
		    	// Queues a download of a downloadable, non-live item, directly through the bound
		    	// cache service or else by starting AudioCacheService with a DOWNLOAD intent and
		    	// autoplay off.
		    	if (playlist != null) {
		    		AudioItem queueItem = playlist.getItem(position); 
		    		if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
		    			if (audioCacheService != null) {
		    				audioCacheService.downloadFile(queueItem.uri);
		    				return true;
		    			}
	    				Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    				intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", queueItem.uri);
	    				intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
	    				startService(intent);
			    		return true;
			    	}
				}
				break;

			// Cancel download
			case 13:
				// Cancelling needs the bound cache service.
				if (playlist != null && audioCacheService != null) {
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
						return true;
					}
				}
				break;

			// Queue for download and play when ready
			case 11:
		    	// Download-then-play: a PendingIntent that plays this position through
		    	// AudioService goes to the cache service, or into a DOWNLOAD intent with autoplay
		    	// on. It carries the playlist id, the manager prefix, the title and a second
		    	// PendingIntent wrapping the manager's load intent.
		    	if (playlist != null) {
		    		AudioItem queueItem = playlist.getItem(position);
		    		if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
		          		// Fresh request codes from RequestCodes.next keep each PendingIntent
		          		// distinct, since PendingIntents with the same request code and an equal
		          		// intent are treated as one.
		          		int pendingIntentId = RequestCodes.next();
			    		int trackType = 3;
			    		Playlist audioPlaylist = playlist;
			    		String title = queueItem.title;
						
						// Create the PendingIntent to launch the AudioService
						Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", trackType);
				        if (audioPlaylist != null) {
				        	playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", audioPlaylist.id);
				        }
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93439_PlaylistManager.getPrefix());
		    			if (title != null && !title.isEmpty()) {
		    				playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
		    			}
			    		Intent loadIntent = Radio93439_PlaylistManager.createLoadIntent(this, "Radio93439_playlist.json");
		        		int loadIntentId = RequestCodes.next();
		        		PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
		    			playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
		    			PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

		    			// Start the service, playing when the track is ready
		                if (playPendingIntent != null) {
		                	if (audioCacheService != null) {
    			    			audioCacheService.startDownload(queueItem.uri, false, true, playPendingIntent);
    			    			getEventName();
    			    			getActivityTitleForAnalytics();
    				    		return true;
					    	} 
						    Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", queueItem.uri);
						    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
						    intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
						    startService(intent);
						    getEventName();
						    getActivityTitleForAnalytics();
				    		return true;
		    		    }
		    			// Reached only when PendingIntent.getService returns null.
		    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			return true;
					}
		    	}
                break;
		    	
			// Remove from cache
			case 19:
		    	// Deletes the cached file through the bound service or a DELETE intent.
		    	if (playlist != null) {
		    		AudioItem removeItem = playlist.getItem(position); 
		    		if (removeItem != null) {
		    			if (audioCacheService != null) {
		    				audioCacheService.deleteCachedFile(removeItem.uri);
		    				return true;
		    			}
	    				Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    				intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", removeItem.uri);
	    				startService(intent);
			    		return true;
	    			} 
			    }
				break;

			default:
				return super.onContextItemSelected(item);
	    	}
	    	// A known group that breaks out of the switch without acting still returns true; only
	    	// unknown groups and position -1 reach the base class.
	    	return true;
    	}
    	return super.onContextItemSelected(item);
	}
    
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload playlist if it was expanded or saved meanwhile
        if (playlistExpandable) {
        	// Back from another screen, an expandable playlist follows whatever the manager last
        	// did: expanded again after an expansion, reloaded with a one-day max age after a
        	// save.
        	AdManager.refresh();
	        PlaylistStatus status = Radio93439_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    	// Marks the instance as retained across a configuration change.
    	activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is saved so the fetch restarts after recreation.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info scroll offset is captured only while the dialog shows; otherwise no key is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
        
        // Update service type
        playerType = PodcastPreferences.getPlayerType(this);
        
		// Bind to audio service
	    if (!serviceBound && !serviceStarted) {
	    	// The bind is requested once per start; serviceStarted blocks a second request before
	    	// the connection arrives.
	    	serviceStarted = true;
            Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	          
		// Register audio service receiver
        if (audioServiceReceiver == null) {
	    	// Each receiver is registered once per start and unregistered in onStop, so none
	    	// receives broadcasts while the activity is stopped.
	    	IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
	        filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null) {
	    		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	    	}
        }
        
        // Register ringtone setter receiver
        if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
	    		localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    	}
        }
        
		// Register playlist manager receiver
        if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.pridetia.britishradio.Radio93439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    	}
        }
        
        // Update time and status
		updateNowPlaying();
    }

	@Override
	protected void onStop() {
    	super.onStop();
        
        // Save playlist
        if (playlistExpandable && !Radio93439_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved when stopping unless the manager is already saving.
            savePlaylist();
        }

        // Stop tasks
        if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from audio service
        if (serviceBound) {
        	// Clearing serviceStarted lets the next onStart bind again.
        	unbindService(playerConnection);
    		serviceBound = false;
    		serviceStarted = false;
        }

        unbindService(cacheConnection);
        cacheServiceBound = false;
        
        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        // Unregister ringtone setter receiver
        if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
        }
        
        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
        }

        // Stop the position poll and the blinking; updateNowPlaying in onStart and
        // onServiceConnected after the next bind start them again
        if (timeCurrentView != null) {
        	timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressBlinker != null && timeCurrentView != null) {
        	progressBlinker.stop();
        	timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Clear member vars
        nullifyResources();
        
    	hideRefreshAction();
	}

	@Override
    protected void onDestroy() {
		// Cancels an unfinished info fetch and drops the service reference before the base class
		// tears the activity down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
	//*****************************************************************************************************
	// Audio item info
	//*****************************************************************************************************

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Called by MetadataCallback and by onPrepareDialog; the pending fetch is cleared at once,
		// while the dialog work is posted to the handler.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String metadata;
					// Any ShoutcastInfo other than the empty one adds the song title and the
					// server figures.
					if (info != null && info != ShoutcastInfo.empty()) {
			    		// The title is the item title, a blank line and the song title when one is
			    		// known, for example "Radio One", "", "Tune"; metadata lists online or
			    		// offline from a non-zero status, then listeners, peak, maximum and
			    		// bitrate, one per line.
			    		String lineSeparator = System.getProperty("line.separator");
						
						// Title and optional shoutcast title
			        	trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						
			        	// Metadata from Shoutcast servers
			        	metadata = getString(info.status != 0 ? R.string.metadata_status_online
	    					: R.string.metadata_status_offline) + lineSeparator;
			        	metadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
			        	metadata += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
			        	metadata += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
			        	metadata += getString(R.string.metadata_bitrate, info.bitrate);
			        		
			        } else {
				        
				        // Title only
			        	trackInfoTitle = item.title;
			        	metadata = "";
				    }
			        // Artist, album and year are blanked, so onPrepareDialog hides those sections
			        // for streams.
			        trackInfoShoutcast = metadata;
		        	trackInfoArtist = "";
		        	trackInfoAlbum = "";
		        	trackInfoYear = "";
			        trackInfoDescription = item.description;
	
					// Scroll back to top
					trackInfoScrollY = 0;
		            showingTrackInfo = true;
	    			showDialog(2);
	    			isNewHtml(item.uri);
				}
			});
		}
	}

    //*****************************************************************************************************
	// Ringtones, alarms and notifications
	//*****************************************************************************************************

    void saveTrackAsSound(int type, int position) {
		// Records the choice, then asks for storage permission if missing, through a rationale
		// dialog when Android advises one; the answer reaches onRequestPermissionsResult with the
		// type as request code.
		pendingPermissionRequest = type;
		pendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93439.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    	pendingPermissionRequest = -1;
                                    	pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            	pendingPermissionRequest = -1;
                            	pendingPermissionItem = -1;
                            }
                        });
                return;
            } else{
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }
        // With permission in hand, maps the type to its RingtoneManager constant and clears the
        // pending choice.
        switch (type) {
        case PERMISSION_REQUEST_ASSIGN_RINGTONE:
        	setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_ASSIGN_NOTIFICATION_SOUND:
        	setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_ASSIGN_ALARM_SOUND:
        	setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
        }
    	pendingPermissionRequest = -1;
    	pendingPermissionItem = -1;
    }

    /**
     * Keeps the choice and offers to open the system write-settings screen for this app;
     * onActivityResult continues with request code 50, while refusing or cancelling clears the
     * choice.
     */
    void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            	pendingPermissionRequest = -1;
                            	pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	pendingPermissionRequest = -1;
                    	pendingPermissionItem = -1;
                    }
                });
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decides by re-checking canWriteSettings rather than by resultCode; with a pending choice
		// it retries saveTrackAsSound, which then checks storage permission.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
	                saveTrackAsSound(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
		    	pendingPermissionRequest = -1;
		    	pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type; an empty grantResults, as when the request is
        // interrupted, does nothing. The pending choice is cleared afterwards in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_ASSIGN_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_ASSIGN_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ASSIGN_ALARM_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                } 
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    	pendingPermissionRequest = -1;
    	pendingPermissionItem = -1;
    }

    private void setTrackAsSound(int position, int type) {
        
    	// Check external storage mounted
    	String external_storage = Environment.getExternalStorageState();
    	// Needs mounted external storage, a valid row, an item that is not a live stream, and
    	// telephony for ringtones; each failure shows a toast, naming the sound type where it
    	// applies.
    	boolean canWrite = Environment.MEDIA_MOUNTED.equals(external_storage); 
    	if (!canWrite) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Check item streaming
    	if (playlist != null) {
    		AudioItem item = null;
    		if (playlist.isValidIndex(position)) {
    			item = playlist.getItem(position);
    		}
    			
            // Show toast if not found
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	return;
            	
    		// If live stream, show toast and don't set ringtone 
    		} else if (item.type.isLiveStream()) {
    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    			return;
    		
    		// If not cellular and setting ringtone, show toast and don't set ringtone 
    		} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    			return;
    		}
    		
    		// Launch ringtone setter service
    		Intent intent = new Intent(this, SetRingtoneService.class);
    		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager
    		// type.
    		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
    		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
    		startService(intent);
    			
    	} else {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Names the sound type for toasts; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Before Android 6.0 (M) writing system settings needs no runtime grant, so this is true;
	 * later releases ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	//*****************************************************************************************************
	// Updating actions
	//*****************************************************************************************************
	
	private void updateRefreshAction() {
        // Expands the refresh item's action view as progress, or with no item yet sets
        // progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which switches on the button; dismissing with back
        // goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	private boolean hasTelephony() {
	    // False only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts as
	    // telephony.
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    @Override
    protected void setContentView() {
		// Supplies audio_main as the activity layout.
		setContentView(R.layout.audio_main);
	}
	

	/** Shows a stream's status page values; a stream without a readable page is remembered. */
	static final class MetadataCallback implements StreamMetadataTask.Listener {
		final Radio93439 radio;
		final AudioItem item;

		MetadataCallback(Radio93439 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
			// A null badHtml keeps the previous value, so a good fetch does not clear the
			// remembered URI.
			if (badHtml != null) {
				radio.lastBadHtml = badHtml;
			}
			radio.showTrackInfo(item, info);
		}
	}

	/** Shows the tags read from an asset or a remote file; none read leaves them empty. */
	static final class TrackCallback implements TrackInfoTask.Listener {
		final Radio93439 radio;
		final AudioItem item;

		TrackCallback(Radio93439 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfoLoaded(AudioItem tags) {
			// Clears the pending fetch, closes the progress dialog and fills the fields directly,
			// without posting; null tags give empty artist, album and year.
			radio.pendingTask = null;
			radio.pendingItem = null;
			radio.removeDialog(PROGRESS_DIALOG);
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
	static final class LoadFailedRunnable implements Runnable {
		final Radio93439 radio;
		final AudioItem item;

		LoadFailedRunnable(Radio93439 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run() {
			radio.removeDialog(PROGRESS_DIALOG);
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
	static final class ClearPendingRunnable implements Runnable {
		final Radio93439 radio;

		ClearPendingRunnable(Radio93439 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			radio.removeDialog(PROGRESS_DIALOG);
		}
	}
}
