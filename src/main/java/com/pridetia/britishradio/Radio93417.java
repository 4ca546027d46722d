/*
 * Shows a radio playlist screen that lists tracks, drives a separately running audio service
 * through start intents and a bound connection, and mirrors that service's state in its play,
 * pause and time controls. The playlist is either built at once from resource arrays or obtained
 * from a playlist manager service that loads, expands and saves it in the background and answers
 * with local broadcasts. The receivers then adopt the result, hand it to the audio service and
 * redraw the list. Binding, receiver registration and the progress loop are set up in onStart and
 * torn down in onStop, so outside that window audioService may be null and the cache service
 * unbound. Context-menu actions chain through write-settings and storage permission prompts to set
 * sounds, fetch track details through background tasks shown in two managed dialogs, and control
 * downloads in the audio cache service.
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

@SuppressWarnings("unused")
public class Radio93417 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Request codes that also serve as context-menu group ids and as storage-permission request
	 * codes, so onContextItemSelected, requestRingtonePermission and onRequestPermissionsResult
	 * all switch on the same three values.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	/**
	 * Managed dialog ids: 2 shows the gathered track details, 3 is the indeterminate progress
	 * dialog shown while they are fetched; preparing dialog 3 is what starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstInstance = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
	 * recreation through saved state and so the Stopped handler can tell whether the no_track text
	 * is showing.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; most methods test it
	 * for null because clicks and broadcasts can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Follows the cache-service binding; onStop unbinds and clears it regardless of its value.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so its result cannot redraw the list after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track-info dialog, read from its scroll view in
	 * onSaveInstanceState and reapplied in onPrepareDialog so a recreated dialog reopens at the
	 * same place.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the track-info dialog, filled by setTrackInfo and saved across recreation;
	 * onPrepareDialog hides every section whose value is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched; set while the progress dialog is pending and saved, so
	 * a recreated activity knows a fetch was in flight.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running detail fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The badHtml value reported by the last metadata load; a live stream whose URI equals it is
	 * not fetched again and shows empty station info instead. Volatile makes each write visible to
	 * other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager (load, expand, save) rather than
	 * being built once from resource arrays; saved across recreation and checked in onRestart and
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not opened from a notification; the first moment both playlist
	 * and bound service exist, track 0 plays if the service is idle or paused on another list, and
	 * the flag is cleared.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the framework retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action, kept only while needRefresh holds; its expanded action view is the progress
	 * indicator of a running expansion.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Asks onCreateOptionsMenu to show refresh progress, for when updateRefreshItem ran before the
	 * menu existed.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; set for manager-backed playlists.
	 */
	private boolean needRefresh;

	/**
	 * True while the track-info dialog is up; cleared by its OK button or by cancel, and saved so
	 * recreation can reopen it and onCreate can choose the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist; onServiceConnected may replace it with the service's instance
	 * when both describe the same list, so both sides then share one object.
	 */
	private Playlist playlist;
	private CacheSession pendingCacheStatus;

	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * -1 means not chosen yet; onCreate fills it from ThemeColors.getAccentColor, and the share
	 * fallbacks name it through ThemeColors.getColorName.
	 */
	int themeColor = -1;

	/**
	 * Pending permission flow: the type is one of the three request codes and the track is a list
	 * position; -1 in both means nothing is pending. They carry the request across the confirm
	 * dialog, the settings screen and the permission result.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused so rapid messages replace each other instead of queuing.
	 */
	private Toast toast = null;

	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * serviceBound holds from onServiceConnected until onStop or disconnect; serviceBinding marks
	 * a bind already requested so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These gate both the context-menu entries and the handling of their selections for ringtone,
	 * notification sound, alarm and share.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Toggled on each blink tick to flash the elapsed-time text while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, the main thread; fetch callbacks post
	 * their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none. It takes precedence over autoPlayOnStart and is cleared once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service: stores the service, refreshes controls, reconciles which
	 * playlist the service holds and performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; get() may give null, which the
			// null checks below tolerate.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A service already paused on this playlist restarts the blinking time display, as a
			// Paused broadcast would.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// adopt the service playlist if it matches ours, or hand ours to the service if it has none

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service instance keeps index and playback state in one object;
					// the adapter is switched too so row states reflect the service's list.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so this playlist becomes its
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play only when it would not interrupt this playlist: the service is
				// stopped, or paused on a different list. Example: paused on this list,
				// autoPlayTrack 3 does nothing but is still cleared. Returning also drops
				// autoPlayOnStart, since an explicit index wins.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist()))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist()))
					{
						playTrack(0);
					}

					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Cache-service connection: on each connect it selects the "audio_cache.dat" file and passes
	 * this activity's own cache file name to mergeAndDelete; a disconnect drops any pending cache
	 * status.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93417_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheStatus = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; stopBlinking stops the timer
	 * and leaves the view visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Progress loop: while the service is playing it updates the seek bar and elapsed-time text
	 * and reposts itself every 1000 ms; once playback stops it stops reposting. Callers remove
	 * pending copies before posting so only one loop runs.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int currentPosition = -1;

				if (seekBar != null)
				{
					currentPosition = audioService.getPosition();

					// -1 means the service reports no position; the text then reads 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar the loop is posted on the time view, which setTimeText
					// has just looked up; onStop removes callbacks from both views.
					currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title, then album, artist and year (the year is read into
	 * the variable named shoutcast) in parentheses, then the URI for remote items, all wrapped in
	 * the listening_to string. Example: title "Song", album "A", empty artist, year "1999" gives
	 * "Song (A, 1999)". Without a title the URI alone is used; with neither, an empty name is
	 * wrapped.
	 */
	private String getNowPlayingText(AudioItem mediaItem)
	{
		String itemTitle = "";

		if (mediaItem != null)
		{
			String title = mediaItem.title;

			if (title != null && title.length() > 0)
			{
				itemTitle = title;

				String album  = mediaItem.album;
				String artist = mediaItem.artist;
				String shoutcast = mediaItem.year;

				boolean haveAlbum  = (album  != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveShoutcast = (shoutcast != null && shoutcast.length() > 0);

				// Only non-empty parts are joined, with ", " between them, so the parentheses
				// never hold a stray separator or appear empty.
				if (haveAlbum || haveArtist || haveShoutcast)
				{
					itemTitle += " (";

					if (haveAlbum)
					{
						itemTitle += album;

						if (haveArtist)
						{
							itemTitle += ", " + artist;
						}

						if (haveShoutcast)
						{
							itemTitle += ", " + shoutcast;
						}
					}
					else if (haveArtist)
					{
						itemTitle += artist;

						if (haveShoutcast)
						{
							itemTitle += ", " + shoutcast;
						}
					}
					else if (haveShoutcast)
					{
						itemTitle += shoutcast;
					}

					itemTitle += ")";
				}

				if (mediaItem.isRemote())
				{
					if (itemTitle.length() > 0) itemTitle += " ";
					itemTitle += mediaItem.uri;
				}
			}
			else
			{
				String fileUrl = mediaItem.uri;

				if (fileUrl != null && fileUrl.length() > 0)
				{
					itemTitle = mediaItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Stores the request so asynchronous results can find it, then explains, asks or acts at once.
	 * The request code given to requestPermissions is requestType itself, so
	 * onRequestPermissionsResult maps it back to a ringtone type.
	 */
	private void requestRingtonePermission(int requestType, int requestTrack)
	{
		permissionRequestType = requestType;
		permissionRequestTrack = requestTrack;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, OK requests the permission while Cancel, any
			// other button or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								return;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio93417.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								return;
							}

							default:
							{
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});

				return;
			}

			// no explanation needed, we can request the permission

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);

			return;
		}

		// permission has already been granted

		switch (requestType)
		{
			case RINGTONE_REQUEST:
			{
				setAsRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case NOTIFICATION_REQUEST:
			{
				setAsRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case ALARM_REQUEST:
			{
				setAsRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				break;
			}
		}

		// The granted path finishes here, so the pending request is cleared; the asynchronous
		// paths clear it in their own handlers.
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than the given
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxDataAgeMSecs)
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93417.PlaylistManager.action.LOAD", null, this, Radio93417_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93417_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAgeMSecs);
		startService(intent);
	}

	/**
	 * Called from fetch listeners once details are ready; clears the fetch state and posts to the
	 * main thread the swap from progress dialog to track-info dialog, with the scroll reset to the
	 * top.
	 */
	private void loadTrackInfo(final AudioItem mediaItem, final ShoutcastInfo trackResult)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				setTrackInfo(mediaItem, trackResult);

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(mediaItem.uri);
			}
		});
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, which may be distinct
	 * objects, persists it under PLAYLIST_MODE so getPlaylistMode prefers it later, and toasts any
	 * non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat mode, persisted under REPEAT_MODE; the service is told through its
	 * own setRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * With a non-empty result, the title becomes the item title, a blank line, then the stream
	 * title. For example, "Radio" and "Song" give "Radio\n\nSong". A nonzero status selects the
	 * online text. Artist, album and year are the item's own, which carries a file's tags once
	 * they are read.
	 */
	private void setTrackInfo(AudioItem mediaItem, ShoutcastInfo trackResult)
	{
		String shoutcast;

		if (trackResult != null && trackResult != ShoutcastInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackTitle = trackResult.getSongTitle().length() > 0 ? mediaItem.title + newline + newline + trackResult.getSongTitle() : mediaItem.title;

			shoutcast = new StringBuilder()
					.append(getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.maxListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate))).toString();
		}
		else
		{
			trackTitle = mediaItem.title;
			shoutcast = "";
		}

		trackShoutcast = shoutcast;
		trackArtist = mediaItem.artist;
		trackAlbum = mediaItem.album;
		trackYear = mediaItem.year;
		trackDescription = mediaItem.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while playing and the service holds this playlist; in every other case
	 * play is shown. Buttons are looked up on first use when the fields are still null.
	 */
	private void updateControls(boolean playing)
	{
		boolean playingPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; decides whether a live stream's
	 * metadata is fetched.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && (!html.equals(lastBadHtml)));
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult for 50 resumes the flow if access was granted. Declining
	 * or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int requestTrack)
	{
		permissionRequestType = requestType;
		permissionRequestTrack = requestTrack;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestType = -1;
						permissionRequestTrack = -1;
						return;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));

						startActivityForResult(intent, 50);

						return;
					}

					default:
					{
						permissionRequestType = -1;
						permissionRequestTrack = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		});
	}

	// keep the service's current track selected in the incoming playlist and hand the playlist to the service

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or an incoming playlist. When the service has no
		// playlist, the incoming one is handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service's list still matches the activity's playlist only the playback
				// state is copied; otherwise, if it is not the same list as the incoming one
				// either, the method returns without touching the service.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Carries the selection over: the service's index is kept if it still points
					// at the service's current item; otherwise the current item is looked up in
					// the new list by item, then by URI. Example: the playing track now sits at
					// position 4 of the reloaded list, so index 4 is selected.
					int currentSelection = servicePlaylist.getCurrentIndex();

					if (currentSelection == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentSelection), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null)
						{
							currentSelection = newPlaylist.indexOf(currentTrack);

							if (currentSelection == -1)
							{
								currentSelection = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							currentSelection = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentSelection))
					{
						newPlaylist.setCurrentIndex(currentSelection);
					}
				}

				// Copied so the list shows the service's playing, paused or stopped state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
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

	/**
	 * palette is a text colour from the toolbar swatch, or -1 to take the toolbar theme's primary
	 * colour; if that theme attribute does not resolve, textColor keeps its previous value.
	 * tintColor starts as textColor and takes the theme's accent colour when the theme resolves.
	 * Buttons and labels are then tinted with textColor.
	 */
	private void applyToolbarTheme(int palette)
	{
		if (palette == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				palette = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				textColor = palette;
			}
		}
		else
		{
			textColor = palette;
		}

		tintColor = textColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
		}

		ImageView playButton  = (ImageView) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView songTitleText = (TextView) findViewById(R.id.track_title);

		if (songTitleText != null)
		{
			songTitleText.setTextColor(textColor);
		}

		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);

		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(textColor);
		}

		ImageView stopButton  = (ImageView) findViewById(R.id.stop);

		if (stopButton != null)
		{
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the
	 * position is out of range, the item is a live stream, or a ringtone (not notification or
	 * alarm) is asked for while isGsmPhone is false; otherwise SetRingtoneService does the work
	 * and reports through broadcasts.
	 */
	private void setAsRingtone(int index, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem mediaItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					mediaItem = playlist.getItem(index);
				}

				if (mediaItem != null)
				{
					if (mediaItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if ((!isGsmPhone()) && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", mediaItem);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time label is looked up lazily, and a layout without it is tolerated.
	 */
	private void setTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Selects the track, hands the playlist to the service and sends a play intent with the index.
	 * The adapter lookup only confirms the position has an item. If not bound yet, it binds with
	 * the same intent and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);

		AudioItem mediaItem = null;

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			mediaItem = adapter.getItem(position);
		}

		if (mediaItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);

			startService(intent);

			// Dropping the cached title view makes the next updatePlaybackUi set the title from
			// the service again.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch(type)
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

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh expansion from the resource arrays: the expander built here becomes the
	 * manager's current playlist, the intent names the arrays and the JSON file, and
	 * SAVE_AFTER_EXPANDING asks for the result to be saved. Completion arrives as
	 * PLAYLIST_EXPANDED, and the refresh progress shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93417.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93417_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93417/radio_playlist_461289_504518_93417";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93417_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93417_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93417_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93417_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93417_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93417_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Creates or updates the adapter, scrolls to the saved row, then runs any pending auto-play
	 * once both playlist and service exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93417));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to saved position

		boolean currentPlaylist = (playlist != null && audioService != null);

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int scrollIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		// Without a bound service the auto-play flags stay set, so onServiceConnected can act on
		// them later.
		if (currentPlaylist)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				// playNew is true when the service is stopped, or paused on a different playlist;
				// a service paused on this playlist, or playing, is left alone. Example: stopped
				// service with autoPlayTrack 2 plays track 2.
				boolean servicePlaying = (audioService.isStopped());
				boolean serviceLoaded = (audioService.isPaused() || servicePlaying);
				boolean playNew = (servicePlaying || (serviceLoaded && !samePlaylist));

				if (playNew)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				boolean servicePlaying = (audioService.isStopped());
				boolean serviceLoaded = (audioService.isPaused() || servicePlaying);
				boolean playNew = (servicePlaying || (serviceLoaded && !samePlaylist));

				if (playNew)
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing is pending, so the flags are left as they are.
				return;
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Named preference file for shuffle and repeat modes; distinct from getPreferences, which
	 * holds this activity's scroll position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins over the playlist's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws IllegalArgumentException if the saved name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// preference order: explicitly-set, playlist, service, default

		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (savedMode != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Writes the first fully visible row (0 when none) for refreshList to scroll back to, plus the
	 * playlist's playback state and current index; commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		// save position in playlist and current track

		if (layoutManager == null) return;

		int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (firstVisibleItemPosition == -1)
		{
			firstVisibleItemPosition = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", firstVisibleItemPosition);

				if (playlist != null)
				{
					prefsEditor.putString("playerState", playlist.playbackState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				prefsEditor.commit();
			}
		}
	}

	/**
	 * True only when the activity's playlist describes the same list as the one the service holds;
	 * playback UI updates and broadcast handling depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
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
	 * True when no telephony manager is available or the device reports any phone type other than
	 * none.
	 */
	private boolean isGsmPhone()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
	 * so onCreateOptionsMenu does it once the menu is built.
	 */
	private void updateRefreshItem()
	{
		boolean reuseRefreshView = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			reuseRefreshView = false;
		}

		progressWhenReady = reuseRefreshView;
	}

	private void resetProgress()
	{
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

	/**
	 * Collapses the refresh indicator and cancels any deferred request to show it.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	// show the current track and position and start the progress updater

	private void updatePlaybackUi()
	{
		// Only acts when the service plays this activity's playlist. The title is set only while
		// the title view is not cached, and the updater is removed before being reposted so
		// repeated calls keep one loop running.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so it is set before
	 * the SAVE intent starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93417.PlaylistManager.action.SAVE", null, this, Radio93417_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93417_playlist.json");
		Radio93417_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * Negative positions are ignored; any other position starts playback of that row.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries use the track position as item id and the group as the action: 6 track info, the
	 * three request codes for sounds, 4 share. Without an item only the generic header is set; the
	 * ringtone entry also needs isGsmPhone.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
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

			if (ringtoneAllowed && isGsmPhone())
			{
				menu.add(RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93417_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen: if access now exists and a request is
	 * pending, the storage-permission step continues; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionRequestType != -1 && permissionRequestTrack != -1)
					{
						requestRingtonePermission(permissionRequestType, permissionRequestTrack);
					}
				}
				else
				{
					permissionRequestType = -1;
					permissionRequestTrack = -1;
				}

				break;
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
	 * Dispatches control buttons by view id; transport actions are start intents to the service,
	 * whose state broadcasts then update the controls.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		Intent intent = null;

		if (id == R.id.play)
		{
			if (audioService == null)
			{
				return;
			}

			// Play hands over the playlist and starts at its current index, or 0 without a
			// playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			int currentPlaylistTrack = 0;

			if (playlist != null) currentPlaylistTrack = playlist.getCurrentIndex();

			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", currentPlaylistTrack);

			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist it moves the track; otherwise only the local
			// selection moves and the list is redrawn.
			if (isPlayingPlaylist())
			{
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode that
			// getPlaylistMode resolves.
			Playlist.ShuffleMode mode = getPlaylistMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
			// cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, starting from the playlist's current mode

			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id selects the action; -1 passes the item to
	 * the superclass. Groups that break out of the switch still return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case RINGTONE_REQUEST:
			{
				if (ringtoneAllowed)
				{
					// Writing system settings is checked first, then the storage permission
					// through requestRingtonePermission; either step may finish asynchronously.
					if (canWriteSettings())
					{
						requestRingtonePermission(RINGTONE_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_REQUEST, position);
					}

					return true;
				}

				break;
			}

			case NOTIFICATION_REQUEST:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(NOTIFICATION_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_REQUEST, position);
					}

					return true;
				}

				break;
			}

			case ALARM_REQUEST:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(ALARM_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_REQUEST, position);
					}

					return true;
				}

				break;
			}

			// Sends the item's now-playing text as plain text through the share chooser; the
			// theme-colour fallback applies only when that text is empty.
			case 4:
			{
				if (shareAllowed)
				{
					String nowPlaying;
					String description;
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem mediaItem = playlist.getItem(position);

						if (mediaItem != null)
						{
							description = getNowPlayingText(mediaItem);

							if (description.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
							}
							else
							{
								nowPlaying = description;
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

				break;
			}

			// Records the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the fetch for trackInfoItem.
			case 6:
			{
				if (playlist == null) break;

				AudioItem mediaItem = playlist.getItem(position);

				if (mediaItem != null)
				{
					mediaItem.type.isLiveStream();
					trackInfoItem = mediaItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}

				break;
			}

			case 11:
			{
				// download the track and play it once it is cached

				if (playlist == null) break;

				AudioItem mediaItem = playlist.getItem(position);

				if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from RequestCodes.next(), since
					// intents differing only in extras would otherwise resolve to the same
					// PendingIntent. The play intent also carries a pending load intent for this
					// playlist's JSON file.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = mediaItem.title;

					Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93417_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
					}

					Intent loadIntent = Radio93417_PlaylistManager.createLoadIntent(this, "Radio93417_playlist.json");
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingPlay != null)
					{
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carrying AUTOPLAY and the pending play intent starts it.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(mediaItem.uri, false, true, pendingPlay);
						}
						else
						{
							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", mediaItem.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();

						return true;
					}

					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				break;
			}

			case 12:
			{
				// download the track in the background

				if (playlist == null) break;

				AudioItem mediaItem = playlist.getItem(position);

				// Only downloadable, non-live items are fetched; the bound service is used when
				// available, else a DOWNLOAD start intent with AUTOPLAY false.
				if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.downloadFile(mediaItem.uri);
						return true;
					}

					Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", mediaItem.uri);
					intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}

				break;
			}

			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem mediaItem = playlist.getItem(position);

					if (mediaItem != null)
					{
						audioCacheService.cancelDownload(mediaItem.uri);
						return true;
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case 16:
			{
				// pause the track if it is the current one in the service playlist

				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);

					return true;
				}

				break;
			}

			case 17:
			{
				// stop the track if it is the current one in the service playlist

				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);

					return true;
				}

				break;
			}

			case 18:
			{
				// reset the track and clear its cached progress

				if (audioService != null && playlist != null)
				{
					boolean updateUI = false;

					// Resetting the service's current track stops playback first; any other track
					// only has its cached progress set to 0, which needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}

						updateUI = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						updateUI = true;
					}

					// The list is redrawn only when something changed and an adapter exists;
					// otherwise control reaches the final return true.
					if (updateUI)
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
			}

			case 19:
			{
				// delete downloaded or partially downloaded file

				if (playlist == null) break;

				AudioItem mediaItem = playlist.getItem(position);

				if (mediaItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(mediaItem.uri);
						return true;
					}

					Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", mediaItem.uri);
					startService(intent);
					return true;
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Inflates the controls into the stub, wires the buttons, sets up the list, restores dialog
	 * and refresh state, reads auto-play hints from the intent and obtains the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93417_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			// If inflation yields no view, the stub area is hidden.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = ThemeColors.getAccentColor(this);

		boolean gettingTrackInfo;

		// Restoring these keeps an open or pending track-info dialog and the refresh indicator
		// consistent after recreation; a saved trackInfoItem counts as a fetch in progress.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;

		if (intent != null)
		{
			// Auto-play hints apply only to a fresh launch; opening from a notification also
			// suppresses start-of-list auto-play.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// load playlist if needed

		if (!Radio93417_PlaylistManager.isLoading(this))
		{
			// With no load running, a manager-backed playlist is loaded asynchronously with a
			// maximum age of 86400000 ms (24 hours), or 0 when a track-info dialog was showing or
			// being fetched; a fixed playlist is built synchronously from the resource arrays and
			// shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93417_track_types, R.array.Radio93417_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93417/radio_playlist_461289_504518_93417";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio93417_track_files,
						R.array.Radio93417_track_titles,
						R.array.Radio93417_track_descriptions,
						R.array.Radio93417_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			// A load is already running, so its broadcast will deliver the playlist; only the
			// flags are recomputed on a fresh launch, and the refresh indicator is shown if that
			// load is an expansion.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93417_track_types, R.array.Radio93417_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio93417_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once per creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 inflates the track-info layout, whose fields onPrepareDialog fills each time it
	 * shows; OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
	 * whose cancel aborts a running fetch and clears its state.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
						}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// show progress dialog until track info is acquired

				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});

				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Share is forced into the action bar when enabled; the refresh item is kept only when
	 * needRefresh holds, and its progress is shown if it was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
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

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				updateRefreshItem();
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch, drops the service reference and stops the blink timer, so later callbacks
	 * find no task or service to use.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		if (blinkController != null)
		{
			blinkController.stop();
		}

		super.onDestroy();
	}

	/**
	 * Handled items return true; the shuffle items and unknown ids also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			// The scroll position is saved first so refreshList restores it when the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.share:
			{
				// prepare sharable message

				String nowPlaying = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();

					// The service's text is used unless it equals the no_track string, and remote
					// items append their URI; without a service track, the playlist's current item
					// is described instead.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem mediaItem = audioService.getCurrentItem();

					if (mediaItem != null && mediaItem.isRemote())
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += mediaItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
				}

				// share message

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				// stop playback

				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			default:
			{
				handled = false;
			}
		}

		if (handled)
		{
			return true;
		}

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Saving here keeps scroll position and playback state even if the activity is later destroyed
	 * without stopping cleanly.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the track fields every time it shows; dialog 3 starts the detail
	 * fetch for trackInfoItem, picked by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null)
					{
						titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					View heading_artist = trackInfoView.findViewById(R.id.artist_heading);
					View heading_artist_line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each section follows one pattern: heading, divider and text are visible only
					// for a non-empty value, otherwise all three are gone.
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading_artist != null) heading_artist.setVisibility(View.VISIBLE);
						if (heading_artist_line != null) heading_artist_line.setVisibility(View.VISIBLE);
						if (artistTextView != null) { artistTextView.setText(trackArtist); artistTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (heading_artist != null) heading_artist.setVisibility(View.GONE);
						if (heading_artist_line != null) heading_artist_line.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					View heading_album = trackInfoView.findViewById(R.id.album_heading);
					View heading_album_line = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading_album != null) heading_album.setVisibility(View.VISIBLE);
						if (heading_album_line != null) heading_album_line.setVisibility(View.VISIBLE);
						if (albumTextView != null) { albumTextView.setText(trackAlbum); albumTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (heading_album != null) heading_album.setVisibility(View.GONE);
						if (heading_album_line != null) heading_album_line.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					View heading_year = trackInfoView.findViewById(R.id.year_heading);
					View heading_year_line = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading_year != null) heading_year.setVisibility(View.VISIBLE);
						if (heading_year_line != null) heading_year_line.setVisibility(View.VISIBLE);
						if (yearTextView != null) { yearTextView.setText(trackYear); yearTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (heading_year != null) heading_year.setVisibility(View.GONE);
						if (heading_year_line != null) heading_year_line.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					View heading_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
					View heading_shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading_shoutcast != null) heading_shoutcast.setVisibility(View.VISIBLE);
						if (heading_shoutcast_line != null) heading_shoutcast_line.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) { shoutcastTextView.setText(trackShoutcast); shoutcastTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (heading_shoutcast != null) heading_shoutcast.setVisibility(View.GONE);
						if (heading_shoutcast_line != null) heading_shoutcast_line.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					View heading_description = trackInfoView.findViewById(R.id.description_heading);
					View heading_description_line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading_description != null) heading_description.setVisibility(View.VISIBLE);
						if (heading_description_line != null) heading_description_line.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the restored
							// offset can take effect.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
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
						if (heading_description != null) heading_description.setVisibility(View.GONE);
						if (heading_description_line != null) heading_description_line.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem mediaItem = trackInfoItem;

				if (mediaItem != null)
				{
					// Live streams get station metadata through StreamMetadataTask unless the URI
					// equals the last bad value; then empty info is shown without a request.
					if (mediaItem.type.isLiveStream())
					{
						if (isNewHtml(mediaItem.uri))
						{
							trackInfoItem = mediaItem;

							StreamMetadataTask.Listener action = new StreamMetadataTask.Listener()
							{
								@Override
								public void onMetadataLoaded(ShoutcastInfo trackResult, String badHtml)
								{
									if (badHtml != null)
										lastBadHtml = badHtml;
									loadTrackInfo(mediaItem, trackResult);
								}
							};

							StreamMetadataTask loader = new StreamMetadataTask(action);
							trackInfoTask = loader;

							loader.execute(mediaItem.uri);
							break;
						}

						loadTrackInfo(mediaItem, ShoutcastInfo.empty());
						break;
					}

					trackInfoItem = mediaItem;

					// With file details, a copy of the item takes their artist, album and year
					// while keeping its title, description, URI and type; without details the item
					// is shown as it is.
					TrackInfoTask.Listener action = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfoLoaded(AudioItem details)
						{
							// The item's own info is shown with the file's tags.
							AudioItem tagged = mediaItem;

							if (details != null)
							{
								tagged = new AudioItem(mediaItem.title, mediaItem.description, mediaItem.uri, mediaItem.type);
								tagged.artist = details.artist;
								tagged.album = details.album;
								tagged.year = details.year;
							}

							loadTrackInfo(tagged, ShoutcastInfo.empty());
						}
					};

					// Assets are opened under the playlist folder when it is non-empty, so folder
					// "f" and URI "a.mp3" give "f/a.mp3". If opening fails, the info dialog
					// appears at once with the item's own data.
					if (mediaItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(action);
						trackInfoTask = assetTask;

						try
						{
							String trackUrl = mediaItem.uri;
							String playlistDir = (playlist != null) ? playlist.folder : null;
							String trackPath = playlistDir != null && !"".equals(playlistDir) ? playlistDir + "/" + trackUrl : trackUrl;

							AssetFileDescriptor assetFile = getAssets().openFd(trackPath);

							assetTask.execute(assetFile);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(mediaItem, null);

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}

						break;
					}

					// Every other item is read from its URI by StreamInfoTask.
					StreamInfoTask streamTask = new StreamInfoTask(action);
					trackInfoTask = streamTask;

					streamTask.execute(mediaItem.uri);

					break;
				}

				// There is no item to fetch, so the progress dialog is removed; posting runs the
				// removal after the current showDialog call returns.
				if (handler != null) handler.post(new Runnable() { @Override public final void run() { removeDialog(DIALOG_GETTING_TRACK_INFO); }});

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the constants used when asking, so a granted result calls setAsRingtone
	 * with the stored track. The pending request is cleared after every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
			{
				// if request is cancelled, the result arrays are empty

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case NOTIFICATION_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case ALARM_REQUEST:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// return to default selection-state

		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * For manager-backed playlists a restart re-expands when the manager's status is EXPANDED, or
	 * reloads with a 24-hour maximum age when it is SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio93417_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The flag is reset again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog, refresh and title state; the dialog's scroll offset is read from its view only
	 * while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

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

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Each start binds the audio service (unless bound or binding), binds the cache service and
	 * registers receivers for audio, ringtone and playlist manager broadcasts through the local
	 * broadcast manager; onStop undoes each of these.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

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
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * A manager-backed playlist is saved unless a save is already running; then the sync task is
	 * cancelled, both services unbound, receivers unregistered and the progress loop stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio93417_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// disconnect from audio service and unregister any broadcast handler

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbinding is unconditional, matching the unconditional bind in onStart.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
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

		// The progress updater starts again with the playback UI refresh on the next start.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Views cleared here are looked up again on their next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * swatch -1 leaves the controls background unchanged; the text swatch goes to
	 * applyToolbarTheme, where -1 means derive colours from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(textSwatch);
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

	/**
	 * Receives SetRingtoneService result broadcasts while the activity is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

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

	/**
	 * Handles playlist manager results: loaded and expanded lists are adopted and handed to the
	 * service, a missing saved list triggers expansion, and only ERROR broadcasts read the status
	 * extra.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one describing the old list, so the service then receives the new
				// instance.
				boolean playlistIsSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode updatedRepeatMode = getDefaultRepeatMode();
				// A loaded or expanded playlist gets the default repeat mode OFF and the effective
				// shuffle mode.
				Playlist.ShuffleMode updatedShuffleMode = getPlaylistMode();

				Playlist incoming = Radio93417_PlaylistManager.getCurrentPlaylist();

				if (incoming != null)
				{
					playlist = incoming;
					playlist.repeatMode = updatedRepeatMode;
					playlist.shuffleMode = updatedShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// save updated shared playlist

					savePlaylist();

					if (playlistIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}

				return;
			}

			// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
			if ("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistIsSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode updatedRepeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode updatedShuffleMode = getPlaylistMode();

				Playlist incoming = Radio93417_PlaylistManager.getCurrentPlaylist();

				if (incoming != null)
				{
					playlist = incoming;
					playlist.repeatMode = updatedRepeatMode;
					playlist.shuffleMode = updatedShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (playlistIsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh indicator is hidden whether or not a playlist arrived.
				hideRefreshItem();
				return;
			}

			// Only ERROR actions reach this block; valueOf throws IllegalArgumentException for an
			// unknown status name, and ERROR_EXPANDING hides the refresh indicator.
			if (!"com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.britishradio.Radio93417.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							return;
						}

						default:
						{
							return;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to audio-service broadcasts only while the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist()) return;

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or not a PlaybackState name.
				// Preparing and Playing show pause, Stopped and Paused show play, and only Paused
				// starts blinking.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					case Preparing:
					{
						// show track title for the file, URL, or stream

						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						break;
					}

					case Stopped:
					{
						resetProgress();
						updateControls(false);
						stopBlinking();

						// clear title unless showing No Track
						if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updateControls(true);
						stopBlinking();

						break;
					}

					case Paused:
					{
						updateControls(false);
						startBlinking();

						break;
					}

					default:
					{
						break;
					}
				}

				// After any state change the list is redrawn so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

				return;
			}

			// With a seek bar both bar and text follow the broadcast position; without one only
			// the text does.
			if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}

				int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
				return;
			}

			if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track string; a non-empty one is blanked while the
				// service is stopped, unless no_track is already showing.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else
				{
					// clear title when stopped unless showing No Track

					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && (!statusText.equals(getString(R.string.no_track))))
					{
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
				return;
			}

			// Only ERROR broadcasts change anything here, showing their message as the title;
			// TRACK_CHANGED falls through.
			if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background reconciliation of cache-service entries with files on disk and with the audio
	 * service's playback, returning whether any entry changed. It reaches the activity through the
	 * activity field, which must be set before execution.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio93417 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// allowStreaming comes from isCacheEnabled; when it is false every cached flag is
				// cleared and DOWNLOADED entries drop to NONE, because files count only while
				// caching is on.
				boolean allowStreaming = CacheSettings.isCacheEnabled();
				boolean keepOffline = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// nowPlaying is the service's current item only when the service plays this
					// list, otherwise AudioItem.empty(), so itemPlaying is then a comparison with
					// an empty item.
					boolean playlistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// synchronize cache status with UI

					AudioItem nowPlaying = (playlistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();

					// isCancelled in the loop condition lets the cancel from onStop end the scan
					// early.
					for (int j = 0; j < count && !isCancelled(); j++)
					{
						AudioItem mediaItem = activity.playlist.getItem(j);

						if (mediaItem == null) continue;

						String url = mediaItem.uri;
						boolean itemPlaying = mediaItem.isSameAs(nowPlaying);

						// get current status from audio cache service

						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheEntry = activity.audioCacheService.getItem(url);

							// if service thinks the file is (partially) cached,
							// check that the file actually exists

							if (cacheEntry.cached)
							{
								// A cached flag whose file is missing, or with caching off, is
								// cleared. A DOWNLOADED entry without the flag regains it when the
								// file exists, or resets to NONE; either way the list needs
								// redrawing.
								if (!(allowStreaming && activity.isCachedFileAvailable(url)))
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
							{
								// cache entry says file is fully downloaded
								// although file may have been deleted

								if (allowStreaming && activity.isCachedFileAvailable(url))
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState cacheState = cacheEntry.state;

							// With auto-download on, queued downloadable non-live items are
							// downloaded. Entries still marked PLAYING or STREAMING for a track
							// that is not the service's current one become STOPPED.
							if (keepOffline && cacheState == CacheItem.CacheState.QUEUED)
							{
								// only cache items that are playable and not live stream

								if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(mediaItem.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistCurrent || !itemPlaying))
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// overwrite cache status with the audio service's current state

						if (playlistCurrent && itemPlaying)
						{
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; in any other state it is left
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
					// synchronize cache status with UI without info from audio service

					int count = activity.playlist.size();

					for (int j = 0; j < count && !isCancelled(); j++)
					{
						AudioItem mediaItem = activity.playlist.getItem(j);

						if (mediaItem == null) continue;

						String url = mediaItem.uri;

						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cacheEntry = activity.audioCacheService.getItem(url);

							// Same flag and DOWNLOADED reconciliation as above, without playback
							// states; changed is set for each entry touched.
							if (cacheEntry.cached)
							{
								if (allowStreaming && activity.isCachedFileAvailable(url))
								{
									continue;
								}

								activity.audioCacheService.setItemFlag(url, false);
							}
							else
							{
								if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (allowStreaming && activity.isCachedFileAvailable(url))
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
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the list when the task changed entries and was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// if sync task made changes, instruct UI to update

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
