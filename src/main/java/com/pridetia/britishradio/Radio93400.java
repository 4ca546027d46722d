/*
 * Shows a playlist of radio and audio tracks in a list, drives playback through a bound
 * AudioService, and keeps row states in line with a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio93400_PlaylistManager;
 * that manager's broadcasts, handled by PlaylistManagerReceiver, swap in the new playlist, attach
 * it to the audio service and refresh the list. Control buttons and context-menu entries send
 * start-service intents using the action names the service reports, and AudioServiceReceiver turns
 * the service's broadcasts back into button, title, time and blink updates. Both services and all
 * three receivers are connected in onStart and released in onStop. Track info and ringtone
 * requests are multi-step flows whose progress is kept in fields so they survive dialogs,
 * permission prompts and recreation.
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

import com.pridetia.britishradio.AudioService.PlaybackState;
import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

///////////////////////////////////////////////////////////
// Audio Activity
//
// Lets the user browse and play a list of audio links.
///////////////////////////////////////////////////////////

public class Radio93400 extends AndromoActivity implements
	View.OnClickListener,
	AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener
{
	/**
	 * List of playlist rows; refreshList creates its adapter the first time a playlist is
	 * available and only swaps the playlist on later calls.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand. It decides between loading and building directly in onCreate, and whether onRestart
	 * reloads and onStop saves. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * Control views are looked up lazily where they are used. onStop clears seekBar and
	 * trackTitleView so they are found again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Refresh action item, held only when needRefreshAction is set; while it is null, a progress
	 * request is deferred through progressActive.
	 */
	private MenuItem refreshMenuItem;

	private static boolean enabled = true;
	/**
	 * One checker instance shared by every instance of this activity and used by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Playlist shown by the list. PlaylistManagerReceiver replaces it, and onServiceConnected
	 * replaces it with the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Background task that reconciles row cache states; onStop cancels it and clears the
	 * reference.
	 */
	private CacheSyncTask syncTask;

	private CacheSession cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * refer to the service after onStop has unbound.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true on connection; serviceBinding is raised before each bindService
	 * call so onStart does not bind a second time while a connection is still pending.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	/**
	 * Cache service from cacheServiceConnection; many actions use it directly when present and
	 * fall back to start-service intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Whether the options menu keeps the refresh action; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Pending request to show refresh progress before the menu item exists; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean progressActive;

	// Color theme
	private int toolbarColor;
	/**
	 * Starting text color, kept only when applyToolbarTheme finds neither an icon color nor a
	 * toolbar theme.
	 */
	private int textColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * -1 marks the accent color as not yet resolved; onCreate replaces it from ThemeColors.
	 */
	private int accentColor = -1;

	// Allow user to set ringtones, alarm tones or notification sound.
	private boolean ringtoneAllowed = false;
	/**
	 * Each of these flags controls whether the matching context-menu entry is added and whether
	 * its selection is acted on.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Allow user to share content with other users.
	private boolean shareAllowed = true;

	/**
	 * Replaced in onStart with the preferred player type read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Other literals
	private static final String eventCategory = "Radio";

	/**
	 * Phase of the time-display blink; each blinker tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * onPrepareDialog use it to move dialog changes there.
	 */
	private final Handler handler = new Handler();


	/**
	 * Title reported to analytics, taken from the activity title string.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		int resId = R.string.Radio93400_activity_title;
		String title = getString(resId);
		return title;
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent activities, read from a string array resource.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared parent checker with the "material" check type.
		String checkType = "material";
		boolean reachable = parentChecker.isReachable(this, checkType);
		return reachable;
	}


	///////////////////////////////////////////////////////////
	// List item click
	///////////////////////////////////////////////////////////
	@Override
	public final void onItemClick(int position)
	{
		// A negative position means the adapter could not map the click to a row, so nothing is
		// played.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	///////////////////////////////////////////////////////////
	// List item context menu
	///////////////////////////////////////////////////////////
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position;
		// onContextItemSelected reads both back. For example, a long press on row 5 with sharing
		// allowed adds the share entry as group 4, item 5.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			// Show menu header title and track info action
			menu.setHeaderTitle(item.title);
			// The track info entry is offered only when the row has an item, since the lookup
			// needs its URI and type.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			// Show menu header generic title
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Setting a ringtone is offered only on devices that report telephony; setRingtone repeats
		// that check.
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}


	///////////////////////////////////////////////////////////
	// Dialog methods
	///////////////////////////////////////////////////////////
	final static int DLG_TRACK_INFO = 2;
	/**
	 * Ids of the two managed dialogs: the progress dialog shown while info is fetched, then the
	 * track info dialog.
	 */
	final static int DLG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Only the dialog shells are built here; onPrepareDialog fills them in and, for the
		// progress dialog, starts the lookup each time showDialog is called.
		switch (id)
		{
		case DLG_TRACK_INFO:
		{
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			// Create AlertDialog instance
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder = builder.setIcon(R.drawable.ic_note_dark)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				// Clearing the flag keeps onSaveInstanceState from recording the dialog as open,
				// so a recreated activity does not show it again.
				public void onClick(DialogInterface dialog, int id)
				{
					// User has tapped the button - clear attribute
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// User has cancelled dialog - clear attribute
					showingTrackInfo = false;
				}
			});

			final android.support.v7.app.AlertDialog dialog = builder.create();
			return dialog;
		}

		case DLG_GETTING_TRACK_INFO:
		{
			// Indeterminate progress dialog; cancelling it abandons the pending lookup.
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Cancel outstanding operation
					if (pendingTask != null)
					{
						// Cancelling and clearing the task and item keeps a late result from
						// opening the info dialog and stops onSaveInstanceState from saving the
						// item for a restart; removeDialog discards the dialog so the next
						// showDialog builds it afresh.
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				}
			});

			return dialog;
		}
		}

		return super.onCreateDialog(id);
	}


	///////////////////////////////////////////////////////////
	// Permissions methods
	///////////////////////////////////////////////////////////
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Before API 23 there is no runtime write-settings grant, so the check passes; on later
	 * versions the system decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}


	/**
	 * Records the request code (1 ringtone, 2 notification, 3 alarm) and row, then asks the user.
	 * OK opens the system write-settings screen with request code 50, and onActivityResult resumes
	 * the request from the recorded values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int playlistPosition)
	{
		// Save request code and target environment
		pendingPermissionRequest = requestCode;
		// Despite its name this field holds the playlist position; -1 in either field means no
		// request is pending.
		pendingPermissionType = playlistPosition;

		String message;
		message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case Dialog.BUTTON_POSITIVE:
						// Open the system settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Targets this app's own entry on the system write-settings screen.
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(intent, 50);
						break;
					// Every button other than OK, and any unexpected value, drops the pending
					// request.
					case Dialog.BUTTON_NEUTRAL:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						// Don't apply changes
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						// Don't apply changes
						break;
					}
				}
			};
		// Dismissing with back or a tap outside drops the pending request the same way as Cancel.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					// Don't apply changes
				}
			};

		showConfirmDialog(message, buttonListener, cancelListener);
	}


	///////////////////////////////////////////////////////////
	// Playlist methods
	///////////////////////////////////////////////////////////
	private void expandPlaylist()
	{
		// Start PlaylistManager service to expand playlist
		Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93400.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio93400_PlaylistManager.class);

		// The playlist description travels to the manager through a static setter rather than in
		// the intent, so setCurrentPlaylist must run before startService. The result comes back as
		// a PLAYLIST_EXPANDED broadcast.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93400/radio_playlist_461289_504518_93400";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio93400_PlaylistManager.setCurrentPlaylist(builder.build());

		// Only resource ids are sent; the manager reads the file, title, description and type
		// arrays itself.
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93400_track_files);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93400_track_titles);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93400_track_descriptions);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93400_track_types);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93400_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file, which later load
		// requests read.
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Ensure refresh icon displays
		showRefreshProgress();
	}


	/**
	 * The manager reads the saved JSON and answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand instead. onCreate and onRestart pass
	 * 86400000 ms (24 hours); onCreate passes 0 while a track info dialog is open or its lookup
	 * pending.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		// Start PlaylistManager service to load playlist
		Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93400.PlaylistManager.action.LOAD",
			null, this, Radio93400_PlaylistManager.class);
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93400_playlist.json");
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}


	/**
	 * Hands the current playlist to the manager through the same static used by expandPlaylist
	 * before the save intent starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93400.PlaylistManager.action.SAVE",
			null, this, Radio93400_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93400_playlist.json");
		Radio93400_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}


	/**
	 * True only when the service is bound and holds a playlist that is the same as this one; it
	 * does not check whether anything is playing. Receivers and buttons use it to ignore playback
	 * of other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// Check if we're playing this playlist
		boolean isPlaying = (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()));
		return isPlaying;
	}


	/**
	 * Sets the current index, reads the item from the adapter and, if the service is known, hands
	 * it this playlist and sends a play intent for that index. Nothing is played while the item or
	 * the service is missing.
	 */
	private void playTrack(int playlistPosition)
	{
		// Set target index
		if (playlist != null)
		{
			playlist.setCurrentIndex(playlistPosition);
		}

		// Target track
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(playlistPosition);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// Same player type value set everywhere this activity gives the service a
				// playlist.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// Start audio service
				Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlistPosition);
				startService(playIntent);

				// Dropping the cached title view makes the next updatePlaybackUi look it up again
				// and write the now-playing text.
				trackTitleView = null;

				// Bind to the service if it isn't already bound
				if (!serviceBound)
				{
					// Binding with the play intent means onServiceConnected runs and refreshes the
					// controls; an existing binding only needs the UI refreshed.
					serviceBinding = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////
	// Shared Preferences methods
	///////////////////////////////////////////////////////////
	private SharedPreferences getAudioPreferences()
	{
		// Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity's own getPreferences file used for list scroll state.
		final String prefFilename = "com.pridetia.britishradio.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefFilename, Context.MODE_PRIVATE);
		return prefs;
	}


	///////////////////////////////////////////////////////////
	// Playback control button display methods
	///////////////////////////////////////////////////////////
	private void updatePlaybackUi()
	{
		// Acts only when the service is playing from this playlist. It writes the title if the
		// title view is not cached, shows the position, where -1 means none and shows "0:00", and
		// restarts the one-second progress updates while playing.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Get seek parameters
				int position = audioService.getPosition();

				// Update time field
				if (position != -1)
				{
					String positionString = TimeFormatter.format(position);
					setTimeText(positionString);
				}
				else
				{
					String positionString = "0:00";
					setTimeText(positionString);
				}

				if (audioService.isPlaying())
				{
					// Update position in one second
					if (currentTimeView != null)
					{
						// Removing first keeps repeated calls from starting several update chains
						// on the same view.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				String positionString = "0:00";
				setTimeText(positionString);
			}

			// Update play/pause button visibility to match audio service
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}


	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing from this playlist and play otherwise, so exactly one
		// of the two is visible when both views exist.
		boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());

		// Hide/show play button
		if (playButton == null)
		{
			int buttonId = R.id.play;
			playButton = (ImageButton)findViewById(buttonId);
		}
		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				int visibility = View.GONE;
				playButton.setVisibility(visibility);
			}
			else
			{
				int visibility = View.VISIBLE;
				playButton.setVisibility(visibility);
			}
		}

		// Hide/show pause button
		if (pauseButton == null)
		{
			int buttonId = R.id.pause;
			pauseButton = (ImageButton)findViewById(buttonId);
		}
		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				int visibility = View.VISIBLE;
				pauseButton.setVisibility(visibility);
			}
			else
			{
				int visibility = View.GONE;
				pauseButton.setVisibility(visibility);
			}
		}
	}


	///////////////////////////////////////////////////////////
	// Housekeeping methods
	///////////////////////////////////////////////////////////
	/** Display rotation when the activity was created */
	private int displayRotation = -1;
	/** Play the first track once the service and playlist are ready */
	private boolean autoPlayPending;
	/** Set while the activity instance is being retained */
	private boolean retainingInstance;
	/** Predefined item to play after playlist loads */
	private int autoPlayTrack = -1;


	/**
	 * Builds the analytics event name from the category: "Radio" lowercased plus "_event" gives
	 * "radio_event".
	 */
	private static String getEventName()
	{
		String eventName = eventCategory.toLowerCase() + "_event";
		return eventName;
	}


	/**
	 * OK and Cancel share one listener and are told apart by the button value; the cancel listener
	 * handles back and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message);

	    // Add the buttons
		builder.setPositiveButton(android.R.string.ok, buttonListener);
		builder.setNegativeButton(android.R.string.cancel, buttonListener);
		builder.setOnCancelListener(cancelListener);

		final android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}


	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as telephony present; only a phone type of NONE
		// returns false.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}


	private void showRefreshProgress()
	{
		// With the menu item available, progress is shown by expanding its action view; otherwise
		// the request is recorded for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			// Displaying progress now
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// Not pending anymore
			progressActive = false;
		}
		else
		{
			// Display progress later in onCreateOptionsMenu()
			progressActive = true;
		}
	}


	/**
	 * Collapses the action view if present and always drops any deferred request, so a later menu
	 * creation does not show stale progress.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Stop any pending attempt to display progress now
		progressActive = false;
	}


	///////////////////////////////////////////////////////////
	// Track info methods
	///////////////////////////////////////////////////////////
	private AudioItem pendingTrackInfoItem;
	/**
	 * Lookup in flight for the info dialog. The progress dialog's cancel and onDestroy cancel it;
	 * pendingTrackInfoItem is saved in instance state so a recreated activity restarts the lookup.
	 */
	private TrackInfoTask pendingTask;


	/**
	 * Clears the pending lookup and posts the dialog switch to the main thread, so task listeners
	 * on any thread can call it.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// The steps run in order: remove the progress dialog, fill the text fields,
					// reset the scroll, and raise showingTrackInfo before showDialog, because
					// onPrepareDialog fills the view only while that flag is set.
					removeDialog(DLG_GETTING_TRACK_INFO);

					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DLG_TRACK_INFO);

					isNewBadUrl(item.uri);
				}
			});
		}
	}


	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcast;
		// Compares by reference with the shared empty instance; either null or that instance means
		// no station metadata.
		if (info != null && info != ShoutcastInfo.empty())
		{
			// Shoutcast metadata
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				// For example, item title "Station A" and song "Song B" give "Station A", a blank
				// line, then "Song B".
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// A nonzero status selects the online label; zero selects offline.
			int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcast = getString(statusId)
				+ separator
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ separator
				+ getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ separator
				+ getString(R.string.metadata_max_listeners, info.maxListeners)
				+ separator
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		// Update class attributes
		trackInfoShoutcast = shoutcast;
		// These fields outlive the dialog and are saved in instance state, so the info can be
		// shown again after recreation.
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		trackInfoDescription = item.description;
	}


	/**
	 * True when the URL is non-null and differs from the value last recorded in
	 * lastFailedTrackUrl; a null URL gives false. onPrepareDialog uses it to skip the metadata
	 * fetch for a stream that just failed.
	 */
	private boolean isNewBadUrl(final String url)
	{
		boolean isNewUrl = false;

		if (url != null)
		{
			if (lastFailedTrackUrl == null || !lastFailedTrackUrl.equals(url))
			{
				isNewUrl = true;
			}
		}

		return isNewUrl;
	}


	private boolean isCachedFile(String cachedFile)
	{
		// True only with a bound cache service, a non-empty name, and a file existing at the path
		// the service maps that name to.
		return audioCacheService != null
			&& cachedFile != null
			&& cachedFile.length() > 0
			&& new File(audioCacheService.getFilePath(cachedFile)).exists();
	}


	/**
	 * Contents of the track info dialog, written by setTrackInfo and read by onPrepareDialog.
	 */
	private String trackInfoTitle;
	private String trackInfoArtist;
	private String trackInfoAlbum;
	private String trackInfoYear;
	private String trackInfoShoutcast;
	private String trackInfoDescription;
	// Contains the view inflated from audio_track_info.xml - view inflation
	// and content update are split to retain track info across orientation changes.
	private View trackInfoView;


	/**
	 * Connection for the audio service; on connect it refreshes the controls, reconciles playlists
	 * and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// The controls are refreshed before the playlist is reconciled, using whatever
			// playlist the service already holds.
			updatePlaybackUi();

			// Blink the time display while paused
			if ((audioService != null)
					&& (isPlayingThisPlaylist())
					&& (audioService.getPlaybackState() == PlaybackState.Paused))
			{
				startBlinking();
			}

			// If the service has no playlist it takes this one; if it holds the same playlist,
			// this activity adopts the service's instance so both share one index and state, and
			// the adapter is pointed at it. A different non-empty playlist is left playing.
			if (playlist != null && audioService != null)
			{
				// Restore associated playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service has no active playlist - use local playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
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
				}

				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so opening the activity does not interrupt this playlist's playback. A
				// requested track takes precedence over playing from the start, and both requests
				// are dropped after one attempt.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					// Play track that was requested at launch
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service through serviceRef.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// Setup initial options
			audioCacheService.selectFile("audio_cache.dat");
			// Selects the shared cache file first, then merges this activity's own cache file into
			// it.
			audioCacheService.mergeAndDelete("Radio93400_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// The session belongs to the lost connection, so it is dropped.
			cacheSession = null;
		}
	};


	/** Blinks the current time on and off */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows or hides the time according to blinkVisible, then flips it, so the
		// display toggles on every call.
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/** Updates the displayed position and progress indicator */
	private Runnable progressUpdater = new Runnable()
	{
		// Shows the position, with -1 meaning none, and posts itself again after 1000 ms while the
		// service reports playing. The chain stops when playback stops, and onStop removes pending
		// posts from both views.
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
						String positionString = TimeFormatter.format(position);
						setTimeText(positionString);
					}
					else
					{
						seekBar.setProgress(position);
						String positionString = "0:00";
						setTimeText(positionString);
					}

					// Scheduling on the seek bar when it exists, else on the time view, matches
					// the two views onStop clears callbacks from.
					if (audioService.isPlaying())
					{
						// Update position in 1 second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					String positionString;
					if (position != -1)
					{
						positionString = TimeFormatter.format(position);
						setTimeText(positionString);
					}
					else
					{
						positionString = "0:00";
						setTimeText(positionString);
					}

					if (audioService.isPlaying())
					{
						// Update position in 1 second.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Called when playback pauses on this playlist; AudioServiceReceiver and onServiceConnected
	 * are the callers.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}


	private void stopBlinking()
	{
		// The time view is made visible again because the blink may stop during its hidden phase.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Looks up the seek bar if it is not cached, zeroes it and resets the time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}


	///////////////////////////////////////////////////////////
	// View methods
	///////////////////////////////////////////////////////////
	@Override
	public void onClick(View v)
	{
		// The play, pause and stop buttons are registered in onCreate; the handler also recognises
		// the prev, next, shuffle and repeat ids.
		if (v == null)
		{
			return;
		}

		int buttonId = v.getId();

		if (buttonId == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and starts at the playlist's current
				// index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Set target items
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				serviceStartIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);

				// Set player type
				serviceStartIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

				// Start service
				startService(serviceStartIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (buttonId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceStartIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
			}
		}
		else if (buttonId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceStartIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
			}
		}
		else if (buttonId == R.id.prev)
		{
			// isPlayingThisPlaylist ensures audioService is set in this branch. When the service
			// plays something else, only the local selection moves and the list is redrawn,
			// without starting playback.
			if (isPlayingThisPlaylist())
			{
				// Move to previous item
				Intent serviceStartIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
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
		else if (buttonId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				// Move to next item
				Intent serviceStartIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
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
		else if (buttonId == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle using the same precedence getPlaylistMode
			// applies, and announces the new mode.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
			{
				String toastMessage = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(ShuffleMode.SHUFFLE, toastMessage);
			}
			else
			{
				String toastMessage = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(ShuffleMode.SEQUENTIAL, toastMessage);
			}
		}
		else if (buttonId == R.id.indicator_repeat)
		{
			// Repeat mode cycles on from the playlist's current mode.
			RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode)
			{
			case OFF:
				{
					// valueOf of the constant's own name yields the same constant. The cycle is
					// OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					repeatMode = RepeatMode.valueOf(RepeatMode.ONE_TRACK.name());

					String toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, toastMessage);
				}
				break;
			case ONE_TRACK:
				{
					repeatMode = RepeatMode.valueOf(RepeatMode.ALL_TRACKS.name());

					String toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, toastMessage);
				}
				break;
			case ALL_TRACKS:
				{
					repeatMode = RepeatMode.valueOf(RepeatMode.OFF.name());

					String toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, toastMessage);
				}
				break;
			}
		}
	}


	private void setRingtoneWithPermission(int requestCode, int playlistPosition)
	{
		// Save request code and target environment
		pendingPermissionRequest = requestCode;
		// Stored first so the permission-result callback knows which sound type and row to set.
		pendingPermissionType = playlistPosition;

		// Get write external storage permission
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Storage permission has not been granted.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user before requesting the permission.
				String message = getString(R.string.file_save_permission_request);

				// Shown only when the system suggests a rationale; OK asks for the permission with
				// the recorded request code, anything else drops the request.
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case Dialog.BUTTON_POSITIVE:
								// Request storage permission
								ActivityCompat.requestPermissions(Radio93400.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEUTRAL:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								// Don't request
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								// Don't request
								break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							// Don't request
						}
					};

				showConfirmDialog(message, buttonListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Set appropriate ringtone/notification tone/alarm sound
			switch (requestCode)
			{
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types here and
			// in onRequestPermissionsResult.
			case 1:
				setRingtone(playlistPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(playlistPosition, RingtoneManager.TYPE_ALARM);
				break;
			}

			// The request is complete, so the pending state is reset.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}


	///////////////////////////////////////////////////////////
	// Playback control button display methods
	///////////////////////////////////////////////////////////
	private void setTimeText(String timeString)
	{
		// Looks up the time view on first use; text is dropped while the view does not exist.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}


	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, and stores its name as the default for later sessions. Menu items pass null for a
	 * silent change; the shuffle button passes a message to show.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save shuffle mode as hint for next session
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getPlaylistMode reads the new value right away.
				editor.commit();
			}
		}

		// Show toast message
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}


	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		// The service is told through its own setter, while the local playlist's field is set
		// directly.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save repeat mode as hint for next session
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show toast message
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from the ringtone flow; others go to the superclass. An empty
		// result array means the request was cancelled, and the pending state is cleared on every
		// path.
		switch (requestCode)
		{
		case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted.
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the write-settings screen started in requestWriteSettingsPermission.
		// If the grant is now in place, the recorded request re-enters setRingtoneWithPermission,
		// which may still ask for storage permission.
		if (requestCode == 50)
		{
			// Handle write settings permission result
			if (canWriteSettings())
			{
				// Handle previously-requested functionality
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else
			{
				// Reset pending actions
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		// The superclass is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}


	private void setRingtone(int position, int type)
	{
		// Checks run in order: storage mounted, a valid playlist item, not a live stream, and
		// telephony when setting a ringtone. Each failure shows a toast and stops before the
		// service is started.
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			// Ringtone can't be set when external storage is not available
			String typeName = ringtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Set target item
		AudioItem targetItem = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				targetItem = playlist.getItem(position);
			}
			if (targetItem == null)
			{
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream cannot serve as a sound file, so it is rejected for all three types.
		if (targetItem.type.isLiveStream())
		{
			String typeName = ringtoneTypeName(type);
			String message = getString(R.string.unable_to_set_live_stream, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Check that telephone is present if we're setting ringtone
		if (!hasTelephony())
		{
			if (type == RingtoneManager.TYPE_RINGTONE)
			{
				String message = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Start service
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The service receives the item, the playlist folder and the sound type, and reports back
		// through broadcasts that SetRingtoneReceiver listens for.
		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", targetItem);
		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}


	private String ringtoneTypeName(int type)
	{
		int labelId;
		// Only the three RingtoneManager types used in this activity have labels; any other value
		// throws.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String label = getString(labelId);
		return label;
	}

	@Override
	protected void onToolbarSwatchReady(int bkgRgb, int iconRgb)
	{
		// -1 means no background color was found, leaving the controls background unchanged; the
		// icon color is applied either way.
		if (bkgRgb != -1)
		{
			// Use the toolbar color as the controls background
			toolbarColor = bkgRgb;

			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(iconRgb);
	}


	private void applyToolbarTheme(int rgb)
	{
		// -1 asks for the toolbar theme's primary color; without a toolbar theme the current
		// textColor is kept.
		if (rgb == -1)
		{
			// Get default toolbar theme color
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				rgb = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				textColor = rgb;
			}
		}
		else
		{
			textColor = rgb;
		}

		// Secondary color is the color used for dimming
		secondaryColor = textColor;
		// The secondary color is the theme's accent derived from textColor, or textColor itself
		// when there is no toolbar theme.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int dimmedColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
			secondaryColor = dimmedColor;
		}

		// Play/pause
		{
			// Play, pause and stop icons are tinted and the title and time texts colored; views
			// missing from the layout are skipped.
			int viewId = R.id.play;
			ImageView view = (ImageView)findViewById(viewId);
			if (view != null)
			{
				view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}

			viewId = R.id.pause;
			view = (ImageView)findViewById(viewId);
			if (view != null)
			{
				view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}

		// Track name
		{
			int viewId = R.id.track_title;
			TextView view = (TextView)findViewById(viewId);
			if (view != null)
			{
				view.setTextColor(textColor);
			}
		}

		// Current play time
		{
			int viewId = R.id.time_current;
			TextView view = (TextView)findViewById(viewId);
			if (view != null)
			{
				view.setTextColor(textColor);
			}
		}

		// Stop
		{
			int viewId = R.id.stop;
			ImageView view = (ImageView)findViewById(viewId);
			if (view != null)
			{
				view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated changes replace the message instead of
			// queueing several toasts.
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


	private Toast toast = null;

	private void setTrackTitle(String text)
	{
		// Recorded even when the view is missing, so the text can be saved and shown after
		// recreation.
		statusText = text;

		if (trackTitleView == null)
		{
			int id = R.id.track_title;
			trackTitleView = (TextView)findViewById(id);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}


	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode mode = null;

		// The saved preference comes first, then the playlist or service setting.
		SharedPreferences prefs = getAudioPreferences();
		// The saved preference takes precedence, then the local playlist, then the service, and
		// finally SEQUENTIAL. ShuffleMode.valueOf throws for a stored name that matches no
		// constant.
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			mode = ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}


	private void refreshList()
	{
		// Does nothing before onCreate has found the list view.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// Create adapter for view
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93400);
			// The adapter receives this activity as its click and context-menu listener and the
			// playlist, which may still be null.
			recyclerView.setAdapter(adapter);
		}
		else
		{
			// Refresh playlist
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Get preferences
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Restores the scroll position that savePlaybackState stored under "listIndex", defaulting
		// to the top.
		if (prefs != null)
		{
			// Restore saved index
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Runs the same auto-play rules as onServiceConnected. If the service is not connected
		// yet, the requests stay pending for that callback.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// A track has been selected for autoplay
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no request pending, the method returns here and leaves autoPlayPending as
				// it is.
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			// Any attempt, whether or not a track actually started, uses up the pending
			// start-from-top request.
			autoPlayPending = false;
		}
	}


	private void attachPlaylist(Playlist newPlaylist)
	{
		// Gives the service the new playlist, first carrying over the service's current track and
		// playback state when the service was on a matching playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					// When the service's playlist matches neither the old nor the new playlist,
					// the method returns early and the service keeps playing its own.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Select the track that the service is currently playing
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the current item;
					// otherwise the item is looked up in the new list, then by URI. For example,
					// the playing URI at index 3 before and index 5 after gives index 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the state so rows of the new playlist show the service's play, pause or
				// stop state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcast manager used to register the three receivers in onStart and release them
		// in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93400_activity_title);

		// Set up controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflates the radio control bar into the stub; NO_ID keeps the id from the inflated
			// layout's own root.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Only play, pause and stop are given this activity as click listener here.
		if (playButton == null)
		{
			int buttonId = R.id.play;
			playButton = (ImageButton)findViewById(buttonId);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			int buttonId = R.id.pause;
			pauseButton = (ImageButton)findViewById(buttonId);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			int buttonId = R.id.stop;
			stopButton = (ImageButton)findViewById(buttonId);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		int recyclerViewResId = R.id.recycler;
		recyclerView = (RecyclerView)findViewById(recyclerViewResId);
		// Rows are a fixed-height list, so item changes do not trigger full re-measuring.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ThemeColors.getAccentColor(this);
		}

		// Becomes true when a track info lookup was in progress before recreation; that makes the
		// playlist load below use a max age of 0.
		boolean featurePending = false;

		// Restore track info state
		if (savedInstanceState != null)
		{
			// The track info state, the status text and the refresh flags come back from the
			// bundle written by onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastFailedTrackUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

			// A saved item means a lookup was running; keeping it in pendingTrackInfoItem lets the
			// restored progress dialog restart it in onPrepareDialog.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				featurePending = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			// Check if playlist was expandable
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Check if specific track was requested
		Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null)
		{
			// Honoured only on a fresh launch, so recreation after a configuration change does not
			// start the requested track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// Check if it was requested by a notification
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Starting from the first track is requested only on a fresh launch that did not come from
		// a notification.
		autoPlayPending = (savedInstanceState == null && !isFromNotification);

		// Restore or expand playlist
		if (!Radio93400_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle, an expandable playlist is loaded from disk and the refresh
			// action enabled; otherwise the playlist is built from the resource arrays and shown
			// at once.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio93400_track_types, R.array.Radio93400_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours.
				loadPlaylist(!showingTrackInfo && !featurePending ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93400/radio_playlist_461289_504518_93400";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
					R.array.Radio93400_track_files,
					R.array.Radio93400_track_titles,
					R.array.Radio93400_track_descriptions,
					R.array.Radio93400_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already busy; its result arrives by broadcast once onStart registers
			// the receiver, so only the menu flags are recomputed on a fresh launch.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio93400_track_types,
					R.array.Radio93400_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Progress is shown only while expanding; a load in progress shows none.
			if (Radio93400_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Apply media stream to audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get banner ad control and display if available
		int adControlId = R.id.contentAdLayout;
		LinearLayout contentAdLayout = (LinearLayout)findViewById(adControlId);
		// Loads the content ad into the layout's ad container.
		AdManager.loadContentAd(this, contentAdLayout);

		// Get initial rotation state
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// Rotation at creation time, stored in displayRotation.
			displayRotation = display.getRotation();
		}

		// -1 requests the theme defaults; onToolbarSwatchReady may apply a palette later.
		applyToolbarTheme(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	///////////////////////////////////////////////////////////
	// MENU METHODS
	///////////////////////////////////////////////////////////
	private boolean shareMenuVisible = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.

		MenuInflater inflater = getMenuInflater();
		// The share item is pinned to the toolbar with its icon when shareMenuVisible is set and
		// removed otherwise.
		int resId = R.menu.radio_list_options_menu;
		inflater.inflate(resId, menu);

		// Show the share action in the toolbar
		if (shareMenuVisible)
		{
			int menuId = R.id.share;
			MenuItem menuItem = menu.findItem(menuId);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					final int iconId = R.drawable.ic_share_black_24dp;
					menuItem.setIcon(iconId);
				}
			}
		}
		else
		{
			int menuId = R.id.share;
			menu.removeItem(menuId);
		}

		if (needRefreshAction)
		{
			// Save refresh icon for later update to display
			int refreshId = R.id.refresh;
			// Kept so showRefreshProgress can expand it later; a request made before the menu
			// existed is applied now.
			refreshMenuItem = menu.findItem(refreshId);
			if (progressActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			// Without the refresh action, progress requests are only recorded and never shown.
			refreshMenuItem = null;

			// Remove refresh icon
			int itemId = R.id.refresh;
			menu.removeItem(itemId);
		}

		// The superclass adds its own items after this menu is inflated.
		boolean displayed = super.onCreateOptionsMenu(inflater, menu, false);
		return displayed;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
		// The message prefers the service's now-playing text, ignoring the no-track placeholder,
		// then appends a remote URI. For example, "Song B" with remote URI U gives the
		// listening-to text for "Song B", a space, then U.
		case R.id.share:
			{
				// Show system share dialog
				String message = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String streamTitle = audioService.getNowPlayingText();
					if (streamTitle != null && streamTitle.length() > 0
							&& !streamTitle.equals(getString(R.string.no_track)))
					{
						// Specify current song
						message = getString(R.string.listening_to, streamTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else
				{
					// When the service has no current track, the local playlist's current item is
					// described instead.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						message = describeItem(currentItem);
					}
				}

				// Substitute app title if there's no track info
				if (message.length() == 0)
				{
					// With no message, the listening-to text is formatted with the accent color's
					// name from ThemeColors.
					String title = ThemeColors.getColorName(this, accentColor);
					message = getString(R.string.listening_to, title);
				}

				// Start share activity
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				handled = true;
			}
			break;
		case R.id.goto_current_track:
			{
				// The entry shows only the no-current-track message.
				String message = getString(R.string.no_current_track);
				if (message.length() > 0)
				{
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				handled = true;
			}
			break;

		// The shuffle entries change the mode silently; they leave handled false, so the
		// superclass also sees the item.
		case R.id.shuffle_mode_off:
			{
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				String toastMessage = null;

				setPlaylistMode(shuffleMode, toastMessage);
			}
			break;

		case R.id.shuffle_mode_on:
			{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				String toastMessage = null;

				setPlaylistMode(shuffleMode, toastMessage);
			}
			break;

		case R.id.repeat_mode_off:
			// Repeat entries apply only when a playlist exists, and only then count as handled.
			if (playlist != null)
			{
				RepeatMode repeatMode = RepeatMode.OFF;
				String toastMessage = null;

				setRepeatMode(repeatMode, toastMessage);

				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				String toastMessage = null;

				setRepeatMode(repeatMode, toastMessage);

				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				String toastMessage = null;

				setRepeatMode(repeatMode, toastMessage);

				handled = true;
			}
			break;

		case R.id.refresh:
			{
				// Save current playback state
				savePlaybackState();

				// Refresh the playlist with a new fetch
				expandPlaylist();

				// The list position and playback state are saved before the playlist is rebuilt
				// from its source.
				getEventName();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;

		// Same stop request as the stop button.
		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceStartIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
			}
			handled = true;
			break;
		}

		if (!handled)
		{
			// Call super if not handled
			handled = super.onOptionsItemSelected(item);
			if (handled)
			{
				return true;
			}
			return false;
		}

		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Get position and group fields
		int position = menuItem.getItemId();
		// Item id -1 belongs to a general entry, not a row, so the superclass handles it.
		if (position == -1)
		{
			// General item
			return super.onContextItemSelected(menuItem);
		}
		int menuGroup = menuItem.getGroupId();

		switch (menuGroup)
		{
		// Each sound type needs the write-settings grant first and then storage permission; both
		// steps carry the request code and row through the pending fields.
		case 1:
			// Set ringtone
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(1, position);
				}
				else
				{
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		case 2:
			// Set notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(2, position);
				}
				else
				{
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		case 3:
			// Set alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(3, position);
				}
				else
				{
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		// Shares the row's description, using the same accent-color fallback as the options menu
		// when the description is empty.
		case 4:
			// Share track information
			if (shareAllowed)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						String shareText = describeItem(item);
						if (shareText.length() == 0)
						{
							String title = ThemeColors.getColorName(this, accentColor);
							shareText = getString(R.string.listening_to, title);
						}

						// Start share activity
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
			return true;
		// The item is stored before showDialog, because onPrepareDialog for the progress dialog
		// reads it to start the lookup.
		case 6:
			// Track info
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					item.type.isLiveStream();
					pendingTrackInfoItem = item;
					showDialog(DLG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// Accepts only downloadable items that are not live streams. The play intent for this row
		// is wrapped in a PendingIntent and passed with the download request.
		case 11:
			// Download and play
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// Used in PendingIntent to identify original item.
					int reqCode = RequestCodes.next();

					// The play intent carries the row index, player type, playlist id, the
					// manager's action prefix and the title, when present.
					Playlist targetPlaylist = playlist;
					String trackName = item.title;
					Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					if (targetPlaylist != null)
					{
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", targetPlaylist.id);
					}
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93400_PlaylistManager.getActionPrefix());
					if (trackName != null && !trackName.isEmpty())
					{
						playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackName);
					}

					// Intent that reloads the playlist
					Intent loadIntent = Radio93400_PlaylistManager.createLoadIntent(this,
						"Radio93400_playlist.json");

					// Separate request code for the reload intent, which tells the service how to
					// reload this playlist.
					PendingIntent loadPendingIntent =
						PendingIntent.getService(this,
						RequestCodes.next(),
						loadIntent,
						0);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

					// A fresh request code per download keeps each PendingIntent separate, since
					// the system matches PendingIntents by request code as well as intent.
					PendingIntent autoPlayPendingIntent =
						PendingIntent.getService(this,
						reqCode,
						playIntent,
						0);
					if (autoPlayPendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service bound the download is requested directly; otherwise a
					// DOWNLOAD intent carries the same URI, auto-play flag and PendingIntent.
					if (audioCacheService != null)
					{
						// Use service directly
						audioCacheService.startDownload(item.uri, false, true, autoPlayPendingIntent);
					}
					else
					{
						// Send intent to AudioCacheService instance
						Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			// Download
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					// Plain download without auto-play, through the bound service when present and
					// through an intent otherwise.
					if (audioCacheService != null)
					{
						// Use service directly
						audioCacheService.downloadFile(item.uri);
						return true;
					}

					// Send intent to AudioCacheService instance
					Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;
		// Cancelling needs the bound cache service; without it the entry does nothing.
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.uri);
				}
			}
			return true;
		case 14:
		case 15:
			// Play context-menu-selected track
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the row is the service's current item in this same
		// playlist.
		case 16:
			// Pause the current item
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent serviceStartIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
			}
			return true;
		case 17:
			// Stop the current item
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent serviceStartIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceStartIntent);
			}
			return true;
		// Resets a row's saved progress to 0; for the row now playing, playback is stopped first.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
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

				// The list is redrawn only when something was reset.
				if (changed)
				{
					// Refresh view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the cached file, through the bound service when present and otherwise with a
		// DELETE intent.
		case 19:
			// Delete downloaded file
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					if (audioCacheService != null)
					{
						// Use service directly
						audioCacheService.deleteCachedFile(item.uri);
						return true;
					}

					// Send intent to AudioCacheService instance
					Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
					startService(deleteIntent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	///////////////////////////////////////////////////////////
	// Activity methods
	///////////////////////////////////////////////////////////
	@Override
	protected void setContentView()
	{
		// Layout for this activity's content view.
		setContentView(R.layout.audio_main);
	}


	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, meaning no row is fully visible, becomes
			// 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			// Get preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Save current index
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Save playlist state
					if (playlist != null)
					{
						// Stores the playback state and current track index next to the list
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit to persistent storage
					editor.commit();
				}
			}
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Bound on every start and unbound in onStop; on connection it selects and merges the
		// cache files.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Get preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped while a bind from playTrack or an earlier start is still pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

			// Bind the audio service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect UI to receivers
		if (audioServiceReceiver == null)
		{
			// The three receivers are registered with the local broadcast manager; the null checks
			// keep a repeated onStart from registering twice.
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update UI
		updatePlaybackUi();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onRestart()
	{
		// For expandable playlists, an expanded status triggers a new expansion and a saved status
		// a reload with 24-hour max age; other statuses change nothing.
		super.onRestart();

		// Check if the playlist needs to be rebuilt or reloaded
		if (playlistExpandable)
		{
			// Refreshes ads before the playlist is reloaded.
			AdManager.refresh();

			PlaylistStatus status = Radio93400_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Rebuild existing playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load playlist from disk
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Save current state so that it can be restored after resume
		savePlaybackState();

		// Reset on pause; onRetainCustomNonConfigurationInstance raises it during configuration
		// changes.
		retainingInstance = false;
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		// Paired with the bind in onStart.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		// The playlist is saved unless the manager is still expanding it.
		if (playlistExpandable && !Radio93400_PlaylistManager.isExpanding(this))
		{
			// Save generated playlist to disk
			savePlaylist();
		}

		// Stop any pending attempt to synchronize progress icons with cache state
		if (syncTask != null)
		{
			// Cancelling lets the task's per-row cancellation check end its loop.
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			// serviceBinding is also cleared so the next onStart binds again.
			serviceBinding = false;
		}

		// Disconnect UI from receivers
		if (audioServiceReceiver != null)
		{
			// Receivers are released here because they are registered again in onStart.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress updater starts again with updatePlaybackUi on the next start
		if (currentTimeView != null)
		{
			// Pending progress updates are removed from both views they can be posted on.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clear cached views
		trackTitleView = null;
		// Cached views are cleared so the next start looks them up again.
		seekBar = null;

		// Hide refresh action icon if it's being displayed
		hideRefreshProgress();
	}


	@Override
	protected void onDestroy()
	{
		// Cancel any pending track info task
		if (pendingTask != null)
		{
			// Cancels any track info lookup still running.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;

		// The service reference is dropped only here, after onStop has already unbound.
		audioService = null;

		if (blinker != null)
		{
			// Stops the blink timer.
			blinker.stop();
		}

		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onSaveInstanceState(Bundle toSave)
	{
		super.onSaveInstanceState(toSave);

		// The pending item is stored only while a lookup is running; onCreate uses its presence to
		// restart the lookup.
		if (pendingTrackInfoItem != null)
		{
			toSave.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		toSave.putString(KEY_LAST_BAD_7_HTML, lastFailedTrackUrl);
		toSave.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// Ensure latest scroll position is captured
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll position is read from the live view only while the info dialog is open;
			// otherwise the last stored value stays.
			int id = R.id.scrollview;
			View scrollView = trackInfoView.findViewById(id);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				toSave.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// The text fields are stored even when empty, so onCreate restores all of them.
		toSave.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		toSave.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		toSave.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		toSave.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		toSave.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		toSave.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		toSave.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
		toSave.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		toSave.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		toSave.putString(KEY_STATUS_TEXT, statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle saved)
	{
		super.onRestoreInstanceState(saved);
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Raised during a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * Restore any necessary properties of the dialog before it is opened
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The superclass prepares the dialog first, then the fields are filled in.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DLG_TRACK_INFO:
			// The info view is filled only while showingTrackInfo is set; the title falls back to
			// the no-title string when empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				int viewId = R.id.title_text;
				TextView textView = (TextView)trackInfoView.findViewById(viewId);
				if (textView != null)
				{
					String title = trackInfoTitle;
					if (title == null || title.length() == 0)
					{
						int resId = R.string.track_has_no_title;
						title = getString(resId);
					}
					textView.setText(title);
				}

				// Artist
				int headingViewId, lineViewId, textViewId;

				headingViewId = R.id.artist_heading;
				View headingView = trackInfoView.findViewById(headingViewId);
				lineViewId = R.id.artist_line;
				View lineView = trackInfoView.findViewById(lineViewId);
				textViewId = R.id.artist_text;
				textView = (TextView)trackInfoView.findViewById(textViewId);

				// Each section's heading, rule and text are shown when the field has text and
				// hidden with GONE otherwise, so empty fields take no space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					// Show components
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						// Update text view and display it
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide components
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						// Hide text view
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				headingViewId = R.id.album_heading;
				headingView = trackInfoView.findViewById(headingViewId);
				lineViewId = R.id.album_line;
				lineView = trackInfoView.findViewById(lineViewId);
				textViewId = R.id.album_text;
				textView = (TextView)trackInfoView.findViewById(textViewId);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					// Show components
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						// Update text view and display it
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide components
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						// Hide text view
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				headingViewId = R.id.year_heading;
				headingView = trackInfoView.findViewById(headingViewId);
				lineViewId = R.id.year_line;
				lineView = trackInfoView.findViewById(lineViewId);
				textViewId = R.id.year_text;
				textView = (TextView)trackInfoView.findViewById(textViewId);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					// Show components
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						// Update text view and display it
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide components
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						// Hide text view
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				headingViewId = R.id.shoutcast_heading;
				headingView = trackInfoView.findViewById(headingViewId);
				lineViewId = R.id.shoutcast_line;
				lineView = trackInfoView.findViewById(lineViewId);
				textViewId = R.id.shoutcast_text;
				textView = (TextView)trackInfoView.findViewById(textViewId);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					// Show components
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						// Update text view and display it
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Hide components
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						// Hide text view
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				headingViewId = R.id.description_heading;
				headingView = trackInfoView.findViewById(headingViewId);
				lineViewId = R.id.description_line;
				lineView = trackInfoView.findViewById(lineViewId);
				textViewId = R.id.description_text;
				textView = (TextView)trackInfoView.findViewById(textViewId);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					// Show components
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						// Update text view and display it
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final int scrollViewId = R.id.scrollview;
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(scrollViewId);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new description has been laid
							// out; scrolling earlier would use the old content height.
							scrollView.post(new Runnable()
								{
								public void run()
								{
									int x = 0;
									int y = trackInfoScrollY;
									scrollView.scrollTo(x, y);
								}
							});
						}
					}
				}
				else
				{
					// Hide components
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						// Hide text view
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Chooses the lookup by item type: live streams get station metadata, assets are read from
		// the APK, and anything else is read as a remote file. Each path returns after starting
		// its task.
		case DLG_GETTING_TRACK_INFO:
			if (pendingTrackInfoItem != null)
			{
				final AudioItem item = pendingTrackInfoItem;

				// Check if the item is a live stream
				if (item.type.isLiveStream())
				{
					// Get stream info only if the stream differs from the last failed one
					if (isNewBadUrl(item.uri))
					{
						// The metadata fetch runs only when this stream is not the one that last
						// failed; otherwise empty station info is shown at once.
						pendingTrackInfoItem = item;

						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
						{
							public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
							{
								// A non-null second value is stored as lastFailedTrackUrl, which
								// isNewBadUrl compares with item URIs before the next fetch.
								if (badHtml != null)
								{
									lastFailedTrackUrl = badHtml;
								}
								showTrackInfo(item, info);
							}
						};

						final StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					// Show empty stream info
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackInfoItem = item;

				// The tag lookups share one listener that copies artist, album and year into a new
				// item, so the playlist's own item is not changed.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					public void onTrackInfoLoaded(AudioItem details)
					{
						// A file has no station metadata: the item's own texts are shown with the
						// file's tags.
						AudioItem tagged = item;
						if (details != null)
						{
							tagged = new AudioItem(item.title, item.description, item.uri, item.type);
							tagged.artist = details.artist;
							tagged.album = details.album;
							tagged.year = details.year;
						}
						showTrackInfo(tagged, ShoutcastInfo.empty());
					}
				};


				// Check if local asset or remote file
				if (item.isAsset())
				{
					// Assets are read through a file descriptor opened from the APK assets.
					final AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						String filename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// For example, folder "media" and file "a.mp3" give "media/a.mp3"; a null
						// or empty folder leaves the file name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup is dropped and the dialog
						// shows only the item's own fields.
						e.printStackTrace();
						pendingTask = null;
						pendingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
								{
								public void run()
								{
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				// Non-asset files are read from their URI by StreamInfoTask.
				final StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Give up and remove the progress dialog
			if (handler != null)
			{
				// Without a pending item nothing can be looked up, so the progress dialog is
				// removed once the current call returns.
				handler.post(new Runnable()
					{
					public void run()
					{
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}


	///////////////////////////////////////////////////////////
	// Track Info state
	///////////////////////////////////////////////////////////
	private volatile String lastFailedTrackUrl;
	// Set while the track info dialog is displayed
	boolean showingTrackInfo;
	// Keep track of track info scrollview position for orientation changes
	int trackInfoScrollY;


	/**
	 * Formats the item as title, then artist, album and year in parentheses, then the URI for
	 * remote items. For example, title "T", artist "A" and year "1999" give "T (A, 1999)"; without
	 * a title only the URI is used, and the result is wrapped in the listening-to text.
	 */
	private String describeItem(AudioItem item)
	{
		String info = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				info = item.title;

				// Append the optional details in parentheses
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear)
				{
					String processSuffix = info + " (";

					if (hasArtist)
					{
						processSuffix += artist;
						if (hasAlbum)
						{
							processSuffix += ", " + album;
							if (hasYear)
							{
								processSuffix += ", " + year;
							}
						}
						else if (hasYear)
						{
							processSuffix += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						processSuffix += album;
						if (hasYear)
						{
							processSuffix += ", " + year;
						}
					}
					else if (hasYear)
					{
						processSuffix += year;
					}

					processSuffix += ")";
					info = processSuffix;
				}

				// Add URL if it can be shared
				if (item.isRemote())
				{
					if (info.length() > 0)
					{
						info = info + " ";
					}
					info = info + item.uri;
				}
			}
			else
			{
				// Title is not present - use URL
				if (item.uri != null && item.uri.length() > 0)
				{
					info = item.uri;
				}
			}
		}

		// Add "Listening to..." preamble
		String preamble = getString(R.string.listening_to, info);
		return preamble;
	}


	///////////////////////////////////////////////////////////
	// Classes
	///////////////////////////////////////////////////////////
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads; it must be set before execute,
		 * because doInBackground reads its fields.
		 */
		Radio93400 activity;


		/**
		 * Runs off the main thread and reconciles cache records with files on disk and with the
		 * service's current item. It returns a Boolean that is true when any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Settings read once per run and applied to every row.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem item;
					// When the service is on another playlist, rows are compared with an empty
					// item, so none counts as the current row.
					if (samePlaylist)
					{
						item = activity.audioService.getCurrentItem();
					}
					else
					{
						item = AudioItem.empty();
					}

					int count = activity.playlist.size();
					// isCancelled is checked before each row, so onStop's cancel ends the loop
					// between rows.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String key = listItem.uri;
							boolean sameItem = listItem.isSameAs(item);

							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A cached flag whose file is gone, or whose cache is disabled, is
								// cleared. A DOWNLOADED record without the flag gains it if the
								// file exists; otherwise it is reset to NONE.
								if (cacheItem.cached)
								{
									if (!(cacheEnabled && activity.isCachedFile(key)))
									{
										// Cached file has gone
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFile(key))
									{
										activity.audioCacheService.setItemFlag(key, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading. A row still marked playing or streaming that is no
								// longer the current item becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// Start download of queued item
									if (listItem.isDownloadable() && !listItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(listItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !sameItem))
								{
									// Item is no longer active
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row is marked STREAMING or PLAYING while playing and
							// PAUSED while paused; when stopped it is left unchanged and not
							// counted as a change.
							if (samePlaylist && sameItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the file-presence checks run; play states are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String key = listItem.uri;
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem item = activity.audioCacheService.getItem(key);
								if (item.cached)
								{
									if (cacheEnabled && activity.isCachedFile(key))
									{
										continue;
									}
									// Item has been cleared
									activity.audioCacheService.setItemFlag(key, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.isCachedFile(key))
									{
										activity.audioCacheService.setItemFlag(key, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// Boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(changed);
		}


		@Override
		protected final void onPostExecute(Object changed)
		{
			// Refresh list if anything changed
			if (!isCancelled() && ((Boolean)changed).booleanValue() && activity.recyclerView != null)
			{
				// Runs on the main thread and redraws the list once, only when the run was not
				// cancelled and something changed.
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


	///////////////////////////////////////////////////////////
	// Observers
	///////////////////////////////////////////////////////////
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
			// Every broadcast is ignored unless the service is on this playlist.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// The state extra holds a PlaybackState constant name.
				switch (PlaybackState.valueOf(state))
				{
				// Preparing shows the new title and the pause button, stops any blink and resets
				// the seek bar and time before playback starts.
				case Preparing:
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
					setTimeText("0:00");
					break;
				// Stopped resets the seek bar and time and shows play; the title is blanked unless
				// it already shows the no-track placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();

					// Clear track name
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				// updatePlaybackUi restarts the one-second progress updates; the buttons are set
				// explicitly as well.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows play and blinks the time display.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// The list is redrawn after each state change so row indicators match the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Playback position has been changed
				if (seekBar != null)
				{
					// The seek bar and time text follow the new position; without a seek bar only
					// the text changes.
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
				// Stream metadata has been changed
				String streamText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder; while stopped, new text blanks the
				// title unless the placeholder is already shown.
				if (streamText == null || streamText.length() == 0)
				{
					// Nothing has been set yet - use the default text
					streamText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// Playback is stopped - use blank text
					streamText = "";
				}

				setTrackTitle(streamText);
			}

			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title.
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each handled action returns once done, so only one branch runs per broadcast.
			String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Attach the new playlist if the service has none or the same one
				boolean forceSelection = false;
				// Decided before the playlist field is replaced, so the service's playlist is
				// compared with the old playlist.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					forceSelection = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				// A new playlist always starts with repeat OFF and the saved shuffle mode.
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio93400_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					// Update list
					refreshList();

					// A loaded playlist is saved back through the manager.
					savePlaylist();

					if (forceSelection)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The controls are refreshed after attaching, and blinking resumes if the
					// service is paused on this playlist.
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}

			// Nothing could be loaded, so the playlist is built from its source instead.
			if ("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start expanding the playlist
				Radio93400.this.expandPlaylist();
				return;
			}

			// Same steps as a load, except the playlist is not saved here, since the expand
			// request already asked the manager to save, and the refresh progress ends.
			if ("com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean forceSelection = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					forceSelection = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio93400_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					// Update list
					refreshList();

					if (forceSelection)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
				return;
			}

			// True only for the ERROR action; the status extra names a PlaylistStatus, and only a
			// failed expansion hides the refresh progress.
			if (!"com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.britishradio.Radio93400.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Expansion failed
						Radio93400.this.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Matches the two actions the ringtone service broadcasts.
			String action = intent.getAction();

			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Saved instance state keys
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; onCreate reads the
	 * description with the literal "TrackInfoDescription", the same value as
	 * KEY_TRACK_INFO_DESCRIPTION.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
}
