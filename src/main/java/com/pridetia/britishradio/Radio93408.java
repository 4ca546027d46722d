/*
 * Android activity that shows a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with an AudioCacheService bound alongside for cached files. Playlists are
 * loaded, expanded and saved by the Radio93408_PlaylistManager service. Results come back as local
 * broadcasts, and the activity then swaps in the new Playlist, reconciles it with the service's
 * playlist and redraws the list. Playback commands go out as intents through startService.
 * Progress comes back through state broadcasts, plus a one-second polling runnable that updates
 * the elapsed time, which blinks while paused. Bindings and receivers are set up in onStart and
 * torn down in onStop. The context and options menus add sharing, a track info dialog filled by
 * background tasks, and ringtone setting gated by two permission flows.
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
 * Serves as the click listener for the control buttons, and as the row-click and context-menu
 * listener that AudioListAdapter calls back into.
 */
public class Radio93408 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved with the instance state and reapplied when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings hold what dialog 2 shows. They are written by setTrackInfo or the
	 * tag callback and saved in the instance state, so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3. It is saved as "GettingTrackInfo";
	 * finding it on recreation makes onCreate load the playlist with a zero age limit.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info or metadata task; onDestroy and the progress dialog's cancel listener cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so that the value written from the metadata task's callback is seen by readers on
	 * other threads; isNewHtml compares stream uris against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track lists need expansion by the playlist manager; it decides
	 * whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. Either onServiceConnected or
	 * refreshTrackList consumes it, whichever finds both a playlist and a service; track 0 then
	 * plays.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is true when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; cleared by its OK button or cancel, and saved so the dialog state
	 * carries over recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession trackCache;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * -1 marks the accent as unresolved; onCreate fills it from the theme, and it names the colour
	 * in fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Ringtone request in flight: type 1 ringtone, 2 notification, 3 alarm, -1 none; the track
	 * index rides along through the rationale dialog, the settings screen and the permission
	 * callback.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so each new message updates the same toast object.
	 */
	private Toast toast = null;
	private String statusText;
	/**
	 * Defaults until applyToolbarColors sets them from the toolbar theme or a palette swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int secondaryTintColor = 0xDFFFFFFF;
	private AudioService audioService;
	/**
	 * serviceBound is true between connection and unbind; serviceBinding marks a bind already
	 * requested, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Flipped on every blink tick; while false the next tick hides the time, while true it shows
	 * it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler on the looper of the thread that builds the activity; task callbacks post their UI
	 * work through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastScreenRotation = -1;
	// If zero or greater, auto-play is requested for this track number.
	private int pendingAutoPlayTrack = -1;
	
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	
	/**
	 * Playback binding: on connect it grabs the service, refreshes the controls, reconciles
	 * playlists and runs any auto-play waiting for the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{  
			// serviceRef.get() can yield null, which every later use here checks before touching
			// audioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			// Controls are refreshed first so a paused service on this playlist can restart the
			// blink right away.
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();
			
			if (playlist != null && audioService != null)
			{	// Share the service's playlist if it already plays the same one, otherwise hand ours to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Adopting the service's own Playlist object means index changes made by
						// the service are what the adapter draws.
						playlist = servicePlaylist;
						// Every handoff in this class sets playerType to 3, the same value sent as
						// the PLAYER_TYPE extra in its intents.
						audioService.playerType = 3;
						// isCachingEnabled returns false, so the service is handed auto-play off.
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// A specific track from the launch intent wins over the generic auto-play. Both
				// flags are cleared here so refreshTrackList will not fire them again. Playback
				// starts only when the service is stopped, or paused on another playlist; music
				// already running or paused on this list is left alone.
				if (pendingAutoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
					// Returning skips the track-0 auto-play below, because a specific track was
					// just handled.
					return;
				}
				if (autoPlayPending)
				{
					// Same rule as above with track 0. For example, a fresh launch with the
					// service stopped starts the first station.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};
	
	
	/**
	 * True only when the service's playlist is the same list as ours by isSameAs; broadcasts and
	 * button states are ignored or neutralised otherwise.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	
	/**
	 * Cache binding. It points the service at the shared cache file before merging this activity's
	 * own cache file into it, so the merge has a target.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93408_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// trackCache is dropped with the binding.
			trackCache = null;
			isCachingEnabled();
		}
	};
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}
	
	
	/**
	 * Receives the service's playback broadcasts and mirrors them on the controls and list rows.
	 * Nothing is done while the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
				// null or any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				   // A new track is loading. The title is refreshed, the pause button shown and
				   // the time reset to 0:00 until positions arrive.
				   case Preparing:
					  if (audioService != null)
						  setTrackTitle(audioService.getNowPlayingText());
					  updatePlayPauseButtons(true);
					  stopBlink();
					  if (seekBar != null)
						  seekBar.setProgress(0);
					  setTimeText("0:00");
					  break;
					  
				   case Stopped:
					  // The seek bar is looked up lazily because onStop drops the cached view.
					  if (seekBar == null)
						  seekBar = (SeekBar)findViewById(R.id.seekbar);
					  if (seekBar != null)
						  seekBar.setProgress(0);
					  setTimeText("0:00");
					  updatePlayPauseButtons(false);
					  stopBlink();
					  // After a stop, any title other than the no-track text is blanked; the error
					  // branch may then set a message.
					  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						  setTrackTitle("");
					  break;
					  
				   case Playing:
					  // refreshPlaybackUi restarts the one-second polling now that the service
					  // plays.
					  isSeekBarEnabled();
					  isTimeDisplayEnabled();
					  refreshPlaybackUi();
					  updatePlayPauseButtons(true);
					  stopBlink();
					  break;
					  
				   case Paused:
					  updatePlayPauseButtons(false);
					  // Paused state flashes the elapsed time until the next state change stops
					  // the blink.
					  startBlink();
					  break;
					  
				   default:
					  break;
				}
				// Rows draw per-track play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the unit TimeFormatter.format expects, and the seek bar
					// uses the same value as its progress.
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else
				{
					isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			}
			
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isTitleDisplayEnabled();
				String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track); 
				}
				else
				{	// While stopped after a failed stream, keep the status message instead of another track's name.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title; a broadcast without one leaves
				// the title as is.
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	
	/**
	 * Receives the playlist manager's results for LOAD, EXPAND and SAVE requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{	// The playlist has been loaded.  Refresh the list.
				// autoPlay is decided against the old playlist before it is replaced. It is true
				// when the service has no playlist, or plays the one being replaced, so the
				// service follows the reload.
				boolean autoPlay = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						autoPlay = true;
				}
				// Repeat always restarts at OFF; shuffle comes from the saved preference, then the
				// old playlist, then the service.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode playOrder = getPlayOrder();
				// The manager hands the loaded list over through a static holder, not through the
				// intent.
				Playlist newPlaylist = Radio93408_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					// Syncing comes before the redraw so the new list already carries the
					// service's current index and playback state.
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Writing the loaded list back also stores it in the manager's static holder
					// before the SAVE request starts.
					savePlaylistFile();
					if (autoPlay)
					{
						// autoPlay can only be true when audioService was non-null above, so this
						// dereference follows that check.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					refreshPlaybackUi();
					// The blink is restored when the reloaded list is paused in the service.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlink();
					isCachingEnabled();
				}
			}
			
			else if ("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{	// The saved playlist couldn't be loaded.  Expand the playlist.
				expandPlaylist();
			}
			
			else if ("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{	// The expanded playlist is ready.  Refresh the list.
				// Same autoPlay rule as the LOADED branch, decided before the playlist field
				// changes.
				boolean autoPlay = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						autoPlay = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode playOrder = getPlayOrder();
				Playlist newPlaylist = Radio93408_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				// The refresh animation stops whether or not the manager produced a playlist.
				stopRefreshAnimation();
			}
			
			else if ("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			
			else if ("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.ERROR".equals(action))
			{	// Only a failed expansion needs the refresh animation stopped.
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
				// otherwise.
				String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus)
					{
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
	
	
	// Flashes the elapsed time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips visibility: the first tick after a fresh start hides the time, the
			// next shows it, and so on. Nothing happens before the time view has been found.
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
	 * Polls the service once a second. It reposts itself only while the service reports playing,
	 * so a pause or stop ends the chain; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int playPosition = audioService.getPosition();
					// getPosition returns -1 when there is no position, which shows as 0:00.
					if (playPosition != -1)
					{
						seekBar.setProgress(playPosition);
						setTimeText(formatTime(playPosition));
					}
					else
					{
						seekBar.setProgress(playPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Without a seek bar the time view carries the reposting.
					isTimeDisplayEnabled();
					int playPosition = audioService.getPosition();
					if (playPosition != -1)
						setTimeText(formatTime(playPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	
	/**
	 * Fixed feature switches for this screen: seek bar off, time display on, title display on,
	 * caching off.
	 */
	private static boolean isSeekBarEnabled()
	{
		return false;
	}
	
	
	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}
	
	
	private static boolean isTitleDisplayEnabled()
	{
		return true;
	}
	
	
	private static boolean isCachingEnabled()
	{
		return false;
	}
	
	
	/**
	 * Delegates to TimeFormatter so polling and broadcasts format positions alike.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}
	
	
	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the
	 * service maps the name to a path and the file's existence is checked. CacheSyncTask passes
	 * track uris here.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	
	private void stopBlink()
	{
		// Forcing the time view visible keeps a stop in the middle of a cycle from leaving the
		// time hidden.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	
	private void syncServicePlaylist(Playlist newPlaylist)
	{	// Carry the current track and playback state over from the service's playlist.
		// An early exit follows when servicePlaylist matches our playlist, by matches, but is not
		// the same list, by isSameAs. In that case the service is not handed newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.prepare() runs before the comparisons below.
				Playlist.prepare();
				// If the service's list already matches ours, only the playback state is copied
				// over. Otherwise the current index has to be worked out for the new list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is trusted when its item is the service's current item.
					// Otherwise the current item is searched in the new list by item, then by uri,
					// giving -1 when nothing matches. Example: the service plays the item at index
					// 4, and the reloaded list has it at index 2, so indexOf returns 2.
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
							index = -1;
					}
					// An index that is out of range for the new list, such as 4 in a three-item
					// list, leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	
	/**
	 * Fills the controls from the service, but only when it plays our playlist.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is only pushed when the cached title view is unset. playTrack and
				// onStop clear that cache, which forces a refresh after them.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int playPosition = audioService.getPosition();
				if (playPosition != -1)
					setTimeText(TimeFormatter.format(playPosition));
				else
					setTimeText("0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing before posting keeps a single polling chain, even when this runs
					// repeatedly.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service on another playlist still shows the play button here.
		playing = (playing && isPlayingPlaylist());
		
		// Buttons are looked up lazily, so this works before or after the controls stub is
		// inflated.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Silently does nothing when the layout has no time view.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	
	private void setTrackTitle(String text)
	{
		// statusText keeps the last text even without a view; it is saved with the instance state
		// and consulted by the Stopped and now-playing handlers.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	
	/**
	 * Saves the first fully visible row under "listIndex" in the activity's own preferences, for
	 * refreshTrackList to scroll back to. It also saves the playlist's playback state name and
	 * current index. Without a layout manager nothing is saved.
	 */
	private void savePlaybackState()
	{
		int index = 0;
		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as row 0.
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values exist before a following
					// expansion reads them back.
					editor.commit();
				}
			}
		}
	}
	
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, which the adapter may report for rows without a position, are
		// ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	
	/**
	 * Selects the track in our playlist first, so the row shows as current even without a service.
	 * With both a list item and a service, it hands over the playlist, disables auto-play and
	 * sends PLAY with the index.
	 */
	private void playTrack(int trackNum)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackNum);
		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		// Nothing is sent when the adapter has no item at that index or the service is not
		// connected.
		if ((adapter != null ? adapter.getItem(trackNum) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackNum);
			startService(intent);
			// Clearing the cached title view makes the next refresh push the new title.
			trackTitleView = null;
			// When the binding has dropped, it binds again with the same intent and leaves the UI
			// refresh to onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	
	private Playlist.ShuffleMode getPlayOrder()
	{	// The saved order, else the playlist's, else the service's, else SEQUENTIAL.
		SharedPreferences preferences = getPlaybackPrefs();
		String savedOrder = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		// The saved string must be a ShuffleMode name; Enum.valueOf throws on anything else.
		Playlist.ShuffleMode ret = (savedOrder != null) ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
		if (ret == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			ret = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return ret;
	}
	
	
	/**
	 * Loaded and expanded playlists always start with repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}
	

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist. It then restores
	 * the saved scroll row and runs any auto-play that was waiting for a playlist.
	 */
	private void refreshTrackList()
	{
		if (trackList == null)
			return;
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93408));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Restore the previous scroll position.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Row 0 when nothing was saved yet.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		// This covers the order where the service connected before any playlist existed:
		// onServiceConnected skipped its auto-play, so it happens here once the list arrives.
		if (playlist != null && audioService != null)
		{
			if (pendingAutoPlayTrack >= 0)
			{
				boolean playlistIdsMatch = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as onServiceConnected: play only when stopped, or paused on a
				// different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && (!playlistIdsMatch)))
					playTrack(pendingAutoPlayTrack);
				pendingAutoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean playlistIdsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!playlistIdsMatch)))
					playTrack(0);
			}
			// Reached only after one of the two auto-play paths above, so each request fires at
			// most once.
			autoPlayPending = false;
		}
	}
	
	
	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private preferences that hold the scroll row.
	 */
	private SharedPreferences getPlaybackPrefs() 
	{  return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);  }
	
	
	/**
	 * Both buttons use okListener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	
	/**
	 * Stores the pending request, then explains and, on OK, opens the system write-settings screen
	 * for this package. The result comes back in onActivityResult with request code 50, where the
	 * storage step resumes.
	 */
	private void requestWriteSettingsPermission(int type, int trackNum)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackNum;
		String permissionRationaleText = getString(R.string.write_settings_permission_request);
		showPermissionRationale(
			permissionRationaleText,
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					   // Declining or any other button drops the pending request.
					   case DialogInterface.BUTTON_NEGATIVE:
						  pendingPermissionType = -1;
						  pendingPermissionTrack = -1;
						  break;
					   case DialogInterface.BUTTON_POSITIVE:
						  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						  intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						  startActivityForResult(intent, 50);
						  break;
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
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}
	
	
	/**
	 * Three outcomes. With storage permission missing and a rationale due, a dialog explains
	 * first. With it missing and no rationale due, the request goes out directly. With it granted,
	 * the sound is set now. The request code is the type, which onRequestPermissionsResult maps
	 * back to a ringtone kind.
	 */
	private void requestRingtonePermission(int type, int trackNum)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackNum;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							   case DialogInterface.BUTTON_NEGATIVE:
								  pendingPermissionType = -1;
								  pendingPermissionTrack = -1;
								  break;
							   case DialogInterface.BUTTON_POSITIVE:
								  // The result arrives in onRequestPermissionsResult().
								  ActivityCompat.requestPermissions(Radio93408.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								  break;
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
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
				return;
			}
			// The result arrives in onRequestPermissionsResult().
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		// Permission has already been granted.
		switch (type)
		{
		   case 1:
			  setRingtoneFromTrack(trackNum, RingtoneManager.TYPE_RINGTONE);
			  break;
		   case 2:
			  setRingtoneFromTrack(trackNum, RingtoneManager.TYPE_NOTIFICATION);
			  break;
		   case 3:
			  setRingtoneFromTrack(trackNum, RingtoneManager.TYPE_ALARM);
			  break;
		   default:
			  break;
		}
		// The request is finished here, so the pending values are cleared.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	
	/**
	 * Each menu item's id carries the track number and its group carries the action, which
	 * onContextItemSelected reads back. Invalid indices get no menu. With the flags as
	 * initialised, the menu offers track info and share.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackNum)
	{
		if (playlist == null || playlist.isValidIndex(trackNum) == false)
			return;
		AudioItem audioItem = playlist.getItem(trackNum);
		if (audioItem != null)
		{
			CharSequence title = audioItem.title;
			menu.setHeaderTitle(title);
			// Menu.FIRST + 5 is the track-info group; it is only offered when the row has an item.
			menu.add(Menu.FIRST + 5, trackNum, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The ringtone entry also requires a phone radio, matching the check in
		// setRingtoneFromTrack.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(Menu.FIRST, trackNum, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(Menu.FIRST + 1, trackNum, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(Menu.FIRST + 2, trackNum, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(Menu.FIRST + 3, trackNum, 0, R.string.audio_context_menu_share);
	}
	
	
	private boolean canWriteSettings()
	{	// Returns true if the API is < 23 (no Settings permissions were required),
		// or if already permitted by the user.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	
	private boolean hasTelephony()
	{	// Returns true unless the device reports that it has no phone radio.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	
	/**
	 * Sets the mode on our playlist and on the service's playlist, which may be the same object.
	 * It persists PLAYLIST_MODE, which getPlayOrder reads first, then shows the message when
	 * non-empty.
	 */
	private void setPlayOrder(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getPlaybackPrefs();
		if (preferences != null)
		{  
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{  
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	
	/**
	 * Applies the mode through the service so its player picks it up, and on our playlist
	 * directly. It persists REPEAT_MODE and toasts the message when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) 
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getPlaybackPrefs();
		if (preferences != null)
		{  
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{  
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	
	private static String getEventName() 
	{  return "Radio".toLowerCase() + "_event";  }
	
	
	/**
	 * Control-bar buttons. The play, pause and stop buttons need a connected service; the prev and
	 * next buttons fall back to moving our own playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or index 0 without a playlist.
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list the service moves. Otherwise only the local index
			// moves and rows are redrawn, and a toast appears without a playlist.
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder, so the saved
			// preference decides the current state.
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The switch cycles on from the playlist's current mode.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Order: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
			// each with a toast.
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
	
	
	/**
	 * The item id is the track number set by onCreateContextMenu, and the group picks the action.
	 * Groups 11 to 19 act on the cache and on playback of that row, and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackNum = item.getItemId();
		// An item id of -1 carries no track, so the superclass handles it.
		if (trackNum == -1)
			return super.onContextItemSelected(item);
		Intent serviceIntent;
		switch (item.getGroupId())
		{
		   case Menu.FIRST:  // Ringtone.
			  if (ringtoneMenuEnabled == false)
				  break;
			  // The write-settings permission is obtained first where needed; the storage
			  // permission follows from onActivityResult.
			  if (canWriteSettings())
				  requestRingtonePermission(1, trackNum);
			  else
				  requestWriteSettingsPermission(1, trackNum);
			  break;
			  
		   case Menu.FIRST + 1:  // Notification sound. 
			  if (notificationMenuEnabled == false)
				  break;
			  if (canWriteSettings())
				  requestRingtonePermission(2, trackNum);
			  else
				  requestWriteSettingsPermission(2, trackNum);
			  break;
			  
		   case Menu.FIRST + 2:  // Alarm sound.
			  if (alarmMenuEnabled == false)
				  break;
			  if (canWriteSettings())
				  requestRingtonePermission(3, trackNum);
			  else
				  requestWriteSettingsPermission(3, trackNum);
			  break;
			  
		   case Menu.FIRST + 3:  // Share.
			  if (shareMenuEnabled == false)
				  break;
			  Intent shareIntent = null;
			  if (playlist != null)
			  {
				  AudioItem audioItem = playlist.getItem(trackNum);
				  if (audioItem != null)
				  {
					  // buildNowPlayingText wraps the title, tags and, for remote items, the uri
					  // in the listening_to string.
					  String nowPlaying = buildNowPlayingText(audioItem);
					  if (nowPlaying.length() == 0)
						  nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
					  shareIntent = new Intent(Intent.ACTION_SEND);
					  shareIntent.setType("text/plain");
					  shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				  }
				  else
					 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			  }
			  else
				 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			  if (shareIntent != null)
				  startActivity(shareIntent);
			  break;
			
		   case Menu.FIRST + 5:  // Display a track's additional information.
		   {
			   if (playlist != null)
			   {
				   AudioItem audioItem = playlist.getItem(trackNum);
				   if (audioItem != null)
				   {
					   audioItem.type.isLiveStream();
					   // Storing the item before showDialog(3) matters: onPrepareDialog for dialog
					   // 3 reads pendingTrackItem to start the fetch.
					   pendingTrackItem = audioItem;
					   showDialog(3);
				   }
			   }
		   }
		   break;
			  
		   case 11:  // Play the track from the cache.
		   {
			   if (playlist != null)
			   {
				   AudioItem audioItem = playlist.getItem(trackNum);
				   // Only downloadable files are cached; live streams are skipped.
				   if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				   {
					   // Two request codes come from RequestCodes.next, one for the playback
					   // PendingIntent and one for the playlist-reload PendingIntent nested inside
					   // it.
					   int requestCode = RequestCodes.next();
					   int trackIndex = trackNum;
					   Playlist pDef = playlist;
					   String title = audioItem.title;
					   Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
					   intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
					   intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					   if (pDef != null)
						   intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", pDef.id);
					   intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93408_PlaylistManager.getActionPrefix());
					   if (title != null && !title.isEmpty())
						   intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
					   Intent loadIntent = Radio93408_PlaylistManager.makeLoadIntent(this, "Radio93408_playlist.json");
					   // The play intent carries a PendingIntent that reloads the saved playlist
					   // file, together with the playlist id and the manager prefix.
					   intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					   PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);  
					   if (pendingIntent != null)
					   {
						   // With the cache service bound, it is called directly. Otherwise a
						   // DOWNLOAD intent with the same uri and autoplay intent starts the
						   // service.
						   if (audioCacheService != null)
							   audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						   else
						   {
							   serviceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							   serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
							   serviceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							   serviceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
							   startService(serviceIntent);
						   }
						   getEventName();
						   getActivityTitleForAnalytics();
					   }
					   else
						   Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				   }
			   }
		   }
		   break;
		   
		   case 12:  // Cache this track.
			  if (playlist != null)
			  {
				  AudioItem audioItem = playlist.getItem(trackNum);
				  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				  {
					  if (audioCacheService != null)
						  audioCacheService.downloadFile(audioItem.uri);
					  else
					  {	
						  serviceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						  serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						  serviceIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
						  startService(serviceIntent);
					  }
				  }
			  }
			  break;
			  
		   // Cancels the row's download; this needs the cache service to be bound.
		   case 13:
			  if (playlist != null && audioCacheService != null)
			  {
				  AudioItem audioItem = playlist.getItem(trackNum);
				  if (audioItem != null)
					  audioCacheService.cancelDownload(audioItem.uri);
			  }
			  break;
			  
		   // Both groups simply play the chosen row.
		   case 14:
		   case 15:
			  playTrack(trackNum);
			  getEventName();
			  getActivityTitleForAnalytics();
			  break;
			 
		   case 16:  // Pause track.
			  // Pause only applies when the row is the current track of the playlist the service
			  // is playing.
			  if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
			  {
				  audioService.playerType = 3;
				  audioService.setAutoPlay(false);
				  serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				  startService(serviceIntent);
			  }
			  break;
			  
		   case 17:  // Stop playback of this track.
			  if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
			  {
				  audioService.playerType = 3;
				  audioService.setAutoPlay(false);
				  serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				  startService(serviceIntent);
			  }
			  break;
			  
		   case 18:  // Stop caching this track.
			  if (audioService != null && playlist != null)
			  {
				  boolean changed = false;
				  // For the playing row, playback is stopped before the row's progress is reset;
				  // other rows only need the reset, which needs the cache service.
				  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
				  {
					  audioService.playerType = 3;
					  audioService.setAutoPlay(false);
					  // Playback stops before the download is cancelled.
					  audioService.stopPlayback();
					  if (audioCacheService != null)
						  audioCacheService.setItemProgress(playlist.getUrl(trackNum), 0);
					  changed = true;
				  }
				  else if (audioCacheService != null)
				  {
					  audioCacheService.setItemProgress(playlist.getUrl(trackNum), 0);
					  changed = true;
				  }
				  if (changed)
				  {
					  // Rows show cache progress, so they are redrawn after a reset.
					  RecyclerView.Adapter adapter = trackList.getAdapter();
					  if (adapter != null)
						  adapter.notifyDataSetChanged();  
				  }
			  }
			  break;
			  
		   case 19:  // Delete cache item.
			  if (playlist != null)
			  {
				  AudioItem audioItem = playlist.getItem(trackNum);
				  if (audioItem != null)
				  {
					  // Bound service deletes directly; otherwise a DELETE intent carries the uri
					  // to the cache service.
					  if (audioCacheService != null)
						  audioCacheService.deleteCachedFile(audioItem.uri);
					  else
					  {
						  serviceIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						  serviceIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						  startService(serviceIntent);
					  }
				  }
			  }
			  break;
			  
		   default:
			  return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}
	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93408_activity_title);
	}
	
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	
	/**
	 * True for a non-null value that differs from lastBadHtml. onPrepareDialog passes a stream uri
	 * to decide whether to fetch metadata again.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	
	/**
	 * Builds the info dialog's text from the item and Shoutcast metadata. The empty metadata is
	 * detected by identity with ShoutcastInfo.empty(). Artist, album and year are cleared, so
	 * onPrepareDialog hides those sections for streams.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo metadata)
	{
		String shoutcast;
		if (metadata != null && metadata != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A live song title is shown below the station title after a blank line.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A non-zero status picks the online string. Listener counts, peak, maximum and
			// bitrate follow on separate lines.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	
	/**
	 * Clears the task and pending item first, so a recreation does not restart the fetch. It then
	 * posts to the UI thread to close the progress dialog, fill the fields and open dialog 2 at
	 * the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	
	/**
	 * Sets up the control bar and list and restores dialog and title state. It reads auto-play
	 * requests, then gets a playlist, either by asking the playlist manager or by building it
	 * straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93408_activity_title);
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// A stub that inflates nothing is hidden so no empty bar remains.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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

		// The layout must contain R.id.recycler; the calls below dereference it.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);
		boolean savedStarted = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress forces a fresh playlist load below.
			if (pendingTrackItem != null)
				savedStarted = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent i = getIntent();
		boolean fromNotification = false;
		if (i != null)
		{
			// AutoPlayTrack is only honoured on a fresh launch, so a rotation does not restart a
			// track.
			pendingAutoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification returns to playback already running, so it does not
		// auto-play.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		
		// When the manager is already loading or expanding, no new request is sent. Its broadcast
		// will deliver the list; only the menu flags and the animation are set up here.
		if (!Radio93408_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93408_track_types, R.array.Radio93408_track_files);
			if (playlistExpandable)
			{	// Refresh immediately while track info is shown or being fetched, otherwise accept a saved list up to a day old.
				needRefreshAction = true;
				// 86400000 ms is 24 hours.
				long maxAgeMillis = !showingTrackInfo && !savedStarted ? 86400000L : 0L;
				loadPlaylistWithMaxAge(maxAgeMillis);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays and shown
				// immediately, without the manager service.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93408/radio_playlist_461289_504518_93408";
				Playlist.PlaylistExpander ep = builder.withResources(this, R.array.Radio93408_track_files, R.array.Radio93408_track_titles, R.array.Radio93408_track_descriptions, R.array.Radio93408_track_types);
				ep.expandMode = Playlist.ExpandMode.AUTOMATIC;
				ep.shuffleMode = getPlayOrder();
				ep.repeatMode = Playlist.RepeatMode.OFF;
				ep.ownerClassName = getClass().getName();
				playlist = ep.build();
				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93408_track_types, R.array.Radio93408_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner when an earlier expansion is still running.
			if (Radio93408_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout baseAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, baseAdLayout);
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastScreenRotation = display.getRotation();
		// -1 asks applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	
	/**
	 * Cancels a running fetch, forgets the service and stops the blink; unbinding and
	 * unregistering were already done in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel getting track information if it's running.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout baseAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, baseAdLayout);
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int backgroundSwatchColor, int textSwatchColor)
	{
		// -1 means the palette had no background swatch, so the control bar keeps its colour.
		if (backgroundSwatchColor != -1)
		{
			toolbarColor = backgroundSwatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textSwatchColor);
	}
	
	
	private void applyToolbarColors(int suggestedTextColor)
	{
		if (suggestedTextColor == -1)
		{	// Take the text color from the toolbar theme; without one, tintColor stays unchanged.
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
		}
		else
			tintColor = suggestedTextColor;
		
		// The secondary tint starts as the main tint, then takes the theme's accent with the tint
		// as fallback. Only tintColor is applied to the views below.
		secondaryTintColor = tintColor;
		
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryTintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), tintColor);
		// Recolor the playing controls.
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(tintColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(tintColor);
		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}
	
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags a configuration change; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	/**
	 * On return to the activity, the manager's stored status is checked again. EXPANDED triggers a
	 * new expansion, SAVED reloads the file with the one-day limit, and any other status is left
	 * alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio93408_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(86400000L);
		}
	}
	
	
	/**
	 * Binds the playback service, unless bound or binding already, and the cache service. It
	 * registers the three local receivers, each only when not yet registered, and then fills the
	 * controls. onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// streamType is read from the podcast preferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to the AudioService.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent i = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 3 is the same value written to the service's playerType elsewhere.
			i.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			// An intent with no categories still passes a filter's category test, so adding
			// DEFAULT does not exclude plain broadcasts.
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
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93408.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Populate controls if the audio service is already running.
		refreshPlaybackUi();
	}
	
	
	/**
	 * Saves the playlist when the manager is idle and the list is expandable, then cancels the
	 * cache sync. It unbinds, unregisters, stops polling and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && Radio93408_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylistFile();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// The playback service is unbound only while bound, because unbinding a connection that is
		// not bound throws IllegalArgumentException.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(cacheConnection);
		cacheBound = false;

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
		// The one-second polling starts again with refreshPlaybackUi on the next start.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Dropping these views makes the next start look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	
	/**
	 * Puts the playlist in the manager's static holder before starting SAVE; the manager reads it
	 * from there, so this order is required.
	 */
	private void savePlaylistFile()
	{	
		Intent i = new Intent("com.pridetia.britishradio.Radio93408.PlaylistManager.action.SAVE", null, this, Radio93408_PlaylistManager.class);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93408_playlist.json");
		Radio93408_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	
	/**
	 * Writes the same keys onCreate reads back. The dialog's scroll offset is read from its scroll
	 * view only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	
	/**
	 * Share is forced into the toolbar as an action; refresh stays only when needRefreshAction is
	 * set. A refresh animation requested earlier starts now that its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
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
			menu.removeItem(R.id.share);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The AndromoActivity overload gets the inflater as well, and false for its last argument.
		boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
		return handled;
	}
	
	
	/**
	 * Expanding the item's action view is what shows the spinner.
	 */
	private void startRefreshAnimation()
	{	// Without the menu item yet, remember to start once it exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing progressPending keeps a later menu creation from restarting the spinner.
		progressPending = false;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// This screen always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll row is saved first, so refreshTrackList returns to it once the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			// Prefers the service's now-playing text, plus the uri for remote items. It falls back
			// to our playlist's current item, and finally to a listening_to line naming the accent
			// colour.
			case R.id.share:
			{
				String name = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String serviceName = audioService.getNowPlayingText();
					if (serviceName != null && serviceName.length() > 0 && (!serviceName.equals(getString(R.string.no_track))))
						name = getString(R.string.listening_to, serviceName);
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote())
					{
						if (name.length() > 0)
							name += " ";
						name += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					name = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (name.length() == 0)
					name = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(i);
				handled = true;
				break;
			}
				
			// Shuffle items leave handled false, so the superclass is also offered them.
			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			default:
				break;
		}
		// Unhandled items go to the superclass, which gives the return value.
		if (handled == false)
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		return true;
	}
	
	
	/**
	 * Background pass that reconciles cache records with files on disk and with playback. It
	 * returns a Boolean telling whether anything changed, and onPostExecute redraws the rows when
	 * it did. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio93408 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Non-current playlists compare against AudioItem.empty(), so no row counts as
					// the current track.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					changed = false;
					// The loop stops early when the task is cancelled.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String url = playlistItem.uri;
						boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached)
							{	// Drop the cached flag when its file is gone.
								// A cached flag is dropped when caching is off or its file is
								// gone.
								if (!(cacheEnabled && activity.cacheFileExists(url)))
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is flagged cached when its file exists;
								// otherwise its state returns to NONE.
								if (cacheEnabled && activity.cacheFileExists(url))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState cacheItemState = cacheItem.state;
							// With auto-download on, queued downloadable tracks start downloading.
							// Rows still marked PLAYING or STREAMING that are not the service's
							// current track become STOPPED. Example: track 3 left as PLAYING while
							// track 5 plays is set to STOPPED.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
									activity.audioCacheService.downloadFile(playlistItem.uri);
							}
							else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack))
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (isCurrentPlaylist && isCurrentTrack)
						{	// Mirror the service's state on the current track.
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								// When the service is neither playing nor paused, the current row
								// keeps its state.
								if (!activity.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the file flags are reconciled; play states are
					// untouched.
					int playlistSize = activity.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String url = playlistItem.uri;
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached)
							{
								if (cacheEnabled && activity.cacheFileExists(url))
									continue;
								activity.audioCacheService.setItemFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cacheFileExists(url))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}				
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// false when the cache service or playlist was missing, or no record changed.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{}
		
		@Override
		protected final void onPostExecute(Object changedObj)
		{
			Boolean changed = (Boolean)changedObj;
			// A cancelled task never redraws, even if it finished its loop.
			if (!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll row and playback state current for the next
		// refreshTrackList.
		savePlaybackState();
		configChanging = false;
	}
	
	
	/**
	 * Example: title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)"; a
	 * remote item adds a space and its uri. Without a title the uri is used, and a null item gives
	 * empty text. The result is always passed through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;
				boolean haveArtist = (artistName != null && artistName.length() > 0);
				boolean haveAlbum = (albumName != null && albumName.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				nowPlaying = trackName;
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying = trackName + " (";
					if (haveArtist)
					{  
						nowPlaying += artistName;
						if (haveAlbum)
						   nowPlaying += ", " + albumName;
						if (haveYear)
						   nowPlaying += ", " + year;
					}
					else if (haveAlbum)
					{
						nowPlaying += albumName;
						if (haveYear)
						   nowPlaying += ", " + year;
					}
					else if (haveYear)
						nowPlaying += year;
					nowPlaying += ")";
				}
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				trackName = item.uri;
				if (trackName != null && trackName.length() > 0)
					nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	
	/**
	 * Asks the manager to load the saved JSON file, within the given age limit. The answer arrives
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistWithMaxAge(long millisAgeLimit)
	{
		Intent i = new Intent("com.pridetia.britishradio.Radio93408.PlaylistManager.action.LOAD", null, this, Radio93408_PlaylistManager.class);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93408_playlist.json");
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", millisAgeLimit);
		startService(i);
	}
	
	
	/**
	 * Stores a playlist template with path, modes and owner in the manager's static holder. It
	 * sends the resource array ids and asks the manager to save after expanding. The spinner
	 * started here stops on EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.pridetia.britishradio.Radio93408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93408_PlaylistManager.class);
		Playlist.PlaylistExpander ep = new Playlist.PlaylistExpander(this);
		ep.path = "Radio93408/radio_playlist_461289_504518_93408";
		ep.expandMode = Playlist.ExpandMode.AUTOMATIC;
		ep.shuffleMode = getPlayOrder();
		ep.repeatMode = Playlist.RepeatMode.OFF;
		ep.ownerClassName = getClass().getName();
		Radio93408_PlaylistManager.setCurrentPlaylist(ep.build());
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93408_track_files);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93408_track_titles);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93408_track_descriptions);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93408_track_types);
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93408_playlist.json");
		i.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}
	
	
	private void showToast(String message) 
	{
		// Null or empty messages show nothing.
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and a phone radio for ringtones; each failure shows a toast and returns. The item, the
	 * playlist folder and the type are then passed to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int trackNum, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackNum))
			audioItem = playlist.getItem(trackNum);
		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	
	/**
	 * Only the three RingtoneManager types used above are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String stringTableName;
		switch (ringtoneType)
		{
		   case RingtoneManager.TYPE_RINGTONE:
			  stringTableName = getString(R.string.ringtone);
			  break;
		   case RingtoneManager.TYPE_NOTIFICATION:
			  stringTableName = getString(R.string.notification_sound);
			  break;
		   case RingtoneManager.TYPE_ALARM:
			  stringTableName = getString(R.string.alarm_sound);
			  break;
			  
		   default:
			  throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return stringTableName;
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the types requestRingtonePermission passed, and the track comes
		// from the pending field. An empty result array means the request was cancelled.
		switch (requestCode)
		{
		   case 1:
		   {	// If request is cancelled, the result arrays are empty.
			  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			  break;
		   }
		   case 2:
		   {
			  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			  break;
		   }
		   case 3:
		   {
			  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				 setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			  break;
		   }
		   default:
		      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
		}
		// Every outcome, including a denial, ends the pending request.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 matches the request code used when the write-settings screen was opened.
		if (requestCode == 50)
		{	// Returning from the write settings screen.
			if (canWriteSettings())
		    {
	    		// Once settings are writable, the same request continues with the storage
	    		// permission step.
	    		if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
	    			requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
	    	}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Managed dialogs: id 2 shows track information and id 3 is the indeterminate progress dialog
	 * while it is fetched. Both are created once and filled or started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LayoutInflater mInflater;
		switch (id)
		{
		   case 2:  // Track information.
		   {
			  mInflater = LayoutInflater.from(this);
			  // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
			  // can read its scroll offset.
			  trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
			  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			  builder.setIcon(R.drawable.ic_note_dark);
			  builder.setView(trackInfoView);
			  builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			  {
				 @Override
				 public final void onClick(DialogInterface di, int whichButton) 
				 {
					 showingTrackInfo = false;
				 }
			  });
			  builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			  {
				 @Override
				 public final void onCancel(DialogInterface di)
				 {
					showingTrackInfo = false;
				 } 
			  });
			  Dialog infoDialog = builder.create();
			  return infoDialog;
		   }
			  
		   case 3:  // Progress while getting track information.
		   {
			  ProgressDialog dialog = new ProgressDialog(this);
			  dialog.setMessage(getString(R.string.getting_track_info));
			  dialog.setIndeterminate(true);
			  dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			  {
				 @Override
				 public final void onCancel(DialogInterface di)
				 {
					// Cancelling the progress dialog aborts the running task and forgets the
					// pending item; with no task nothing changes.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				 } 
			  });
			  return dialog;
		   }
		   
		   default:
		      return super.onCreateDialog(id);
		}
	}
	
	
	/**
	 * For dialog 2 it fills each section, hiding heading, rule and text when the value is empty.
	 * For dialog 3 it starts the fetch for pendingTrackItem and shows dialog 2 when done.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String trackTitle = "";
					// An empty title shows the track_has_no_title string instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						trackTitle = getString(R.string.track_has_no_title);
					else
						trackTitle = trackInfoTitle;
					textView.setText(trackTitle);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the layout is done.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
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
		}
		else if (id == 3)
		{
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{	// Live streams report Shoutcast metadata, unless their page failed before.
					// A uri equal to the last recorded failing value skips the network and shows
					// title-only info.
					if (isNewHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(ShoutcastInfo metadata, String badHtml)
							{
								// A failing result is remembered in lastBadHtml, so the next
								// request for the same stream skips the fetch.
								if (badHtml != null)
									lastBadHtml = badHtml;
								showTrackInfo(trackItem, metadata);
							}
						});
						// The task is kept so cancelling the progress dialog can abort it.
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}
				// Non-stream tracks read tags, from the asset file descriptor for assets or from
				// the uri otherwise; both report to infoCallback.
				pendingTrackItem = trackItem;
				TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoLoaded(AudioItem tags)
					{
						// A null tags result leaves every field null, so the title falls back to
						// the item's own title.
						final String title = (tags != null) ? tags.title : null;
						final String artist = (tags != null) ? tags.artist : null;
						final String album = (tags != null) ? tags.album : null;
						final String year = (tags != null) ? tags.year : null;
						trackInfoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
					}
				};
				if (trackItem.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
					trackInfoTask = assetInfoTask;
					try
					{
						String filename = trackItem.uri;
						String folderName = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String filePath = (folderName != null && !"".equals(folderName)) ? folderName + "/" + filename : filename;
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(trackItem, ShoutcastInfo.empty());
								}
							});
						return;
					}
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] {trackItem.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so only the progress dialog is
			// removed.
			if (uiHandler != null)
				uiHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
		}
	}
	
}
