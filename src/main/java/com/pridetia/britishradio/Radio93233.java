package com.pridetia.britishradio;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Radio station list with playback controls
 */
public class Radio93233 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Receiver for ringtone notifications
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// The service is done
			}
			else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
			{
				// An error occurred
			}
		}
	}

	/**
	 * Receiver for audio cache download notifications
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react while the service plays this playlist
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing: // Extra for Preparing state tells what content we're preparing
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// "Stop" notification
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop only when it isn't already the "no track"
						// text, so that text stays on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					case Playing:
						// "Playing" notification
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						// "Pause" notification
						updatePlayPauseButtons(false);
						// In the paused state the time text blinks. Every other state stops the
						// blinking and leaves the text visible.
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Update the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Move the seek bar and the time text
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					// Update the text that shows the media's time
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A stream's now-playing display changed
				String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
				// New track playing
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// An error occurred
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receiver for playlist manager notifications
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist is loaded for the first time
				boolean isServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat mode is off the first time
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio93233_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Apply the repeat mode and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set up the playlist but don't start playing, since it's fresh
					setLoadedPlaylistState(playlist);
					bindPlaylistAdapter();
					// A loaded playlist is saved again at once. The expanded branch below doesn't
					// save it, since expanding is asked to save on its own.
					savePlaylist();

					// If the audio service is connected, we must make it play the new playlist.
					if (isServicePlaylist)
					{
						// Tell the service to manage the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// Start blinker if service is paused
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist has expired or there is no playlist
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist has been expanded
				boolean isServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat mode is off the first time
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio93233_PlaylistManager.getLoadedPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					// Apply the repeat mode and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set up the new playlist
					setLoadedPlaylistState(playlist);
					bindPlaylistAdapter();

					// If the audio service is connected, we must make it play the new playlist.
					if (isServicePlaylist)
					{
						// Tell the service to manage the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist has been saved, nothing to do here
			}
			else if ("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException on an unknown status name. Only
					// ERROR_EXPANDING has an effect, which is to stop the refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							// Attempt to expand the playlist failed
							hideRefreshAction();
							break;
						case ERROR_LOADING:
							// Attempt to load saved playlist failed
							break;
						case ERROR_SAVING:
							// Attempt to save the playlist failed
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Sync the audio cache with the playlist
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio93233 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean success = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Get the current cache settings
				boolean reuseCachedFiles = CacheSettings.isCacheEnabled();
				boolean continueDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Get the current state of the service
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing some other playlist, an empty item is used, so
					// no track here counts as the service's current track.
					AudioItem playerTrack = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Go through the playlist
					int numSongs = activity.playlist.size();
					for (int i = 0; i < numSongs && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String audioUri = item.uri;
							boolean isCurrentTrackOnService = item.isSameAs(playerTrack);

							if (activity.cacheService.hasItem(audioUri))
							{
								// A cache item exists for this audio Uri
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								// A locked item is only unlocked when its file is gone, or when
								// reusing cached files is turned off, since fileExists is then
								// always false.
								if (cacheItem.cached)
								{
									// The cache item is locked, don't change it unless the file is missing
									boolean fileExists = (reuseCachedFiles && activity.isCachedFileAvailable(audioUri));
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(audioUri, false);
										success = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The cache item is marked as downloaded, but make sure file exists
									boolean fileExists = (reuseCachedFiles && activity.isCachedFileAvailable(audioUri));
									if (fileExists)
									{
										activity.cacheService.setItemFlag(audioUri, true);
									}
									else
									{
										// Mark as no file in cache
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}
									success = true;
								}

								// This reads cacheState from the CacheItem fetched before the
								// setState calls above, so a state changed in this pass is not
								// seen again here.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (continueDownloads && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Song is marked as queued, restart the download
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Song is marked as playing, but the audio service isn't playing it
									if (!isServicePlaylist || !isCurrentTrackOnService)
									{
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
										success = true;
									}
								}
							}

							// The playlist is connected with the audio service and this is the current track
							if (isServicePlaylist && isCurrentTrackOnService)
							{
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Not playing and not paused, don't change anything
									continue;
								}

								// Cache the item's new state
								activity.cacheService.setItemStatus(audioUri, state);
								success = true;
							}
						}
					}
				}
				else
				{
					// Go through the playlist without a service
					int numMusicTracks = activity.playlist.size();
					for (int i = 0; i < numMusicTracks && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String audioUri = item.uri;

							if (activity.cacheService.hasItem(audioUri))
							{
								// A cache item exists for this audio item
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								if (cacheItem.cached)
								{
									// The cache item is locked, don't change it unless the file doesn't exist
									boolean fileExists = (reuseCachedFiles && activity.isCachedFileAvailable(audioUri));
									// A locked item whose file still exists is skipped, and
									// success is not set for it.
									if (fileExists)
									{
										continue;
									}

									activity.cacheService.setItemFlag(audioUri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The cache item is marked as downloaded, but make sure file exists
									boolean fileExists = (reuseCachedFiles && activity.isCachedFileAvailable(audioUri));
									if (fileExists)
									{
										activity.cacheService.setItemFlag(audioUri, true);
									}
									else
									{
										// Mark as no file in cache
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}

								success = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Success tells onPostExecute whether any cache state changed and the list needs to be
			// redrawn.
			return new Boolean(success);
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Refresh view if necessary
			Boolean success = (Boolean)result;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && success && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Dialog showing the track info */
	private static final int DIALOG_TRACKINFO = 2;

	/** Progress dialog shown while getting the track info */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The current theme color
	 */
	int themeColor = -1;

	/**
	 * If not -1, contains the permission request we issued when a file access permission was needed
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * The item ID that goes with pendingPermissionRequest, otherwise -1
	 */
	private int pendingItemId = -1;

	/** When set, this flag indicates whether to play music or to stream it */
	private PlayerType playbackSource = PlayerType.STREAM;

	/** The toast instance */
	private Toast toast = null;

	/** The primary color of the toolbar */
	private int primaryColor = -1 ^ (1 << 29);

	/** The secondary color of the toolbar */
	private int secondaryColor = -1 ^ (1 << 29);

	/** The toolbar color */
	private int toolbarColor;

	/** Set when the service is bound, clear when it isn't */
	private boolean serviceBound = false;

	/** Set while the service is starting, clear when it has started */
	private boolean serviceStartPending = false;

	/** Set if this app can set ringtones */
	private boolean ringtoneEnabled = false;

	/** Set if this app can set notification sounds */
	private boolean notificationSoundEnabled = false;

	/** Set if this app can set alarm sounds */
	private boolean alarmSoundEnabled = false;

	/** Set if this app can share stuff */
	private boolean shareEnabled = true;

	/** Set if this app can share stuff from the menu */
	private boolean shareMenuEnabled = true;

	/** Used to take care of blinking things (currently just a playback time display) */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	/** The current display rotation */
	private int displayRotation = -1;

	/** Optional track index to play */
	private int autoPlayTrack = -1;

	/** Used to connect to the audio service */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// 'This is called when the connection with the service has been established,
			// giving us the object we can use to interact with the service.'
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update the activity's UI
			updatePlaybackUi();

			// If we're playing this playlist and it's paused, start the blinker
			if (audioService != null && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Check playlist
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given ours. A non-empty service
				// playlist is kept unless it is the same playlist, and then the activity uses the
				// service's copy so both share one set of state.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Playlist is empty or null, so give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Not empty, if it's the same as our playlist, use the service's copy
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Tell the list adapter we changed
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}

				// See if we're supposed to start playing: only when the service is stopped, or
				// paused on some other playlist
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// 'This is called when the connection with the service has been unexpectedly disconnected --
			// that is, its process crashed. Because it is running in our same process, we should never
			// see this happen.'
			serviceBound = false;
		}
	};

	/**
	 * Cache provider interface to the audio cache service
	 */
	private AudioCacheService cacheService;

	/**
	 * Set on binding to the cache service, clear on unbinding
	 */
	private boolean cacheBound;

	/**
	 * Current cache session open with the cache service
	 */
	private CacheSession cacheSession;

	/**
	 * Used to connect to the audio cache service
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// 'This is called when the connection with the service has been established,
			// giving us the object we can use to interact with the service.'
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected, then the per-activity cache file is merged into
			// it and deleted.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio93233_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// 'This is called when the connection with the service has been unexpectedly disconnected --
			// that is, its process crashed. Because it is running in our same process, we should never
			// see this happen.'
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 *  The blink timer
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the time text between visible and invisible.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

    /**
     * Updates the position of the progress indicator.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
    	{
    		if (audioService != null)
    		{
    	        // Update the progress bar
	            if (seekBar != null)
	            {
	                int position = audioService.getPosition();
	                // A position of -1 means the service has no position. The seek bar is handed
	                // that -1, and the time text shows 0:00.
	                if (position != -1)
	                {
	                    seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.format(position));
	                }
	                else
	                {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
	                }

	                // Keep updating while playing
	                if (audioService.isPlaying())
	                {
	                    seekBar.postDelayed(positionUpdater, 1000);
	                }
	            }
	            else
	            {
	                int position = audioService.getPosition();
	                if (position != -1)
	                {
	                    setCurrentTimeText(TimeFormatter.format(position));
	                }
	                else
	                {
	                    setCurrentTimeText("0:00");
	                }

	                // Keep updating while playing
	                if (audioService.isPlaying())
	                {
	                    currentTimeView.postDelayed(positionUpdater, 1000);
	                }
	            }
    		}
        }
    };

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Audio service object we bind to
	 */
	private AudioService audioService;

	/**
	 * Receiver for audio service notifications
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receiver for ringtone service notifications
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receiver for playlist manager service notifications
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/** Local broadcast manager we use to receive notifications */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The task that syncs the cache with the queued downloads plus the current playlist/play state
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * View inflated for track info layout
	 */
	private View trackInfoView;

	/**
	 * Current scroll position of track info scroll view
	 */
	int trackInfoScrollY;

	/**
	 * Track name, artist, description, album, shoutcast metadata and year
	 * shared between onPrepareDialog() and showTrackInfo()
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Track for which we're getting track info, or null if we're not */
	AudioItem trackInfoItem;

	/** Task used to retrieve track info */
	TrackInfoTask metadataTask;

	/** Last stream html with no metadata */
	volatile String lastBadHtml;

	/**
	 * True if the playlist can be expanded from the track files
	 */
	private boolean playlistExpandable;

	/**
	 * Play on startup?
	 */
	private boolean autoPlayOnStart;

	/**
	 * True while passing this activity through orientation change
	 */
	private boolean retainingInstance;

	/**
	 * Cached Refresh menu item
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Cached value showing whether to start the progress animation when the refresh menu appears
	 */
	private boolean startProgressWhenReady;

	/**
	 * Cached value telling whether we need the refresh menu item or not
	 */
	private boolean needRefreshAction;

	/**
	 * Cached value telling whether we are showing the Track Info dialog
	 */
	boolean showingTrackInfo;

	/**
	 * The text showing the current media time
	 */
	private TextView currentTimeView;

	/**
	 * The status text, normally "No song selected", the currently playing song, or the last error message
	 */
	private String statusText;

	/**
	 * The playlist
	 */
	private Playlist playlist;

	/**
	 * Playlist seek bar
	 */
	private SeekBar seekBar;

	private TextView trackTitleView;

	/**
	 * The button used to control play
	 */
	private ImageButton playButton;

	/**
	 * The button used to control pause
	 */
	private ImageButton pauseButton;

	/**
	 * The button used to control stop
	 */
	private ImageButton stopButton;

	/**
	 * Show a short toast with the specified text
	 *
	 * @param toastString The toast string to show
	 */
	private void showToast(String toastString)
	{
		if (toastString != null && toastString.length() > 0)
		{
			// Set up the toast
			if (toast == null)
			{
				// A single toast is reused, so a new message replaces the one showing instead of
				// queueing after it.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				// Show the toast
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Radio93233_activity_title);

		// Set up the inflated view stub
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Cache the play button and set up to play when it's clicked
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Cache the pause button and set up to pause when it's clicked
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Cache the stop button and set up to stop when it's clicked
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Configure the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a LinearLayoutManager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set the theme color
		if (themeColor == -1)
		{
			themeColor = ThemeColors.getAccentColor(this);
		}

		// If returning from orientation change, see if we need data files for track info
		boolean gettingTrackInfoFiles = false;
		if (savedInstanceState != null)
		{
			// Get track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key is "LastBad7Html", and onSaveInstanceState writes the same one. Both must
			// match.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item means a track-info fetch was running, which makes any saved playlist
			// age acceptable.
			gettingTrackInfoFiles = (trackInfoItem == null) ? false : true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get playlist status
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we were asked to autostart a track
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Start playing if we're not coming back via orientation change and we did not come from a notification
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// Load the playlist, expand it if it's not loaded
		if (!Radio93233_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist is not loaded
			// Set the playlistExpandable member to true if there are track files to expand the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93233_track_types, R.array.Radio93233_track_files);
			if (playlistExpandable)
			{
				// We will expand the playlist instead of loading it
				needRefreshAction = true;

				// Any age will do while track info is shown or being fetched, otherwise a day
				long maxAge = (showingTrackInfo || gettingTrackInfoFiles) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Do a synchronous expand
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93233/radio_playlist_461289_504518_93233";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio93233_track_files, R.array.Radio93233_track_titles, R.array.Radio93233_track_descriptions, R.array.Radio93233_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();

				// Copy the expanded playlist to the RecyclerView
				bindPlaylistAdapter();
			}
		}
		else
		{
			// If not restoring an instance, see if the playlist can be expanded
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93233_track_types, R.array.Radio93233_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist manager is expanding the playlist, show the indicator
			if (Radio93233_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Set the volume control stream to be the right one
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and show the ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Reset display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply default colors to the playback controls
		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the activity's option menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// If there is no share info, remove the share menu
		if (shareMenuEnabled)
		{
			// Set the share icon on devices where it's available
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				// On SDK 7 and above, share always shows as an action and uses the share icon.
				if (Build.VERSION.SDK_INT >= 11)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				if (Build.VERSION.SDK_INT >= 7)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// If the playlist can be refreshed, show the refresh icon as a progress indicator
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The refresh item is kept only when the playlist can be expanded. If the indicator was
		// requested before the menu existed, it starts now.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				// Analytics values for the refresh
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_off:
				// Apply the shuffle mode and let the parent handle the item too
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				// Apply the shuffle mode and let the parent handle the item too
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					// Apply the repeat mode
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Pressed stop, send it to the audio service
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					// Apply the repeat mode
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					// Apply the repeat mode
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
				{
					String shareTitle = "";
					Intent shareIntent = null;

					if (audioService != null && audioService.hasCurrentTrack())
					{
						// Use the audio service's values
						// Get the current title
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						{
							shareTitle = getString(R.string.listening_to, trackTitle);
						}

						// Add the address of the current item if it should be shared
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote())
						{
							if (shareTitle.length() > 0)
							{
								shareTitle += " ";
							}
							shareTitle += audioItem.uri;
						}
					}
					else
					{
						// Use the activity's values
						if (playlist != null && playlist.getCurrentIndex() != -1)
						{
							// Generate the track description
							shareTitle = buildTrackDescription(playlist.getCurrentItem());
						}
					}

					if (shareTitle.length() == 0)
					{
						String appName = ThemeColors.getColorName(this, themeColor);
						// When neither the service nor the playlist gives a usable title, the
						// share text falls back to the app name, so the shared message is never
						// empty.
						shareTitle = getString(R.string.listening_to, appName);
					}

					shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);

					startActivity(shareIntent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item) || false;
		}
		return true;
	}

	/** Used by onActivityResult() */
	private static final int REQUESTCODE_WRITESETTINGS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handle incoming activity requests
		switch (requestCode)
		{
			case REQUESTCODE_WRITESETTINGS:
				// Write settings
				if (hasWriteSettingsPermission())
				{
					// The user gave us permission to write settings, continue with the pending request
					if (pendingPermissionRequest != -1 && pendingItemId != -1)
					{
						requestStoragePermissionAndSet(pendingPermissionRequest, pendingItemId);
					}
				}
				else
				{
					// The user did not give us permission to write settings
					pendingPermissionRequest = -1;
					pendingItemId = -1;
				}
				break;

			default:
				break;
		}

		// Let super handle it
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Pressed play, send it to the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					// Analytics values for the play
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					// Pressed pause, send it to the audio service
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					// Pressed stop, send it to the audio service
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Play the previous track
				if (isPlaylistPlaying())
				{
					// Previous is on the service
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Play the next track
				if (isPlaylistPlaying())
				{
					// Next is on the service
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggle the shuffle state
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Go to next repeat mode, starting from the playlist's current mode
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF.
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
					default:
						break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACKINFO:
				// Create the dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView);

				dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = dlgBuilder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Create the dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView titleText;

		// Let ancestor do it first
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACKINFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set up the title text
					titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							titleText.setText(trackInfoTitle);
						}
					}

					// Set up the artist text
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}

					// Set up the album text
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}

					// Set up the year text
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}

					// Set up the shoutcast text
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}

					// Set up the description text
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Make sure the scroll view has the correct scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// We have to wait until the dialog is fully redrawn to restore the scroll position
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
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				{
					final AudioItem item = trackInfoItem;
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							// Internet track, if no new bad HTML, return same metadata
							if (!isNewBadHtml(item.uri))
							{
								showTrackInfo(item, null, ShoutcastInfo.empty());
							}
							else
							{
								// Internet track, start new metadata task
								trackInfoItem = item;
								StreamMetadataTask.Listener resultCallback = new StreamMetadataTask.Listener()
								{
									@Override
									public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml)
									{
										if (badHtml != null)
										{
											lastBadHtml = badHtml;
										}
										// Show the song info with Shoutcast metadata
										showTrackInfo(item, null, shoutcastInfo);
									}
								};

								StreamMetadataTask streamTask = new StreamMetadataTask(resultCallback);
								metadataTask = streamTask;
								streamTask.execute(new String[] { item.uri });
							}
						}
						else
						{
							// Local track, start new metadata task
							trackInfoItem = item;

							// Define the metadata callback
							TrackInfoTask.Listener resultCallback = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfoLoaded(AudioItem details)
								{
									showTrackInfo(item, details, ShoutcastInfo.empty());
								}
							};

							// If the item is an asset, use the asset file descriptor method
							if (item.isAsset())
							{
								AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
								metadataTask = assetTask;
								try
								{
									// Figure out the correct source folder
									String trackFileName = item.uri;
									String sourceFolder = (playlist != null) ? playlist.folder : null;

									if (sourceFolder != null && !"".equals(sourceFolder))
									{
										// An asset path is prefixed with the playlist folder when
										// there is one, giving folder/file.
										trackFileName = sourceFolder + "/" + trackFileName;
									}

									AssetFileDescriptor descriptor = getAssets().openFd(trackFileName);
									assetTask.execute(new AssetFileDescriptor[] { descriptor });
								}
								catch (IOException e)
								{
									// Display resource not found
									e.printStackTrace();
									metadataTask = null;
									trackInfoItem = null;

									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												showToast(getString(R.string.metadata_failed, item.title));
											}
										});
									}
								}
							}
							else
							{
								// Read the metadata from the item's address
								StreamInfoTask uriTask = new StreamInfoTask(resultCallback);
								metadataTask = uriTask;
								uriTask.execute(new String[] { item.uri });
							}
						}
					}
					else
					{
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// The track no longer exists
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showToast(getString(R.string.metadata_failed_nofile));
								}
							});
						}
					}
				}
				break;

			default:
				// No content for any other dialog
				break;
		}
	}

	/**
	 * @return True if the HTML string is not null and differs from the last one obtained with no tags
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Show track info
	 *
	 * @param item Item for which to show the info
	 * @param tags Tags read from the item's file, null when there are none
	 * @param shoutcastInfo Stream metadata, null or empty when there is none
	 */
	private void showTrackInfo(final AudioItem item, final AudioItem tags, final ShoutcastInfo shoutcastInfo)
	{
		// The task is done
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Done with the intermediate dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Set the title and stream info
					String shoutcastCr = "";
					String shoutcastData = "";

					// Empty metadata is detected by comparing references with
					// ShoutcastInfo.empty(), so only that exact object counts as "none".
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						// Show the stream's metadata
						shoutcastCr = System.getProperty("line.separator");

						// With a song title, the dialog title is the item title, two line
						// separators, then the song title.
						trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? item.title + shoutcastCr + shoutcastCr + shoutcastInfo.getSongTitle() : item.title;

						shoutcastData = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + shoutcastCr
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + shoutcastCr
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + shoutcastCr
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + shoutcastCr
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						// No metadata, show only the title
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastData;

					// Set the track info
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show the track info dialog
					showDialog(DIALOG_TRACKINFO);

					// The result of this call is discarded. It doesn't set lastBadHtml.
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * @return A track description for sharing
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// Add the details in parentheses after the title
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}

				// Add the item's address when it should be shared
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				description = item.uri;
			}
		}
		// The result is always wrapped in the listening_to string, so it is never empty even when
		// the item is null. The empty check at the share caller never fires.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Check if we have Write Settings permission
	 *
	 * @return True if we have permission granted
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasWriteSettingsPermission()
	{
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Before Android M, write settings needs no runtime grant, so it counts as granted.
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Shows a dialog asking for the Write Settings permission
	 *
	 * @param requestType The pending request type
	 * @param itemId The item to set once allowed
	 */
	private void requestWriteSettingsAndSet(int requestType, int itemId)
	{
		// Save the request type and item ID
		pendingPermissionRequest = requestType;
		pendingItemId = itemId;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
						//Click yes
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(intent, REQUESTCODE_WRITESETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//Click no
						pendingPermissionRequest = -1;
						pendingItemId = -1;
						break;

					default:
						pendingPermissionRequest = -1;
						pendingItemId = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingItemId = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Show a confirmation dialog with the given message
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns the name of the specified type of sound
	 *
	 * @return The sound name
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId = R.string.notification_sound;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				// Only alarm, notification and ringtone types are accepted. Any other type throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * @return True if the phone is capable of playing a ringtone, false if not
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as capable. Only a known PHONE_TYPE_NONE blocks
		// ringtones.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Handle a click on a list item. Used to play a file.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			// Start the selected item
			playTrack(position);

			// Analytics values for the item tap
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Fill the context menu for the item at the given position
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			// Add the menu options
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The menu group id encodes the action: 1 ringtone, 2 notification, 3 alarm, 4
				// share, 6 track info. The item id carries the list position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection
		int position = item.getItemId();
		// Any group not handled here goes to the superclass.
		if (position != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
				case 1: // Set Ringtone
					if (ringtoneEnabled)
					{
						if (hasWriteSettingsPermission())
						{
							requestStoragePermissionAndSet(1, position);
						}
						else
						{
							requestWriteSettingsAndSet(1, position);
						}
					}
					break;
				case 2: // Set Notification Sound
					if (notificationSoundEnabled)
					{
						if (hasWriteSettingsPermission())
						{
							requestStoragePermissionAndSet(2, position);
						}
						else
						{
							requestWriteSettingsAndSet(2, position);
						}
					}
					break;
				case 3: // Set Alarm Sound
					if (alarmSoundEnabled)
					{
						if (hasWriteSettingsPermission())
						{
							requestStoragePermissionAndSet(3, position);
						}
						else
						{
							requestWriteSettingsAndSet(3, position);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							// Generate the track description
							AudioItem track = playlist.getItem(position);
							if (track != null)
							{
								String description = buildTrackDescription(track);

								if (description.length() == 0)
								{
									String appName = ThemeColors.getColorName(this, themeColor);
									description = getString(R.string.listening_to, appName);
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
					break;

				case 6: // Track Info
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							// Get the track info in the progress dialog
							track.type.isLiveStream();
							trackInfoItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11: // Download and play when done
					if (playlist != null)
					{
						AudioItem draggedItem = playlist.getItem(position);
						if (draggedItem != null && draggedItem.isDownloadable() && !draggedItem.type.isLiveStream())
						{
							// The play intent and the playlist load intent each take their own
							// request code from RequestCodes.next(), so their PendingIntents don't
							// replace each other.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = draggedItem.title;

							// Build the play intent for this playlist
							Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93233_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", itemTitle);
							}

							Intent playlistLoadIntent = Radio93233_PlaylistManager.createLoadIntent(this, "Radio93233_playlist.json");
							PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(draggedItem.uri, false, true, pendingIntent);
								}
								else
								{
									// Set up to play when the download is complete
									Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", draggedItem.uri);
									cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								// This break leaves the switch early, so a failed pending intent
								// records no analytics.
								break;
							}

							// Analytics values for the play
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // Download
					if (playlist != null)
					{
						AudioItem draggedItem = playlist.getItem(position);
						if (draggedItem != null && draggedItem.isDownloadable() && !draggedItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(draggedItem.uri);
							}
							else
							{
								// Set up to download when the service starts
								Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", draggedItem.uri);
								cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13: // Cancel Download
					if (playlist != null && cacheService != null)
					{
						AudioItem draggedItem = playlist.getItem(position);
						if (draggedItem != null)
						{
							cacheService.cancelDownload(draggedItem.uri);
						}
					}
					break;
				case 14:
				case 15: // Play
					playTrack(position);

					// Analytics values for the play
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18: // Reset the item's cache progress
					if (audioService != null && playlist != null)
					{
						boolean resetAdapter = false;
						// The current track of the playing playlist is stopped before its progress
						// is reset. For other items only the progress is cleared.
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							resetAdapter = true;
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUrl(position), 0);
							}
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUrl(position), 0);
							resetAdapter = true;
						}

						if (resetAdapter)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete cached file
					if (playlist != null)
					{
						AudioItem draggedItem = playlist.getItem(position);
						if (draggedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(draggedItem.uri);
							}
							else
							{
								// Delete the file when the service starts
								Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", draggedItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		// Stop any running track info task
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the position
		savePlaylistPosition();

		// We're definitely done with later restoring instance data
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// See if we need to expand the playlist
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio93233_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load the playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// The permission request code is the sound type, 1 to 3, and pendingItemId holds
				// the item. Both are cleared below whatever the result.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetSoundService(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// All done, clear the pending request values
		pendingPermissionRequest = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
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
		// Remember we're passing through a configuration change
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The track info fields are saved so the dialog can be rebuilt after a rotation, along
		// with its scroll offset while it is showing.
		super.onSaveInstanceState(savedInstanceState);

		// Save the audio item we're getting track info for
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the current scroll position
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// Save the current scroll position
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// Save the track information in case we need to restore the dialog
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the status showing values
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playback source may have changed
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceStartPending)
		{
			// Bind to the service
			serviceStartPending = true;
			Intent bindIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Register the broadcast receiver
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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the ringtone set receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93233.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Get the current state
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if the playlist manager hasn't saved it
		if (playlistExpandable && !Radio93233_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// If running, stop the cache sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unregister stuff
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartPending = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stop the progress updates and the paused blink; onServiceConnected starts them again once
		// onStart binds.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(positionUpdater);
		}
		stopBlinking();
		// Clear UI references created in this instance
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Store the last position in the playlist
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// Store the new index in the preferences so we can restore the same place
			SharedPreferences firstVisibleItem;
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible the saved index is 0, so the next bindPlaylistAdapter
			// scrolls to the top.
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleIndex = 0;
			}

			firstVisibleItem = getPreferences(MODE_PRIVATE);
			if (firstVisibleItem != null)
			{
				SharedPreferences.Editor editor = firstVisibleItem.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);
					// Save the state of current track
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
	 * @return True if the audio service is playing this activity's playlist
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Apply the loaded playlist's position and state from the audio service, then give it to the service
	 */
	private void setLoadedPlaylistState(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The service's current item is matched into the loaded playlist first by item,
				// then by address, because a reloaded playlist holds new item objects that may not
				// compare as the same item.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playlist that isn't the same playlist as the loaded one belongs to
					// some other list, so it is left alone and not replaced.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}

					// Find the service's current track in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// An index of -1, or a service index whose item differs from the service's
					// current item, means the service's index can't be trusted, so the current
					// item is searched for in the loaded playlist instead.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// If the search finds nothing, the index stays -1 and the loaded playlist
					// keeps its own current index.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the service playlist already matches, so
				// the list shows the service's real state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * @return True if the cache service has the named file on disk
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Show the refresh action bar item
	 */
	private void showRefreshAction()
	{
		// Show the refresh action bar item
		if (refreshMenuItem != null)
		{
			// If the menu item doesn't exist yet, the request is remembered and carried out once
			// onCreateOptionsMenu runs.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hide the refresh action bar item
	 */
	private void hideRefreshAction()
	{
		// Hide the refresh action bar item
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Updates the UI for the current playback state
	 */
	private void updatePlaybackUi()
	{
		// Update the displayed seek position
		if (audioService != null)
		{
			if (isPlaylistPlaying())
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
					{
						// Restore the title when we destroy/recreate the activity
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					// Start the position updater if we're playing
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							currentTimeView.removeCallbacks(positionUpdater);
							currentTimeView.postDelayed(positionUpdater, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				// Set play button status
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Updates the play and pause buttons based on the player state
	 *
	 * @param audioIsPlaying true if there is something playing
	 */
	private void updatePlayPauseButtons(boolean audioIsPlaying)
	{
		// Pause shows only when audio plays and the service's playlist is this one. Otherwise play
		// shows.
		boolean show = audioIsPlaying && isPlaylistPlaying();

		// Swap play and pause
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Display the track title
	 *
	 * @param title The title of the selected track
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		// See if we need to get the track title view
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		// Set the track name
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Set the current time text in the UI
	 *
	 * @param position The formatted playback position
	 */
	private void setCurrentTimeText(String position)
	{
		// See if we need to get the current time text element
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(position);
		}
	}

	/**
	 * Stop blinking the time indicator and leave it visible
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds playlist items to the adapter and displays them in the RecyclerView
	 */
	private void bindPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// Set the adapter
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			// Set the adapter
			AudioListAdapter audioAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93233);
			recyclerView.setAdapter(audioAdapter);
		}
		else
		{
			// Set the new data
			AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
			if (audioAdapter != null)
			{
				audioAdapter.setPlaylist(playlist);
			}
		}

		// Restore the last index used in the playlist
		SharedPreferences firstVisibleItem = getPreferences(MODE_PRIVATE);
		if (firstVisibleItem != null)
		{
			int firstVisibleIndex = firstVisibleItem.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}

		// If we have an index to play, do that; otherwise see if we should autoplay
		if (this.playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			// Playing this playlist?
			boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Autoplay starts only when the service is stopped, or paused on some other playlist,
			// so a track the user paused here isn't restarted.
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
			{
				playTrack(autoPlayTrack);
			}

			// Clear the flag
			autoPlayTrack = -1;
			autoPlayOnStart = false;
		}
		else if (autoPlayOnStart)
		{
			// Clear the flag
			autoPlayOnStart = false;

			// Playing this playlist?
			boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
			{
				playTrack(0);
			}
		}
	}

	/**
	 * Have the audio service play the given track of the playlist
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// Set the requested location in the playlist
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the adapter
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so an index it doesn't hold gives nothing, and playback
		// does not start.
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			// Give the service our playlist
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Send the service an intent to start the corresponding player
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// The title view is looked up again when the title is set
			trackTitleView = null;

			// Bind to the audio service if necessary so we can receive content and timeline events
			if (!serviceBound)
			{
				serviceStartPending = true;
				// When not bound yet, the play intent itself is used to bind, so content and
				// timeline broadcasts reach this activity.
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				// Make sure the UI is correct
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary)
	{
		if (colorPrimary != -1)
		{
			// Cache the new toolbar color
			toolbarColor = colorPrimary;

			// Set the new color for the root music_controls view
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null)
			{
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		// Apply custom content toolbar colors
		applyToolbarColors(colorSecondary);
	}

	/**
	 * Apply custom toolbar colors to the playback controls
	 *
	 * @param colorSecondary The secondary toolbar color, -1 to use the theme's
	 */
	private void applyToolbarColors(int colorSecondary)
	{
		// Generate the primary color suitable for showing on the toolbar
		if (colorSecondary == -1)
		{
			// Use the theme's toolbar color
			int primaryId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (primaryId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, primaryId));
			}
		}
		else
		{
			primaryColor = colorSecondary;
		}

		// Secondary color starts as the primary
		secondaryColor = primaryColor;
		int secondaryId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (secondaryId != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, secondaryId), primaryColor);
		}

		// Color the play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Color the track text
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		// Color the current time offset text
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		// Color the stop button
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Have the playlist manager expand the playlist from the track resources
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93233_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93233/radio_playlist_461289_504518_93233";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93233_PlaylistManager.setLoadedPlaylist(expander.build());

		// Start the Radio93233 manager expansion
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93233_track_files);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93233_track_titles);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93233_track_descriptions);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93233_track_types);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93233_playlist.json");
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Indicate that we are expanding the playlist
		showRefreshAction();
	}

	/**
	 * Have the playlist manager load the saved playlist
	 *
	 * @param maxAgeMsec The maximum playlist age in milliseconds
	 */
	private void loadPlaylist(long maxAgeMsec)
	{
		Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93233.PlaylistManager.action.LOAD", null, this, Radio93233_PlaylistManager.class);
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93233_playlist.json");
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
		startService(loadIntent);
	}

	/**
	 * Have the playlist manager save the playlist
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93233.PlaylistManager.action.SAVE", null, this, Radio93233_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93233_playlist.json");
		Radio93233_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Get the shuffle mode
	 *
	 * @return The shuffle mode to use
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// The saved mode comes first; else use the playlist's mode, else the service's mode, else SEQUENTIAL.
		SharedPreferences sp = getAppPreferences();
		String savedMode = (sp != null) ? sp.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Save a shuffle mode and toast it, if there is a message
	 *
	 * @param mode The shuffle mode
	 * @param toastMessage The toast message
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Tell the playlist
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		// Tell the service's playlist
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Save it in the preferences
		SharedPreferences sp = getAppPreferences();
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Add the toast
		if (toastMessage != null && toastMessage.length() > 0)
		{
			// Display the message
			showToast(toastMessage);
		}
	}

	/**
	 * Apply a new repeat mode and toast it, if there is a message
	 *
	 * @param repeatMode The repeat mode to apply
	 * @param toastMessage The toast message to tell the user about the new mode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Tell the service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Tell the playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save it in the preferences
		SharedPreferences sp = getAppPreferences();
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		// Add the toast
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * @return The shared preferences for the audio activity
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Set the sound once storage permission is available, asking for it if needed
	 */
	private void requestStoragePermissionAndSet(int requestType, int itemId)
	{
		// Save the request type and item ID
		pendingPermissionRequest = requestType;
		pendingItemId = itemId;

		// Check to see if we may write to storage
		int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission the request is saved and the method returns. The sound is set
		// later, from onRequestPermissionsResult.
		if (storagePermission != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldProvideRationale)
			{
				// Explain why the app needs this permission
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingItemId = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The rationale dialog asks using the saved request type, which
								// must still be set when the user confirms.
								ActivityCompat.requestPermissions(Radio93233.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingItemId = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingItemId = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}

			return;
		}

		// We have permission, set the sound
		switch (requestType)
		{
			case 3:
				startSetSoundService(itemId, RingtoneManager.TYPE_ALARM);
				break;

			case 2:
				startSetSoundService(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 1:
				startSetSoundService(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			default:
				break;
		}

		// All done, clear the pending request values
		pendingPermissionRequest = -1;
		pendingItemId = -1;
	}

	/**
	 * Start the service that sets the item as a ringtone, notification or alarm sound
	 */
	private void startSetSoundService(int itemID, int soundType)
	{
		// Sounds are set only when external storage is in the "mounted" state. Otherwise the user
		// gets a toast that names the sound type.
		boolean folderReady = "mounted".equals(Environment.getExternalStorageState());
		if (folderReady)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemID))
				{
					item = playlist.getItem(itemID);
				}

				if (item != null)
				{
					// Make sure the item is not a stream
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Make sure we can actually set a ringtone
					if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Send message requesting the change to the service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @return True if this is a detail activity, false if not
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * @return The analytics activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * @return The analytics activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93233_activity_title);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * @return The analytics event name
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	private static boolean shouldPersist = true;

	/**
	 * Used to check whether a parent is reachable
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
}
