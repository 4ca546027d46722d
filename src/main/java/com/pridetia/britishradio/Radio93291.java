/*
 * Runs one radio station screen: its playlist is shown in a RecyclerView, and the play, pause,
 * stop, previous and next controls send intents to a bound AudioService. When the playlist must be
 * expanded, it comes from Radio93291_PlaylistManager, a started service whose load, expand and
 * save results return as local broadcasts to PlaylistManagerReceiver. Playback state returns
 * through AudioServiceReceiver broadcasts and a one-second progress runnable. Both meet in the
 * shared playlist field, which the service adopts once it is bound. onStart binds and registers
 * the receivers and onStop undoes both, so service calls are guarded by null checks on
 * audioService and audioCacheService. A context menu on each row offers per-track actions,
 * including a track information dialog and a permission chain for setting a ringtone.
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
 * The activity is its own button listener and the adapter's item-click and context-menu listener,
 * so taps on controls and rows all come back into the methods below.
 */
public class Radio93291 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Created in onCreate. The layout manager is also read by savePlaylistState and refreshList to
	 * save and restore the first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheSession cacheSession;

	// -----------------------------------------------------------------------------------------------
	// This method handles clicks on items in the list
	// -----------------------------------------------------------------------------------------------

	@Override
	public final void onItemClick(int position)
	{
		// A negative position cannot index the playlist, so nothing is played.
		// RecyclerView.NO_POSITION is -1, for example.
		if (position < 0) {
			return;
		}

		// playTrack moves the playlist's current index and then hands the whole playlist to the
		// service with that index as the track to start.
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	// -----------------------------------------------------------------------------------------------
	// Member variables for context menu
	// -----------------------------------------------------------------------------------------------

	private static final int MENU_RINGTONE_GROUP = 1;
	/**
	 * A menu item's group id picks its action in onContextItemSelected, and its item id carries
	 * the playlist index of the long-pressed row. Groups 1 to 3 are also used as permission
	 * request codes, so onRequestPermissionsResult can match them again.
	 */
	private static final int MENU_NOTIFICATION_SOUND_GROUP = 2;
	private static final int MENU_ALARM_SOUND_GROUP = 3;
	private static final int MENU_SHARE_GROUP = 4;
	private static final int MENU_TRACK_INFO_GROUP = 6;
	private static final int MENU_ADD_TO_CACHE_GROUP = 11;
	private static final int MENU_DOWNLOAD_GROUP = 12;
	private static final int MENU_CLEAR_FROM_QUEUE_GROUP = 13;
	private static final int MENU_DELETE_FROM_CACHE_GROUP = 19;
	private static final int MENU_PLAY_THIS_TRACK_GROUP = 14;
	private static final int MENU_PLAY_DOWNLOADED_TRACK_GROUP = 15;
	private static final int MENU_PAUSE_TRACK_GROUP = 16;
	private static final int MENU_STOP_TRACK_GROUP = 17;
	private static final int MENU_CLEAR_TRACK_GROUP = 18;

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// The index comes from the adapter row. When there is no playlist or the index is out of
		// range, no menu entries are added.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		// Only a real item gets a header with its title and the track information entry. A null
		// item falls back to a generic header.
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone needs telephony. hasTelephony also returns true when no TelephonyManager is
		// available, so only a known phone type of NONE hides this entry.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(MENU_NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(MENU_ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
		}
	}

	private static boolean enabled = true;

	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Passes the fixed key "material" to the shared static checker. That checker is created once
	 * for the class, not per activity instance.
	 */
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93291_activity_title);
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means the accent colour has not been resolved yet. onCreate fills it from ThemeColors,
	 * and the share actions use it to build a fallback message.
	 */
	int themeColor = -1;

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * These hold a ringtone, notification or alarm request while the user visits the
	 * write-settings screen or a permission dialog. -1 means nothing is pending, and every outcome
	 * path resets both fields to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	// -----------------------------------------------------------------------------------------------
	// This method handles clicks on the playback control buttons
	// -----------------------------------------------------------------------------------------------

	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Before playing, the service is given this activity's playlist, so Play always resumes
		// this station's list even if the service held another one. The current index defaults to
		// 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// Pause and stop are sent only while the service is bound. With no connection the tap
			// does nothing.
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
			// If the service is playing this list, it does the stepping itself. Otherwise only the
			// local current index moves and the list is redrawn to move the highlight, and no
			// playback starts.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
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
			// Mirrors the previous-track branch: the service advances while it is playing this
			// list, and otherwise the local index advances with the MANUAL reason.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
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
			// Toggles between the two shuffle modes. setShuffleMode persists the choice and shows
			// the matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist the
			// current mode counts as OFF, so the first press selects ONE_TRACK; that choice is
			// still persisted and sent to a bound service.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
			}
		}
	}

	// -----------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// -----------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested covers the gap
	 * between bindService and that callback, so onStart does not bind a second time. onStop clears
	 * both.
	 */
	private boolean audioCacheBound;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service. The result is null-checked before
			// each use below, because audioService may still be null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			// The title, time and buttons are brought in line with the service's current state
			// before playlist hand-over or auto-play runs.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this activity's playlist without auto-playing. An
				// identical list already in the service replaces the local instance, so the
				// activity, adapter and service all share one current index and one playback
				// state.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Switching to the service's instance is what keeps row highlights correct.
					// Building a new local object would leave the adapter pointing at a list the
					// service never updates.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launching intent takes precedence over auto-play of
				// track 0. Both flags are cleared so a reconnect does not start playback again.
				// Auto-play never interrupts active playback. It starts only when the service is
				// stopped, or paused on a different list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here. The audioService reference is kept until onDestroy,
			// so code that checks only audioService can still reach the old service object.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same binder pattern as the audio service: the cache service is read from the
			// binder's reference, and audioCacheBound records the connection.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			audioCacheBound = true;

			// Selects the shared cache file, then passes the activity-specific cache file name to
			// mergeAndDelete.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93291_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// The cache session belongs to the connection, so it is dropped when the service goes
			// away.
			cacheSession = null;
		}
	};

	/**
	 * These switches are never reassigned. With these values onCreateContextMenu adds only the
	 * share entry, plus track information, and onContextItemSelected checks the same flags again
	 * before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	//
	// Blinking of current time display
	//

	private boolean timeVisible = false;

	/**
	 * Each tick sets the time view visible if timeVisible was true and invisible otherwise, then
	 * flips the flag, so successive ticks alternate. A paused track therefore shows a flashing
	 * time.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Used whenever the service is paused on this playlist, for example after connecting or after
	 * a playlist reload.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time view visible after stopping, so a stop in the middle of a blink never leaves
	 * the time hidden.
	 */
	private void stopBlinkingAndShowTime()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The mode is written to three places: the service, the local playlist and the REPEAT_MODE
	 * preference. Menu callers pass a null message and so change the mode silently, while the
	 * indicator button passes text that is shown in the reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on both the local and the service playlist, which may be the same object after
	 * syncing. It also stores the mode under PLAYLIST_MODE, which getShuffleMode reads back when
	 * later playlists are built.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private int displayRotation = -1;

	/**
	 * The pending request is recorded first, so the settings round trip can resume it. OK opens
	 * the system write-settings page for this package. Cancel, back or any other button clears the
	 * pending request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						// Request code 50 is the value onActivityResult checks to resume the
						// ringtone request.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, buttonListener, cancelListener);
	}

	/**
	 * On return from the settings page, write access is checked again. Granted access with a
	 * pending request moves on to the storage permission step, and denied access drops the
	 * request. super is called in every case.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The request code is the menu group that started the request. Only one permission is asked
	 * for, so only grantResults[0] matters, and an empty array, as from an interrupted dialog,
	 * counts as denied.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_RINGTONE_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_NOTIFICATION_SOUND_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_ALARM_SOUND_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			// Other request codes go to the base class. The pending fields are still cleared
			// afterwards, as on every path through this method.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The request is recorded before anything else, because the answer may arrive later in
	 * onRequestPermissionsResult, and that method reads pendingTrackIndex. If the permission is
	 * already held, the ringtone is set at once.
	 */
	private void requestStoragePermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The system asks for an explanation after an earlier denial. The rationale dialog's
			// OK re-issues the request, using the pendingRequestType recorded above as the request
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Tell the user why the app require the request

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio93291.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, buttonListener, cancelListener);
			}
			else
			{
				// No need to specify an explanation of why the application needs the permission.

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}

			// Request will be handled in onRequestPermissionsResult()

			return;
		}

		// If we get here then the app already has the permission, so continue.

		switch (requestType)
		{
			// Maps each menu group to its RingtoneManager type. Group 1 sets a ringtone, group 2 a
			// notification sound and group 3 an alarm sound; any other value sets nothing.
			case MENU_RINGTONE_GROUP:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_NOTIFICATION_SOUND_GROUP:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_ALARM_SOUND_GROUP:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Settings.System.canWrite exists only from API 23. Earlier versions grant write-settings
	 * access at install, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Returns false only for a reported phone type of NONE. A missing TelephonyManager is counted
	 * as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons and tells them apart by the which argument. The cancel
		// listener covers back presses and taps outside the dialog.
		android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create();
		builder.show();
	}

	private Toast toast = null;

	/**
	 * One Toast is created and reused. Repeated shuffle or repeat taps then update a single toast
	 * instead of queueing several. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) {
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
	 * toolbarColor is set only by the palette callback. The two other fields keep their initial
	 * values until applyToolbarColor runs from onCreate.
	 */
	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;

	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
	{
		// -1 means the swatch has no background colour, and the controls bar then keeps its layout
		// colour. The text colour is applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(toolbarTextColor);
	}

	private void applyToolbarColor(int itemColor)
	{
		// -1 asks for the toolbar theme's primary colour. If the theme attribute resolves to 0,
		// toolbarTextColor keeps its previous value.
		if (itemColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else
		{
			toolbarTextColor = itemColor;
		}

		// The accent starts equal to the text colour and is replaced only when a toolbar theme
		// exists. It is derived from that theme with the text colour passed as the fallback.
		toolbarAccentColor = toolbarTextColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarTextColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
		// replaces its colour. The title and time text take the same colour.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTextColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTextColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * These are consumed once by whichever of onServiceConnected or refreshList first sees both a
	 * playlist and a bound service. autoPlayTrack uses -1 for no requested track.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	private boolean retainedInstance;

	/**
	 * A no-argument Handler binds to the looper of the creating thread, which is the main thread
	 * here. Results posted through it from the metadata task listeners therefore touch views on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93291_activity_title);

		// Fills the stub with the radio control bar. NO_ID lets the inflated layout keep its own
		// id instead of taking the stub's id. The stub is hidden if inflation returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not cached. They are then wired to onClick, which tells
		// them apart by view id.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once. A retained value other than -1 is kept.
		if (themeColor == -1) {
			themeColor = ThemeColors.getAccentColor(this);
		}

		// True when track info was shown or still being retrieved before the restart
		boolean gettingTrackInfo = false;

		// Restores the track information dialog state, the status line and the refresh spinner
		// flags. Together they let onCreateOptionsMenu and onPrepareDialog rebuild the screen
		// after rotation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			// A saved item means a retrieval was in progress when the activity was destroyed, so
			// the playlist is reloaded with no age limit below.
			pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)	{
			// The launch track is read only on a fresh start. A rotation therefore never restarts
			// the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch auto-plays track 0 unless it came from the playback notification, where
		// the service is already on a track.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// While the manager service is loading or expanding, no second request is sent. The result
		// will still arrive by broadcast, and only the flags are set here. If it is expanding, the
		// spinner is also shown.
		if (Radio93291_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93291_track_types, R.array.Radio93291_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio93291_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}

		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93291_track_types, R.array.Radio93291_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The maximum playlist age passed to the manager is 0 ms when the track
				// information dialog was open or loading before the restart. Otherwise it is
				// 86,400,000 ms, which is 24 hours.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			}
			else
			{
				// A playlist that needs no expansion is built here from the resource arrays and
				// bound to the list right away. It uses AUTOMATIC expansion, the stored shuffle
				// mode and repeat OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93291/radio_playlist_461289_504518_93291";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio93291_track_files, R.array.Radio93291_track_titles, R.array.Radio93291_track_descriptions, R.array.Radio93291_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 resolves the control colours from the toolbar theme until a palette swatch arrives.
		applyToolbarColor(-1);
	}

	/**
	 * Ids for the activity's managed dialogs. TRACK_INFO_RETRIEVAL is the progress dialog shown
	 * while metadata loads, and TRACK_INFORMATION shows the result.
	 */
	static final private int TRACK_INFORMATION = 2;
	static final private int TRACK_INFO_RETRIEVAL = 3;

	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFORMATION:

				// The inflated view is kept in a field. onPrepareDialog fills it, and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(Radio93291.this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
												  {
													  public void onClick(DialogInterface dialog, int which)
													  {
														  // Closing the dialog by OK or cancel clears the
														  // flag, so a later restart does not show the
														  // information again.
														  showingTrackInfo = false;
													  }
												  }
								).setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										public void onCancel(DialogInterface dialog)
										{
											showingTrackInfo = false;
										}
									}
								).create();
				break;

			case TRACK_INFO_RETRIEVAL:

				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the running task and forgets
						// the item. Removing the dialog makes the next request build a fresh one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_RETRIEVAL);
						}
					}
				});

				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Managed dialogs are prepared each time they are shown. TRACK_INFORMATION is filled from the
	 * trackInfo fields, and TRACK_INFO_RETRIEVAL starts fetching the metadata for
	 * pendingTrackItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFORMATION:

				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						// An empty title is shown as a placeholder string, so the dialog always
						// has a heading.
						title.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional field has a heading, a divider line and a text view. All three
					// are hidden together when the value is null or empty, and shown again
					// otherwise, because the same dialog view is reused for different tracks.
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					else
					{
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					else
					{
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					else
					{
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					else
					{
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
					else
					{
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll offset is applied in a posted runnable, after the new
								// text has been laid out. Scrolling right away could be limited by
								// the old content height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case TRACK_INFO_RETRIEVAL:

				// Set by the track information menu entry, or restored from the saved bundle after
				// a restart.
				if (pendingTrackItem != null)
				{
					final AudioItem broadcastItem = pendingTrackItem;

					if (broadcastItem.type.isLiveStream())
					{
						// A live stream's metadata is fetched only if its URI differs from
						// lastBadHtml. A stream that already returned unusable HTML goes straight
						// to the dialog with empty Shoutcast details.
						if (isNewHtml(broadcastItem.uri))
						{
							pendingTrackItem = broadcastItem;
							StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
								public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml) {
									// Remembering the bad URI means the next request for this
									// stream skips the network fetch.
									if (badHtml != null) {
										lastBadHtml = badHtml;
									}
									showTrackInfo(broadcastItem, shoutcastInfo);
								}
							};

							StreamMetadataTask task = new StreamMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[] { broadcastItem.uri });
						}
						else
						{
							showTrackInfo(broadcastItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						// Files and non-live streams use TrackInfoTask listeners. Each outcome
						// clears the pending state and then posts the dialog change through the
						// handler, so it runs on the UI thread.
						pendingTrackItem = broadcastItem;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfoLoaded(final AudioItem assetInfo)
							{
								// Success fills the fields from the tag data. The Shoutcast
								// section is left empty, and the description comes from the
								// playlist entry, not from the file.
								if (assetInfo != null)
								{
									pendingTrackItem = null;
									metadataTask = null;

									if (handler != null)
									{
										handler.post(new Runnable() {
											public void run() {
												removeDialog(TRACK_INFO_RETRIEVAL);

												trackInfoTitle = assetInfo.title;
												trackInfoAlbum = assetInfo.album;
												trackInfoArtist = assetInfo.artist;
												trackInfoYear = assetInfo.year;
												trackInfoShoutcast = "";
												trackInfoDescription = broadcastItem.description;

												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(TRACK_INFORMATION);
											}
										});
									}
								}
								else
								{
									pendingTrackItem = null;
									metadataTask = null;

									if (handler != null)
									{
										handler.post(new Runnable() {
											public void run() {
												removeDialog(TRACK_INFO_RETRIEVAL);
												showTrackInfo(broadcastItem, ShoutcastInfo.empty());
											}
										});
									}
								}
							}
						};

						// Asset paths get the playlist folder in front. Folder "audio" with uri
						// "a.mp3" opens "audio/a.mp3", and a null or empty folder opens "a.mp3".
						if (broadcastItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;

							try
							{
								String fileName = pendingTrackItem.uri;
								String folderName = (playlist != null) ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}

								AssetFileDescriptor afd = this.getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								pendingTrackItem = null;
								metadataTask = null;

								if (handler != null)
								{
									handler.post(new Runnable() {
										public void run() {
											removeDialog(TRACK_INFO_RETRIEVAL);
											showTrackInfo(broadcastItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[] { broadcastItem.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable() {
							public void run() {
								removeDialog(TRACK_INFORMATION);
								removeDialog(TRACK_INFO_RETRIEVAL);
							}
						});
					}
				}

				break;
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that exist, then adds the URI for
	 * remote items. Title "Song", artist "A" and year "1999" give "Song (A, 1999)". An item
	 * without a title uses just its URI, and the text is always wrapped in the listening_to format
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;

				String messageArtist = item.artist;
				String messageAlbum = item.album;
				String messageYear = item.year;

				boolean hasArtist = messageArtist != null && messageArtist.length() > 0;
				boolean hasAlbum = messageAlbum != null && messageAlbum.length() > 0;
				boolean hasYear = messageYear != null && messageYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";

					if (hasArtist)
					{
						text += messageArtist;

						if (hasAlbum) {
							text += ", " + messageAlbum;
						}

						if (hasYear) {
							text += ", " + messageYear;
						}
					}
					else if (hasAlbum)
					{
						text += messageAlbum;

						if (hasYear) {
							text += ", " + messageYear;
						}
					}
					else if (hasYear) {
						text += messageYear;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	private static String getEventName() {
		// Lower-cases the fixed type name, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Chooses between the manager-service path and building the playlist in place in onCreate. It
	 * is saved across restarts so a rotation does not work it out again.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks the manager service to read Radio93291_playlist.json no older than the given age. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxPlaylistAgeMilliSecs)
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93291.PlaylistManager.action.LOAD", null, this, Radio93291_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93291_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliSecs);
		startService(intent);
	}

	/**
	 * The unexpanded playlist is passed through the manager's static holder, because the intent
	 * carries only resource ids and the file name. The service expands it, saves it, and reports
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93291_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93291/radio_playlist_461289_504518_93291";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio93291_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93291_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93291_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93291_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93291_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93291_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner, or defers it until the options menu exists. The EXPANDED or
		// ERROR_EXPANDING broadcast hides it again.
		showRefreshMenu();
	}

	/**
	 * The intent names only the file. The playlist itself goes through setCurrentPlaylist, which
	 * must run before startService so the service finds it.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93291.PlaylistManager.action.SAVE", null, this, Radio93291_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93291_playlist.json");

		Radio93291_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// -----------------------------------------------------------------------------------------------

	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Keys shared by onSaveInstanceState and onCreate. Each value written in one must be read
	 * under the same key in the other.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * showingTrackInfo is true while the information dialog is open. pendingTrackItem is non-null
	 * while its metadata is being fetched, and metadataTask is the running fetch, which cancel
	 * paths stop.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private String statusText;

	AudioItem pendingTrackItem;
	TrackInfoTask metadataTask;

	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The URI of the last stream whose metadata came back as unusable HTML. It is volatile so a
	 * write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	int trackInfoScrollY;

	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Clears the pending state at once. The dialog work is posted through the handler, so it runs
	 * on the UI thread whichever thread the listener called from.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		pendingTrackItem = null;
		metadataTask = null;

		if (handler != null)
		{
			final AudioItem broadcastItem = item;
			final ShoutcastInfo broadcastInfo = shoutcastInfo;

			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(TRACK_INFO_RETRIEVAL);
					setTrackInfoFields(broadcastItem, broadcastInfo);
					// A new track's information always opens scrolled to the top. Only a restart
					// restores a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFORMATION);
					isNewHtml(broadcastItem.uri);
				}
			});
		}
	}


	private boolean isNewHtml(String uri) {
		// A null URI counts as not new, so a live stream without a URI shows its information
		// without a fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void setTrackInfoFields(AudioItem item, ShoutcastInfo info)
	{
		// Compared by reference with ShoutcastInfo.empty(). Either that value or null gives just
		// the playlist title and no Shoutcast section.
		if (info == null || info == ShoutcastInfo.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");

			// A non-empty song title is placed below the station title after a blank line. Station
			// "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

			// The status, listener, peak, maximum and bitrate lines are joined with the platform
			// line separator into one text block.
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}

		// Stream metadata has no artist, album or year, so these are cleared. Values from an
		// earlier track cannot then reappear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// -----------------------------------------------------------------------------------------------
	// Menu handling code
	// -----------------------------------------------------------------------------------------------

	public void onDelayedAdLoad()
	{
		// After the base class handles the delayed ad event, the content ad is loaded again into
		// the same layout used in onCreate.
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private MenuItem refreshMenuItem;

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is asked to show as an action when there is room, and otherwise it is
		// removed.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Without a refresh action the cached item is cleared, so showRefreshMenu defers instead
		// of expanding a removed item. A deferred spinner request is replayed once the item
		// exists.
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshMenu();
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The menu may not be built yet during onCreate or a restart. Then the request is kept in
	 * progressWhenReady, and onCreateOptionsMenu calls this method again.
	 */
	private void showRefreshMenu()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request, so a spinner hidden before the menu existed does not appear
	 * later.
	 */
	private void hideRefreshMenu()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId)
		{
			// Repeat choices from the menu need a playlist and change it silently, with no toast.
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

			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Prefers the service's current text, skipping the no_track placeholder, and adds the
			// stream URI for remote items. Next it tries the local current item. If both give
			// nothing, it falls back to the theme colour's name, so the share intent always
			// carries text.
			case R.id.share:

				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.refresh:

				// The scroll position is saved before the expansion replaces the list, so
				// refreshList can restore it afterwards.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:

				// Stop is sent only while the service is bound, but the item is marked handled
				// either way.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}


	private void refreshList()
	{
		// Bind to the recycler view

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once. Later calls just hand it the new playlist, so row click and
		// context-menu listeners stay attached.
		if (recyclerView.getAdapter() == null)
		{
			int rowResourceId = R.layout.audio_list_row_radio93291;
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, rowResourceId));
		}
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the first row saved by savePlaylistState, defaulting to 0.
			int firstIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}

		// The auto-play flags are consumed here only if the service is already connected.
		// Otherwise onServiceConnected consumes them. Playback starts only when the service is
		// stopped, or paused on a different list.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
				{
					playTrack(0);
				}
			}
			else
			{
				// With neither flag set there is nothing to consume, and autoPlayOnStart is
				// already false.
				return;
			}

			autoPlayOnStart = false;
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null) {
			// The index moves even without a service, so the row highlight follows the tap.
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item is read from the adapter. An empty or out-of-range row makes it null, and then
		// nothing is sent.
		AudioItem audioItem = listAdapter != null ? listAdapter.getItem(position) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached view makes refreshPlaybackUi set the title from the
				// service's new track text.
				trackTitleView = null;

				// If not yet bound, the play intent is also used to bind. onServiceConnected then
				// refreshes the UI, so it is done directly only when already bound.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private AudioCacheService audioCacheService;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private SharedPreferences getPrefs() {
		// A named preference file for the playback modes, separate from the activity's own
		// getPreferences file, which holds the list position.
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		// A stored name is turned back into the enum with valueOf. Without one, the mode comes
		// from the local playlist, then from the service, and otherwise defaults to SEQUENTIAL.
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, and it is stored as 0
			// so refreshList can always scroll to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// The playback state name and current index are saved alongside the scroll
						// row whenever a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------------

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private void updateControls(boolean playing)
	{
		// Playing counts only while the service is on this list. Music from another station's list
		// still shows Play here.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// -----------------------------------------------------------------------------------------------
	// Broadcast receivers
	// -----------------------------------------------------------------------------------------------

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Broadcasts about another playlist are ignored, so another screen's playback does not change
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// While a track prepares, the title is taken from the service and the seek bar
					// and time are reset to zero.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinkingAndShowTime();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;

					// Playing restarts the one-second progress loop through refreshPlaybackUi and
					// stops any paused blink.
					case Playing:

						refreshPlaybackUi();
						updateControls(true);
						stopBlinkingAndShowTime();
						break;

					case Paused:

						updateControls(false);
						startBlinking();
						break;

					// On stop, the title is blanked unless it already shows the no_track
					// placeholder.
					case Stopped:

						resetSeekBar();
						updateControls(false);
						stopBlinkingAndShowTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Row states such as the playing marker depend on the playback state, so every
				// state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position is in milliseconds. It moves the seek bar if there is one
					// and always updates the time text.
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
				String nowPlaying = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While the service is stopped, real
				// text is blanked instead, matching the stopped state's title.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// A playback error message replaces the title. A null message leaves the title as
				// it is.
				String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced. It is true when the service
				// has no list, or has the same list as the one about to be replaced, so only then
				// does the service switch to the loaded copy.
				boolean synced = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						synced = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio93291_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// A loaded playlist always starts with repeat OFF and takes the stored shuffle
					// mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The list is synced and shown before savePlaylist, because savePlaylist puts
					// the field into the manager's holder.
					syncPlaylistWithService(playlist);

					refreshList();
					savePlaylist();

					if (synced)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file, or one too old, means building the list again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean synced = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						synced = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio93291_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					if (synced)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenu();
			}
			else if ("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					switch (PlaylistStatus.valueOf(statusName))
					{
						case ERROR_LOADING:

							break;

						// Only an expansion error ends the spinner. Load and save errors leave the
						// screen as it is.
						case ERROR_EXPANDING:

							hideRefreshMenu();
							break;

						case ERROR_SAVING:

							break;
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------------

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	protected void onRestart()
	{
		super.onRestart();

		// Only the service-managed path is checked. An EXPANDED status triggers a new expansion.
		// SAVED reloads the file with the 24-hour age limit.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio93291_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	protected void onPause()
	{
		super.onPause();

		// Saves the first visible row, the playback state and the current track index for
		// refreshList after a restart.
		savePlaylistState();

		retainedInstance = false;
	}

	// -----------------------------------------------------------------------------------------------

	protected void onUserLeaveHint()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// An item still waiting for metadata is saved, so onCreate knows a retrieval was running.
		if (pendingTrackItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is not saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	protected void onStart()
	{
		super.onStart();

		// The player type preference is reloaded on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service only once across starts. playTrack may already have bound, and
		// the requested flag stops a second bind before the callback arrives.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only if it is not already registered. onStop unregisters it
		// and sets it back to null, so start/stop cycles never register one twice.
		// LocalBroadcastManager delivers only broadcasts from this process.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93291.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls in line with the service if it is still bound from before. A new
		// bind refreshes again in onServiceConnected.
		refreshPlaybackUi();
	}

	protected void onStop()
	{
		super.onStop();

		// Saves only on the service-managed path and only when the manager is idle, so a running
		// save or expansion is not overlapped.
		if (playlistExpandable && !Radio93291_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

	    if (cacheSyncTask != null)
	    {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }

		if (serviceBound)
		{
			// Unbinds only after a completed bind. Both flags are cleared so the next onStart
			// binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(audioCacheConnection);
		audioCacheBound = false;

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

		// Stop the progress updates and the paused blink; onServiceConnected starts them again once
		// onStart binds.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		stopBlinkingAndShowTime();
		// The cached title view and seek bar are dropped, so they are looked up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	protected void onDestroy()
	{
		// A running metadata fetch is cancelled, so its listener does not post dialog changes to a
		// finished activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// -----------------------------------------------------------------------------------------------

	private TextView trackTitleView;

	private boolean isPlayingThisPlaylist()
	{
		// Compares the activity's list with the service's using isSameAs. It is false whenever
		// either side is missing.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void setTrackTitle(String title)
	{
		// The text is stored in statusText, even when no view is found, so onSaveInstanceState can
		// restore it after rotation.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service is on this list. Otherwise the controls keep their
		// current display.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is set only when no view is cached. Callers that want a new title
				// clear trackTitleView first.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int msec = audioService.getPosition();
				// -1 from the service means no position, and it shows as "0:00".
				if (msec != -1)
				{
					setTimeText(TimeFormatter.format(msec));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removes any pending update before posting a new one. Repeated refreshes then
					// keep a single one-second loop instead of several stacked loops.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	private void resetSeekBar()
	{
		// The seek bar is looked up lazily. When it is missing, the time text is still reset.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void setTimeText(String message)
	{
		// The time view is found once and cached. It also serves as the post target for progress
		// updates and as the blink target.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * Re-posts itself every 1000 ms only while the service reports playing. Pause or stop ends the
	 * loop, and refreshPlaybackUi starts it again. It posts through the seek bar when one exists,
	 * otherwise through the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msec = audioService.getPosition();
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						setTimeText(TimeFormatter.format(msec));

					}
					else
					{
						seekBar.setProgress(msec);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int msec = audioService.getPosition();
					if (msec != -1)
					{
						setTimeText(TimeFormatter.format(msec));

					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Hands the service a newly loaded or expanded list and keeps its current track. Callers
	 * assign the field first, so playlist and newPlaylist are the same object here.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					// If the service holds a different station's list, the new list is not handed
					// over, and the service keeps playing its own.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is kept only if it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an item and
					// then by URI. For example, a track at index 2 of the old list that moved to
					// index 4 gives index 4.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioFile = audioService.getCurrentItem();
						if (currentAudioFile != null)
						{
							trackIndex = newPlaylist.indexOf(currentAudioFile);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentAudioFile.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state, so rows show playing or paused
				// right after a reload.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFile(String path)
	{
		// True only when the cache service is bound, the path is non-empty, and a file exists at
		// the path the service maps it to.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Runs in the background and brings the cache records in line with the files on disk and with
	 * the service's current track. It returns whether any record changed, and onPostExecute uses
	 * that to decide whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio93291 radio;

		protected final Object doInBackground(Object[] params)
		{
			int startIndex;
			int endIndex;
			boolean changed = false;

			if (radio.playlist != null && radio.audioCacheService != null)
			{
				boolean permanentCache = CacheSettings.isCacheEnabled();
				boolean backgroundQueue = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null)
				{
					boolean isPlaylistMatch = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service is on another list, an empty item is used, so no row counts
					// as the current track.
					AudioItem currentAudioFile = isPlaylistMatch ? radio.audioService.getCurrentItem() : AudioItem.empty();

					startIndex = 0;
					endIndex = radio.playlist.size();
					for (int i = startIndex; i < endIndex && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;
							boolean matchesCurrentFile = item.isSameAs(currentAudioFile);

							if (radio.audioCacheService.hasItem(trackUri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
								// A record marked cached loses the mark when the permanent cache
								// is off or its file is gone.
								if (cacheItem.cached)
								{
									boolean isCached = false;
									if (permanentCache)
									{
										isCached = radio.isCachedFile(trackUri);
									}

									if (!isCached)
									{
										radio.audioCacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = false;
									if (permanentCache)
									{
										isCached = radio.isCachedFile(trackUri);
									}

									if (isCached) {
										radio.audioCacheService.setItemFlag(trackUri, true);
									} else {
										radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With automatic downloading on, queued items start downloading,
								// except live streams and items that are not downloadable.
								if (backgroundQueue && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaylistMatch || !matchesCurrentFile)
									{
										radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item takes its state from the service: streaming,
							// playing or paused. A stopped service leaves its record unchanged.
							if (isPlaylistMatch && matchesCurrentFile)
							{
								CacheItem.CacheState newState;

								if (radio.audioService.isPlaying()) {
									newState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (radio.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								radio.audioCacheService.setItemStatus(trackUri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					startIndex = 0;
					endIndex = radio.playlist.size();
					for (int i = startIndex; i < endIndex && !isCancelled(); ++i)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;

							if (radio.audioCacheService.hasItem(trackUri))
							{
								CacheItem currentItem = radio.audioCacheService.getItem(trackUri);
								if (currentItem.cached)
								{
									boolean isCached = false;
									if (permanentCache)
									{
										isCached = radio.isCachedFile(currentItem.filePath);
									}

									if (!isCached)
									{
										radio.audioCacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								}
								else if (currentItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = false;
									if (permanentCache)
									{
										isCached = radio.isCachedFile(currentItem.filePath);
									}

									if (isCached) {
										radio.audioCacheService.setItemFlag(trackUri, true);
									} else {
										radio.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}

			return new Boolean(changed);
		}

		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task does not touch the list. Otherwise it is redrawn only if a record
			// changed.
			if (!isCancelled() && changed)
			{
				if (radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		protected final void onCancelled() {
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		// Only the three RingtoneManager types used by the menu have names. Any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameId);
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// Setting a sound needs mounted external storage. Each failure shows a toast naming the
		// sound type, and nothing else happens.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					// A live stream has no file to use, and a ringtone needs telephony. Otherwise
					// the item, its folder and the type go to SetRingtoneService, whose result
					// broadcasts reach SetRingtoneReceiver.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;

		int contextItemId = item.getItemId();
		// An item id of -1 does not come from the row menu, so it goes to the base class.
		if (contextItemId != -1)
		{
			result = true;

			switch (item.getGroupId())
			{
				case MENU_RINGTONE_GROUP:
					if (ringtoneEnabled) {
						// Write-settings access is checked before the storage permission. Both
						// requests carry the group as the request type and the row index, so the
						// last step knows what to set.
						if (!canWriteSettings()) {
							requestWriteSettings(MENU_RINGTONE_GROUP, contextItemId);
						} else {
							requestStoragePermission(MENU_RINGTONE_GROUP, contextItemId);
						}
					}
					break;

				case MENU_NOTIFICATION_SOUND_GROUP:
					if (notificationEnabled)
					{
						if (!canWriteSettings()) {
							requestWriteSettings(MENU_NOTIFICATION_SOUND_GROUP, contextItemId);
						} else {
							requestStoragePermission(MENU_NOTIFICATION_SOUND_GROUP, contextItemId);
						}
					}
					break;

				case MENU_ALARM_SOUND_GROUP:
					if (alarmEnabled)
					{
						if (!canWriteSettings()) {
							requestWriteSettings(MENU_ALARM_SOUND_GROUP, contextItemId);
						} else {
							requestStoragePermission(MENU_ALARM_SOUND_GROUP, contextItemId);
						}
					}
					break;

				case MENU_SHARE_GROUP:
					if (shareEnabled)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							// Shares the long-pressed row's text, not the current track, and falls
							// back to the theme colour name when the text is empty.
							AudioItem audioItem = playlist.getItem(contextItemId);
							if (audioItem != null)
							{
								String message = buildNowPlayingText(audioItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				case MENU_PLAY_THIS_TRACK_GROUP:
				case MENU_PLAY_DOWNLOADED_TRACK_GROUP:

					playTrack(contextItemId);
					getEventName();
					getActivityTitleForAnalytics();

					break;

				case MENU_PAUSE_TRACK_GROUP:

					// Pause, stop and clear act on the service only when the long-pressed row is
					// the current track of the list the service is playing.
					if (audioService != null && playlist != null)
					{
						boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
						boolean isThisTrack = playingThisList && playlist.isCurrentIndex(contextItemId);
						if (isThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case MENU_STOP_TRACK_GROUP:

					if (audioService != null && playlist != null)
					{
						boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
						boolean isThisTrack = playingThisList && playlist.isCurrentIndex(contextItemId);
						if (isThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case MENU_CLEAR_TRACK_GROUP:

					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
						boolean isThisTrack = playingThisList && playlist.isCurrentIndex(contextItemId);
						if (isThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// Clearing also resets the saved progress to 0 in the cache. Other
							// rows get only the progress reset, which still needs the cache
							// service.
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUrl(contextItemId), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(contextItemId), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case MENU_TRACK_INFO_GROUP:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							// Only records the item. onPrepareDialog starts the actual retrieval
							// when the progress dialog is shown.
							pendingTrackItem = audioItem;
							showDialog(TRACK_INFO_RETRIEVAL);
						}
					}

					break;

				case MENU_ADD_TO_CACHE_GROUP:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if (!audioItem.type.isLiveStream())
							{
								// Each PendingIntent gets a fresh request code. PendingIntent
								// matching ignores extras, so reusing a code would hand back an
								// earlier intent with the wrong track.
								int requestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;

								// The play intent is started once the download finishes. It
								// carries the track index, the playlist id and the manager prefix,
								// plus a second PendingIntent that reloads this playlist file
								// first.
								Intent autoPlayIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
								autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", contextItemId);
								autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
								}
								autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93291_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									autoPlayIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
								}

								Intent playlistLoadIntent = Radio93291_PlaylistManager.createLoadIntent(this, "Radio93291_playlist.json");
								autoPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
								if (pendingIntent != null)
								{
									// Uses the bound cache service directly. Without one, a
									// DOWNLOAD intent with the same auto-play PendingIntent starts
									// the service.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
									}
									else
									{
										Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
										intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									break;
								}
							}
						}
					}
					break;

				case MENU_DOWNLOAD_GROUP:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemId);
						// A plain download carries no auto-play intent. Live streams and items
						// that are not downloadable are skipped.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;

				case MENU_DELETE_FROM_CACHE_GROUP:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null)
						{
							// Delete goes to the bound cache service when there is one. Otherwise
							// a DELETE intent starts the service with the track URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;

				case MENU_CLEAR_FROM_QUEUE_GROUP:

					// Cancelling a queued download needs a bound cache service. Without one
					// nothing happens, though the item is still reported as handled.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(contextItemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;

				default:

					result = super.onContextItemSelected(item);
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}
}
