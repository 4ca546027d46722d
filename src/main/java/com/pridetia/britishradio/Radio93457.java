/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * through a bound AudioCacheService, and updates its controls from the local broadcasts those
 * services send. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio93457_PlaylistManager, which hands results back through its
 * static loaded-playlist slot and PLAYLIST_* broadcasts. onStart binds both services and registers
 * three receivers, and onStop undoes this and saves. Auto-play waits until both a playlist and the
 * service exist, and row long-presses lead to track info, downloads, sharing or permission-gated
 * ringtone requests.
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
 * Registers itself as the click listener of the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener, so row taps and long-presses reach onItemClick and
 * onCreateContextMenu with the row position.
 */
public class Radio93457 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
 {

	private static boolean LOG_ENABLED = true;
	/**
	 * Static, so every instance shares it; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * -1 means not yet read; onCreate fills it once from the theme's accent color, and share
	 * messages fall back to its color name.
	 */
	int defaultColor = -1;
	/**
	 * Between asking for a permission and getting the answer, these hold the request code (1
	 * ringtone, 2 notification sound, 3 alarm sound) and the row position; -1 means nothing is
	 * pending, and each outcome path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int currentColor = -536870913;
	private int toolbarColor;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound once the connection
	 * arrives; onStart binds only when both are false, so a start during a pending bind does not
	 * bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from task listeners run on the activity's
	 * thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
	 * updatePlaylistAdapter and onServiceConnected first has both a playlist and the service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Services
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// LocalBroadcastManager instance
	private LocalBroadcastManager localBroadcastManager;

	// Asynchronous task that synchronizes the cache states of the playlist items
	private CacheSyncTask cacheSyncTask;

	// The track info dialog
	private View trackInfoView;
	/**
	 * Contents and scroll offset of the track info dialog (id 2); they are written to the saved
	 * state so the dialog rebuilt after recreation shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) is fetching; it is saved in the bundle, and a
	 * non-null value after restore counts as state that makes onCreate load with a max age of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; cancelled when the activity is destroyed or the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch returned bad HTML; a later info request for the
	 * same URI skips the fetch. Volatile because the metadata listener writes it.
	 */
	volatile String lastBadPage;

	/**
	 * True when the resource track list needs the manager service to expand it; it gates loading
	 * in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification; it lets track 0 start once when
	 * nothing else is playing.
	 */
	private boolean autoPlayPending;

	private boolean retainedInstance;

	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady asks onCreateOptionsMenu to start the refresh animation once the menu
	 * item exists; needRefreshAction keeps the refresh item in the menu. Both survive recreation
	 * through the bundle.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;

	// Playlist shown in the list
	private Playlist playlist;

	// Playback controls
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);

		String category = getEventName();
		String activity = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// All checks below work on this one local reference.
		Playlist playlistRef = (playlist != null) ? playlist : null;
		if (playlistRef == null) return;
		if (!playlistRef.isValidIndex(position)) return;

		// A null item still offers the sound and share entries under a generic header, but no
		// track info entry.
		AudioItem item = playlistRef.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group ids are the action codes that onContextItemSelected switches on, and the item
			// id carries the row position it reads back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Added when ringtoneAllowed is set and hasNoPhoneService returns true, which by its code
		// means there is no TelephonyManager or the device reports a phone type.
		if (ringtoneAllowed && hasNoPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		String activityName = "Radio".toLowerCase();
		return String.format("%s_event", activityName);
	}

	/**
	 * statusText is stored even when no view is found; the view is looked up lazily because onStop
	 * and playTrack reset the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * One Toast is made lazily and reused, so each message replaces the text of the last; null or
	 * empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share text: the title plus any artist, album and year in parentheses, then the
	 * URI for remote items, wrapped in the listening_to string. For title Song, artist A, no
	 * album, year 1999 and a remote URI u, the inner text is "Song (A, 1999) u"; with no title it
	 * is the URI alone, and for a null item it is empty before wrapping.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", ";
								title += year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}

				boolean isStream = item.isRemote();
				if (isStream) {
					if (title.length() > 0) title += " ";
					description = title + item.uri;
				} else {
					description = title;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					description = item.uri;
				}
			}
		}
		
		// The result is always the formatted listening_to string, even when the inner description
		// is empty, so it is never null.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names for error messages; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		if (ringtoneType == 4)
		{
			resId = R.string.alarm_sound;
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * Returns true when the TelephonyManager is unavailable or the phone type is anything other
	 * than PHONE_TYPE_NONE; callers use it to decide whether ringtone setting is offered and
	 * allowed.
	 */
	private boolean hasNoPhoneService()
	{
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
	 * returned; from then on Settings.System.canWrite decides.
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
	 * False unless the cache service is bound and the name is non-empty; otherwise checks whether
	 * the path the service maps the name to exists. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Checks in order external storage, playlist, item at the position, live-stream type and, for
	 * type 1, the phone check, toasting the first failure; on success it starts SetRingtoneService
	 * with the item, the playlist folder and the type. Its outcome returns as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Playlist playlistRef = (playlist != null) ? playlist : null;
			if (playlistRef == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = (playlistRef.isValidIndex(position)) ? playlistRef.getItem(position) : null;
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			// Live stream items are refused for every sound type, with the type's name in the
			// message.
			if (item.type.isLiveStream())
			{
				String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
				String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return;
			}

			// Type 1 is refused when hasNoPhoneService returns false, that is when the device
			// reports PHONE_TYPE_NONE.
			if (!hasNoPhoneService() && ringtoneType == 1)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlistRef.folder);
			intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back presses
	 * and outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request before any dialog, since the dialog callbacks and
	 * onRequestPermissionsResult read the fields rather than the arguments. With storage write
	 * permission already granted it acts at once and clears them; otherwise it shows a rationale
	 * first when the system asks for one, or requests directly.
	 */
	private void onCreateTrackMenuPermissionRequest(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		pendingItemIndex = position;

		// 0 is PackageManager.PERMISSION_GRANTED.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Requests with the stored code so the answer reaches the matching
								// case in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio93457.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			}
		}
		else
		{
			// Request codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4.
			switch (requestCode)
			{
				case 1: // Ringtone
					setRingtoneFromItem(position, 1);
					break;
				case 2: // Notification sound
					setRingtoneFromItem(position, 2);
					break;
				case 3: // Alarm sound
					setRingtoneFromItem(position, 4);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Stores the request, then asks the user to open the system screen that grants write-settings
	 * access for this package; that screen's result returns to onActivityResult under request code
	 * 50, which resumes with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		pendingItemIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 pairs with requestWriteSettingsPermission. If access is now granted and a request is
		// still pending, it re-enters the storage permission step with the stored code and
		// position; if not, the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingItemIndex != -1)
				{
					onCreateTrackMenuPermissionRequest(permissionRequestCode, pendingItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// grantResults can be empty when the request is interrupted, so its length is checked; a
		// grant runs the sound action for the stored row, with code 3 mapped to type 4. The
		// pending fields are cleared after every code, including ones passed to super.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setRingtoneFromItem(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setRingtoneFromItem(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setRingtoneFromItem(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Hands this playlist to the service first, so the TRACK_INDEX extra, the playlist's
			// current index or 0 without a playlist, refers to it.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(intent);

				String category = getEventName();
				String activity = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist the step goes to the service; otherwise
			// only the local cursor moves and the list is redrawn so its highlight follows.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The switch reads the playlist's current mode, so each tap moves to the next one.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				// The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the
				// mode reads as OFF, so the tap sets ONE_TRACK only on the service and in
				// preferences.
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

	/**** BEGIN PRIMARY ACTIVITY METHODS ****/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean hasState = false;
		setToolbarTitle(R.string.Radio93457_activity_title);

		// Inflate the radio controls into the music controls stub.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// NO_ID leaves the inflated root with its own layout id instead of one set on the
			// stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set the control button click listeners.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Initialize data and recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = ThemeColors.getAccentColor(this);
		}

		// Restores what onSaveInstanceState wrote; hasState becomes true when the info dialog was
		// showing or an info fetch was pending.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasState = showingTrackInfo;
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) hasState = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Read only on a fresh create, so recreation after rotation does not start the
			// intent's track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is started here.
		boolean expanding = Radio93457_PlaylistManager.isLoadingOrExpanding(this);
		if (expanding == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93457_track_types, R.array.Radio93457_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 86400000 ms (24 hours) normally, or 0 when restoring the info
				// dialog or a pending fetch.
				long maxAge = (showingTrackInfo || hasState) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built synchronously from the resource arrays and shown
				// at once; auto-play happens here if the service is already bound, otherwise in
				// onServiceConnected.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93457/radio_playlist_461289_504518_93457";
				expander = expander.withResources(this, R.array.Radio93457_track_files, R.array.Radio93457_track_titles, R.array.Radio93457_track_descriptions, R.array.Radio93457_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				updatePlaylistAdapter();
			}
		}
		else
		{
			// On recreation the restored expandable and refresh flags are kept; a fresh launch
			// computes them. The animation runs only while expanding, not while loading.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93457_track_types, R.array.Radio93457_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio93457_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Display
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the primary color of the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch and drops the references to the pending item and the bound
		// service before teardown.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadPage);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is omitted and restores as 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Persists the list scroll position and playback cursor each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false)
		{
			// The flag is set before bindService so a second onStart before the connection arrives
			// does not bind again.
			serviceBinding = true;
			Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start without a flag, matching the unbind in onStop that also has no
		// check.
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// Register audio receiver
		if (audioReceiver == null)
		{
			// Each receiver is created and registered only when its field is null; onStop
			// unregisters and nulls it, so a start after a stop registers afresh.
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

		// Register ringtone receiver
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

		// Register playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Has no effect until the playback connection has delivered the service.
		refreshPlaybackState();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed here: a finished expansion is expanded again,
		// and a saved list is reloaded with the same 86400000 ms max age onCreate uses.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio93457_PlaylistManager.readStatus(this);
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
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && Radio93457_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound == true)
		{
			unbindService(playbackConnection);
			// serviceBinding is reset together with serviceBound, so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(this.cacheConnection);

		// Unregister audio receiver
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister ringtone receiver
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The updates restart through refreshPlaybackState in onStart, and a paused blink in
		// onServiceConnected after the next bind.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Dropping these makes later updates look the views up again; refreshPlaybackState relies
		// on trackTitleView being null to set the title anew.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor)
	{
		// -1 means no status bar color; otherwise the control bar takes it. An actionBarColor of
		// -1 likewise makes applyToolbarColor fall back to the theme.
		if (statusBarColor != -1)
		{
			toolbarColor = statusBarColor;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) controlBar.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(actionBarColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93457_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}
	/**** END PRIMARY ACTIVITY METHODS ****/

	/**** BEGIN SYSTEM DIALOG METHODS ****/
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
		// onPrepareDialog fills the first and drives the fetch for the second.
		if (dialogId == 2)
		{
			// Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}}).create();
			return dialog;
		}
		if (dialogId == 3)
		{
			// Track info progress dialog
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next request creates it anew.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2)
		{
			// Track info
			if (showingTrackInfo && trackInfoView != null)
			{
				View resultView;
				TextView textView;

				// Title
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				// Artist
				resultView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (resultView != null) resultView.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (resultView != null) resultView.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Album
				resultView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (resultView != null) resultView.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (resultView != null) resultView.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Year
				resultView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (resultView != null) resultView.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (resultView != null) resultView.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// SHOUTcast
				resultView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (resultView != null) resultView.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (resultView != null) resultView.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Description
				resultView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (resultView != null) resultView.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the dialog has laid out its text;
							// trackInfoScrollY is 0 after a new fetch and the saved offset after
							// recreation.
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
				else
				{
					if (resultView != null) resultView.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

			}
		}
		else if (dialogId == 3)
		{
			// Get track info (fill in results afterwards, if necessary)
			final AudioItem trackInfoItem = this.pendingTrack;
			if (trackInfoItem != null)
			{
				final boolean isStream = trackInfoItem.type.isLiveStream();
				if (isStream)
				{
					// Streaming URL
					boolean changed = isDifferentFromLastBad(trackInfoItem.uri);
					if (changed)
					{
						// New URL
						this.pendingTrack = trackInfoItem;
						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml)
							{
								// A null badHtml means the metadata parsed; otherwise the URI is
								// remembered in lastBadPage and empty metadata is shown.
								if (badHtml == null)
								{
									showTrackInfoDialog(trackInfoItem, shoutcastInfo);
									return;
								}
								lastBadPage = trackInfoItem.uri;
								showTrackInfoDialog(trackInfoItem, ShoutcastInfo.empty());
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{trackInfoItem.uri});
					}
					else
					{
						// Old URL
						showTrackInfoDialog(trackInfoItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Local URL
					this.pendingTrack = trackInfoItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfoLoaded(final AudioItem assetInfo)
						{
							trackInfoTask = null;
							pendingTrack = null;

							// The listener posts through handler so dialog changes run on the
							// activity's thread. Artist, album and year come from the loaded info,
							// or are empty when it is null; title and description come from the
							// playlist item.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										trackInfoTitle = trackInfoItem.title;
										trackInfoArtist = (assetInfo != null) ? assetInfo.artist : "";
										trackInfoAlbum = (assetInfo != null) ? assetInfo.album : "";
										trackInfoYear = (assetInfo != null) ? assetInfo.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackInfoItem.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (trackInfoItem.isAsset())
					{
						// Android asset
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String assetName = trackInfoItem.uri;

							String folder = (playlist != null) ? playlist.folder : null;
							// Assets of a playlist with a folder are opened under it: folder music
							// and URI a.mp3 open music/a.mp3.
							if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;

							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still appears with only
							// the item's title and description.
							e.printStackTrace();

							trackInfoTask = null;
							this.pendingTrack = null;

							if (handler != null) 
							{
								handler.post(new Runnable() 
								{
									@Override
									public void run() 
									{
										removeDialog(3);

										trackInfoTitle = trackInfoItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackInfoItem.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						// Local file
						StreamInfoTask fileTask = new StreamInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{trackInfoItem.uri});
					}
				}
			}
			else
			{
				// Without a pending item the progress dialog is closed and no info dialog follows.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo result)
	{
		// Clears the fetch state at once, then on the activity's thread replaces the progress
		// dialog with the info dialog. With metadata, the title gains the current song after a
		// blank line, for example Station, a blank line, then Tune, and the SHOUTcast section
		// lists status, listeners, peak, maximum and bit rate on separate lines.
		this.trackInfoTask = null;
		this.pendingTrack = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				trackInfoTitle = "";
				trackInfoShoutcast = "";
				// Compared by reference with ShoutcastInfo.empty(); that instance takes the
				// plain-title branch.
				if (result != null && result != ShoutcastInfo.empty())
				{
					String lineSeparator = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// A non-zero status reads as online.
					String statusLabel = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
					String listenersLabel = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
					String peakListenersLabel = getString(R.string.metadata_peak_listeners, result.peakListeners);
					String maxListenersLabel = getString(R.string.metadata_max_listeners, result.maxListeners);
					String bitRateLabel = getString(R.string.metadata_bitrate, result.bitrate);
					trackInfoShoutcast = statusLabel + lineSeparator +
						listenersLabel + lineSeparator +
						peakListenersLabel + lineSeparator +
						maxListenersLabel + lineSeparator +
						bitRateLabel;
				}
				else
				{
					trackInfoTitle = item.title;
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				isDifferentFromLastBad(item.uri);
			}
		});
	}

	private boolean isDifferentFromLastBad(String url)
	{
		// Null URIs count as not different, so a stream without a URI is not fetched.
		return ((url != null) && !url.equals(lastBadPage));
	}
	/**** END SYSTEM DIALOG METHODS ****/

	/**** BEGIN MENU METHODS ****/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible == true)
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

		// The refresh item stays only for expandable playlists; keeping its reference lets
		// startRefreshAnimation expand it, and a request made before the menu existed is honored
		// now.
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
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
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		boolean handled = false;
		switch (id)
		{
			case R.id.shuffle_mode_off: 
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			case R.id.repeat_mode_all: 
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// Force re-expand playlist
				{
					// Saves the scroll position before the forced re-expansion replaces the list.
					savePlaybackState();
					expandPlaylist();

					String category = getEventName();
					String activity = getActivityTitleForAnalytics();
					
					handled = true;
				}
				break;
			case R.id.share:
				{
					// Prefers the service's now-playing text, skipping the no_track placeholder,
					// and appends the URI of a remote current item; without a current service
					// track it describes the playlist's current item. An empty result falls back
					// to listening_to with defaultColor's color name.
					String description = "";
					if (audioService != null && audioService.hasCurrentTrack() == true)
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
							description = getString(R.string.listening_to, title);
						}
						AudioItem item = audioService.getCurrentItem();
						if (item != null && item.isRemote())
						{
							if (description.length() > 0) description += " ";
							description += item.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						description = describeTrack(playlist.getCurrentItem());
					}
					String message = (description.length() == 0)
						? getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor))
						: description;

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);

					handled = true;
					break;
				}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;
		}

		// Items not handled above go to super.
		if (handled == false)
		{
			if (super.onOptionsItemSelected(menuItem) == true)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int menuItemId = menuItem.getItemId();
		// Item id -1 carries no row position and goes straight to super.
		if (menuItemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		// The item id is the row position and the group id the action, as set in
		// onCreateContextMenu.
		int position = menuItemId;
		int menuGroupId = menuItem.getGroupId();

		switch (menuGroupId)
		{
			// Download and play: builds a PLAY intent for the service carrying the row, this
			// playlist's id, the manager's action prefix and the title, wraps it in a
			// PendingIntent and hands that to the cache service with the download. Live streams
			// and non-downloadable items fall through.
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && (item.type.isLiveStream() != true))
					{
						int nextRequestCode = RequestCodes.next();

						Playlist pendingPlaylist = playlist;
						String pendingTitle = item.title;

						// Pending audio service action
						Intent onEndIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
						onEndIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
						onEndIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (pendingPlaylist != null) onEndIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", pendingPlaylist.id);
						onEndIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93457_PlaylistManager.getActionPrefix());
						if (pendingTitle != null && !pendingTitle.isEmpty())
						{
							onEndIntent.putExtra("com.pridetia.britishradio.extra.TITLE", pendingTitle);
						}

						// A second pending intent, for loading the saved playlist file through the
						// manager, rides inside the PLAY intent.
						Intent onEndPlaylistIntent = Radio93457_PlaylistManager.createLoadIntent(this, "Radio93457_playlist.json");
						onEndIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), onEndPlaylistIntent, 0));

						// Download complete intent
						PendingIntent onEndPendingIntent = PendingIntent.getService(this, nextRequestCode, onEndIntent, 0);
						if (onEndPendingIntent != null)
						{
							// Uses the bound cache service when available, otherwise starts it
							// with a DOWNLOAD intent carrying the same URI and pending intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item.uri, false, true, onEndPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", onEndPendingIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						String category = getEventName();
						String activity = getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			// Downloads without playing; when the service is started by intent, the AUTOPLAY extra
			// is false.
			case 12: // Download in Background
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && (item.type.isLiveStream() != true))
					{
						// Download file
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(item.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}

						return true;
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound cache service; without it the group falls out of the
				// switch.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 19: // Delete download
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// Deleting a cached file works with the bound service or, through a DELETE
						// intent, without it.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			// Play and Select both start the row.
			case 14: // Play
			case 15: // Select
				{
					playTrack(position);

					// Analytics
					String category = getEventName();
					String activity = getActivityTitleForAnalytics();
				}
				break;
			case 16: // Pause
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; auto-play is turned off first.
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean validIndex = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && validIndex)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean validIndex = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && validIndex)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18: // Rewind
				// Rewind stops playback if the row is the current track of this playlist, and
				// resets the row's stored progress to 0 whenever the cache service is bound; the
				// list is redrawn after either.
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean validIndex = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && validIndex)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						handled = true;
					}

					if (handled == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						boolean isStream = item.type.isLiveStream();
						// Stores the item for onPrepareDialog, which starts the fetch when dialog
						// 3 opens.
						pendingTrack = item;
						showDialog(3);
					}
				}
				break;
			case 1: // Ringtone
				// Without write-settings access the request first goes through the system settings
				// screen; with it, straight to the storage permission step. Either way the item
				// counts as handled.
				if (ringtoneAllowed == true)
				{
					if (canWriteSettings())
					{
						onCreateTrackMenuPermissionRequest(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				else
				{
					break;
				}
			case 2: // Notification sound
				if (notificationAllowed == true)
				{
					if (canWriteSettings())
					{
						onCreateTrackMenuPermissionRequest(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				else
				{
					break;
				}
			case 3: // Alarm sound
				if (alarmAllowed == true)
				{
					if (canWriteSettings())
					{
						onCreateTrackMenuPermissionRequest(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				else
				{
					break;
				}
			case 4: // Share
				// Shares describeTrack's text for the row; an empty description falls back to the
				// color-name message, and a missing playlist or item only shows a toast.
				if (shareAllowed == true)
				{
					Intent intent = null;
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item != null)
						{
							String description = describeTrack(item);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, ThemeColors.getColorName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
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
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Listed groups that break out of the switch also land here and count as handled.
		return true;
	}
	/**** END MENU METHODS ****/

	/**** BEGIN THEME METHODS ****/
	private void applyToolbarColor(int actionBarColor)
	{
		// -1 takes the primary color of the theme in the toolbar_theme attribute, leaving
		// currentColor unchanged if none resolves; the accent is derived from that theme and
		// currentColor. The play, pause and stop icons and the title and time texts are tinted
		// with currentColor.
		if (actionBarColor == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				currentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
			}
		}
		else
		{
			currentColor = actionBarColor;
		}

		toolbarAccentColor = currentColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), currentColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(currentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(currentColor);
		
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
	}
	/**** END THEME METHODS ****/

	/**** BEGIN PLAYBACK UI METHODS ****/
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSession cacheSession;

	/**
	 * Creates the list adapter on first use or swaps in the current playlist, scrolls to the saved
	 * listIndex, then tries auto-play. A track from the intent takes priority over track 0, and
	 * either plays only when the service is stopped or paused on another playlist. Without a bound
	 * service nothing is consumed, so onServiceConnected repeats the same check later.
	 */
	private void updatePlaylistAdapter()
	{
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93457));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to index stored in preferences
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending == true)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With neither request pending there is nothing to clear.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void savePlaylist()
	{
		// Save playlist in background
		Intent intent = new Intent("com.pridetia.britishradio.Radio93457.PlaylistManager.action.SAVE", null, this, Radio93457_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93457_playlist.json");
		Radio93457_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAge)
	{
		// Load playlist in background
		Intent intent = new Intent("com.pridetia.britishradio.Radio93457.PlaylistManager.action.LOAD", null, this, Radio93457_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93457_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Re-expand playlist in background
		Intent intent = new Intent("com.pridetia.britishradio.Radio93457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93457_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93457/radio_playlist_461289_504518_93457";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio93457_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93457_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93457_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93457_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93457_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93457_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		boolean pending;
		// Expands the refresh item's action view when the menu exists; before that it only records
		// the request for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// Start the animation once the refresh action exists
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat choices live in this named store, while the list position and
		// playback cursor use getPreferences in savePlaybackState.
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		// The manager receiver gives both loaded and expanded playlists this mode.
		return Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The saved mode comes first, then the playlist's or the service's.
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException for a stored string that names no ShuffleMode.
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Writes the mode to both the shown playlist and the service's playlist, which may be
		// different objects, then persists it under PLAYLIST_MODE so getPlaylistMode returns it
		// first from then on.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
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

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Sends the mode to the service, sets it on the shown playlist and persists it under
		// REPEAT_MODE; a null or empty message shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPlayingThisPlaylist()
	{
		// The guard for most service-driven UI: the service must be bound and its playlist the
		// same as the one shown, by isSameAs.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is visible; pause only when playing and the service holds
		// this playlist.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void refreshPlaybackState()
	{
		// Syncs the controls with the service only when it is playing this playlist. The title is
		// set only when trackTitleView is null, as after onStop or playTrack, and a position of -1
		// shows 0:00. While playing, progressUpdater is scheduled after 1000 ms.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// A pending update is removed first, so only one chain of updates runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaybackState()
	{
		// Save list index in preferences
		if (layoutManager == null) return;

		// The first fully visible row is stored, or 0 when none is fully visible (-1), together
		// with the playlist's playback state name and current index.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls; every broadcast is dropped while the service
	 * plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Do nothing if playlist is not current
			if (isPlayingThisPlaylist() == false) return;

			// Update UI
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				int streamType = intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown STATE extra. Preparing and Playing show
				// pause and stop the blinker, Paused starts it, and Stopped resets time and
				// progress.
				switch (AudioService.PlaybackState.valueOf(stateValue))
				{
				case Preparing:
					// Update play/pause/stop button images
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					refreshPlaybackState();
					// Update play/pause/stop button images
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					// Update play/pause/stop button images
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				case Stopped:
					// Update play/pause/stop button images
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// A stop clears the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Update track indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar and current time
				if (seekBar != null)
				{
					// The time text follows the SEEK_POSITION extra, default 0, whether or not a
					// seek bar exists.
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					// We still need to update the time even if we don't have a scrub bar
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a real text is blanked while the service is
				// stopped and the title isn't already no_track, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// Show error message
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				// Errors replace the title; a broadcast without a message leaves it as is.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Both ringtone outcomes are received but change nothing on screen.
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
			{
			}
			return;
		}
	}

	/**
	 * Takes the manager's results. For loaded and expanded lists the service check runs before the
	 * playlist field is replaced, because it compares against the old list; the new list then gets
	 * the default repeat mode, the stored shuffle mode and the service's cursor, and is shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist was loaded from storage
				boolean playlistInService = false;
				// True when the service has no playlist or holds one the same as the list being
				// replaced.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					playlistInService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Update playlist used to show the list
				Playlist loadedPlaylist = Radio93457_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Detect playlist change and preserve current settings
					applyNewPlaylistSettings(playlist);

					updatePlaylistAdapter();

					// Only the loaded branch saves here; an expansion request already asks the
					// manager to save afterwards.
					savePlaylist();

					if (playlistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackState();

					// Update play/pause/stop button images
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// A paused service restarts the blinker, which onStop had stopped.
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so the resource arrays are expanded instead.
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Playlist was expanded or re-expanded
				boolean playlistInService = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					playlistInService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Update playlist
				Playlist loadedPlaylist = Radio93457_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Detect playlist change and preserve current settings
					applyNewPlaylistSettings(playlist);

					updatePlaylistAdapter();

					if (playlistInService) 
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93457.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a STATUS string that names no PlaylistStatus; only
					// ERROR_EXPANDING changes anything, stopping the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
							}
							return;
						case ERROR_LOADING:
						case ERROR_SAVING:
							{
							}
							return;
						default:
							return;
					}
				}
			}
		}
	}

	private void applyNewPlaylistSettings(Playlist newPlaylist)
	{
		// Detect playlist change and preserve current settings
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		// Carries the service's place into the new list. Callers have already assigned newPlaylist
		// to the playlist field, so matches compares the service's list with the new one. A
		// different list that isn't isSameAs leaves the service untouched; otherwise the cursor is
		// kept if the old index still points at the playing item, else the playing item is found
		// by item and then by URI. Old index 3 showing another item, with the playing item at 5 in
		// the new list, gives index 5.
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			Playlist.prepare();

			if (!oldPlaylist.matches(playlist))
			{
				if (!oldPlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				int trackIndex = oldPlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					// Can't compare tracks, so find by item or URL
					AudioItem nowItem = audioService.getCurrentItem();
					if (nowItem != null)
					{	
						trackIndex = newPlaylist.indexOf(nowItem);
						if (trackIndex == -1)
						{
							trackIndex = newPlaylist.indexOfUri(nowItem.uri);
						}
					}
					else
					{
						trackIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
			}

			// The playback state is copied in whenever the service had a list, even when it
			// matched.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Reached when the service had no playlist, or its list matched or was the same; the early
		// return above skips it.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Reconciles the cache service's per-item records with the files on disk and with playback
	 * state, on a background thread, reaching the activity through its activity field.
	 * onPostExecute redraws the list if anything changed and the task wasn't cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Radio93457 activity;

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			Playlist playlistReference = activity.playlist;
			boolean changed = false;
			if (playlistReference == null || activity.audioCacheService == null) return new Boolean(changed);

			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem nowPlayingItem = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				AudioItem item;
				int count = activity.playlist.size();
				for (int i = 0; i < count && isCancelled() == false; ++i)
				{
					item = activity.playlist.getItem(i);
					if (item == null) continue;
					String url = item.uri;
					boolean nowPlaying = item.isSameAs(nowPlayingItem);

					// Cleanup (cache or queue)
					boolean itemExists = activity.audioCacheService.hasItem(url);
					if (itemExists)
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(url);

						// A cached flag survives only if caching is on and the file exists; a
						// DOWNLOADED item without the flag gains it if the file exists, or goes
						// back to NONE.
						if (cacheItem.cached)
						{
							// Clear the flag when caching is off or the cached file is gone
							boolean cacheFileExists = cacheEnabled && activity.isCachedFileAvailable(url);
							if (!cacheFileExists)
							{
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
						}
						else
						{
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Flag the item if its cached file is usable, otherwise reset its state
								boolean cacheFileExists = cacheEnabled && activity.isCachedFileAvailable(url);
								if (cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}

						CacheItem.CacheState state = cacheItem.state;
						// Queued items start downloading when auto-download is on, except live
						// streams and non-downloadable items; PLAYING or STREAMING entries that
						// are not the current track of this playlist become STOPPED.
						if (queueEnabled && state == CacheItem.CacheState.QUEUED)
						{
							// Start downloading queued items
							if (item.isDownloadable() && (item.type.isLiveStream() != true))
							{
								activity.audioCacheService.downloadFile(item.uri);
							}
						}
						else
						{
							if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!playingThisPlaylist || !nowPlaying)
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
					}

					// The current track of this playlist gets STREAMING or PLAYING while playing
					// and PAUSED while paused.
					if (!playingThisPlaylist) continue;
					if (nowPlaying)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming() == true)
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else
			{
				// Without a bound player only the cache flag cleanup runs.
				AudioItem item;
				int count = activity.playlist.size();
				for (int i = 0; i < count && isCancelled() == false; ++i)
				{
					item = activity.playlist.getItem(i);
					if (item == null) continue;
					String url = item.uri;

					// Cleanup (cache or queue)
					boolean itemExists = activity.audioCacheService.hasItem(url);
					if (itemExists)
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(url);

						if (cacheItem.cached)
						{
							// Clear the flag when caching is off or the cached file is gone
							boolean cacheFileExists = cacheEnabled && activity.isCachedFileAvailable(url);
							if (!cacheFileExists)
							{
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							// Flag the item if its cached file is usable, otherwise reset its state
							boolean cacheFileExists = cacheEnabled && activity.isCachedFileAvailable(url);
							if (cacheFileExists)
							{
								activity.audioCacheService.setItemFlag(url, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed); 
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (isCancelled()) return;
			if (changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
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

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Runs once the play service binds: records it, syncs the controls, restarts the
			// blinker for a paused track and reconciles playlists. An empty or missing service
			// list takes the shown one; a same list replaces the shown one with the service's
			// object, so both share one cursor and state.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackState();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist nowPlaylist = audioService.getPlaylist();
				if (nowPlaylist == null || nowPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(nowPlaylist))
				{
					playlist = nowPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(nowPlaylist);
					}
				}

				// An explicit track from the launching intent wins over the default auto-play of
				// track 0. Both flags are cleared so the track plays only once per launch. As in
				// the list refresh, it starts only when the service is stopped, or paused on a
				// different playlist.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending == true)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	};

	private void playTrack(int index)
	{
		// Moves the cursor, then, if the adapter has an item at that index and the service is
		// bound, installs this playlist in the service and sends PLAY with the index.
		// trackTitleView is nulled so refreshPlaybackState sets the new title.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// If the service isn't bound yet, the play intent also serves to bind it.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackState();
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// On connect the cache service first selects audio_cache.dat and then receives this
			// activity's Radio93457_cache.dat through mergeAndDelete.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93457_cache.dat");
		}
	};

	/**
	 * Blinker handler
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick applies the current flag and then flips it, so the time text alternates
			// between visible and invisible; every place that stops the blinker restores VISIBLE.
			if (timeCurrentView != null)
			{
				int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
				timeCurrentView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress updater handler
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms while the service is playing, on the seek bar when one
			// exists or else on the time view; once playback stops the chain ends by itself.
			if (audioService == null) return;
			if (seekBar != null)
			{
				// Update progress bar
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
				// We still need to update the time even if we don't have a scrub bar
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
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**** END PLAYBACK UI METHODS ****/

}
