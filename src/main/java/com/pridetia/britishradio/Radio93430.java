/*
 * Drives a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * backed by a bound AudioService for playback and a bound AudioCacheService for downloads and
 * cached files. The playlist is either built directly from resource arrays in onCreate or, when
 * those arrays call for expansion, loaded, expanded and saved by Radio93430_PlaylistManager, which
 * hands the result back through a static getter and a local broadcast. onStart binds both services
 * and registers local receivers for playback state, playlist results and ringtone results; onStop
 * saves the playlist, unbinds the services and unregisters the receivers, so those callbacks only
 * arrive between the two. Autoplay requested at launch waits until the AudioService connection
 * exists. Track-info state survives rotation through the saved-instance bundle, while sound
 * requests carry their pending state across permission prompts in fields.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.pridetia.britishradio.Playlist.AdvanceReason;
import com.pridetia.britishradio.Playlist.ExpandMode;
import com.pridetia.britishradio.Playlist.PlaylistExpander;
import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the item-click and context-menu
 * listener of AudioListAdapter, which is why refreshPlaylistView passes this activity three times
 * when it builds the adapter.
 */
public class Radio93430
	extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable delegates to it with this
	 * activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	// Requested actions (after permission dialog)
	private static final int SET_RINGTONE_REQUEST = 1;
	/**
	 * These codes are also the permission request codes: requestPermissions is called with them
	 * and onRequestPermissionsResult switches on them, so a superclass request code with the same
	 * value would be handled here instead of reaching super.
	 */
	private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	/**
	 * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra; soundTypeName throws
	 * IllegalArgumentException for any value other than these three.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	// Context Menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids pick the action in onContextItemSelected, while each menu item's id is the
	 * playlist position it was added for, so a single menu item carries both what to do and which
	 * track; onCreateContextMenu here adds the track info, sound and share groups.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_GOTO_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs passed to showDialog; onCreateDialog builds each one and
	 * onPrepareDialog fills it in, or starts the fetch, every time it is shown.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Other constants
	private static final int REQUEST_OVERLAY = 50;
	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra wherever this activity
	 * starts or binds the AudioService.
	 */
	private static final int PLAYER_TYPE_AUDIO = 3;
	/**
	 * Maximum age handed to the playlist manager when loading the saved playlist: 86400000 ms is
	 * 24 hours. onCreate passes 0 instead when it is restoring a track-info dialog.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// Instance state -- for activity recreation on device rotation
	private int rotation = -1;
	/**
	 * pendingRequest holds one of the *_REQUEST codes and pendingType the playlist position of the
	 * track; both are -1 when nothing waits, and together they carry a sound request across the
	 * confirm dialog, the system settings screen and onRequestPermissionsResult.
	 */
	private int pendingRequest = -1;
	private int pendingType = -1;
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColor
	 * replaces this default with a color from the toolbar theme or the toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	@SuppressWarnings("unused")
	private int secondaryColor = 0xdfffffff;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Kept so showToast can reuse one Toast, letting repeated shuffle or repeat toggles replace
	 * its text instead of creating a new toast each time.
	 */
	private Toast toast = null;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Instance state for restoring the activity (device rotation)
	boolean showingTrackInfo;

	// State for binding AudioService
	private boolean serviceBound = false;
	/**
	 * serviceBinding is raised before bindService so onStart does not bind again while a
	 * connection is still pending; onStop lowers both flags after unbinding, and
	 * onServiceDisconnected lowers only serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set only in onServiceConnected and cleared only in onDestroy, so after onStop unbinds,
	 * syncPlaybackUi in the next onStart still sees the service from the previous binding before
	 * the new connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs on the main thread once the AudioService binding completes: takes the service from
		// the binder, refreshes the controls, restarts the pause blink, then reconciles the
		// activity's playlist with the service's and performs any autoplay that onCreate had to
		// defer because no service was bound yet.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation below, so it only updates the controls when
			// the service already holds a playlist the same as this one.
			syncPlaybackUi();
			// onStop stops the blinker, so a service found paused on this playlist must restart
			// the blinking time display here.
			if ((audioService != null) && isPlaylistActive())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist with
				// autoplay off, so it is primed without starting playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both describe the same playlist, the activity adopts the service's
					// instance so the adapter shows the current index and state the service
					// updates; a different playlist in the service is left alone.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// True when the service is stopped, or paused on some other playlist. Example: a
				// service that is playing any track gives false, so the autoplay below never
				// interrupts running playback; a service paused on this same playlist also gives
				// false, leaving the user's pause alone.
				boolean wasPlaying = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An AutoPlayTrack index from the launch intent takes precedence over
				// startPlayback; both are cleared whether or not a track starts, so a later
				// reconnection does not trigger autoplay a second time.
				if (autoPlayTrack >= 0)
				{
					if (wasPlaying)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayback = false;
				}
				else if (startPlayback)
				{
					if (wasPlaying)
					{
						playTrackAt(0);
					}
					startPlayback = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSession controller;
	/**
	 * Binding for AudioCacheService; onStart binds it and onStop unbinds it without a condition,
	 * so the two calls stay paired on each start and stop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Each connection first points the cache service at audio_cache.dat and only then
			// calls mergeAndDelete with Radio93430_cache.dat, so the merge always follows the file
			// selection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93430_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			controller = null;
		}
	};

	// State for communicating with PlaylistManager
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Whether the resource arrays call for expansion through the playlist manager; it decides
	 * between loading and inline building in onCreate, gates the reload in onRestart and the save
	 * in onStop, and is kept in the bundle as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;

	// Registered broadcast receivers for AudioService, SetRingtoneService, PlaylistManager
	private LocalBroadcastManager broadcastManager;

	// Task for syncing the cache after a stop and restart
	private CacheSyncTask cacheTask;
	/**
	 * Background pass that reconciles the cache service's per-URI records with the files on disk
	 * and with what the AudioService is playing; doInBackground returns whether any record
	 * changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, String, Object>
	{
		/**
		 * Must be assigned before execute: doInBackground and onPostExecute dereference it without
		 * a null check and read the activity's playlist and services through it.
		 */
		Radio93430 activity;
		@Override
		protected final Boolean doInBackground(Object... dummy)
		{
			// Set whenever a cache record's flag or state is changed, and returned so
			// onPostExecute knows whether to redraw the list.
			boolean anyChanges = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Read once per run; with caching disabled every file-existence test below is
				// false, so each cached flag gets cleared.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a bound AudioService the loop also corrects playback states and starts
				// queued downloads; without one, the else branch only checks files.
				if (activity.audioService != null)
				{
					boolean isCurrent = false;
					AudioItem current = null;
					// current is the service's item only when the service holds this playlist;
					// otherwise the comparison uses AudioItem.empty() and isCurrent stays false,
					// which skips the playback-state branch further down for every item.
					if (activity.playlist.isSameAs(activity.audioService.getPlaylist()))
					{
						current = activity.audioService.getCurrentItem();
						isCurrent = true;
					}
					else
					{
						current = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i)
					{
						// Checked once per item, so onStop's cancel(true) ends the loop at the
						// next item rather than after the whole playlist.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentlyPlayingItem = item.isSameAs(current);
							// Only URIs the cache service already keeps a record for are
							// reconciled here; other items go straight to the current-item check.
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached record whose file is gone, whose path is empty, or
								// whose cache is disabled loses its cached flag. Example: a file
								// deleted outside the app turns the row back into an uncached one
								// on the next run.
								if (cacheItem.cached)
								{
									boolean fileExists = ((cacheEnabled && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists())));
									if (!fileExists)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										anyChanges = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = ((cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists()));
									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued records start downloading only with auto-download
								// enabled, and never for live streams or items that are not
								// downloadable.
								if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!isCurrent || !isCurrentlyPlayingItem)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										anyChanges = true;
									}
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the record unchanged.
							if (isCurrent && isCurrentlyPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										anyChanges = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										anyChanges = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the file checks run; no playback states
					// are touched and no queued downloads start.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean fileExists = ((cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists()));
									if (!fileExists)
									{
										activity.audioCacheService.setItemFlag(uri, false);
										anyChanges = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = ((cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(uri)).exists()));
									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									anyChanges = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}
			return new Boolean(anyChanges);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// view still exists, since notifyDataSetChanged rebinds every row.
			if ((!isCancelled()) && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Sets the playlist order and also saves it to the shared preferences
	 * @param shuffle
	 * @param toastText
	 */
	private void setPlaylistMode(ShuffleMode shuffle, String toastText)
	{
		// The mode goes to both the activity's playlist and the service's playlist, because these
		// can be separate objects, for example when the service holds another playlist.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
		}
		// Persisted under PLAYLIST_MODE, which getPlaylistMode reads before anything else, so the
		// choice is reused whenever a playlist is built, loaded or expanded later; commit writes
		// synchronously.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
				prefsEditor.commit();
			}
		}
		// Menu-driven changes pass null and show no toast; the shuffle button passes a message.
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode of the current playlist
	 * and also saves it to the shared preferences
	 * @param repeat
	 * @param toastText
	 */
	private void setRepeatMode(RepeatMode repeat, String toastText)
	{
		if (audioService != null)
		{
			// The service is told through setRepeatMode while the local playlist field is set
			// directly, so the activity's playlist and the service agree even when they hold
			// different playlist objects.
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeat.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Saves the list position and playback state to the activity preferences
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION appears when no row is fully visible, for example before the first
			// layout or with an empty list; 0 is stored then, so the restore scrolls to the top.
			int completelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisibleItem == RecyclerView.NO_POSITION)
			{
				completelyVisibleItem = 0;
			}
			// Uses the activity's own preferences rather than getPrefs; refreshPlaylistView reads
			// listIndex back from this same file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", completelyVisibleItem);
					if (playlist != null)
					{
						// Playback state and current index are written only when a playlist
						// exists; the list index is written regardless.
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Returns the shared audio preferences
	 * @return the preferences
	 */
	private SharedPreferences getPrefs()
	{
		// One named file shared by the shuffle and repeat settings; getPreferences in
		// savePlaybackState and refreshPlaylistView is a different file.
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the shuffle mode used for this activity's playlist
	 * @return the shuffle mode
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode shuffle = null;
		// The saved mode comes first, then the playlist's or the service's.
		SharedPreferences prefs = getPrefs();
		// Order is preference, then the activity's playlist, then the service, then SEQUENTIAL.
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant. Example: in onCreate with nothing saved, playlist and audioService are still
		// null, so the builder gets SEQUENTIAL.
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			shuffle = ShuffleMode.valueOf(savedMode);
		}
		if (shuffle == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffle = ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Returns true if the playlist associated with this activity is also associated with the audio service
	 * @return how the playlist is used
	 */
	private boolean isPlaylistActive()
	{
		// Gates the play state display, the audio broadcast receiver and the prev and next
		// buttons: only when the service holds a playlist the same as this activity's do its state
		// and commands apply to this screen.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Checks if the app may write system settings (needs a permission starting with Marshmallow)
	 * @return true if settings may be written
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Marshmallow writing settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Checks if the current platform has a phone service (for RINGTONE, etc)
	 * @return true unless the device reports no phone type
	 */
	@SuppressWarnings("deprecation")
	private boolean hasPhoneService()
	{
		boolean hasPhone = false;
		// A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE, as
		// on a device without telephony, turns ringtone setting off.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = true;
			}
		}
		else
		{
			hasPhone = true;
		}
		return hasPhone;
	}

	/**
	 * Sets a playlist item as a ringtone, notification or alarm sound
	 * @param item the index of the item to be set
	 * @param type one of RINGTONE_TYPE_RINGTONE, RINGTONE_TYPE_NOTIFICATION_SOUND, or
	 *        RINGTONE_TYPE_ALARM_SOUND
	 */
	private void setAsSound(int item, int type)
	{
		boolean canWriteExternal;

		// External storage must be mounted before anything else is checked; otherwise a toast
		// names the sound type that could not be set.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			canWriteExternal = true;
		}
		else
		{
			canWriteExternal = false;
		}
		if (canWriteExternal)
		{
			AudioItem selectedItem = null;

			if (playlist != null)
			{
				// An index outside the playlist leaves selectedItem null and ends in the
				// could-not-get-item toast.
				if (playlist.isValidIndex(item))
				{
					selectedItem = playlist.getItem(item);
				}
				if (selectedItem != null)
				{
					// Live streams are refused with a message naming the sound type.
					if (selectedItem.type.isLiveStream())
					{
						String typeName = soundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (type == RINGTONE_TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The work is left to SetRingtoneService, started with the item, the
						// playlist's folder and the sound type; this method does not wait for it.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
			String typeName = soundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the user-friendly name of the sound file (Alarm, Ringtone, etc)
	 * @param type one of the RINGTONE_TYPE_* constants from this class
	 * @return localized user-friendly type name
	 */
	private String soundTypeName(int type)
	{
		int typeNameRes;
		// Maps a RINGTONE_TYPE_* constant to its localized string; any other value reaches the
		// default branch and throws.
		switch (type)
		{
			case RINGTONE_TYPE_RINGTONE:
				typeNameRes = R.string.ringtone;
				break;

			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				typeNameRes = R.string.notification_sound;
				break;

			case RINGTONE_TYPE_ALARM_SOUND:
				typeNameRes = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeName = getString(typeNameRes);
		return typeName;
	}

	/**
	 * Colors the playback controls; -1 takes the color from the toolbar theme
	 * @param playlistColor the text color to use, or -1
	 */
	private void applyToolbarColor(int playlistColor)
	{
		// -1 means take the primary color of the toolbar theme; if the theme attribute resolves to
		// 0, textColor keeps whatever value it had before.
		if (playlistColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				android.content.res.Resources.Theme defaultColor = ThemeUtils.obtainTheme(this, toolbarTheme);
				textColor = ThemeUtils.getPrimaryColor(defaultColor);
			}
		}
		else
		{
			textColor = playlistColor;
		}

		// secondaryColor starts equal to textColor and becomes the theme's accent color when a
		// toolbar theme exists.
		secondaryColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			android.content.res.Resources.Theme defaultColor = ThemeUtils.obtainTheme(this, toolbarTheme);
			secondaryColor = ThemeUtils.getAccentColor(defaultColor, textColor);
		}

		// Each control is tinted only if the current layout contains it.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(textColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(textColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Sets up the UI according to the current playlist object
	 */
	private void refreshPlaylistView()
	{
		// Without the list view there is nothing to bind, and the autoplay below is skipped as
		// well.
		if ((recyclerView == null))
		{
			return;
		}

		// Set up the playlist view
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap its playlist, keeping the same
			// adapter bound to the view.
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93430);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Try to restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the scroll position stored by savePlaybackState, or the top when nothing
			// was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null)
		{
			// In onCreate the service is not bound yet, so autoplay waits for onServiceConnected;
			// this branch serves playlists that arrive from the playlist manager after binding.
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Same rule as in onServiceConnected: a track starts only when the service is
					// stopped, or paused on another playlist.
					boolean wasPlaying = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
					if (wasPlaying)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (startPlayback)
				{
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean wasPlaying = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
					if (wasPlaying)
					{
						playTrackAt(0);
					}
				}
				// startPlayback is cleared once a service is present, whether or not a track
				// started; autoPlayTrack was already reset above.
				startPlayback = false;
			}
		}
	}

	/**
	 * Sets the track title (used instead of the tab title)
	 * @param title the title to display
	 */
	private void setTrackTitle(String title)
	{
		// Stored so that it can be saved with the instance state
		statusText = title;

		// titleView is found lazily because onStop and playTrackAt set it to null, forcing a fresh
		// lookup.
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Shows a toast message, reusing the toast if it exists
	 * @param message the message to show
	 */
	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if ((message != null) && (message.length() > 0))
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

	private void setTimeText(String text)
	{
		// Looked up lazily, like titleView.
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	/**
	 * Toggles the time view's visibility on each tick, making the position blink while playback is
	 * paused; the paused state starts it and other states stop it, after which the time is forced
	 * visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				// Toggle the timer
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself every 1000 ms only while the service
	 * reports playing, so the chain ends by itself after a pause or stop; a position of -1 shows
	 * 0:00. The seekBar field is only filled by the Stopped broadcast handler, so until then the
	 * chain runs on timeView.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Does nothing unless the service holds this activity's playlist.
	 */
	private void syncPlaybackUi()
	{
		if ((audioService != null) && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is fetched only when titleView is null, which is the case after onStop
				// or playTrackAt cleared it, so the now-playing text is refreshed at exactly those
				// points.
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeView != null)
					{
						// Removing pending callbacks first keeps repeated calls from starting a
						// second polling chain.
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playback of another playlist is shown as not playing here, so this screen offers play
		// instead of pause.
		isPlaying = (isPlaying && isPlaylistActive());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Play and pause are shown one at a time: playing hides play and shows pause, anything
		// else shows play and hides pause.
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the playlist manager to load Radio93430_playlist.json no older than maxAgeMillis;
		// the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93430.PlaylistManager.action.LOAD", null, this, Radio93430_PlaylistManager.class);
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93430_playlist.json");
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * -1 until onCreate reads the theme accent; its color name fills the share text when no track
	 * title is available.
	 */
	private int accentColor = -1;
	/**
	 * infoTask and trackForInfo are non-null while a track-info fetch runs; showTrackInfo and
	 * cancelling the progress dialog clear both. trackForInfo is saved as GettingTrackInfo, so
	 * onCreate can tell that a fetch was under way.
	 */
	TrackInfoTask infoTask;
	AudioItem trackForInfo;
	/**
	 * Last stream URI for which StreamMetadataTask reported badHtml; isNewHtml compares against it
	 * so that stream's metadata is not requested again. Saved in the bundle as LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo fields are what onPrepareDialog shows in the track-info dialog; showTrackInfo
	 * fills them and onSaveInstanceState keeps them, so the dialog can be refilled after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoTitle;


	private void setSoundWithPermission(int type, int id)
	{
		// Recorded first because the dialog callbacks and onRequestPermissionsResult read these
		// fields rather than the arguments.
		pendingRequest = type;
		pendingType = id;

		int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Already granted: the sound is set immediately and the pending values are cleared.
		if (storagePermission == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case SET_RINGTONE_REQUEST:
					setAsSound(id, RINGTONE_TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_SOUND_REQUEST:
					setAsSound(id, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;

				case SET_ALARM_REQUEST:
					setAsSound(id, RINGTONE_TYPE_ALARM_SOUND);
					break;
			}
			pendingRequest = -1;
			pendingType = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// The user denied before, so the reason is shown first; OK requests the permission
			// with pendingRequest as the request code, while cancel or back clears the pending
			// values.
			showConfirmDialog(getString(R.string.file_save_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio93430.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRequest = -1;
							pendingType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequest = -1;
					pendingType = -1;
				}
			});
		}
		else
		{
			// The request code is the request type, so onRequestPermissionsResult can tell which
			// sound to set; pendingType still holds the position.
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
	}

	/**
	 * Explains the need to write system settings and, on OK, opens the system screen for this
	 * package with REQUEST_OVERLAY; onActivityResult then checks canWriteSettings and continues
	 * with setSoundWithPermission. Example: choosing ringtone on Marshmallow without the grant
	 * runs this, then the settings screen, onActivityResult, the storage permission step and
	 * finally setAsSound.
	 */
	private void requestWriteSettingsPermission(int type, int id)
	{
		pendingRequest = type;
		pendingType = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						Uri appUri = Uri.parse("package:com.pridetia.britishradio");
						intent.setData(appUri);
						startActivityForResult(intent, REQUEST_OVERLAY);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequest = -1;
						pendingType = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequest = -1;
				pendingType = -1;
			}
		});
	}

	// The current playlist; not saved in the bundle
	private Playlist playlist;

	// Using a RecyclerView for the list, with a LinearLayoutManager to be able
	// to jump to a position in the list
	protected RecyclerView recyclerView;
	/**
	 * Kept to read the first fully visible row in savePlaybackState and to scroll back to it in
	 * refreshPlaylistView.
	 */
	protected LinearLayoutManager layoutManager;

	// The progress state of the refresh item in the toolbar
	private boolean progressPending;
	/**
	 * refreshItem exists only after onCreateOptionsMenu found the refresh entry; until then
	 * progressPending remembers that the spinner should show.
	 */
	private MenuItem refreshItem;

	// Whether the refresh action is shown in the options menu
	// Saved in the bundle in onSaveInstanceState()
	private boolean needRefresh;

	// View for the selected track and track position
	private View trackInfoView;
	/**
	 * Last text given to setTrackTitle, saved as StatusText and compared with the no_track string
	 * when playback stops.
	 */
	private String statusText;
	/**
	 * startPlayback is true on a fresh launch not opened from the notification; autoPlayTrack is
	 * the AutoPlayTrack extra of a fresh launch, -1 for none. Both are consumed once a playlist
	 * and the service are ready.
	 */
	private boolean startPlayback;
	private int autoPlayTrack = -1;

	// Views for track metadata and controls
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Visibility the blinker applies on its next tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;

	// Handler for posting track info results to the UI thread
	private final Handler handler = new Handler();

	// Which features will be used
	private boolean ringtoneAllowed = false;
	/**
	 * The sound features are off, so their menu entries are not added and their context-menu cases
	 * do nothing; share is on.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;


	/**
	 * Builds the share text for an item from its title plus any album, artist and year in
	 * parentheses. Example: title T, album A, artist R, year Y gives T (A, R, Y); without the
	 * album it is T (R, Y). A remote item then gains a space and its URI. With no title the URI
	 * alone is used, and the result is wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String currentTitle = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Only titled items reach this point; remote ones get their URI appended after the
				// details.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				currentTitle = title;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					currentTitle = item.uri;
				}
			}
		}

		String nowPlaying = getString(R.string.listening_to, currentTitle);
		return nowPlaying;
	}

	/**
	 * Returns the analytics event name for this activity type
	 * @return the lowercased activity type followed by "_event"
	 */
	private static String analyticsEventName()
	{
		// Lowercases the category, giving radio_event.
		String category = "Radio";
		return category.toLowerCase() + "_event";
	}


	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is delegated to the shared ParentChecker with the "material"
		// key.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent activities come from the activity_000_classes string
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93430_activity_title);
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


	/**
	 * One listener serves both buttons and switches on which; cancelling the dialog, for example
	 * with back, goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93430_PlaylistManager.class);
		// The builder gets only the path and modes, no resource arrays; its playlist reaches the
		// manager through the static setLoadedPlaylist before startService, and the track arrays
		// travel as resource ids in the intent.
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.path = "Radio93430/radio_playlist_461289_504518_93430";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio93430_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93430_track_files);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93430_track_titles);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93430_track_descriptions);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93430_track_types);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93430_playlist.json");
		// Asks the manager to save the expanded playlist as well; the PLAYLIST_EXPANDED handler
		// here does not save it again.
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives, or
		// until onStop.
		startRefreshProgress();
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93430.PlaylistManager.action.SAVE", null, this, Radio93430_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93430_playlist.json");
		// The playlist travels through a static slot on the manager, so it has to be set before
		// the SAVE intent is started.
		Radio93430_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}


	private void startRefreshProgress()
	{
		// Before the menu exists only progressPending is set; onCreateOptionsMenu starts the
		// spinner once it finds the refresh item, and the flag is also saved in the bundle for
		// recreation.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);

			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag also cancels a spinner that was still waiting for the menu.
		progressPending = false;
	}


	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				// Play hands this playlist to the service first, taking the service over even if
				// it was playing another playlist, then starts the current index, or 0 without a
				// playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_AUDIO;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					// Call AudioService to pause the player
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// With the service on this playlist, prev and next go to the service; otherwise
				// only the playlist's current pointer moves and the list is redrawn, with no
				// playback started.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move the current track reference to the previous track in the queue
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
			else if (viewId == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Move the current track reference to the next track in the queue
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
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
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the saved
				// preference decides which state counts as current.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
				// starts from OFF.
				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the write-settings screen: the pending sound request continues if the grant
		// was given and is dropped otherwise.
		if (requestCode == REQUEST_OVERLAY)
		{
			if (canWriteSettings())
			{
				if ((pendingRequest != -1) && (pendingType != -1))
				{
					setSoundWithPermission(pendingRequest, pendingType);
				}
			}
			else
			{
				pendingRequest = -1;
				pendingType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * This method is called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed by onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93430_activity_title);

		// The controls are inflated into the music_controls stub; setInflatedId(NO_ID) leaves the
		// inflated root with whatever id radio_controls gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that the list's own size does not depend on its contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ThemeColors.getAccentColor(this);
		}

		// Set when the track info dialog was showing or being prepared
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// showingTrackInfo restores a dialog that was open, and a saved trackForInfo means a
			// fetch was still running; either one sets restoringTrackInfo.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackForInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackForInfo != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Scroll offset of the description, reapplied by onPrepareDialog.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// These keep the refresh spinner and the refresh entry in step with a manager run that
			// may still be going on.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if the activity was started to play a specific track
		boolean startedFromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// Only a fresh launch honours AutoPlayTrack, so a rotation does not start the track
			// again; a launch from the notification never sets startPlayback.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		startPlayback = ((savedInstanceState == null) && !startedFromNotification);

		// With the manager idle, an expandable playlist is loaded from the saved file, and any
		// other is built inline from the resource arrays and shown at once.
		if (!Radio93430_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93430_track_types, R.array.Radio93430_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 24 hours normally; 0 when a track-info dialog is being restored.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Inline path: the builder reads the four track arrays and takes the saved shuffle
				// mode, with repeat starting OFF.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.path = "Radio93430/radio_playlist_461289_504518_93430";
				builder = builder.withResources(this,
						R.array.Radio93430_track_files,
						R.array.Radio93430_track_titles,
						R.array.Radio93430_track_descriptions,
						R.array.Radio93430_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A load or expansion is already running, for example after recreation; its result
			// arrives through PlaylistManagerReceiver once onStart registers it, and the spinner
			// resumes if it is an expansion.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93430_track_types, R.array.Radio93430_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio93430_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Initial colors come from the toolbar theme until onToolbarSwatchReady supplies others.
		applyToolbarColor(-1);
	}

	/**
	 * This method is called when the activity should show a dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog alert = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Inflate the dialog's contents
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				alert = builder
					.setIcon(R.drawable.ic_note_dark)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both end the showing state, so a later rotation does
							// not reopen the dialog.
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
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner stops the fetch and removes the dialog, so the
						// next request creates it afresh.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackForInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				alert = progressDialog;
				break;

			default:
				alert = super.onCreateDialog(id);
		}
		return alert;
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running fetch; the services were already unbound in onStop, and clearing
		// audioService drops the last reference to it.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackForInfo = null;

		// The service keeps playing in the background; only the reference is cleared
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback state at each pause, whether or not the activity
		// is finishing.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section is shown only when its text is non-empty; the title falls back to
				// track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// text.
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
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Showing this progress dialog is what starts the fetch, so each showDialog call with
			// this id begins a new task for trackForInfo.
			case DIALOG_GETTING_TRACK_INFO:
				// Start fetching the track info
				final AudioItem item = trackForInfo;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose URI last returned bad HTML is shown at once with empty
						// metadata instead of being queried again.
						if (isNewHtml(item.uri))
						{
							trackForInfo = item;
							// The listener remembers a bad HTML report, if any, and hands the
							// result to showTrackInfo.
							StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener()
							{
								@Override
								public final void onMetadataLoaded(ShoutcastInfo result, String badHtml)
								{
									if (badHtml != null)
									{
										lastBadHtml = badHtml;
									}
									showTrackInfo(item, result);
								}
							});
							infoTask = metadataTask;
							metadataTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						trackForInfo = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfoLoaded(AudioItem details)
							{
								// The item's own info is shown with the file's tags.
								AudioItem tagged = item;
								if (details != null)
								{
									// A new AudioItem carries the file's tags, so the playlist's
									// own item is not modified.
									tagged = new AudioItem(item.title, item.description, item.uri, item.type);
									tagged.artist = details.artist;
									tagged.album = details.album;
									tagged.year = details.year;
								}
								showTrackInfo(tagged, ShoutcastInfo.empty());
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try
							{
								String uri = item.uri;
								String dir = (playlist != null) ? playlist.folder : null;
								// Asset path example: folder F and uri u.mp3 give F/u.mp3; a null
								// or empty folder leaves u.mp3.
								String path = ((dir != null) && !"".equals(dir)) ? dir + "/" + uri : uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened the fetch state is cleared and the
								// spinner removed; the removal is posted so it runs after this
								// onPrepareDialog call returns.
								e.printStackTrace();
								infoTask = null;
								trackForInfo = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							// Files that are not assets are read through StreamInfoTask from their
							// URI.
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else
				{
					// No item to describe: the spinner is removed, again after onPrepareDialog
					// returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Cleared on the calling thread straight away; the dialog work is posted through handler
		// to the thread that created the activity.
		infoTask = null;
		trackForInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// With stream metadata the song title goes below the track title after a blank
					// line, and status, listener and bitrate lines fill the shoutcast section.
					// Example: track T and song S give T, an empty line, then S.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String lineDelimiter = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineDelimiter + lineDelimiter + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// status 0 is shown as offline, any other value as online.
						String shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
							+ lineDelimiter
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ lineDelimiter
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ lineDelimiter
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ lineDelimiter
							+ getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					else
					{
						// Without metadata the shoutcast section is emptied, so an earlier
						// stream's lines do not show.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are the item's own, which carries a file's tags once
					// they are read, so values from an earlier track do not show.
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					// A newly opened dialog starts at the top of the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the action bar with its icon when shareMenuShown, and removed
		// otherwise.
		if (shareMenuShown)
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
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry exists only when needRefresh; finding it here lets a spinner requested
		// earlier start now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: a manager in EXPANDED state expands
		// again, one in SAVED state reloads with the 24-hour limit, and any other state does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio93430_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a fetch still in progress is saved; its presence tells onCreate to restore the
		// track-info state.
		if (trackForInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", trackForInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Need to restore the showing/hiding state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description's scroll offset is read from the live dialog view, so it is only saved
		// while the dialog shows.
		if (showingTrackInfo && (trackInfoView != null))
		{
			// Save the scroll position to restore it when the dialog is shown again
			View scrollItem = trackInfoView.findViewById(R.id.scrollview);
			if (scrollItem != null)
			{
				trackInfoScrollY = scrollItem.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Returns true if the specified URI differs from the last bad one
	 * @param uri
	 * @return true if the specified URI is not the last bad one
	 */
	private boolean isNewHtml(String uri)
	{
		// A null URI counts as not new. Example: after a stream reported bad HTML, its URI equals
		// lastBadHtml and gives false, while any other stream gives true.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Checks whether the cached file for the given name exists
	 */
	@SuppressWarnings("unused")
	private boolean isCachedFile(String uri)
	{
		boolean doesExist = (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
		return doesExist;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a changed preference applies without recreating the activity.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Start/rebind to the AudioService
		if (!serviceBound && !serviceBinding)
		{
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type go
			// along in the bind intent.
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound on each start, matching the unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Register the broadcast receivers
		if (audioReceiver == null)
		{
			// Receivers are registered once per start; onStop unregisters them and sets them to
			// null, so these null checks keep a start from registering twice.
			IntentFilter audioFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Ringtone results arrive as RINGTONE_SET or ERROR.
			IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Playlist manager answers for load, not-loaded, save, expand and error.
			IntentFilter playlistFilter = new IntentFilter("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Use the AudioService to update the UI on activity restarts
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if needed
		if (playlistExpandable && !Radio93430_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saved only for expandable playlists, and only when the manager is not saving or
			// expanding already.
			savePlaylist();
		}

		if (cacheTask != null)
		{
			// The cache task reads the services that are unbound just below, so it is cancelled
			// first.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// Unbinding leaves audioService set; onDestroy clears it.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The paused blink restarts in onServiceConnected after the next bind.
		if (progressBlinker != null)
		{
			// The time is forced visible so a stop in the middle of a blink does not leave it
			// hidden.
			progressBlinker.stop();
			if (timeView != null)
			{
				timeView.setVisibility(View.VISIBLE);
			}
		}

		// The position polling starts again with syncPlaybackUi on the next start.
		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cleared so the next start looks the views up again; a null titleView also makes
		// syncPlaybackUi fetch the title.
		titleView = null;
		seekBar = null;

		// Also clears progressPending, so no spinner is left waiting when the activity comes back.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int playlistColor, int titleColor)
	{
		// -1 means no swatch color, so the controls keep their background; the title color goes to
		// applyToolbarColor, where -1 again means the theme color.
		if (playlistColor != -1)
		{
			toolbarColor = playlistColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout when the base class reports a
		// delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// requestCode is the *_REQUEST type chosen in setSoundWithPermission and pendingType the
		// playlist position; an empty result array, as when the request is interrupted, or a
		// denial does nothing.
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingType, RINGTONE_TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_SOUND_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingType, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;

			case SET_ALARM_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingType, RINGTONE_TYPE_ALARM_SOUND);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending values are cleared for every code, including those passed to super.
		pendingRequest = -1;
		pendingType = -1;
	}


	/**
	 * Hook method called when a context menu item is selected.
	 * @param item The menu item that was selected.
	 * @return true if the item belongs to a known group
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position given in onCreateContextMenu; -1 falls through to
		// super.
		int position = item.getItemId();
		int contextMenuGroup = item.getGroupId();

		if (position != -1)
		{
			switch (contextMenuGroup)
			{
				case MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							boolean isHtml = trackItem.type.isLiveStream();
							// trackForInfo has to be set before showDialog, because
							// onPrepareDialog reads it to start the fetch.
							trackForInfo = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case MENU_GROUP_RINGTONE:
					if (ringtoneAllowed)
					{
						// The write-settings grant is checked first and the storage permission
						// second; either one may hold the request until the user answers.
						if (canWriteSettings())
						{
							setSoundWithPermission(SET_RINGTONE_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
						}
					}
					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(SET_ALARM_REQUEST, position);
						}
						else
						{
							requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
						}
					}
					break;

				case MENU_GROUP_SHARE:
				{
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null)
							{
								// Share the selected track's info
								String currentTitle = formatNowPlaying(currentItem);
								if (currentTitle.length() == 0)
								{
									currentTitle = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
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
					break;
				}

				// Both play and go-to-play start the selected track through playTrackAt.
				case MENU_GROUP_PLAY:
				case MENU_GROUP_GOTO_PLAY:
					// Play the selected file
					playTrackAt(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE:
				{
					// Pause the selected file if it's the current file
					if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
					{
						// Pause acts only when the selected row is the service's current track of
						// this playlist; other rows are ignored, and stop below follows the same
						// rule.
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case MENU_GROUP_STOP:
				{
					// Stop the selected file if it's the current file
					if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = PLAYER_TYPE_AUDIO;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case MENU_GROUP_RESET:
				{
					// Reset stops the track if it is the one playing here, then sets its stored
					// progress to 0 in the cache service; without a bound cache service a row that
					// is not playing stays unchanged.
					if ((audioService != null) && (playlist != null))
					{
						boolean changed = false;
						// Stop the selected file if it's the current file
						boolean isPlaylistAudio = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlaylistAudio)
						{
							audioService.playerType = PLAYER_TYPE_AUDIO;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUrl(position), 0);
							}

							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD:
				{
					// Download the item from the playlist into the cache
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							// With the cache service bound the download starts directly; otherwise
							// an intent starts the service with the URI and autoplay off.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(trackItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					// Download the item from the playlist into the cache and play it afterwards
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							// PendingIntent given to the AudioCacheService to start playback when the download completes
							int autoPlayRequestCode = RequestCodes.next();
							Playlist playlistForService = playlist;
							String trackTitleForService = trackItem.title;
							Intent autoPlayBaseIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
							autoPlayBaseIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
							autoPlayBaseIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
							if (playlistForService != null)
							{
								autoPlayBaseIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlistForService.id);
							}
							autoPlayBaseIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93430_PlaylistManager.getActionPrefix());
							if ((trackTitleForService != null) && !trackTitleForService.isEmpty())
							{
								autoPlayBaseIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitleForService);
							}
							Intent loadIntent = Radio93430_PlaylistManager.createLoadIntent(this, "Radio93430_playlist.json");
							autoPlayBaseIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayBaseIntent, 0);
							if (autoPlayIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(trackItem.uri, false, true, autoPlayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case MENU_GROUP_DELETE:
				{
					// Delete the cached item and the corresponding file
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							// Deletion goes through the bound cache service, or through a DELETE
							// intent when it is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(trackItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			// Every known group reports handled, even when its feature flag or a missing playlist
			// made it do nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;

		boolean selected = false;
		switch (item.getItemId())
		{
			case R.id.share:
				String currentTitle = "";
				// Share text prefers the service's now-playing text unless it is the no_track
				// string, adding the URI of a remote item; without a service track it formats the
				// playlist's current item, and with nothing at all it names the accent color.
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						currentTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (currentTitle.length() > 0)
						{
							currentTitle += " ";
						}
						currentTitle += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						currentTitle = formatNowPlaying(currentItem);
					}
				}

				if (currentTitle.length() == 0)
				{
					currentTitle = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
				startActivity(intent);
				selected = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				selected = true;
				break;

			case R.id.goto_current_track:
				// This entry only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				selected = true;
				break;

			case R.id.refresh:
				// The scroll position and state are saved before expanding, so refreshPlaylistView
				// can restore the scroll when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				selected = true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				// Shuffle entries leave selected false, so the base class also receives the item
				// and its result is returned.
				selected = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				selected = false;
				break;

			case R.id.repeat_mode_all:
				// Repeat entries need a playlist; without one they fall through to the base class.
				if (playlist != null)
				{
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					selected = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					selected = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					selected = true;
				}
				break;
		}

		if (!selected)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}


	/**
	 * Plays the track at the specified index in the current playlist, resetting
	 * playlist pointer to this track
	 * @param index the new current track index
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The playlist's pointer moves before the service is told, so its current index
			// matches the requested track.
			playlist.setCurrentIndex(index);
		}

		// Make sure the service starts with the clicked item
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter, or no item at that index, nothing is
		// played.
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_AUDIO;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
				startService(intent);

				// Reset the title view so that it is looked up again when the service reports
				titleView = null;

				// If the service is not bound, the play intent doubles as the bind intent;
				// otherwise the controls are refreshed at once.
				if (!serviceBound)
				{
					// Bind to the service for the playback information
					serviceBinding = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, carrying over the current
	 * track and playback state when the service holds the same playlist
	 * @param newPlaylist the loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// A null service or playlist does nothing.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist no longer matches the one this activity showed, the
				// new playlist may take over only if it is the same list; any other playlist in
				// the service is left alone and the method returns.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when it points at the service's current
					// item; otherwise that item is looked up in the new playlist, first as an item
					// and then by URI, giving -1 when the service has no current item.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not valid in the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copy the state to the current playlist
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the method did not return above, including when the service had no
			// playlist, so the service ends up holding the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_AUDIO;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Only positions inside the playlist get a menu; each entry's id is the position, read
		// back in onContextItemSelected.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone additionally needs a phone service.
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another playlist never changes this screen.
			if (!isPlaylistActive())
			{
				return;
			}
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise,
				// including for a missing extra.
				String playbackStateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackStateName))
				{
					// Preparing shows the new title and the pause button at once and resets the
					// time, before any position is known.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if ((progressBlinker != null) && (timeView != null))
						{
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Playing resynchronises the controls, which also starts position polling.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);

						if ((progressBlinker != null) && (timeView != null))
						{
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blink; the polling chain ends by itself because it only
					// reschedules while playing.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					// Stopped resets seek bar and time and blanks the title unless it already
					// shows the no_track text; the seek bar is looked up here if it is missing.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if ((progressBlinker != null) && (timeView != null))
						{
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their indicators follow the service.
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
					// A missing extra reads as position 0.
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newStatusText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While stopped, non-empty text is blanked unless the
				// title already shows no_track. Example: a stop while a track title is shown gives
				// an empty title.
				if ((newStatusText == null) || (newStatusText.length() == 0))
				{
					newStatusText = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						newStatusText = "";
					}
				}
				setTrackTitle(newStatusText);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// playLater is decided before the playlist is replaced, and is true when the service
			// has no playlist or holds this activity's previous one.
			if ("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playLater = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				RepeatMode loadedRepeat = RepeatMode.OFF;
				ShuffleMode loadedShuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio93430_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Repeat starts OFF and shuffle comes from the saved preference, whatever the
					// loaded file held.
					playlist.repeatMode = loadedRepeat;
					playlist.shuffleMode = loadedShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The adopted playlist is saved back right after being shown.
					savePlaylist();
					if (playLater)
					{
						// playLater hands the new playlist to the service even when
						// syncServicePlaylist returned early.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
					syncPlaybackUi();
					if ((audioService != null) && isPlaylistActive())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as PLAYLIST_LOADED without saving, and the refresh spinner stops
				// whether or not a playlist came back.
				boolean playLater = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				RepeatMode loadedRepeat = RepeatMode.OFF;
				ShuffleMode loadedShuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio93430_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeat;
					playlist.shuffleMode = loadedShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playLater)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_AUDIO;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93430.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error stops the spinner, while load and save errors are ignored.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
