/*
 * Runs a single-station audio screen. It builds or loads a playlist, shows it in a list, and hands
 * playback to a bound audio service, then mirrors that service's state in the play and pause
 * buttons, the time display and the title. When the track lists can be expanded, the playlist
 * comes from a playlist manager service, which loads a saved JSON file or expands the resource
 * arrays and answers by local broadcast; PlaylistManagerReceiver then swaps the new playlist in
 * and pushes it to the audio service. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes those steps, so service and view fields may be null between the
 * two. Context-menu actions set sounds after permission steps, share text, manage cached downloads
 * and show a track-info dialog whose data background tasks fetch.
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

public class Radio93366 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the parent reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Misc:
	private Playlist playlist;
	/**
	 * True only for a fresh launch that did not come from a notification. Whichever runs first
	 * with both a playlist and a service present clears it: the service connection or
	 * refreshPlaylistAdapter. If the service is idle at that point, track 0 starts.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 means no specific track. Otherwise it holds the launch intent's AutoPlayTrack extra,
	 * which is read only when there is no saved state. It is reset to -1 once acted on, whether or
	 * not playback actually started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the resource track lists can be expanded by the playlist manager. In that case the
	 * playlist arrives through a load or expand round trip, is saved again in onStop, and is
	 * re-checked in onRestart. It is kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
	 * when it is set during creation, and it survives recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers that the refresh animation was requested before the menu item existed, so that
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean refreshActive;

	/**
	 * These flags decide both which context-menu entries are added and whether a chosen entry is
	 * acted on. With these values, only the share entry and the track info entry are ever offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Controls whether the options menu keeps its share item, pinned to the action bar with an
	 * icon.
	 */
	private boolean shareVisible = true;
	
	/**
	 * True while the track info dialog is meant to be on screen. It is saved with the instance
	 * state, and after recreation it makes onCreate request the saved playlist with a maximum age
	 * of 0.
	 */
	boolean trackInfoShowing;
	
	// Track info:
	int trackInfoScrollY;
	/**
	 * Filled by setTrackInfo and read by onPrepareDialog for dialog 2. They are stored in the
	 * saved state so that a recreated screen can redraw the dialog without fetching the data
	 * again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Misc. UI:
	private int toolbarColor;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	/**
	 * -1 until onCreate fills it from ThemeColors.getAccentColor. Both share actions pass it to
	 * ThemeColors.getColorName to build their fallback text.
	 */
	int stationNameId = -1;
	
	// Layouts etc.:
	private View trackInfoView;
	
	// Broadcast receivers:
	private AudioServiceReceiver audioReceiver;
	/**
	 * Cancelled and cleared in onStop, so its playlist walk ends at the next item check once the
	 * screen is no longer visible.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Playlist:
	protected RecyclerView recyclerView;
	/**
	 * Used to restore, and later save, the first fully visible row under the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Buttons:
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
	 * offered. The animation helpers check it before touching the menu.
	 */
	private MenuItem refreshItem;
	
	// Seekbar and timer:
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Flipped on every blink tick. It holds the visibility that the next tick will apply to the
	 * time view.
	 */
	private boolean timeBlinkOn = false;
	
	// Local broadcast manager:
	private LocalBroadcastManager broadcastManager;
	
	// Audio service:
	private AudioService audioService;
	/**
	 * serviceBinding stops onStart from issuing a second bind while one is already requested.
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	// Audio cache service:
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheHandle;
	
	// Ringtone setter:
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Playlist manager:
	private PlaylistManagerReceiver playlistReceiver;
	
	// Pending request code:
	private int pendingRequestType = -1;
	/**
	 * Together with pendingRequestType, this records which sound type (1 ringtone, 2 notification,
	 * 3 alarm) and which row a permission flow is for, so that the result callbacks can finish the
	 * job. -1 in either field means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	// Toast:
	private Toast toast = null;
	
	// Player type:
	private PlayerType playerType = PlayerType.STREAM;
	
	// Item whose track info is being fetched:
	AudioItem pendingItem;
	
	// Background thread:
	TrackInfoTask metadataTask;
	
	// Last-bad URL:
	volatile String lastBadHtml;
	
	// Handler for posting to UI thread:
	private final Handler handler = new Handler();
	
	// Display rotation:
	private int displayRotation = -1;
	
	// Status text:
	private String statusText;
	
	// Service connection callbacks:
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is taken from the binder's serviceRef. Every use below checks
			// it for null first.
			ServiceBinder binderBridge = (ServiceBinder)service;
			audioService = (AudioService)binderBridge.serviceRef.get();
			serviceBound = true;
			// Runs before any playlist sharing so that the controls reflect whatever the service
			// is already doing when the screen reconnects.
			updatePlaybackUi();
			
			if (audioService != null) {
				// See if we need to update the blink indicator:
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				
				// See if we need to share this playlist with the audio service:
				if ((playlist != null) && (audioService != null)) {
					// A service with no playlist, or an empty one, adopts this screen's playlist
					// outright. A service already holding an equivalent playlist keeps its own
					// instance instead, and this screen then adopts that instance, so both share
					// one object and one current index.
					Playlist activePlaylist = audioService.getPlaylist();
					if ((activePlaylist == null) ||
						(activePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						// Every place that hands this playlist to the service also sets playerType
						// to 3. Here auto play is turned off as well.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
					} else if (playlist.isSameAs(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter listAdapter =
							(AudioListAdapter)recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(activePlaylist);
						}
					}
					
					// If we need to play a specific track automatically, do it now, but only when
					// nothing plays or a different playlist is paused:
					boolean idle = (audioService.isStopped()) || ((audioService.isPaused()) &&
						(!playlist.isSameAs(audioService.getPlaylist())));
					// A specific track from the launch intent takes priority over the generic
					// start at track 0. Either request is consumed here, so it cannot fire again
					// on a later reconnect.
					if (autoPlayTrack >= 0) {
						if (idle) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						// Otherwise start with the first track:
						if (idle) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	// Audio cache service callbacks:
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binderbridge = (ServiceBinder)service;
			cacheService = (AudioCacheService)(binderbridge.serviceRef.get());
			cacheBound = true;
			// The shared cache file is selected first. Then mergeAndDelete is called with this
			// screen's own cache file name.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio93366_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	
	// Blinking of the time display while paused:
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick alternates the time view between visible and invisible; BlinkTimer sets
			// the pace. stopBlinking forces the view visible again, so the text does not stay
			// hidden after playback resumes.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					(timeBlinkOn ? View.VISIBLE : View.INVISIBLE));
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	
	// Play-position updater:
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself after a pause or stop. A position of -1 is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// The seek bar receives the raw -1 here, while the text shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The next run is posted through whichever view exists, so it runs on the
						// UI thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	
	// ==================
	// Broadcast receivers
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only broadcasts about this screen's playlist reach the controls. While the service
			// plays another playlist, every action, errors included, is ignored here.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				// Service state changed:
				String stateName = intent.getStringExtra(
					"com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra(
					"com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the playing buttons early and zeroes the progress, so the
					// previous track's time does not linger while the new one buffers.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
						
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						String defaultText = getString(
							R.string.no_track);
						// The title is blanked only when it holds text other than the no-track
						// string. Example: a stale station title becomes empty, while a title
						// already showing no-track stays as it is.
						if ((statusText != null) && (!statusText.equals(defaultText))) {
							setTrackTitle("");
						}
						break;
					
					case Playing:
						updatePlaybackUi();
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
				// The list is redrawn after every state change so that rows can show the new state
				// of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position changed:
					int position = intent.getIntExtra(
						"com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// Position changed:
					int position = intent.getIntExtra(
						"com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
				
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Status Text changed:
				String text = intent.getStringExtra(
					"com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string. When the service is
				// stopped and the title already shows something other than no-track, the new text
				// is replaced by an empty title.
				if ((text == null) || (text.length() == 0)) {
					text = getString(
						R.string.no_track);
				} else {
					// Check state:
					if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						String defaultText = getString(
							R.string.no_track);
						if ((statusText != null) && (!statusText.equals(defaultText))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
				
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Now playing track changed: nothing to do.

			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				// An audio service error occurred:
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Registered in onStart for the ringtone service's success and error actions. Both are
	 * received with no visible effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
				
			} else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}
	
	/**
	 * Handles the playlist manager's replies. A successful load or expansion replaces the
	 * playlist, and a failed load falls back to expansion. Errors only matter to the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// shouldPlay is computed against the old playlist, before the field is replaced. The
			// service then takes the new playlist only if it had none or was holding the one being
			// replaced.
			if ("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist loaded OK:
				boolean shouldPlay = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				// Repeat is reset to OFF on every load, while shuffle follows getPlaylistMode. So
				// a saved shuffle choice survives reloads but a repeat choice does not.
				Playlist.RepeatMode overrideRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode overrideShuffle =
					getPlaylistMode();

				// The manager hands its result over through a static slot, not through the intent.
				// A null there leaves the current playlist and the controls untouched.
				Playlist loaded = Radio93366_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = overrideRepeat;
					playlist.shuffleMode = overrideShuffle;
					// syncServicePlaylist runs before the adapter refresh, so the new playlist
					// already carries the service's current index and state when the rows bind.
					// The loaded playlist is then saved straight back.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					
					// Update audio controls:
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist())) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}

			} else if ("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist wasn't loaded, so expand it:
				expandPlaylist();
				
			} else if ("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist expanded OK:
				boolean shouldPlay = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode overrideRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode overrideShuffle =
					getPlaylistMode();

				// Reached after a failed load has triggered expandPlaylist, or after a menu
				// refresh. Unlike the load branch, no save is sent here, because expandPlaylist
				// already asks the manager to save after expanding.
				Playlist expanded = Radio93366_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = overrideRepeat;
					playlist.shuffleMode = overrideShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop animation:
				stopRefreshAnimation();

			} else if ("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.

			} else if ("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error loading, saving, or expanding playlist:
				String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				// Only an expansion error changes anything: it stops the refresh animation. Load
				// and save errors are absorbed. valueOf throws on a status name that is not a
				// PlaylistStatus.
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	
	// ==================
	// Asynchronous tasks

	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be assigned before execute, because every step reads the screen's playlist and
		 * services through this reference.
		 */
		Radio93366 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object... params) {
			// Walks the playlist on a background thread and brings each track's cache record in
			// line with the file system and the player. Pins are dropped when caching is off or
			// the file is gone, downloaded entries are pinned or reset to NONE, and queued
			// downloads restart when auto download is on. Playing or streaming states that no
			// longer apply become STOPPED. The result tells onPostExecute whether anything
			// changed.
			boolean updatedAny = false;
			
			if ((activity.playlist != null) &&
				(activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Sync the cache states with what the audio service is doing:
					boolean playlistIsCurrent = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// When this playlist is not the service's, AudioItem.empty() is used as the
					// current item. Every state change for the current item also requires
					// playlistIsCurrent, so no row is treated as playing.
					AudioItem currentAudioItem = playlistIsCurrent ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int itemCount = activity.playlist.size();
					int i;
					AudioItem item;
					
					// isCancelled is checked on every iteration, so onStop's cancel ends the walk
					// at the next item.
					for (i = 0; (i < itemCount) && (!isCancelled()); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
							// If the item is in the database:
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
									.getItem(uri);
								// If it's pinned check it:
								if (cacheItem.cached) {
									// handled is true only when caching is enabled and the file is
									// on disk. Example: with caching off and the file still
									// present, the entry is still unpinned.
									boolean handled = (cacheEnabled &&
										activity.cacheFileExists(uri));
									if (!handled) {
										// Cached file is gone or caching is off: unpin it.
										activity.cacheService.setItemFlag(uri, false);
										updatedAny = true;
									}
									
								// Else check whether it should be pinned:
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded but unpinned entry is either pinned or reset to
									// NONE, and both outcomes count as an update.
									boolean handled = (cacheEnabled &&
										activity.cacheFileExists(uri));
									if (handled) {
										// Pin the file in the cache.
										activity.cacheService.setItemFlag(uri, true);
									} else {
										// File doesn't exist, or shouldn't:
										// reset state.
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updatedAny = true;
								}
								// Queued entries are resent to the downloader only for
								// downloadable, non-live items. An entry marked playing or
								// streaming that is not the service's current item is marked
								// STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								
								// If it's queued, restart it:
								if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										activity.cacheService.downloadFile(item.uri);
									}
									
								// If it was streaming or playing but isn't:
								} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									((!playlistIsCurrent) || (!isCurrentAudioItem))) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updatedAny = true;
								}
							}
							// If it's the "current" item, sync its state:
							if ((playlistIsCurrent) && (isCurrentAudioItem)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										updatedAny = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										updatedAny = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updatedAny = true;
								}
							}
						}
					}
				} else {
					// No audio service, so only check the cached files:
					int itemCount = activity.playlist.size();
					int i;
					AudioItem item;
					
					for (i = 0; (i < itemCount) && (!isCancelled()); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
									.getItem(uri);
								if (cacheItem.cached) {
									boolean handled = (cacheEnabled &&
										activity.cacheFileExists(uri));
									if (!handled) {
										// Unpin it:
										activity.cacheService.setItemFlag(uri, false);
										updatedAny = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Should it be pinned? Then pin it:
									boolean handled = (cacheEnabled &&
										activity.cacheFileExists(uri));
									if (handled) {
										// Pin it:
										activity.cacheService.setItemFlag(uri, true);
									} else {
										// File doesn't exist, or shouldn't:
										// reset state.
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updatedAny = true;
								}
							}
						}
					}
				}
			}
			
			// Boxed because the task's result type is Object.
			return new Boolean(updatedAny);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread. The list is redrawn only if some record changed and the task
			// was not cancelled.
			Boolean updatedAny = (Boolean)result;
			if (!isCancelled()) {
				if (updatedAny) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	
	// ====================
	// Private helper methods

	private boolean cacheFileExists(String path) {
		// False when the cache service is missing or the path is null or empty. Otherwise the
		// service maps the item URI to a local path, and the file's presence decides the result.
		return ((cacheService != null) && (path != null) && (path.length() > 0) &&
			new File(cacheService.getFilePath(path)).exists());
	}

	/**
	 * Hands newPlaylist to the audio service. When the service already holds a different instance
	 * of the same list, the service's current position is carried over first. A service with no
	 * playlist simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not already match, it must at least be the same
				// list as newPlaylist. Otherwise the method returns without touching the service,
				// which keeps its own playlist.
				if (!activePlaylist.matches(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The active index is trusted only if its item is the service's current item.
					// Otherwise the current item is looked up in newPlaylist, first as an item and
					// then by URI. Example: if the active list's index 4 no longer holds the
					// playing item and newPlaylist lists that URI at 2, the index becomes 2.
					int currentIndex = activePlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
						(!AudioItem.areSame(activePlaylist.getItem(currentIndex)
							, audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// -1 or an index out of range leaves newPlaylist's own current index as it
					// was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied even when the lists already matched, so the rows
				// can show paused or playing correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Attaches the playlist to the list, restores the saved scroll row, and then performs any
	 * pending auto play, using the same idle rule as the service connection.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this screen as the context and as both listeners.
			// Later calls only swap its playlist.
			recyclerView.setAdapter(new AudioListAdapter(
				this, this, this
				, playlist
				, R.layout.audio_list_row_radio93366
			));
		} else {
			AudioListAdapter listAdapter =
				(AudioListAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		// Scroll list if necessary:
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex lives in this activity's own preferences, separate from getPrefs' shared
			// file. savePlaybackState writes it.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Start playing the relevant track:
		if ((playlist != null) && (audioService != null)) {
			// Both paths clear their request, whether or not a track started. A request is
			// therefore acted on at most once, here or in onServiceConnected, whichever first sees
			// both a playlist and a service.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) &&
					(!isSamePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) &&
					(!isSamePlaylist))) {
					playTrack(0);
				}
			}
			// Also reached after a specific track was handled, so a pending generic start is
			// dropped along with it.
			autoPlayPending = false;
		}
	}

	private void expandPlaylist() {
		// First seeds the manager's static current playlist with one built without resources but
		// carrying this screen's modes and owner. Then it asks the manager service to fill that
		// playlist from the four resource arrays and save it as JSON. The answer comes back in
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
			"com.pridetia.britishradio.Radio93366.PlaylistManager.action.EXPAND"
			, null
			, getApplicationContext()
			, Radio93366_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.path = "Radio93366/radio_playlist_461289_504518_93366";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Must happen before startService, so that the manager finds the seed playlist when it
		// runs.
		Radio93366_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra(
			"com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID"
			, R.array.Radio93366_track_files
		);
		intent.putExtra(
			"com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID"
			, R.array.Radio93366_track_titles
		);
		intent.putExtra(
			"com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
			, R.array.Radio93366_track_descriptions
		);
		intent.putExtra(
			"com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID"
			, R.array.Radio93366_track_types
		);
		intent.putExtra(
			"com.pridetia.britishradio.PlaylistManager.extra.FILENAME"
			, "Radio93366_playlist.json"
		);
		intent.putExtra(
			"com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
			, true
		);
		
		startService(intent);
		// The animation starts after the request. The EXPANDED broadcast or an expansion error
		// stops it.
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the saved JSON. The reply is PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which triggers expansion.
		Intent intent = new Intent("com.pridetia.britishradio.Radio93366.PlaylistManager.action.LOAD",
			null, this, Radio93366_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93366_playlist.json");
		// In milliseconds: onCreate passes 86400000 (24 hours) or 0, and onRestart passes 24
		// hours.
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void requestSoundPermission(int requestType, int index) {
		// Ask for permission to write sound files:
		pendingRequestType = requestType;
		// Stored before anything else, because the dialog answer and the permission result arrive
		// later and read these fields.
		pendingTrackIndex = index;
		int result = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Three outcomes are possible. If the permission is already held, setRingtoneFromTrack
		// runs at once and the pending pair is cleared. If a rationale is due, a confirm dialog
		// appears and its OK sends the system request. Otherwise the system request goes out
		// directly. The request type doubles as the request code that onRequestPermissionsResult
		// decodes.
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this
				, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first; the permission is
				// requested once the user approves.
				String message = getString(
					R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio93366.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestType);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Not approved -- clear pending request:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				
				
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestType);
			}
		} else {
			// Permission granted -- go ahead and set ringtone:
			switch (requestType) {
				// 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
				// Any other value does nothing, but the pending pair is still cleared.
				case 1:
					// Ringtone:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					// Notification sound:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					// Alarm sound:
					setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			
			// Clear pending request data:
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	private void showConfirmDialog(String message, DialogInterface.OnClickListener response,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument. Back or
		// an outside touch goes to cancelListener instead, so every exit path can clear the
		// pending request.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, response);
		builder.setNegativeButton(android.R.string.cancel, response);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// Show a dialog requesting the "write settings" permission:
		pendingRequestType = requestType;
		// Stored before the user leaves for system settings, so onActivityResult can resume the
		// same request.
		pendingTrackIndex = trackIndex;
		String message = getString(
			R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Take user to "write system settings" screen in Android settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.britishradio"));
							// Request code 50 is the one onActivityResult watches for on return.
							startActivityForResult(intent, 50);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear pending request data:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Clear pending request data:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the saved state and the
		// stopped-state checks still see the latest title.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void showToast(String text) {
		// One Toast object is created lazily and reused for every message. Null or empty text
		// shows nothing.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93366.PlaylistManager.action.SAVE",
			null, this, Radio93366_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93366_playlist.json");
		// The playlist goes to the manager through its static slot. It is set before the service
		// starts so it is in place when the save runs.
		Radio93366_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service holds this screen's playlist, whatever its playback
		// state. The buttons are updated only in that case.
		if ((audioService != null) && (isPlayingCurrentPlaylist())) {
			if (audioService.hasCurrentTrack()) {

				// What's playing?
				if (trackTitleView == null) {
					// The title is fetched only while trackTitleView is null, as it is after
					// playTrack or onStop clear it. setTrackTitle then looks the view up again.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ?
					TimeFormatter.format(position) : "0:00");
				// Earlier callbacks are removed before posting, so repeated calls leave only one
				// update loop running.
				if ((audioService.isPlaying()) && (currentTimeView != null)) {
					// Post a runnable to update the time display:
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		// Visibility is restored because blinking may have stopped on its hidden phase. Without a
		// time view, nothing is stopped either.
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private SharedPreferences getPrefs() {
		// A fixed-name preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
		// from getPreferences, which holds the list position and player state.
		return (getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE));
	}
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Updates whichever of this screen's playlist and the service's playlist exist. The mode
		// is then persisted so that getPlaylistMode returns it from now on, even for freshly built
		// playlists.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist s_playlist = audioService != null ?
			audioService.getPlaylist() : null;
		if (s_playlist != null) {
			s_playlist.shuffleMode = mode;
		}
		
		// Persist:
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}
		
		// Confirm to the user:
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// valueOf throws if the stored text is not a ShuffleMode name.
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return (result);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The service gets the mode through its setter, while the local playlist's field is set
		// directly. The choice is then written under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Persist:
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Confirm to the user:
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Nothing is saved at all without a layout manager. The player state and track are
			// written only when a playlist exists.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0 so that scrollToPosition
			// receives a valid row.
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever both exist and the service's playlist isSameAs this one, paused or stopped
		// included. Broadcast handling, button state and the prev and next controls all depend on
		// this test.
		return ((audioService != null) && (playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist())));
	}

	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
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
				// Only the three RingtoneManager types used here have names. Any other type
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant, so the method returns
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return (true);
	}

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view is how the animation is shown. When the item
		// does not exist yet, the request is parked in refreshActive.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshActive = false;
		} else {
			// Start it once the menu item exists:
			refreshActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshActive = false;
	}

	private static String getEventName() {
		// Always yields radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a phone type of NONE returns
		// false.
		return ((telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
		// for remote items, and wraps everything in the listening_to string. The wrap happens even
		// when the inner text is empty.
		String result = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = ((title != null) && (title.length() > 0));
			if (hasTitle) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Example: title T, artist A, year Y and no album gives "T (A, Y)". A title with
				// no other parts stays as the bare title.
				if (hasAlbum || hasArtist || hasYear) {
					result += title + " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else {
						if (hasArtist) {
							result += artist;
							if (hasYear) {
								result += ", " + year;
							}
						} else if (hasYear) {
							result += year;
						}
					}
					result += ")";
				} else {
					result = title;
				}
				
				// Consider the URI:
				if (item.isRemote()) {
					// With no title, the else branch below uses the URI alone, whether or not the
					// item is remote.
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// No title:
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return (result);
	}

	private boolean differsFromLastBad(String url) {
		// True for a non-null URL that differs from lastBadHtml. A null URL returns false, so it
		// is treated like the bad one.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
		// This may be called from a task callback, so the task fields are cleared at once, while
		// the dialog swap is posted to the UI thread. There, the progress dialog 3 is removed and
		// the info dialog 2 is shown, scrolled back to the top.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
		String shoutcast;
		// trackInfo is compared by reference with the empty info instance, so only a different
		// instance produces the statistics text.
		if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
			// Show track info, including ShoutCast data:
			String separator = System.getProperty("line.separator");
			// With a song title, the result is the item title, two line separators, then the song
			// title. Without one, it is the item title alone.
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
				item.title + separator + separator + trackInfo.getSongTitle() : item.title;
			// A nonzero status picks the online string. Listener counts, peak, maximum and bitrate
			// each fill one format string, one per line.
			shoutcast = new StringBuilder()
				.append(getString(trackInfo.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackInfo.peakListeners)))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackInfo.maxListeners)))
				.append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(trackInfo.bitrate)))
				.toString();
		} else {
			// Show track info without ShoutCast data:
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are the item's own: a file's tags, none for a stream.
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		trackInfoDescription = item.description;
	}


	
	// ===============
	// Private methods
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
    
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Play and pause are never both visible. Pause shows only when playing is true and this
		// screen's playlist is the service's; otherwise play shows. Example: while another
		// screen's playlist plays, forThis is false and play stays visible here.
		boolean forThis = ((playing) && (isPlayingCurrentPlaylist()));
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (forThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (forThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
	private void applyThemeColor(int color) {
		// What colour is the theme?
		if (color == -1) {
			// -1 asks for the toolbar theme's primary colour. If no theme attribute resolves,
			// primaryColor keeps its previous value.
			int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				android.content.res.Resources.Theme themeColor = ThemeUtils.obtainTheme(this, themeAttrId);
				color = ThemeUtils.getPrimaryColor(themeColor);
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		
		// Get the secondary colour:
		int blendWith = primaryColor;
		// The secondary colour starts as the primary and is replaced by the theme's accent when
		// the theme resolves.
		secondaryColor = blendWith;
		int attrId = ThemeUtils.resolveAttr(this, R.attr
			.toolbar_theme);
		if (attrId != 0) {
			android.content.res.Resources.Theme background = ThemeUtils.obtainTheme(this
				, attrId);
			secondaryColor = ThemeUtils.getAccentColor(background
				, blendWith);
		}
		
		// Recolour the controls:
		ImageView icon = (ImageView)findViewById(R.id.play);
		// Only the primary colour is applied: it tints the play, pause and stop icons and colours
		// the title and time text.
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtoneFromTrack(int resIndex, int ringtoneType) {
		// Checks run in this order: external storage mounted, a playlist, a valid index with an
		// item, not a live stream, and, for the ringtone type only, telephony. Each failure shows
		// a long toast. Success hands the item, the folder and the type to SetRingtoneService.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			// Try to set the ringtone from the specified track:
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(resIndex) ?
					(playlist.getItem(resIndex)) : (null));
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast toast = Toast.makeText(this,
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						);
						toast.show();
					} else {
						// notOnWiFi is simply hasTelephony's result. It is false only without
						// telephony, and then only the ringtone type is refused.
						boolean notOnWiFi = hasTelephony();
						// No ringtones on devices without telephony:
						if ((!notOnWiFi) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							);
							toast.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
					
				} else {
					Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this,
				getString(
					R.string.unable_to_set_no_external_storage
					, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			);
			toast.show();
		}
	}

	private void setCurrentTime(String currentTime) {
		// The view is looked up lazily. onStop keeps this field, unlike the title and seek bar
		// fields.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set even when nothing can be played, so the selection still moves.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item is read through the adapter. Without an adapter, an item or a service, only the
		// index above changes.
		AudioItem item = (listAdapter != null ? listAdapter.getItem(index) : null);
    		
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// Start audio playback:
			Intent intent = new Intent(
				audioService.getPlayAction(), null
				, this, audioService.getClass()
			);
			intent.putExtra(
				"com.pridetia.britishradio.extra.TRACK_INDEX", index
			);
			startService(intent);
			// Clearing the cached view makes the next updatePlaybackUi reload the title from the
			// service.
			trackTitleView = null;
			// The service is started with the play intent first, then bound with that same intent
			// only when not yet bound. The connection callback then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection
					, Context.BIND_AUTO_CREATE
				);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	
	// ===============
	// Event listeners
	
	// IMPLEMENTS:  OnClickListener
	@Override
	public void onClick(View v) {
		// Play, pause and stop do nothing until the service has connected. Prev and next fall back
		// to moving the local selection.
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play) {
			// The play intent carries the playlist's current index, or 0 without a playlist, plus
			// player type 3.
			if (audioService != null) {
				// Current playlist:
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				// Stream:
				Intent intent = new Intent(
					audioService.getPlayAction(), null
					, this, audioService.getClass()
				);
				intent.putExtra(
					"com.pridetia.britishradio.extra.TRACK_INDEX"
					, (playlist != null ?
						(playlist.getCurrentIndex()) : (0))
				);
				intent.putExtra(
					"com.pridetia.britishradio.extra.PLAYER_TYPE", 3
				);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService
					.getPauseAction(), null, this
					, audioService.getClass()
				);
				startService(intent);
			}
			
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(), null
					, this, audioService.getClass()
				);
				startService(intent);
			}
			
		} else if (id == R.id.prev) {
			// When this playlist is in the service, prev and next go to the service. Otherwise
			// only the local selection moves and the list is redrawn, without playing anything.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
					audioService.getPrevAction(), null
					, this, audioService.getClass()
				);
				startService(intent);
				
			} else if (playlist != null) {
				// Go to the previous track in the playlist:
				playlist.previous();
				
				// Notify the playlist adapter that the data set has changed:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(
					this, R.string.error_no_playlist
					, Toast.LENGTH_LONG
				);
				toast.show();
			}
			
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
					audioService.getNextAction(), null
					, this, audioService.getClass()
				);
				startService(intent);
				
			} else if (playlist != null) {
				// Go to the next track in the playlist:
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				
				// Notify the playlist adapter that the data set has changed:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(
					this, R.string.error_no_playlist
					, Toast.LENGTH_LONG
				);
				toast.show();
			}
			
		} else if (id == R.id.indicator_shuffle) {
			// Are we shuffling?
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Turn on shuffle mode:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE
					, getString(
						R.string.audio_shuffle_is_on
				));
			} else {
				// Turn on sequential mode:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL
					, getString(
						R.string.audio_shuffle_is_off
				));
			}
			
		} else if (id == R.id.indicator_repeat) {
			// What repeat mode are we in?
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
			// OFF without a playlist. Shuffle just above toggles against SEQUENTIAL, so any other
			// mode returns to SEQUENTIAL.
			switch (mode) {
				case OFF:
					// Turn on repeat track mode:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK
						, getString(
							R.string.repeating_current_song
						   )
					);
					break;
					
				case ONE_TRACK:
					// Turn on repeat all mode:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
						, getString(
							R.string.repeating_all_songs
						   )
					);
					break;
					
				case ALL_TRACKS:
					// Turn on repeat off mode:
					setRepeatMode(Playlist.RepeatMode.OFF
						, getString(
							R.string.repeat_is_off
						   )
					);
					break;
					
				default:
					break;
			}
		}
	}

	// IMPLEMENTS: AudioListAdapter.ContextMenuListener
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the row, for onContextItemSelected to decode. An invalid row
		// gets no menu at all.
		if ((playlist != null) && playlist.isValidIndex(index)) {
        	AudioItem item = playlist.getItem(index);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// The ringtone entry additionally requires telephony, the same condition
    		// setRingtoneFromTrack enforces.
    		if (ringtoneAllowed && hasTelephony()) {
    			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationAllowed) {
    			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmAllowed) {
    			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareAllowed) {
    			menu.add(4, index, 0, R.string.audio_context_menu_share);
    		}
		}
	}

	// IMPLEMENTS: AudioListAdapter.ItemClickListener
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored. Any other index goes through playTrack.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}


	
	// ==============
	// Activity hooks:

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Used for every receiver registration in onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set toolbar title:
		setToolbarTitle(R.string.Radio93366_activity_title);
		
		// Apply controls layout for this activity:
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking a
			// new one.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = viewStub.inflate();
			if (musicControlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Assign button listeners:
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Create controls:
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes must not change the list's own size for setHasFixedSize to hold.
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Look up the station name if not set yet:
		if (stationNameId == -1) {
			// Only the -1 default triggers the lookup.
			stationNameId = ThemeColors.getAccentColor(this);
		}

		// Restore state:
		boolean inhibitAutoPlay = false;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// inhibitAutoPlay only affects the maximum age passed to the load below.
			// autoPlayPending depends on the saved state alone.
			inhibitAutoPlay = trackInfoShowing;
			// lastBadHtml and the pending item are restored so that a track-info fetch can resume
			// after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable(
				"GettingTrackInfo");
			if (pendingItem != null) {
				inhibitAutoPlay = true;
			}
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
			refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Was the playlist opened by a notification?
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent's AutoPlayTrack is read only on a fresh creation. After
			// recreation, autoPlayTrack stays -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(
				"AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra(
				"fromNotification", false);
		}
		// A notification launch, or any recreation, skips the generic start at track 0.
		autoPlayPending = (savedInstanceState == null && !fromNotification ? true : false);
		
		// Unless the playlist manager is loading or expanding data,
		// create a new playlist and then ask for it to be loaded:
		if (!Radio93366_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is already loading or expanding, no new request is sent; its
			// broadcast will still deliver the playlist. Only the refresh flags and the animation
			// are set in that case.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93366_track_types,
				R.array.Radio93366_track_files);
			if (playlistExpandable) {
				// Yes. Try to load the playlist:
				refreshNeeded = true;
				// 86400000 ms is 24 hours. 0 is used when the info dialog was showing or a
				// track-info fetch was pending at recreation.
				long maxAge = (!trackInfoShowing && !inhibitAutoPlay ?
					86400000L :
					0L);
				loadPlaylist(maxAge);
			} else {
				// No. Just build the playlist:
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.path = "Radio93366/radio_playlist_461289_504518_93366";
				// withResources returns the expander to continue with, so the result is
				// reassigned.
				expander = expander.withResources(
					this,
					R.array.Radio93366_track_files,
					R.array.Radio93366_track_titles,
					R.array.Radio93366_track_descriptions,
					R.array.Radio93366_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				// A non-expandable playlist is built synchronously and attached at once, and any
				// pending auto play is handled there.
				playlist = expander.build();
				
				// Ask the audio list adapter to use the playlist:
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation, these flags already came from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93366_track_types,
					R.array.Radio93366_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio93366_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Set default volume control:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Configure ads:
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Get the current screen orientation:
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			// Recorded at creation, which is the rotation in effect for this instance.
			displayRotation = display.getRotation();
		}
		
		// Apply theme colour to the music controls:
		applyThemeColor(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the cache and audio services and registers three receivers; onStop reverses each
		// step. A receiver is created only when its field is null, so restarts do not register it
		// twice.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Get settings:
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if necessary:
		if ((!serviceBound) && (!serviceBinding)) {
			// The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
			// the service if needed, and the connection callback completes the setup.
			serviceBinding = true;
			Intent bindIntent = new Intent(
				"com.pridetia.britishradio.audio.action.START", null
				, this, AudioService.class
			);
			bindIntent.putExtra(
				"com.pridetia.britishradio.extra.PLAYER_TYPE"
				, 3
			);
			bindService(bindIntent, playerConnection
				, Context.BIND_AUTO_CREATE
			);
		}
		
		// Create audioservice receiver, if necessary:
		if (audioReceiver == null) {
			// The audio receiver listens for state, text, position, track and error broadcasts.
			// All of them go through the playlist check in onReceive.
			IntentFilter audioFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		// Create ringtone receiver, if necessary:
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Create playlist-manager receiver, if necessary:
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93366.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Refresh the playback controls:
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause, so the scroll row is
		// remembered even without onStop.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache service is unbound without checking cacheBound, which is then reset by hand
		// because no disconnect callback follows a normal unbind.
		unbindService(cacheConnection);
		cacheBound = false;
		
		// Save the playlist if it can be expanded:
		if (playlistExpandable && !Radio93366_PlaylistManager.isSavingOrExpanding(this)) {
			// Saved only when the playlist is expandable and the manager is not already saving or
			// expanding.
			savePlaylist();
		}
		
		// Stop caching tasks:
		if (cacheSyncTask != null) {
			// Cancelling with interruption lets the walk stop at its next isCancelled check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind audio service:
		if (serviceBound) {
			// Unbinding is skipped when the connection never completed, in which case
			// serviceBinding stays set.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister receivers:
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
		
		// The progress updates and the paused blink stop with the screen; onStart's refresh and
		// the next service connection start them again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkController != null) {
			blinkController.stop();
		}

		// Clear each UI component:
		trackTitleView = null;
		// The cached title and seek bar views are dropped so the next start looks them up again.
		seekBar = null;
		
		// Clear refresh animation:
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancel tasks:
		if (metadataTask != null) {
			// The track-info task is cancelled here rather than in onStop, so a fetch may finish
			// while the screen is only stopped.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// The service reference is dropped at the end of the screen's life, after its last use.
		pendingItem = null;
		
		// Free resources:
		audioService = null;
		
		// Complete:
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Store the track that we're waiting for info about:
		if (pendingItem != null) {
			// The keys written here must match the ones onCreate reads back.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		// Store whether we're showing track info:
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		
		// Store the scroll position in the track info view:
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll offset is stored only while the dialog is showing and its view
					// exists. Otherwise the key is absent and onCreate reads 0.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// ..and the track info strings:
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Store other settings:
		outState.putBoolean("StartProgressWhenActionReady", refreshActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Store status text:
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Check whether the playlist needs refreshing:
		if (playlistExpandable) {
			// Only expandable playlists are refreshed. An EXPANDED status re-expands from the
			// resources, and a SAVED status reloads the JSON with a 24-hour maximum age. Other
			// statuses do nothing.
			AdManager.refresh();
			
			PlaylistStatus status = Radio93366_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist again:
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the playlist from JSON:
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view, built once and refilled by onPrepareDialog each time it
		// shows. Dialog 3 is the indeterminate progress shown while the info is fetched.
		switch (id) {
			case 2:
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				}).create();
				
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes dialog 3,
						// so the next showDialog(3) builds it fresh. If no task is running,
						// nothing happens.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Should we add a share option?
		if (shareVisible) {
			// When visible, share is pinned to the action bar with a share icon. Otherwise it is
			// removed from the menu.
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
		
		// Does this version support playlist refresh?
		if (refreshNeeded) {
			// Yes. Get hold of the action:
	        refreshItem = menu.findItem(R.id.refresh);
	        // A refresh requested before the menu existed starts now that the item has been found.
	        if (refreshActive) {
	        	startRefreshAnimation();
	        }
		} else {
			// No -- remove the refresh option:
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String text;
		boolean handled = false;
		
		// handled decides whether the base class also sees the item. The two shuffle items leave
		// it false, so the base class receives them after the mode is applied.
		int id = item.getItemId();
		// This item always shows the no-current-track toast.
		if (id == R.id.goto_current_track) {
			Toast toast = Toast.makeText(
				this, R.string.no_current_track
				, Toast.LENGTH_LONG
			);
			toast.show();
			handled = true;
			
		} else if (id == R.id.refresh) {
			// Save playback state immediately,
			// and start expansion:
			savePlaybackState();
			// The list position and playback state are saved before the expansion replaces the
			// playlist.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(
					audioService.getStopAction(), null
					, this, audioService.getClass()
				);
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.share) {
			// Get a sensible message:
			text = "";
			// Share text prefers the service's now-playing text, unless it is the no-track string,
			// plus the URI of a remote current item. With no track in the service, the local
			// selection's description is used. An empty result falls back to the station text.
			if ((audioService != null) && (audioService.hasCurrentTrack())) {
				String currentTitle = audioService.getNowPlayingText();
				if ((currentTitle != null) && (currentTitle.length() > 0)
					&& (!currentTitle.equals(getString(
						R.string.no_track)))) {
					text = getString(R.string.listening_to
						, currentTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else {
				// Audio stopped. But there may still be a valid
				// selection. So look there:
				if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
					text = describeItem(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
					ThemeColors.getColorName(this, stationNameId));
			}
			
			// Request that the message be dispatched:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Is context menu item ID OK?
		int index = item.getItemId();
		// The item id is the playlist row set by onCreateContextMenu. -1 marks an entry without a
		// row, which goes to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		
		// For groups 1 to 3, write-settings access is checked first. With it, the storage
		// permission step runs. Without it, the user is sent to settings and onActivityResult
		// resumes the request.
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Set item as ringtone:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
				
			case 2:
				// Set item as notification sound:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
				
			case 3:
				// Set item as alarm sound:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
				
			case 4:
				// Share track:
				if (shareAllowed) {
					if (this.playlist != null) {
						AudioItem itemToShare = this.playlist.getItem(index);
						if (itemToShare != null) {
							String text = describeItem(itemToShare);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									ThemeColors.getColorName(this, stationNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast toast = Toast.makeText(
								this, R.string.error_could_not_get_selected_item
								, Toast.LENGTH_LONG
							);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(
							this, R.string.error_no_playlist
							, Toast.LENGTH_LONG
						);
						toast.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			case 6:
				// Show track info:
				if (playlist != null) {
					AudioItem itemToCheck = playlist.getItem(index);
					if (itemToCheck != null) {
						itemToCheck.type.isLiveStream();
						// Setting pendingItem before showDialog(3) matters: onPrepareDialog reads
						// it to start the fetch.
						this.pendingItem = itemToCheck;
						showDialog(3);
					}
				}
				break;
				
			case 11:
				// Download track and play it:
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(index);
					if ((itemToCache != null) &&
						(itemToCache.isDownloadable()) &&
						(!itemToCache.type.isLiveStream())) {
						// Two request codes are drawn, one for the autoplay PendingIntent and one
						// for the load PendingIntent nested in it, so the two intents never share
						// a request code.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String autoplayTitle = itemToCache.title;
						
						// The autoplay intent tells the audio service which row, player type,
						// playlist id and manager prefix to use. The nested load intent lets the
						// saved playlist be reloaded before playing.
						Intent autoplayIntent = new Intent(
							"com.pridetia.britishradio.audio.action.PLAY", null
							, this, AudioService.class
						);
						autoplayIntent.putExtra(
							"com.pridetia.britishradio.extra.TRACK_INDEX"
							, index
						);
						autoplayIntent.putExtra(
							"com.pridetia.britishradio.extra.PLAYER_TYPE"
							, 3
						);
						if (currentPlaylist != null) {
							autoplayIntent.putExtra(
								"com.pridetia.britishradio.extra.PLAYLIST_ID"
								, currentPlaylist.id
							);
						}
						autoplayIntent.putExtra(
							"com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX"
							, Radio93366_PlaylistManager.getActionPrefix()
						);
						if ((autoplayTitle != null) && (!autoplayTitle.isEmpty())) {
							autoplayIntent.putExtra(
								"com.pridetia.britishradio.extra.TITLE"
								, autoplayTitle
							);
						}
						Intent loadIntent = Radio93366_PlaylistManager
							.createLoadIntent(
								this, "Radio93366_playlist.json"
						);
						autoplayIntent.putExtra(
							"com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT"
							, PendingIntent.getService(
								this, RequestCodes.next()
								, loadIntent, 0
							)
						);
						PendingIntent pending = PendingIntent.getService(this
							, requestCode, autoplayIntent, 0);

						// Start download:
						if (pending != null) {
							// A bound cache service starts the download directly. Otherwise an
							// explicit DOWNLOAD intent with the same URI and autoplay intent is
							// sent to that service.
							if (cacheService != null) {
								cacheService.startDownload(
									itemToCache.uri, false
									, true, pending
								);
							} else {
								Intent downloadIntent = new Intent(
									"com.pridetia.britishradio.AudioCache.action.DOWNLOAD"
									, null, getApplicationContext(), AudioCacheService.class
								);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI"
									, itemToCache.uri
								);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY"
									, true
								);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT"
									, pending
								);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast toast = Toast.makeText(
								this, R.string.error_unable_to_start_audio_service
								, Toast.LENGTH_LONG
							);
							toast.show();
						}
					}
				}
				break;
				
			case 12:
				// Download track:
				if (playlist != null) {
					AudioItem itemToDownload = playlist.getItem(index);
					if ((itemToDownload != null) &&
						(itemToDownload.isDownloadable()) &&
						(!itemToDownload.type.isLiveStream())) {
						// Only downloadable, non-live items qualify, as in the download-and-play
						// case, but without autoplay.
						if (cacheService != null) {
							cacheService.downloadFile(itemToDownload.uri);
						} else {
							// No cache service bound: send the request to it.
							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD"
								, null
								, getApplicationContext()
								, AudioCacheService.class
							);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI"
								, itemToDownload.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
				
			case 13:
				// Cancel download:
				if ((playlist != null) && (cacheService != null)) {
					// Cancelling needs a bound cache service. Without one, the request is dropped.
					AudioItem itemToCancel = playlist.getItem(index);
					if (itemToCancel != null) {
						cacheService.cancelDownload(itemToCancel.uri);
					}
				}
				break;
				
			case 14:
			// Both play groups behave the same way, through playTrack.
			case 15:
				// Play track:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause track:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the row is the current one of the service's
					// playlist. Any other row is ignored.
					boolean playlistIsCurrent = (playlist.isSameAs(
						audioService.getPlaylist())
					);
					if ((playlistIsCurrent) && (playlist.isCurrentIndex(index))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// Pause audio:
						intent = new Intent(
							audioService.getPauseAction(), null
							, this, audioService.getClass()
						);
						startService(intent);
					}
				}
				break;

			case 17:
				// Stop track:
				if ((audioService != null) && (playlist != null)) {
					boolean playlistIsCurrent = (playlist.isSameAs(
						audioService.getPlaylist())
					);
					if ((playlistIsCurrent) && (playlist.isCurrentIndex(index))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// Stop audio:
						intent = new Intent(
							audioService.getStopAction(), null
							, this, audioService.getClass()
						);
						startService(intent);
					}
				}
				break;

			case 18:
				// Reset track:
				if ((audioService != null) && (playlist != null)) {
					// Resets the row's saved progress to 0. If the row is the service's current
					// one, playback is stopped first. With no cache service and a row that is not
					// current, nothing changes and the list is not redrawn.
					boolean playlistIsCurrent = (playlist.isSameAs(
						audioService.getPlaylist())
					);
					boolean update = false;
					if ((playlistIsCurrent) && (playlist.isCurrentIndex(index))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// Reset audio:
						audioService.stopPlayback();
						
						// Reset the saved progress:
						if (cacheService != null) {
							cacheService.setItemProgress(
								playlist.getUrl(index), 0
							);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(
							playlist.getUrl(index), 0
						);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete track:
				if (playlist != null) {
					AudioItem itemToDelete = playlist.getItem(index);
					if (itemToDelete != null) {
						// A bound cache service deletes the file directly. Otherwise a DELETE
						// intent carries the URI to that service.
						if (cacheService != null) {
							// Cache service exists:
							cacheService.deleteCachedFile(itemToDelete.uri);
						} else {
							// No cache service bound: send the request to it.
							Intent releaseIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE"
								, null
								, getApplicationContext()
								, AudioCacheService.class
							);
							releaseIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI"
								, itemToDelete.uri);
							startService(releaseIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// true is returned for every known group, even when a flag or a missing item meant no
		// action was taken.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Are we returning from a "change settings" screen?
		if (requestCode == 50) {
			// The pending pair survived the trip to settings because it was stored before leaving.
			// If writing is now allowed, the flow continues with the storage permission step.
			if (canWriteSettings()) {
				// Entitled now. Do we have a pending request?
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestSoundPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Not entitled -- clear pending request:
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// OVERRIDES: AndromoActivity
		return (false);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		// OVERRIDES: AndromoActivity
		//
		// Change music controls colour:
		if (swatchColor != -1) {
			// A swatch of -1 leaves the controls background unchanged.
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// A primaryColor of -1 here makes applyThemeColor fall back to the toolbar theme's colour.
		applyThemeColor(primaryColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		// OVERRIDES: AndromoActivity
		return (true);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// OVERRIDES: AndromoActivity
		//
		// Returns the title of the activity for stats:
		return (getString(R.string.Radio93366_activity_title));
	}

	@Override
	protected boolean isDetailActivity() {
		// OVERRIDES: AndromoActivity
		return (false);
	}

	@Override
	public String [] getParentClassNamesArray() {
		// OVERRIDES: AndromoActivity
		//
		// Returns the names of the "parent" activity classes:
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// OVERRIDES: AndromoActivity
		//
		// Flag that a configuration change is in progress:
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onDelayedAdLoad() {
		// OVERRIDES: AndromoActivity
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Was this a request for sound permissions while setting a ringtone, notification or alarm sound?
		switch (requestCode) {
			// Codes 1 to 3 are the sound types sent by requestSoundPermission. The row comes from
			// pendingTrackIndex, since the result carries only the code. A denial, or an empty
			// result from an interrupted request, does nothing.
			case 1: {
				// Ringtone:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2: {
				// Notification sound:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3: {
				// Alarm sound:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Clear pending request data:
		pendingRequestType = -1;
		// Cleared after every result, including codes handled by the base class.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		// Dialog 2 is refilled from the stored strings, and dialog 3 starts the fetch for
		// pendingItem. Both run each time showDialog prepares them.
		switch (id) {
		case 2: {
			// When the flag is off or the view does not exist, the dialog keeps its earlier
			// contents.
			if (!trackInfoShowing || trackInfoView == null) {
				break;
			}
			// Set track name to the selected track name:
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			// The title always shows, using a placeholder string when it is empty.
			if (textView != null) {
				textView.setText(trackInfoTitle != null &&
					trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			// Set track artist if there is one:
			View header = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional section (artist, album, year, stream statistics, description) shows
			// its heading, divider and text only for a non-empty string, and hides all three
			// otherwise.
			boolean hasArtist = (trackInfoArtist != null &&
				trackInfoArtist.length() > 0);
			if (hasArtist) {
				if (header != null) header.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) header.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			// Set track album if there is one:
			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			boolean hasAlbum = (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0);
			if (hasAlbum) {
				if (header != null) header.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) header.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			// Set track year if there is one:
			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			boolean hasYear = (trackInfoYear != null &&
				trackInfoYear.length() > 0);
			if (hasYear) {
				if (header != null) header.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) header.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			// Set shoutcast info:
			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			boolean hasShoutcast = (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0);
			if (hasShoutcast) {
				if (header != null) header.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (header != null) header.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			
			// Display track description:
			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			boolean hasDesc = (trackInfoDescription != null &&
				trackInfoDescription.length() > 0);
			if (hasDesc) {
				if (header != null) header.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					// Scroll the view:
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The saved offset is restored in a posted runnable, after the new text is
					// laid out. It is restored only when a description is shown.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (header != null) header.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		}
		break;
			
		case 3: {
			final AudioItem item = pendingItem;
			// With no pending item, there is nothing to fetch, and the dialog is dismissed on a
			// later pass of the UI thread.
			if (item == null) {
				if (handler != null) handler.post(new Runnable() {
					@Override
					public final void run() {
						dismissDialog(3);
					}
				});
				return;
			}
			
			// Is the stream or file OK?
			if (item.type.isLiveStream()) {
				// Not a local file.
				// Have we already verified this dud URL?
				if (differsFromLastBad(item.uri)) {
					// Check that URL:
					pendingItem = item;
					// A live stream is probed for stream metadata unless its URL already returned
					// bad HTML, in which case empty info is shown at once. A non-null badHtml from
					// the probe is remembered for that check.
					StreamMetadataTask.Listener listener =
						new StreamMetadataTask.Listener() {
						@Override
						public final void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
							if (badHtml != null) {
								lastBadHtml = badHtml;
							}
							showTrackInfo(item, info);
						}
					};
					StreamMetadataTask task = new StreamMetadataTask(listener);
					metadataTask = task;
					task.execute(item.uri);
				} else {
					// Bad. Don't re-check.
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				// This is a local file. Good.
				pendingItem = item;
				// Assets are read from an asset file descriptor. Any other local item goes to
				// StreamInfoTask by its URI. Both report through this listener.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfoLoaded(AudioItem info) {
						// The file's tags are shown, with the item's description, and its title
						// when the tags hold none.
						if (info != null) {
							if ((info.title == null) || (info.title.length() == 0)) {
								info.title = item.title;
							}
							info.description = item.description;
						}
						showTrackInfo((info != null) ? info : item, ShoutcastInfo.empty());
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					try {
						String path = item.uri;
						// The playlist's folder, when set and non-empty, is prefixed. Example:
						// folder audio and uri a.mp3 open audio/a.mp3.
						if ((playlist != null) && (playlist.folder != null) &&
							("".equals(playlist.folder) == false)) {
							path = playlist.folder + '/' + item.uri;
						}
						task.execute(
							getAssets().openFd(path)
						);
					} catch (IOException ex) {
						// If the asset cannot be opened, the task state is cleared and the item's
						// own data is shown through a posted call.
						ex.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						
						// Show empty info:
						if (handler != null) handler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						});
					}
				} else {
					StreamInfoTask task = new StreamInfoTask(listener);

					metadataTask = task;
					task.execute(item.uri);
				}
			}
		}
		break;
		}
	}
}
