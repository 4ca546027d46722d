/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls that drive a bound AudioService for playback and an
 * AudioCacheService for downloaded copies. onStart binds both services and registers local
 * receivers for playback, ringtone and playlist manager broadcasts, and onStop unbinds and
 * unregisters them. Control paths check for a null service because binding is asynchronous. The
 * playlist is built either straight from resource arrays or by the Radio93455_PlaylistManager
 * service, whose LOADED and EXPANDED broadcasts replace it and hand it to the playback service. A
 * requested auto-play waits until both the playlist and the service exist, and track details pass
 * from the context menu to a progress dialog, a background task and then the info dialog.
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
 * The activity itself is the listener for the control buttons and for row clicks and row context
 * menus from AudioListAdapter, so all of them route back into this one class.
 */
public class Radio93455 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog calls. PROGRESS_DIALOG
	 * shows while track details load and is then replaced by TRACK_INFO_DIALOG.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending ringtone, notification or alarm assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * File name passed to the playlist manager service in load, save and expand requests, and in
	 * the load intent built by the download-and-play menu action.
	 */
	private static final String PLAYLIST_FILENAME = "Radio93455_playlist.json";

	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Lowercases the prefix and appends a suffix, which gives "radio_event".
	 */
	private static String getEventPrefix() { return "Radio".toLowerCase() + "_event"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio93455_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * Delegates to the static ParentChecker with the fixed key "material". Because the checker is
	 * static, every instance of this activity shares it.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Minus one means no color yet. onCreate replaces it with the accent color, and the share
	 * actions turn that color into a name when they have no track text.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. Control paths check it for
	 * null because binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceStarting marks a bind that was
	 * already requested, so onStart does not issue a second bind before the first one connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
	 * once, by whichever of onServiceConnected and refreshPlaylistView first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set on a fresh launch that did not come from a notification. It asks for track 0 to start
	 * once the service and the playlist are both available.
	 */
	private boolean autoPlayPending;
	private CacheSession bindingTask;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private Toast toast = null;
	/**
	 * needRefresh decides whether the refresh menu item is kept. progressActive remembers a
	 * spinner request made before the menu existed, so onCreateOptionsMenu can start the spinner
	 * later.
	 */
	private boolean needRefresh;
	private boolean progressActive;
	private MenuItem refreshMenuItem;

	/**
	 * applyThemeColors overwrites this before any control is tinted, and secondaryTint starts from
	 * the same value.
	 */
	private int tintColor = -536870913;
	private int secondaryTint = -536870913;

	private boolean cacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private CacheSyncTask syncTask;
	private String statusText;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Records which sound type (1 ringtone, 2 notification, 3 alarm) and which track index a
	 * permission flow is for. Both go back to -1 when the flow ends, is refused or is cancelled.
	 */
	private int pendingRequestType = -1;

	private int pendingTrackIndex = -1;
	/**
	 * Phase of the blinking current-time label, flipped on every blinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity on the main thread, so runnables posted here touch views
	 * and dialogs on the main looper.
	 */
	private final Handler mainHandler = new Handler();



	/**
	 * Builds the share text for one item. It takes the title, adds whichever of artist, album and
	 * year are present in parentheses joined by commas, and appends the URI for remote items. For
	 * example, title Song, artist Band, no album and year 1999 give "Song (Band, 1999)". With no
	 * title the URI alone is used, and a null item formats listening_to with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		if (item == null)
			return getString(R.string.listening_to, "");

		String trackTitle = "";
		if (item.title != null && item.title.length() > 0)
		{
			String fullTitle = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			if (haveArtist || haveAlbum || haveYear)
			{
				fullTitle += " (";
				if (haveArtist)
				{
					fullTitle += artist;
					if (haveAlbum)
					{
						fullTitle += ", " + album;
					}
					if (haveYear)
					{
						fullTitle += ", " + year;
					}
				}
				else if (haveAlbum)
				{
					fullTitle += album;
					if (haveYear)
					{
						fullTitle += ", " + year;
					}
				}
				else if (haveYear)
				{
					fullTitle += year;
				}
				fullTitle += ")";
			}
			trackTitle = fullTitle;
			// Remote items also carry their URI after a space, so the shared text includes the
			// stream address.
			if (item.isRemote())
			{
				if (trackTitle.length() > 0)
				{
					trackTitle += " ";
				}
				trackTitle += item.uri;
			}
		}
		else if (item.uri != null && item.uri.length() > 0)
		{
			// Without a title the URI stands alone, so a remote item with no title still shares
			// its address exactly once.
			trackTitle = item.uri;
		}

		String nowPlayingText = getString(R.string.listening_to, trackTitle);
		return nowPlayingText;
	}


	/**
	 * Second stage of the set-as-sound flow, reached once system settings may be written. It
	 * stores the pending type and index, then asks for external-storage write permission if that
	 * is missing. If the permission is already granted, it maps type 1, 2 or 3 to the ringtone,
	 * notification or alarm constant and calls setTrackAs. The permission request code is the type
	 * itself, so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStorageAndSet(int ringtoneType, int index)
	{
		pendingRequestType = ringtoneType;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system wants a rationale shown, the permission is requested only after the
			// user confirms. Declining or cancelling the dialog clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestType still holds the type saved above, so it
									// serves as the request code, just as the direct request below
									// uses ringtoneType.
									ActivityCompat.requestPermissions(Radio93455.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
					setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(index, RingtoneManager.TYPE_ALARM);
					break;
				// Any other type sets nothing but still clears the pending pair below.
				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Receives the bound playback service through the binder's serviceRef, which can yield null,
	 * so later steps check audioService again. It refreshes the controls and stops the blink while
	 * paused, then reconciles playlists. A service with an empty list receives ours. A service
	 * list that isSameAs ours replaces our instance, so the activity, the adapter and the service
	 * share one object that carries the service's position and state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackControls();

			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.stop();
					}
				}
			}

			// Without a loaded playlist there is nothing to hand over. refreshPlaylistView runs
			// the pending auto-play later, when the playlist arrives and the service is bound.
			if (playlist == null || audioService == null)
			{
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(servicePlaylist))
			{
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// Auto-play waits until the service is bound. An explicit AutoPlayTrack from the
			// intent wins over the default first track, and both flags are cleared so it runs
			// once. As in the list refresh, it starts only when the service is stopped, or paused
			// on another playlist.
			boolean matches = playlist.isSameAs(audioService.getPlaylist());
			// For example, a service paused on another playlist gives true and playback switches
			// to this one. A service paused on this same playlist gives false, so returning to the
			// screen does not restart what was paused.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matches);
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				if (canAutoPlay)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service. Once connected, it calls selectFile with the shared name and then
	 * mergeAndDelete with this activity's own cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93455_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Drops bindingTask together with the bound flag.
			cacheBound = false;
			bindingTask = null;
		}
	};

	/**
	 * Each tick flips blinkVisible and applies the value it had before the flip, so the time label
	 * alternates between shown and hidden. The receiver starts the timer on Playing, Preparing and
	 * Stopped and stops it on Paused, and onDestroy stops it as well.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run() {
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
	 * Reconciles the cache service's records with the playlist and the files on disk, off the main
	 * thread, and reports through its Boolean result whether any record changed. It reaches the
	 * activity through the activity field, which must be set before execute. onPostExecute
	 * repaints the list only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		Radio93455 activity;

		@Override protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Without a playlist or a bound cache service there is nothing to compare, so the
			// result is false and no repaint happens.
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				return new Boolean(false);
			}

			boolean result = false;
			// Both settings are read once, so every item in one pass sees the same values.
			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				// Outside the service's playlist the current item is the empty item, so no row
				// counts as current and step 4 is skipped for every row.
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				// The cancel check runs on every iteration, so cancel(true) from onStop ends a
				// long pass early.
				for (int index = 0; index < count && !isCancelled(); index++)
				{

					AudioItem item = activity.playlist.getItem(index);
					if (item != null)
					{
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// 1. Check existence of cached file
							if (cacheItem.cached)
							{
								// A record flagged as cached loses the flag when caching is
								// disabled or its file no longer exists.
								if (!(cacheEnabled && activity.isCachedFile(uri)))
								{
									activity.audioCacheService.setItemFlag(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED record that is not yet flagged gets the flag when
								// its file exists and caching is on, and is reset to NONE
								// otherwise. Either way the list needs repainting.
								if (cacheEnabled && activity.isCachedFile(uri))
								{
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;

							// 2. Handle queued items
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// Queued items are downloaded only when auto-download is on and
								// the item is downloadable and not a live stream.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							// 3. Handle interrupted activities and rebuild cache state mapping
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(isCurrentPlaylist == false || (isCurrent == false)))
							{
								// A PLAYING or STREAMING mark on a row the service is not playing
								// now, because it belongs to another playlist or is another item,
								// is turned into STOPPED.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// 4. Check playback as well
						if (isCurrentPlaylist && isCurrent)
						{
							// The current row's record mirrors the service: STREAMING or PLAYING
							// while it plays, and PAUSED while it is paused. A stopped service
							// leaves the record as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}  // end loop
			}
			else
			{
				// Without the playback service only the file checks of step 1 run, and play states
				// stay as they are.
				int count = activity.playlist.size();
				for (int index = 0; index < count && !isCancelled(); index++)
				{
					AudioItem item = activity.playlist.getItem(index);
					if (item != null)
					{
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && activity.isCachedFile(uri)))
								{
									activity.audioCacheService.setItemFlag(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFile(uri))
								{
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}  // end loop

			}

			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			if (!isCancelled())
			{
				// A false result means no record changed, so the repaint is skipped.
				if ((Boolean)result && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}  // end CacheSyncTask class


	/**
	 * Turns playback-service broadcasts into UI updates. Every action is ignored unless the
	 * service is playing this activity's playlist, so events from another playlist never touch
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlaybackState constant. Enum.valueOf
				// throws for any other string, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.stop();
						}
						break;

					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Stopped resets the seek bar and the time, shows the play button, and
						// blanks the title unless it already shows the no-track text. The seek bar
						// is looked up again because onStop nulls it.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
				}

				// After any state change the whole list is repainted, so the row indicators follow
				// the new state.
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
					// The position goes to the seek bar and, formatted by TimeFormatter, to the
					// time label. Without a seek bar only the label changes.
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else
				{
					int time = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(time));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying;

				nowPlaying = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. A non-empty text is blanked while the
				// service is stopped and the title is not no_track, which matches what the Stopped
				// case shows.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null && !statusText.equals(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED both install the
	 * manager's static loaded playlist with repeat reset to OFF and the resolved shuffle mode,
	 * pass it to the service and repaint. LOADED also saves the playlist, while EXPANDED stops the
	 * refresh spinner. NOT_LOADED falls back to a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isLoadedPlaylistActive = false;
				// Decided before playlist is replaced, because afterwards the field refers to the
				// loaded list and the comparison would use the wrong object. It is also true when
				// the service has no playlist yet.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					isLoadedPlaylistActive = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				// A null loaded playlist leaves both the current playlist and the service
				// untouched.
				Playlist loadedPlaylist = Radio93455_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist carries the service's position over before the adapter
					// repaints. savePlaylistFile then publishes the same object back to the
					// manager for saving.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistFile();

					if (isLoadedPlaylistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackControls();
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.stop();
							}
						}
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was stored, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isLoadedPlaylistActive = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					isLoadedPlaylistActive = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				Playlist loadedPlaylist = Radio93455_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();

					if (isLoadedPlaylistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local shadows the statusText field, and the extra holds a PlaylistStatus
				// name for valueOf. Only ERROR_EXPANDING has a visible effect: it ends the
				// spinner.
				String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							;
					}
				}
			}
		}
	}


	// Hands a freshly loaded playlist to the audio service, carrying over the service's current position and state
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new list to playlist before calling, so the matches test below
		// compares the service's list with the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the lists do not match, only the same playlist is handled. For any other
				// playlist the method returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is used if it still points at the service's current
					// item. Otherwise the new list is searched, first by item and then by URI. For
					// example, if the service plays the item at index 4 and the new list holds it
					// at index 2, the new list's index becomes 2. If no item matches, the result
					// is -1 and the index is left unchanged.
					int newPosition = servicePlaylist.getCurrentIndex();
					if (newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							newPosition = newPlaylist.indexOf(serviceItem);
							if (newPosition == -1)
							{
								newPosition = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition))
					{
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The playback state is copied whenever the service had a list, so the new list's
				// rows show the right play state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reaching this point always leaves the service with the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * Asks the manager service to load the saved playlist file. maxAge is in milliseconds:
	 * onCreate passes 0 when a track info dialog was showing and one day otherwise. The result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93455.PlaylistManager.action.LOAD", null, this, Radio93455_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}



	/**
	 * Final step of the track info flow, called from the background task listeners. It clears the
	 * pending task and item at once. Then, on the main thread, it removes the progress dialog,
	 * fills the trackInfo fields from the item, the server info and the tags, and shows
	 * TRACK_INFO_DIALOG, whose onPrepareDialog reads those fields.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final AudioItem tags)
	{
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(PROGRESS_DIALOG);

					String shoutcast = "";
					// Server details are built only for a non-null info that is not the shared
					// empty instance, compared by reference. The song title is joined to the item
					// title after two line separators.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String nl = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle += nl + nl + info.getSongTitle();
						}
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							nl + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
							nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
							nl + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
							nl + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Without tags, the artist, album and year become empty strings, which hides
					// their sections in the dialog.
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = item.description;
					// A new dialog opens scrolled to the top; only a recreated one restores the
					// saved scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewMetadata(item.uri);
				}
			});
		}

	}

	/**
	 * Shared OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by its
	 * which argument, and back presses or outside taps reach the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener,
									 DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns false for a null URI or for the URI last recorded as lacking server info, so that
	 * stream skips the metadata fetch.
	 */
	private boolean isNewMetadata(String uri)
	{
		return uri != null && !uri.equals(lastFailedHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for that name.
	 */
	private boolean isCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Track info dialog state is kept in fields so that onPrepareDialog can fill the view and
	 * onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Declared volatile, so a write from any thread, such as the metadata listener, is visible to
	 * later reads.
	 */
	volatile String lastFailedHtml;

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches
	 * onSaveInstanceState. The view is looked up lazily and cached; onStop and playTrack reset the
	 * cache.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only when playing is true and the
	 * service is playing this playlist, so play shows for any other playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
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
	 * A color of -1 means none was supplied. In that case the toolbar theme's primary color is
	 * used when the theme attribute resolves, and otherwise tintColor keeps its previous value.
	 * The result tints play, pause and stop and colors the title and time labels.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, styleId));
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		// secondaryTint is the theme's accent color, with tintColor as the fallback.
		secondaryTint = tintColor;
		int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			secondaryTint = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, styleId), tintColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(tintColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(tintColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Central test used by the receivers and controls. It is true only when the service is bound
	 * and holds a playlist that isSameAs this one.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Moves this playlist's cursor to index. When the adapter has an item there and the service is
	 * bound, it hands the playlist to the service and sends the play action with the index.
	 * trackTitleView is cleared so the next updatePlaybackControls reloads the title from the
	 * service. If the binding has dropped, it binds again and leaves the control refresh to
	 * onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The cursor moves even if this check fails, so a click without a service still marks the
		// row.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackControls();
		}
	}

	/**
	 * Handles the control bar. Play, pause and stop need a bound service. Previous and next send
	 * the service action while it plays this playlist; otherwise they only move the local cursor
	 * and repaint, or show a toast when there is no playlist. Shuffle toggles, and repeat cycles
	 * through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{

		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play action asks for track 0; otherwise the playlist's
				// current index is sent.
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

				startService(intent);

				getEventPrefix(); getActivityTitleForAnalytics();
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
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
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
					{
						adapter.notifyDataSetChanged();
					}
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
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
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
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The current mode comes from preferences first, so the toggle follows the last saved
			// value. SEQUENTIAL turns into SHUFFLE, and any other mode turns into SEQUENTIAL.
			Playlist.ShuffleMode newMode;
			Playlist.ShuffleMode current = resolvePlaylistMode();
			if (current == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newMode;
			// No playlist counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode current = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String message;
			switch (current)
			{
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(newMode, message);
					break;

				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(newMode, message);
					break;

				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(newMode, message);
					break;

				default:
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventPrefix(); getActivityTitleForAnalytics();
	}

	private static String formatTime(int milliSecs)
	{
		return TimeFormatter.format(milliSecs);
	}

	/**
	 * Writes the mode to both our playlist and the service's playlist, which may be the same
	 * object after onServiceConnected. It stores the mode's name under PLAYLIST_MODE, which
	 * resolvePlaylistMode reads before any playlist. commit writes synchronously. A null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat changes go through the service's setRepeatMode first, then to the local playlist, and
	 * are stored under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Marks a retain across a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of -1 means no swatch color, so the controls' background stays as it is. The
	 * text color goes to applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{

		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}


	/**
	 * First stage of the set-as-sound flow, used when the app cannot yet modify system settings.
	 * After the user confirms, it opens the system write-settings screen for this package.
	 * onActivityResult then checks again and continues with requestStorageAndSet. Declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettings(final int requestType, final int index)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.britishradio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The grant is read back from canWriteSettings rather than from resultCode.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			boolean granted = canWriteSettings();
			if (granted)
			{
				// Both pending values must still be set; a cleared pair means the flow was
				// abandoned.
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestStorageAndSet(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Builds the screen. It inflates the radio controls into the music_controls stub, wires the
	 * buttons, sets up the list and restores dialog and status state on recreation, then picks a
	 * playlist source. If the manager service is already loading or expanding, nothing new is
	 * requested. An expandable playlist is loaded from its file; otherwise the list is built
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93455_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking a new one.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeColors.getAccentColor(this);
		}

		// A non-null bundle means recreation. The track info state restored below mirrors the keys
		// written in onSaveInstanceState.
		boolean recreated = savedInstanceState != null;
		boolean showingTrackInfo = false;
		if (recreated)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			// An item still waiting for track info also counts as showing it, so maxAge 0 is used
			// when the playlist is loaded below.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh launch reads AutoPlayTrack. Recreation sets -1, so a rotation does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a fresh launch from the launcher gives true, and track 0 starts once the
		// service binds. The same launch with fromNotification set gives false.
		autoPlayPending = !recreated && !fromNotification;

		// Another request is running. On a fresh start the refresh flags are recomputed, and the
		// spinner starts only for an expansion; the playlist then arrives through
		// PlaylistManagerReceiver.
		if (Radio93455_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (!recreated)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93455_track_types, R.array.Radio93455_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio93455_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93455_track_types, R.array.Radio93455_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// For example, a restored bundle with ShowingTrackInfo or a pending item gives 0;
				// otherwise the value is 86400000, which is one day in milliseconds.
				long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built in place from the four resource arrays, with
				// automatic expansion, the resolved shuffle mode and repeat OFF, and is shown at
				// once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93455/radio_playlist_461289_504518_93455";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio93455_track_files, R.array.Radio93455_track_titles, R.array.Radio93455_track_descriptions, R.array.Radio93455_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = resolvePlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the toolbar theme color.
		applyThemeColors(-1);

	}


	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
	 * listIndex saved by savePlaybackState. With a bound service it runs any pending auto-play
	 * under the same rule as onServiceConnected: start only when the service is stopped, or paused
	 * on another playlist. autoPlayPending is cleared only when one of the two auto-play branches
	 * ran.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93455);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences returns this activity's own preferences file, separate from
		// getAudioPreferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null)
		{
			return;
		}

		if (autoPlayTrack >= 0)
		{
			Playlist serviceList = audioService.getPlaylist();
			boolean matches = playlist.isSameAs(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !matches))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			Playlist serviceList = audioService.getPlaylist();
			boolean matches = playlist.isSameAs(serviceList);
			if (audioService.isStopped() || (audioService.isPaused() && !matches))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}

		autoPlayPending = false;
	}


	/**
	 * PROGRESS_DIALOG is an indeterminate spinner whose cancel stops the running info task.
	 * TRACK_INFO_DIALOG inflates audio_track_info and keeps the view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Both OK and cancel mark the info dialog as no
	 * longer shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case PROGRESS_DIALOG:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancel acts only while a task is pending; once showTrackInfo has cleared
						// the task, the dialog is already being replaced.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				return dialog;

			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder
					.setIcon(R.drawable.ic_note_dark)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs each time a dialog is shown. For TRACK_INFO_DIALOG it fills the title, artist, album,
	 * year, server details and description from the fields, and hides the heading, divider and
	 * text of each empty section. For PROGRESS_DIALOG it starts the fetch for pendingItem, which
	 * ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A null or empty title shows track_has_no_title instead.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so that the scroll runs after the view has been laid out and
							// the description's height is known.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams get server metadata and other items get file tags. Each path ends
				// in showTrackInfo through its listener.
				final boolean isLiveStream = item.type.isLiveStream();
				if (isLiveStream)
				{
					// A stream recorded in lastFailedHtml skips the network fetch and shows the
					// dialog without server details.
					if (isNewMetadata(item.uri))
					{
						pendingItem = item;
						final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml)
							{
								pendingTask = null;
								// Remember the stream whose server has no status page. isNewMetadata
								// then skips fetching it again and shows the dialog without server
								// stats.
								if (badHtml != null)
								{
									lastFailedHtml = item.uri;
								}
								showTrackInfo(item, shoutcastInfo, null);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						// pendingTask is set before execute, so cancelling the progress dialog can
						// reach the task.
						pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty(), null);
					}
				}
				else
				{
					pendingItem = item;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfoLoaded(AudioItem tags)
						{
							pendingTask = null;
							showTrackInfo(item, null, tags);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try
						{
							// Asset path example: folder music and URI a.mp3 give music/a.mp3.
							// Without a folder the URI is used as is.
							String filename = item.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// A missing or unreadable asset still opens the info dialog, with the
							// item's title and description and every other section empty.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(PROGRESS_DIALOG);

										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, the progress dialog is simply removed.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}


	/**
	 * Menu item ids carry the track index and group ids carry the action, which
	 * onContextItemSelected decodes: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
	 * share. An index outside the playlist gets no menu entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires hasTelephony to be true.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, using the item id as the track index. Groups 1 to 3 first check
	 * write-settings access: requestStorageAndSet continues when access is granted, and
	 * requestWriteSettings asks for it otherwise. The remaining groups share, download, cancel,
	 * play, pause, stop, reset progress or delete the cached file. Each handled group returns true
	 * even when its conditions fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index != -1)
		{
			int groupId = menuItem.getGroupId();

			// group 6: track info
			if (groupId == 6)
			{
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						item.type.isLiveStream();
						pendingItem = item;
						// pendingItem must be set before showDialog, because onPrepareDialog
						// starts the fetch from it.
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;
			}
			else
			{
				switch (groupId)
				{
					case 1:
						if (ringtoneEnabled)
						{
							if (canWriteSettings())
							{
								requestStorageAndSet(1, index);
							}
							else
							{
								requestWriteSettings(1, index);
							}
						}
						return true;

					case 2:
						if (notificationEnabled)
						{
							if (canWriteSettings())
							{
								requestStorageAndSet(2, index);
							}
							else
							{
								requestWriteSettings(2, index);
							}
						}
						return true;

					case 3:
						if (alarmEnabled)
						{
							if (canWriteSettings())
							{
								requestStorageAndSet(3, index);
							}
							else
							{
								requestWriteSettings(3, index);
							}
						}
						return true;

					case 4:
						if (shareEnabled)
						{
							Intent intent = null;
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(index);
								if (item != null)
								{
									String nowPlayingText = buildNowPlayingText(item);
									// An empty text falls back to listening_to with the name of
									// the theme color.
									String msg = nowPlayingText.length() == 0 ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : nowPlayingText;

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, msg);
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

							if (intent != null)
							{
								startActivity(intent);
							}
						}
						return true;

					case 11:
						if (playlist != null)
						{
							final AudioItem item = playlist.getItem(index);
							if (item != null && item.isDownloadable() && !item.type.isLiveStream())
							{
								// Download-then-play. A PLAY service intent for this index carries
								// the playlist id, the manager's action prefix, the title and a
								// pending intent that reloads the playlist file. That intent is
								// wrapped in a PendingIntent and handed to the cache service as
								// the autoplay intent for the download. Each pending intent gets
								// its own RequestCodes.next value.
								int requestCode = RequestCodes.next();
								Playlist pl = playlist;
								String title = item.title;

								Intent serviceIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
								serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
								if (pl != null)
								{
									serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", pl.id);
								}
								serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93455_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									serviceIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
								}

								Intent loadPlaylistIntent = Radio93455_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);

								serviceIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
								if (pendingIntent != null)
								{
									// Without a bound cache service, the same request goes out as
									// a DOWNLOAD intent with AUTOPLAY set to true.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(item.uri, false, true, pendingIntent);
									}
									else
									{
										Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);

										startService(cacheIntent);
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}

								getEventPrefix(); getActivityTitleForAnalytics();
								return true;
							}
						}
						return true;

					case 12:
						if (playlist != null)
						{
							final AudioItem item = playlist.getItem(index);
							if (item != null && item.isDownloadable() && !item.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(item.uri);
								}
								else
								{
									Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
									intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
						return true;

					case 13:
						if (playlist != null && audioCacheService != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								audioCacheService.cancelDownload(item.uri);
							}
						}
						return true;

					case 14:
					case 15:
						playTrack(index);
						getEventPrefix(); getActivityTitleForAnalytics();
						return true;

					case 16:
						if (audioService != null && playlist != null)
						{
							// Pause and stop act only on the row the service is currently playing
							// in this playlist; any other row is ignored.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						return true;

					case 17:
						if (audioService != null && playlist != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						return true;

					case 18:
						if (audioService != null && playlist != null)
						{
							boolean modified = false;
							// On the current row, resetting progress also stops playback. On any
							// other row, only the stored progress for that URL returns to 0, and
							// only when a cache service is bound.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.getUrl(index), 0);
								}
								modified = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUrl(index), 0);
								modified = true;
							}

							if (modified)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;

					case 19:
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(item.uri);
								}
								else
								{
									Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);

									startService(intent);
								}
							}
						}
						return true;

					default:
				}
			}
		}
		return super.onContextItemSelected(menuItem);
	}


	/**
	 * Share is pinned to the toolbar when showShareAction is set and removed otherwise. The
	 * refresh item is kept only when needRefresh is set, and a spinner requested earlier through
	 * progressActive starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

			if (showShareAction)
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

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Repeat entries act only when a playlist exists. Refresh saves the scroll position and state,
	 * then expands the playlist again. Share composes its text from the service's now-playing text
	 * and remote URI, or from the playlist's current item, and falls back to the theme color's
	 * name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// Shuffle entries leave handled false, so the superclass also receives them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.refresh)
		{
			savePlaybackState();
			expandPlaylist();
			getEventPrefix(); getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.stop)
		{
			handled = true;
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.share)
		{
			String trackTitle = "";
			// The service's text is used only when it names a real track rather than the no_track
			// placeholder.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track)))
				{
					trackTitle = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				trackTitle = buildNowPlayingText(playlist.getCurrentItem());
			}
			String msg = trackTitle.length() == 0 ? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : trackTitle;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);

			startActivity(intent);
			handled = true;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Rebuilds the playlist from its resource arrays through the manager service. A freshly built
	 * playlist is stored as the manager's loaded playlist before the request. The intent carries
	 * the array resource ids and the file name, and SAVE_AFTER_EXPANDING makes the manager save
	 * the result. PLAYLIST_EXPANDED then installs the playlist here and stops the spinner started
	 * below.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93455.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93455_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93455/radio_playlist_461289_504518_93455";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = resolvePlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio93455_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93455_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93455_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93455_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93455_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, under listIndex for
	 * refreshPlaylistView. It also stores the playlist's playback state name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int desiredPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (desiredPosition == RecyclerView.NO_POSITION)
			{
				desiredPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", desiredPosition);
					if (playlist != null)
					{
						AudioService.PlaybackState state = playlist.playbackState;
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file, separate from getPreferences, that holds PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Cancels a running track info task, drops the service reference and stops the blink before
	 * the activity is destroyed.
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
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * The scroll position and playback state are saved on every pause, so refreshPlaylistView can
	 * scroll back to the saved row.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();

		retainingInstance = false;

	}

	/**
	 * Request codes 1 to 3 are the sound types used by requestStorageAndSet. A grant sets the
	 * pending track as that sound, and a refusal does nothing. The pending pair is cleared for
	 * every code, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the stopped state refreshes an expandable playlist. EXPANDED status triggers
	 * a new expansion, SAVED reloads the file with a one-day age limit, and any other status
	 * leaves the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio93455_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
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

	/**
	 * Writes the keys that onCreate reads back. The info dialog's scroll position is read from the
	 * live view only while the dialog is showing; otherwise TrackInfoScrollY is not written and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

			if (pendingItem != null)
			{
				outState.putParcelable("GettingTrackInfo", pendingItem);
			}
			outState.putString("LastBad7Html", lastFailedHtml);
			outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}


	/**
	 * Binds the playback service unless it is already bound or binding, and binds the cache
	 * service on every start because onStop always unbinds it. It then registers the three local
	 * receivers and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent startIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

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

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackControls();
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services and unregisters the receivers. It
	 * also drops cached views so they are looked up again. serviceStarting is reset only when a
	 * binding existed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio93455_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistFile();
			}
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// The loop restarts through updatePlaybackControls in onStart.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Nulling trackTitleView makes updatePlaybackControls reload the title on the next start.
		trackTitleView = null;

		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * The intent carries only the file name. The playlist itself goes through the manager's static
	 * loaded-playlist slot, so it must be set before startService.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93455.PlaylistManager.action.SAVE", null, this, Radio93455_PlaylistManager.class);

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio93455_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before the options menu exists there is no item to expand, so progressActive records the
	 * request and onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Checks, in order, for mounted external storage, a valid index, an item that is not a live
	 * stream, and a phone radio when setting a ringtone. Each failure shows a toast and stops.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setTrackAs(int itemPosition, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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


	/**
	 * Only the three RingtoneManager types used here have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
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

	private boolean canWriteSettings()
	{
		// Below Android Marshmallow no permission is needed
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony, so false is returned only when the reported
	 * phone type is NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refreshes the title, the time and the play/pause buttons from the service, but only while it
	 * plays this playlist. The title is reloaded only when trackTitleView is null, as after
	 * playTrack or onStop. A position of -1 shows 0:00.
	 */
	private void updatePlaybackControls()
	{
		if (audioService == null)
		{
			return;
		}

		if (isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				if (time != -1)
				{
					setCurrentTimeText(formatTime(time));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Update progress bar every second
					if (timeCurrentView != null)
					{
						// progressUpdater reposts itself every 1000 ms only while the service
						// reports playing, so the loop stops by itself after pause or stop. A
						// pending one is removed first, so only one loop runs.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * One progress tick. It writes the service position to the seek bar and the time label, and a
	 * position of -1 shows 0:00. While the service reports playing, it reposts itself after 1000
	 * ms on the seek bar, or on the time label when there is no seek bar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int time = audioService.getPosition();
				if (time != -1)
				{
					seekBar.setProgress(time);
					setCurrentTimeText(formatTime(time));
				}
				else
				{
					seekBar.setProgress(time);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Update progress bar every second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int time = audioService.getPosition();
				if (time != -1)
				{
					setCurrentTimeText(formatTime(time));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Update progress bar every second
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

}
