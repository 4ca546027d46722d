/*
 * Shows a list of radio tracks built from string-array resources and plays them through a bound
 * AudioService, mirroring the service's state in a control bar with title, elapsed time, seek bar
 * and play, pause and stop buttons. The playlist is either built at once from resources or, when
 * expandable, loaded, expanded and saved in the background by Radio93443_PlaylistManager, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * service-driven UI updates happen only between the two. Long-pressing a row opens a context menu
 * for track info, sharing, or setting the track as a ringtone, notification or alarm sound once
 * the needed permissions are granted.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * Serves as its own click listener for the control buttons and as the list adapter's item-click
 * and context-menu listener, which is why refreshAdapter passes this for both listener arguments
 * when it builds the adapter.
 */
public class Radio93443 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it, with the key
	 * "material", whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// background color of the music controls
	private int toolbarColor;

	// text currently shown as the track title
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and set to null in onDestroy; it stays null
	 * until the first bind completes, so most uses check it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set true when the cache service connects and false on disconnect or in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so each start registers it exactly once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * onStop cancels this task if it is set and drops the reference.
	 */
	private Radio93443.CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the info dialog's scroll view, saved with the instance state and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the values shown by the info dialog (id 2); setTrackInfo and
	 * TrackInfoCallbackImpl fill them, and they round-trip through the saved instance state so the
	 * dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up while the progress dialog (id 3) shows; onPrepareDialog
	 * reads it to choose the lookup, and onSaveInstanceState stores it so the lookup can restart
	 * after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info lookup; canceled when the progress dialog is canceled or the activity is
	 * destroyed, and cleared when a result is shown.
	 */
	TrackInfoTask activeTask;
	/**
	 * volatile so a value written by the metadata listener on another thread is visible to the
	 * main thread; a live stream whose URI equals it skips the metadata request.
	 */
	volatile String lastFailedUrl;

	// indicator that shows whether or not the playlist is expandable
	private boolean playlistExpandable;

	// whether the first track should be played once the service is bound
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Present only when the refresh action is in the menu; while it is null, startRefreshAnimation
	 * records progressPending instead and onCreateOptionsMenu replays that request once the item
	 * exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * While false, onPrepareDialog leaves the info dialog unfilled; while true at creation, the
	 * saved playlist is loaded with a zero age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the list; onServiceConnected may replace it with the service's own
	 * instance when both are the same list, so both sides then share one object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession serviceState;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means not resolved yet; onCreate fills it with the theme's accent color, whose name is
	 * the share text fallback.
	 */
	int themeColor = -1;

	// flag indicating which menu item was selected when permissions were disabled and
	// needed to be enabled
	private int pendingPermissionType = -1;

	// index of the track for which sound was being set when permissions were disabled
	// and needed to be enabled
	private int pendingTrackIndex = -1;

	// current playback mode
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * A single Toast is created lazily and reused, so each message updates the same toast.
	 */
	private Toast toast = null;

	// toolbar color that is currently set
	private int currentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBindRequested keeps onStart from binding a second time while a bind is already under
	 * way; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * The three sound flags start false, so onCreateContextMenu leaves out those entries unless
	 * they are set; share starts true.
	 */
	private boolean ringtoneSupported = false;
	private boolean notificationSupported = false;
	private boolean alarmSupported = false;
	private boolean shareSupported = true;
	private boolean showShareAction = true;

	// whether the time text is shown on the next blink
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the main
	 * thread even when posted from a task callback.
	 */
	private final Handler handler = new Handler();

	// the last rotation that was detected
	private int lastRotation = -1;

	// the track to start at once the service is bound
	private int autoPlayTrack = -1;

	// connection used to bind to the audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs after bindService succeeds. The binder is expected to be a ServiceBinder holding a
		// reference to the service, and that reference may already be empty, so audioService can
		// be null below.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to ServiceBinder and its weak-style reference read once;
			// everything below works from that value.
			ServiceBinder msgr = (ServiceBinder) service;
			audioService = (AudioService) msgr.serviceRef.get();
			serviceBound = true;

			// sync up our status display with the service
			refreshPlayerUi();

			// A paused service that holds this playlist restarts the blinking time that onStop
			// turned off.
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// If the service already has a non-empty list, it is adopted only when isSameAs
				// matches; a non-matching list in the service is left untouched here.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					// After adopting, the activity, the service and the adapter all point at the
					// same object, so index changes made by the service show up in the list.
					if (playlist.isSameAs(serviceList))
					{
						// sync up the local copy with the service's copy
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// the service was started without a playlist, so send it
					audioService.setPlaylist(playlist);
					// The service had no list or an empty one, so the activity's list is handed
					// over.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Autoplay only takes over a stopped service, or a paused one that holds a different
				// playlist, as in the list refresh.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||. Example: a service paused on this same list gives
				// canAutoPlay false, so a paused session is not restarted; paused on another
				// screen's list or stopped gives true.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSame;

				// see if we have an autoplay track
				if (autoPlayTrack >= 0)
				{
					// An explicit track from the launching intent wins over plain autoplay of
					// track 0.
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					// Both autoplay flags clear whether or not playback started, so a later rebind
					// never autoplays again.
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	// connection used to bind to the audio cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder msgr = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) msgr.serviceRef.get();
			cacheBound = true;

			// The cache file is selected before mergeAndDelete is called with this activity's own
			// cache file name; both run on every bind.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93443_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// serviceState is dropped together with the cache binding.
			serviceState = null;
		}
	};

	// blinks the time text while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// blinkVisible is applied and then flipped, so successive ticks alternate VISIBLE
				// and INVISIBLE; stopBlinking forces VISIBLE afterwards so the text is not left
				// hidden on an off tick.
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updater that handles updating the seekbar and time text while the audio is playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run reads the position once, shows it, and reposts itself after 1000 ms only
			// while the service reports playing, so the chain ends by itself on pause or stop.
			String time;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// -1 means the service has no position; the bar still receives -1, which
					// ProgressBar clamps to its minimum, and the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = formatTime(position);
					}
					else
					{
						seekBar.setProgress(position);
						time = "0:00";
					}

					setTimeText(time);

					// if we're still playing, reschedule
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar only the text is updated and the next tick is posted on
					// the time view instead.
					int position = audioService.getPosition();
					if (position != -1)
					{
						time = formatTime(position);
					}
					else
					{
						time = "0:00";
					}
					setTimeText(time);

					// if we're still playing, reschedule
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// returns a string with text describing the track along with its artist, album and year
	// (if they are available).
	private String getAppTrackText(AudioItem item)
	{
		// Builds "title (artist, album, year)", leaving out empty parts and the parentheses when
		// all three are empty; the result is wrapped in the listening_to string. Example: title
		// "News", no artist, album "A", year "1999" goes to the album branch and gives "News (A,
		// 1999)". With no title the URI alone is used; with neither, listening_to gets an empty
		// string.
		String text = "";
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
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				// The title is non-empty here, so a remote item becomes "title uri" with one
				// space.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	// checks for the WRITE_EXTERNAL_STORAGE permission, prompting if needed, then calls the
	// method to set the sound as a ringtone, notification or alarm
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		// The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code,
		// so onRequestPermissionsResult maps the same numbers back to a sound type. The pending
		// fields are stored before any prompt so that callback can find the track index.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for an explanation first, a confirm dialog runs; OK requests
			// the permission with pendingPermissionType as the code, while cancel, any other
			// button or dismissing clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									return;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio93443.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
									return;

								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}

			// No explanation needed, so the request goes straight out; the result arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// Permission already granted: the type maps to the RingtoneManager constant and the
		// pending state is cleared below.
		switch (type)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	// tells the playlist manager to load the saved playlist
	private void loadPlaylist(long maxExpirationMilliseconds)
	{
		// The manager is told which file to read and the maximum age in milliseconds it may
		// accept; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
		Intent loadPlaylistIntent = new Intent("com.pridetia.britishradio.Radio93443.PlaylistManager.action.LOAD", null, this, Radio93443_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93443_playlist.json");
		loadPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpirationMilliseconds);
		startService(loadPlaylistIntent);
	}

	// displays track information
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The lookup state clears at once, but the dialog work is posted to the handler so this
		// can be called from a task callback; removing dialog 3 before showing dialog 2 swaps the
		// spinner for the info page and resets its scroll to the top.
		activeTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	// switches the playlist mode and shows a toast with the given message
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// The local and service playlists may be different objects, so both get the mode; it is
		// then saved as PLAYLIST_MODE, which getPlaylistMode reads first. commit writes
		// synchronously, so the value is on disk before the toast appears.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAppPreferences();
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
		{
			showToast(message);
		}
	}

	// switches the repeat mode and shows a toast with the given message
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told through setRepeatMode rather than a field write, the local list gets
		// the field, and the choice is saved as REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAppPreferences();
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
		{
			showToast(message);
		}
	}

	// fills in the track info fields from the item and its stream metadata
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// ShoutcastInfo.empty() is compared by reference, so only that instance counts as no data.
		// With data, the title gains the stream's song title after a blank line, and five status
		// lines are built: online state, current and unique listeners, peak, maximum and bitrate.
		// Artist, album and year are always reset to empty here; TrackInfoCallbackImpl fills them
		// after calling this.
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// shows a yes/no dialog
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by its which argument;
		// dismissing with back or an outside touch goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	// shows either the play or the pause button
	private void updatePlaybackButtons(boolean playing)
	{
		// Pause shows only when the service is playing this activity's list; otherwise play shows,
		// so playback started from another screen leaves play visible here. The buttons are looked
		// up lazily if onCreate did not find them.
		boolean showPause = playing && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	// determines whether the cached file at the given path exists
	private boolean isCachedFilePresent(String path)
	{
		// False when the cache service is unbound or the path is null or empty; otherwise asks the
		// cache service for the file path and checks the file on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	// determines whether or not the given URL differs from the last failed one
	private boolean isNewFailedUrl(String url)
	{
		// Returns false for null, so a stream with no URI is treated like one that already failed
		// and skips the metadata request.
		return url != null && !url.equals(lastFailedUrl);
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	// initiates requesting of the WRITE_SETTINGS permission
	private void requestSettingsPermission(int type, int trackIndex)
	{
		// WRITE_SETTINGS is a special permission that cannot be granted by a runtime dialog, so OK
		// opens the system settings page for this app's package with request code 50;
		// onActivityResult checks canWriteSettings again and then continues with the stored type
		// and index.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							return;

						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.pridetia.britishradio"));
							startActivityForResult(intent, 50);
							return;
						}

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// hands the given playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping its current track. If the service's list
		// neither matches the activity's list nor isSameAs newPlaylist, it returns without handing
		// over. Otherwise the playback state is copied so the new list reports what the service is
		// doing.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();

				if (!oldPlaylist.matches((Object) playlist))
				{
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Example: the old list is at index 4 but the service's current item differs,
					// so the new list is searched by item and then by URI; found at 6, the new
					// index becomes 6. Not found gives -1, which isValidIndex rejects, leaving the
					// index as it was.
					int matchIndex = oldPlaylist.getCurrentIndex();
					if (matchIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(matchIndex), audioService.getCurrentItem()))
					{
						AudioItem trackNew = audioService.getCurrentItem();
						if (trackNew != null)
						{
							matchIndex = newPlaylist.indexOf(trackNew);
							if (matchIndex == -1)
							{
								matchIndex = newPlaylist.indexOfUri(trackNew.uri);
							}
						}
						else
						{
							matchIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(matchIndex))
					{
						newPlaylist.setCurrentIndex(matchIndex);
					}
				}

				// copy over the player state as well
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// shows a toast with the given text
	private void showToast(String text)
	{
		// Null or empty text shows nothing; the shared toast is created on first use.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// applies the given color to the play, pause and stop buttons and the track title and time display
	private void applyToolbarColor(int newColor)
	{
		// if the color is undefined, get the color from the toolbar theme
		if (newColor == -1)
		{
			// -1 asks for the toolbar theme's primary color; if the theme attribute is missing,
			// currentColor keeps its previous value.
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				final Resources.Theme theme = ThemeUtils.obtainTheme(this, themeId);
				newColor = ThemeUtils.getPrimaryColor(theme);
				currentColor = newColor;
			}
		}
		else
		{
			// if we're given a color, use it
			currentColor = newColor;
		}

		// The accent derived from the same theme is kept only in secondaryColor; play, pause,
		// stop, title and time all get currentColor, tinted with SRC_IN so only the icon shapes
		// take the color.
		secondaryColor = currentColor;
		final int sourceThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (sourceThemeId != 0)
		{
			final Resources.Theme sourceTheme = ThemeUtils.obtainTheme(this, sourceThemeId);
			secondaryColor = ThemeUtils.getAccentColor(sourceTheme, currentColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(currentColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(currentColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// sets the track as a ringtone, notification or alarm sound; assumes the needed
	// permissions have been granted
	private void setAsSound(int trackIndex, int type)
	{
		// Checks in order: mounted external storage, a playlist, a valid index, not a live stream,
		// and telephony for ringtones; each failure shows its own toast. The copy and registration
		// of the sound happen in SetRingtoneService, which reports back by local broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// a ringtone can't be set without telephony
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent msg = new Intent(this, SetRingtoneService.class);
					msg.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
					msg.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					msg.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(msg);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	// updates the time indicator
	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	// plays the track at the given index
	private void playTrackAt(int trackIndex)
	{
		// Sets the index locally, hands the list to the service and sends a play intent with the
		// index through startService, so the service is started and not only bound. Nothing
		// happens when the adapter has no item at that index or the service is null.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			// let the service use the same playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing the cached title view makes refreshPlayerUi, which sets the title only when
			// this is null, write the new track's text.
			trackTitleView = null;

			// if the service isn't bound, bind it first
			if (!serviceBound)
			{
				// Not bound yet: the same intent is used to bind, and onServiceConnected runs
				// refreshPlayerUi once the binder arrives.
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	// sets the track title, checking to see if the control is available
	private void setTrackTitle(String info)
	{
		// save the status text
		statusText = info;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(info);
		}
	}

	// returns the name of the given sound type
	private String getSoundTypeName(int soundType)
	{
		// Only the three RingtoneManager constants are valid; any other value throws
		// IllegalArgumentException.
		int resId;
		switch (soundType)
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	// expands the playlist from the string-array resources
	private void expandPlaylist()
	{
		// A playlist built from the path and modes alone is published to the manager's static slot
		// first; the intent then carries the resource ids for files, titles, descriptions and
		// types so the manager fills and saves it in the background. The answer comes back as
		// PLAYLIST_EXPANDED or ERROR, and the receiver stops the spinner started here. Repeat is
		// always OFF on a fresh expansion.
		Intent playlistIntent = new Intent("com.pridetia.britishradio.Radio93443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93443_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93443/radio_playlist_461289_504518_93443";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio93443_PlaylistManager.setCurrentPlaylist(builder.build());

		// reference the typed array resource id's in the intent
		playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93443_track_files);
		playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93443_track_titles);
		playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93443_track_descriptions);
		playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93443_track_types);
		playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93443_playlist.json");
		playlistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// now that we've fired off the playlist expansion, start the animation
		startRefreshAnimation();
	}

	// refreshes the adapter with the playlist data
	private void refreshAdapter()
	{
		// Creates the adapter once and later only swaps its list, restores the scroll row saved by
		// saveListState, then applies the same autoplay rule as onServiceConnected, since
		// whichever of the bind and the list's arrival happens last has to start playback.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93443));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Without pending autoplay nothing else is done and the flag stays as it is.
					return;
				}

				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame)
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// returns the user's preferences
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * SEQUENTIAL is the last fallback, used only with no saved value, no playlist and no service;
	 * a saved name that matches no enum constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The saved mode comes first, then the playlist's or the service's.
		SharedPreferences preferences = getAppPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

	// saves the list position and the player state
	private void saveListState()
	{
		// Writes to the activity's own preferences, a different file from getAppPreferences. -1
		// from findFirstCompletelyVisibleItemPosition, when no row is fully visible, becomes 0;
		// nothing is saved when the layout manager is null.
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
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

	// determines whether the service is playing this activity's playlist
	private boolean isPlaylistActive()
	{
		// Most UI updates are gated on this, so events from a service playing another screen's
		// list are ignored here.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The time is forced visible after stopping so it is not left hidden on an off tick.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && timeCurrentView != null)
		{
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 WRITE_SETTINGS is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// starts the refresh animation, or remembers to start it once the menu item exists
	private void startRefreshAnimation()
	{
		// progressPending is saved with the instance state, so a spin requested before recreation
		// is replayed by onCreateOptionsMenu.
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressPending = pending;
	}

	private void resetProgress()
	{
		// The seek bar is looked up again because onStop drops the cached reference.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears progressPending even when there was no menu item to collapse.
		progressPending = false;
	}

	// syncs the title, time and buttons with the service
	private void refreshPlayerUi()
	{
		// Does nothing unless the service is bound and holds this list. With a current track it
		// sets the title, only when the title view is not cached yet, shows the position, and
		// restarts the one-second progress chain; without one the time reads 0:00.
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// a pending update is removed first, so only one chain of updates runs
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlaybackButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The list travels through the manager's static current-playlist slot, not the intent, so
		// setCurrentPlaylist must run before startService.
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93443.PlaylistManager.action.SAVE", null, this, Radio93443_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93443_playlist.json");
		Radio93443_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * Negative indexes from the adapter are ignored; otherwise the tapped row starts playing.
	 */
	@Override
	public final void onItemClick(int itemIndex)
	{
		if (itemIndex < 0)
		{
			return;
		}

		playTrackAt(itemIndex);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Group ids encode the action and item ids carry the row index, which
		// onContextItemSelected reads back. Example: long-pressing row 5 with alarm support adds
		// group 3, id 5. The track info entry (group 6) appears only when the item is non-null.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneSupported && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSupported)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSupported)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareSupported)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93443_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent counts as reachable per the shared checker, asked with this activity and the
		// key "material".
		ParentChecker checker = parentChecker;
		return checker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 returns from the write-settings page; if the permission is now granted and a
		// request is pending, it re-enters setRingtoneWithPermission, which may then ask for
		// storage access.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// if we have the ringtone index, try to set that ringtone
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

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
		if (view == null)
		{
			return;
		}

		// Play sends the local list's current index (0 with no list) to the service; prev and next
		// go to the service only when it plays this list, otherwise they move the local index and
		// redraw the rows.
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}

				playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			return;
		}

		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			return;
		}

		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return;
		}

		if (id == R.id.prev)
		{
			// if the service plays this playlist, let it handle the request. otherwise
			// use the playlist directly
			if (isPlaylistActive())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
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

			return;
		}

		if (id == R.id.next)
		{
			// if the service plays this playlist, let it handle the request. otherwise
			// use the playlist directly
			if (isPlaylistActive())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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

			return;
		}

		if (id == R.id.indicator_shuffle)
		{
			// when the indicator is clicked, set to the opposite value and show a toast
			Playlist.ShuffleMode mode = getPlaylistMode();

			// getPlaylistMode reads the saved preference first, so the toggle flips what was last
			// stored rather than only the in-memory field.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist it starts from OFF,
			// and setRepeatMode still saves the choice.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode)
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index and the group id the action; id -1 goes to the superclass
		// untouched.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 only stores the track and shows progress dialog 3; onPrepareDialog then starts
		// the lookup for pendingTrack.
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem trackInfoItem = playlist.getItem(trackIndex);
				if (trackInfoItem != null)
				{
					trackInfoItem.type.isLiveStream();
					pendingTrack = trackInfoItem;

					// show the progress dialog
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Each sound type needs WRITE_SETTINGS first; only once it is held does
			// setRingtoneWithPermission check storage access. Unsupported types are consumed
			// without action.
			case 1:
				if (ringtoneSupported)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, trackIndex);
					}
					else
					{
						requestSettingsPermission(1, trackIndex);
					}
				}
				return true;

			case 2:
				if (notificationSupported)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, trackIndex);
					}
					else
					{
						requestSettingsPermission(2, trackIndex);
					}
				}
				return true;

			case 3:
				if (alarmSupported)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, trackIndex);
					}
					else
					{
						requestSettingsPermission(3, trackIndex);
					}
				}
				return true;

			// The share text comes from getAppTrackText, with the theme color name as a fallback;
			// a missing list or item shows a toast and sends nothing.
			case 4:
				if (shareSupported)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null)
						{
							String track = getAppTrackText(shareItem);
							String text = track.length() == 0
								? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : track;

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
						return true;
					}
				}
				return true;

			// Group 11 downloads the track and plays it afterwards. It builds a play PendingIntent
			// carrying the index, player type, playlist id, the manager's action prefix, the title
			// and a second PendingIntent that runs the manager's load intent for the saved list
			// file. Each PendingIntent gets its own code from RequestCodes.next().
			case 11:
				// download the track and play it afterwards
				if (playlist != null)
				{
					AudioItem cacheTrack = playlist.getItem(trackIndex);
					if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = cacheTrack.title;

						Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93443_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
						}

						Intent loadIntent = Radio93443_PlaylistManager.createLoadIntent(this, "Radio93443_playlist.json");
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service gets the call directly; otherwise a DOWNLOAD
							// intent starts the cache service with the same autoplay intent. Both
							// paths break to the lines after the switch.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(cacheTrack.uri, false, true, playPendingIntent);
								break;
							}

							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", cacheTrack.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
							break;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			// Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent;
			// live streams and items that are not downloadable are skipped.
			case 12:
				// download the track
				if (playlist != null)
				{
					AudioItem cacheTrack = playlist.getItem(trackIndex);
					if (cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(cacheTrack.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", cacheTrack.uri);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			case 13:
				// Canceling needs the bound cache service; there is no intent fallback as for
				// download and delete.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cacheTrack = playlist.getItem(trackIndex);
					if (cacheTrack != null)
					{
						audioCacheService.cancelDownload(cacheTrack.uri);
						return true;
					}
				}
				return true;

			// Groups 14 and 15 both play the row and fall through to the lines after the switch.
			case 14:
			case 15:
				playTrackAt(trackIndex);
				break;

			case 16:
				// pause the track if it's the active one
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;

			case 17:
				// stop the track if it's the active one
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;

			case 18:
				// Group 18 resets the saved progress of the row to 0, stopping playback first when
				// it is the service's current track; the rows redraw only if something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;

			case 19:
				// delete the cached copy of the track
				if (playlist != null)
				{
					AudioItem cacheTrack = playlist.getItem(trackIndex);
					if (cacheTrack != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(cacheTrack.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", cacheTrack.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached only from the cases that break out of the switch: 11, 14 and 15.
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Stored before anything else because onStart uses it to register the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93443_activity_title);

		// the media controls are inflated from a view stub
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The control bar is inflated from the stub before the buttons are looked up, or
			// findViewById would not find them; setInflatedId(View.NO_ID) lets the inflated root
			// keep its own id.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedControls = viewStub.inflate();

			if (inflatedControls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler and its layout manager are set up before any path below can call
		// refreshAdapter.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeColors.getAccentColor(this);
		}

		// whether the track info dialog was showing or being prepared
		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// A saved pendingTrack means a lookup was cut off by recreation; restoringTrackInfo
			// then keeps the playlist load from accepting an aged file.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null)
			{
				restoringTrackInfo = true;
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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// a launch from a notification never autoplays
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Only a fresh creation reads the autoplay track, so rotating does not start it again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// Autoplay of track 0 is armed only on a fresh creation not opened from a notification;
		// the bind callback or refreshAdapter consumes it.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// With the manager idle, an expandable list starts a load, and PLAYLIST_NOT_LOADED later
		// triggers an expansion; otherwise the list is built at once from resources. With the
		// manager busy, its pending broadcast delivers the list, so only the flags and the spinner
		// are set up here.
		if (!Radio93443_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93443_track_types, R.array.Radio93443_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// load the saved playlist, accepting one up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93443/radio_playlist_461289_504518_93443";
				builder = builder.withResources(this, R.array.Radio93443_track_files, R.array.Radio93443_track_titles, R.array.Radio93443_track_descriptions, R.array.Radio93443_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				// refresh the adapter with playlist data
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Chained assignment: both flags get the same result of isExpandable.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93443_track_types, R.array.Radio93443_track_files);
			}

			if (Radio93443_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// force the hardware volume controls to affect the stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// attach ads
		AdManager.loadContentAd(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));

		// update the last-known rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// color the controls with the default
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info page and dialog 3 the progress spinner; the info view is kept
		// in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields and
		// scroll view.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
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

			case 3:
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Canceling acts only while a lookup runs; removeDialog discards the instance,
					// so the next showDialog(3) builds a fresh one and onPrepareDialog starts a
					// new lookup.
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// if the task is still running, stop it
						if (activeTask != null)
						{
							activeTask.cancel(true);
							activeTask = null;

							pendingTrack = null;

							removeDialog(3);
						}
					}
				});
				return progressDlg;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInf = getMenuInflater();
		menuInf.inflate(R.menu.radio_list_options_menu, menu);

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

		// The refresh item is kept only for an expandable list; grabbing it here lets a spin
		// requested before the menu existed start now.
		if (needRefreshAction)
		{
			// grab a reference and if we have a pending spin request, get on with it
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInf, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// attach ads
		AdManager.loadContentAd(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onDestroy()
	{
		// shut down the task if it's running
		if (activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}

		pendingTrack = null;

		// clear the service reference
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;

		switch (id)
		{
			case R.id.share:
			{
				// The share text is listening_to with the service's now-playing text (skipped when
				// it equals no_track) plus the URI for a remote item; failing that, the list's
				// current item; failing that, the theme color name.
				String trackTitle = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, nowPlaying);
					}

					// add the URL (if we have one)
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
					trackTitle = getAppTrackText(playlist.getCurrentItem());
				}

				// if we don't have a title to send, send the theme name
				String shareText = trackTitle.length() == 0
					? getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor)) : trackTitle;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll row is saved first so refreshAdapter reopens the rebuilt list at the
				// same row.
				saveListState();

				// start the playlist expansion
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass also receives them and its
			// answer is returned.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat items are handled only when a list exists; without one the superclass
				// gets them.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and player state are saved on every pause, so refreshAdapter can
		// restore the row later.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, including after recreation, so it both fills dialog 2 and
		// starts the lookup for dialog 3.
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Nothing is filled unless the dialog is meant to show and its view was inflated by
			// onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			// populate the dialog
			final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String title;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					title = trackInfoTitle;
				}
				else
				{
					title = getString(R.string.track_has_no_title);
				}

				titleText.setText(title);
			}

			// Each of the five sections below hides its heading, divider and text when its value
			// is null or empty and shows them otherwise.
			View heading;
			View line;
			TextView itemText;

			// artist
			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			itemText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (itemText != null)
				{
					itemText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (itemText != null)
				{
					itemText.setText(trackInfoArtist);
					itemText.setVisibility(View.VISIBLE);
				}
			}

			// album
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			itemText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (itemText != null)
				{
					itemText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (itemText != null)
				{
					itemText.setText(trackInfoAlbum);
					itemText.setVisibility(View.VISIBLE);
				}
			}

			// year
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			itemText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (itemText != null)
				{
					itemText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (itemText != null)
				{
					itemText.setText(trackInfoYear);
					itemText.setVisibility(View.VISIBLE);
				}
			}

			// shoutcast
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			itemText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (itemText != null)
				{
					itemText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (itemText != null)
				{
					itemText.setText(trackInfoShoutcast);
					itemText.setVisibility(View.VISIBLE);
				}
			}

			// description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			itemText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (itemText != null)
				{
					itemText.setVisibility(View.GONE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (itemText != null)
				{
					itemText.setText(trackInfoDescription);
					itemText.setVisibility(View.VISIBLE);

					// scroll back to where the dialog was when the user last saw it
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after layout; before layout the scroll
						// view has no content height to scroll within.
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
			// Three routes: no track gives a toast; a live stream requests stream metadata unless
			// its URI failed before; anything else reads tags from an asset file descriptor or
			// from the URI.
			final AudioItem progressTrack = pendingTrack;
			if (progressTrack == null)
			{
				if (handler != null)
				{
					handler.post(new TrackInfoMissingRunnable(this));
				}
			}
			else if (progressTrack.type.isLiveStream())
			{
				// skip the metadata request for an address that already failed
				if (isNewFailedUrl(progressTrack.uri))
				{
					pendingTrack = progressTrack;

					ShoutcastResultListener listener = new ShoutcastResultListener(this, progressTrack);
					final StreamMetadataTask streamTask = new StreamMetadataTask(listener);
					activeTask = streamTask;

					streamTask.execute(new String[]{progressTrack.uri});
				}
				else
				{
					// show the track info page without shoutcast information
					showTrackInfo(progressTrack, ShoutcastInfo.empty());
				}
			}
			else
			{
				pendingTrack = progressTrack;

				TrackInfoCallbackImpl resultListener = new TrackInfoCallbackImpl(this, progressTrack);

				// get the info using the method specific to the source type
				if (progressTrack.isAsset())
				{
					final AssetInfoTask assetTask = new AssetInfoTask(resultListener);
					activeTask = assetTask;

					try
					{
						String url = progressTrack.uri;
						String dir = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the URI alone.
						String path = dir != null && !"".equals(dir) ? dir + "/" + url : url;
						// openFd throws IOException when the asset is missing or cannot be opened
						// as a file descriptor, such as a compressed asset.
						AssetFileDescriptor assetFd = getAssets().openFd(path);
						assetTask.execute(new AssetFileDescriptor[]{assetFd});
					}
					catch (IOException ex)
					{
						ex.printStackTrace();

						activeTask = null;
						pendingTrack = null;

						if (handler != null)
						{
							// The lookup state is already cleared, so the posted runnable just
							// shows the item's own info.
							handler.post(new AssetFailureRunnable(this, progressTrack));
						}
					}
				}
				else
				{
					final StreamInfoTask streamTask = new StreamInfoTask(resultListener);
					activeTask = streamTask;

					streamTask.execute(new String[]{progressTrack.uri});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 were set from the sound type in setRingtoneWithPermission; a denial
		// does nothing beyond clearing the pending state.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including ones passed to the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists react: an EXPANDED status runs a fresh expansion and a SAVED one
		// loads the file if under a day old; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// see if we need to load or expand the playlist
			PlaylistStatus status = Radio93443_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				// load a saved playlist up to a day old
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that a configuration change is under way; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys must match those read in onCreate. The scroll offset is written only while the info
		// dialog shows; otherwise onCreate reads the default 0.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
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

	@Override
	protected void onStart()
	{
		// playbackSource is read again on every start.
		super.onStart();

		// get the current playback mode
		playbackSource = PodcastPreferences.getPlayerType(this);

		// bind to the playback service
		if (!serviceBound && !serviceBindRequested)
		{
			// The bind intent carries the START action and player type 3; onServiceConnected does
			// the sync once the binder arrives.
			serviceBindRequested = true;

			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start without a guard, matching the unbind on every
		// stop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// register to receive updates to the state of the audio service
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// register to receive "set ringtone" events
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

		// register to receive playlist events
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// get the current service state
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		// Runs before unbinding and unregistering, so a save started here still posts its
		// broadcast after this activity stops listening.
		super.onStop();

		// don't save while the playlist is being saved or expanded
		if (playlistExpandable && !Radio93443_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// stop the cache sync task if running
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the audio playback service
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// The updates restart through refreshPlayerUi in onStart, and a paused blink in
		// onServiceConnected after the next bind.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();

		// Cached views are dropped so the next start looks them up again; a null title view also
		// makes refreshPlayerUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// apply it to the music controls
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(secondaryColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The ringtone service reports RINGTONE_SET or ERROR; the action is compared but no UI
			// change follows for either.
			String eventType = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(eventType))
			{
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(eventType);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String eventType = intent.getAction();
			if ("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(eventType))
			{
				// isServiceMatch is computed before playlist is replaced, so it compares the
				// service with the old list; a service with no list also counts as a match.
				boolean isServiceMatch = false;
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					isServiceMatch = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Loaded and expanded lists both arrive through the manager's static slot, not the
				// intent; repeat is reset to OFF and shuffle restored from getPlaylistMode.
				Playlist loadedPlaylist = Radio93443_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					// A loaded list is saved back at once and, if the service is paused on it,
					// restarts the blinking time.
					savePlaylist();

					if (isServiceMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayerUi();

					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(eventType))
			{
				// No saved list, or one too old, falls back to building the list from resources.
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(eventType))
			{
				boolean isServiceMatch = false;
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					isServiceMatch = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio93443_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (isServiceMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no expanded list could be read.
				stopRefreshAnimation();
			}
			else if ("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(eventType))
			{
			}
			else if ("com.pridetia.britishradio.Radio93443.PlaylistManager.broadcast.ERROR".equals(eventType))
			{
				String replyStatus = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (replyStatus != null)
				{
					// valueOf throws on a status name that matches no constant; only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus newStatus = PlaylistStatus.valueOf(replyStatus);
					switch (newStatus)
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
			// Every event is dropped while the service holds another screen's list.
			String eventName = intent.getAction();

			// only events for this activity's playlist are of interest
			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(eventName))
			{
				// The state extra must name a PlaybackState constant, or valueOf throws.
				String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing already shows pause, stops blinking and clears the progress before
					// audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlaybackButtons(true);
						stopBlinking();

						// clear the progress
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlaybackButtons(false);
						stopBlinking();

						// clear the title unless it already shows the no_track text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Playing goes through refreshPlayerUi to restart the one-second progress
					// chain.
					case Playing:
						refreshPlayerUi();
						updatePlaybackButtons(true);
						stopBlinking();
						break;

					case Paused:
						// The progress chain stops by itself because the service no longer reports
						// playing; only the blink starts.
						updatePlaybackButtons(false);

						// blink the time text while paused
						startBlinking();
						break;

					default:
						break;
				}

				// make sure we keep up to date with the now playing item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(eventName))
			{
				if (seekBar != null)
				{
					// The seek position extra defaults to 0 and is shown on the bar, when present,
					// and as text.
					int newPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					setTimeText(formatTime(newPos));
				}
				else
				{
					int newPos = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(newPos));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventName))
			{
				// Empty or missing text becomes the no_track string; while stopped with a real
				// title showing, the title is cleared instead. Example: stopped, title "Song", new
				// text "Song" gives "".
				String statusTextNpt = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				if (statusTextNpt == null || statusTextNpt.length() == 0)
				{
					statusTextNpt = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// stopped, so clear the title
					statusTextNpt = "";
				}

				setTrackTitle(statusTextNpt);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(eventName))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(eventName))
			{
				// A null error message leaves the title unchanged.
				String statusTextError = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (statusTextError != null)
				{
					setTrackTitle(statusTextError);
				}
			}
		}
	}

	/**
	 * Synchronizes the cache state of the playlist's tracks in the background.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground reads this without a check, so it has to be assigned before execute.
		 */
		Radio93443 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist myPlaylistRef = activity.playlist;
			boolean changed = false;

			if (myPlaylistRef != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run and applied to every row.
				boolean keepCachedFileEnabled = CacheSettings.isCacheEnabled();
				boolean autoDeleteEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is the comparison
					// target for isCurrent.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					changed = false;

					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// For a row with a cache entry, a pinned entry is unpinned unless caching
						// is on and its file exists; a DOWNLOADED entry is pinned when its file
						// exists with caching on, else reset to NONE.
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached)
							{
								// unpin items whose file is gone
								if (!(keepCachedFileEnabled && activity.isCachedFilePresent(url)))
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (keepCachedFileEnabled && activity.isCachedFilePresent(url))
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With the auto setting on, QUEUED entries start downloading; PLAYING
							// or STREAMING entries not current in the service's list are set to
							// STOPPED.
							if (autoDeleteEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								&& (!playingCurrentPlaylist || !isCurrent))
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// mirror the service's playback state for the current track
						if (playingCurrentPlaylist && isCurrent)
						{
							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED when paused; in any other state the row is left
							// unchanged.
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}

							activity.audioCacheService.setItemStatus(url, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the pin and NONE updates run; playback states
					// are left as they are.
					int length = activity.playlist.size();
					changed = false;

					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached)
							{
								if (keepCachedFileEnabled && activity.isCachedFilePresent(url))
								{
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (keepCachedFileEnabled && activity.isCachedFilePresent(url))
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			// The boolean is boxed into the Object result that onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws the rows only when the task finished uncanceled and changed at least one
			// entry.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				// refresh the adapter
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Shows a stream's status page values; a stream without a readable page is remembered. */
	static final class ShoutcastResultListener implements StreamMetadataTask.Listener
	{
		final Radio93443 radio;
		final AudioItem item;

		ShoutcastResultListener(Radio93443 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
		{
			// A non-null second value is stored as lastFailedUrl, which onPrepareDialog compares
			// with a stream's URI before requesting its metadata again.
			if (badHtml != null)
			{
				radio.lastFailedUrl = badHtml;
			}
			radio.showTrackInfo(item, info);
		}
	}

	/** Shows the tags read from an asset or a remote file; none read leaves them empty. */
	static final class TrackInfoCallbackImpl implements TrackInfoTask.Listener
	{
		final Radio93443 radio;
		final AudioItem item;

		TrackInfoCallbackImpl(Radio93443 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfoLoaded(AudioItem tags)
		{
			// The lookup state is cleared before the dialogs swap, so a later cancel of dialog 3
			// finds no task to stop.
			radio.activeTask = null;
			radio.pendingTrack = null;
			radio.removeDialog(3);
			// setTrackInfo with null info empties artist, album and year, so the tags are applied
			// after it.
			radio.setTrackInfo(item, null);
			if (tags != null)
			{
				radio.trackInfoArtist = tags.artist;
				radio.trackInfoAlbum = tags.album;
				radio.trackInfoYear = tags.year;
			}
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	/** Shows the item's own info when its asset cannot be opened. */
	static final class AssetFailureRunnable implements Runnable
	{
		final Radio93443 radio;
		final AudioItem item;

		AssetFailureRunnable(Radio93443 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run()
		{
			// The same steps as the success path, without tags; the catch block has already
			// cleared activeTask and pendingTrack.
			radio.removeDialog(3);
			radio.setTrackInfo(item, null);
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}

	/** Closes the progress dialog when there is no track to look up. */
	static final class TrackInfoMissingRunnable implements Runnable
	{
		final Radio93443 radio;

		TrackInfoMissingRunnable(Radio93443 radio)
		{
			this.radio = radio;
		}

		@Override
		public void run()
		{
			// Removing the dialog means the next showDialog(3) builds a fresh spinner and retries
			// the lookup.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.error_no_track_selected, Toast.LENGTH_LONG).show();
		}
	}
}
