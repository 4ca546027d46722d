/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService: play,
 * pause, stop, previous and next controls, a seek bar and a time label kept current by service
 * broadcasts and a runnable that reposts itself. The playlist is built straight from resource
 * arrays, or, when it is expandable, comes from a playlist manager service that loads, expands and
 * saves a JSON file and reports back through local broadcasts. onStart binds the audio and cache
 * services and registers three receivers, and onStop saves, unbinds and unregisters them. Context
 * menu actions set ringtones behind storage and write-settings permission checks, share, show
 * track info dialogs, and manage cached downloads.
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
 * This activity plays an audio file from a playlist.
 */
public class Radio93272 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
													   AudioListAdapter.ContextMenuListener
{
// Constants:

	// Permission request codes for the ringtone commands
	private static final int SET_RINGTONE_REQUEST_CODE_RINGTONE = 1;
	/**
	 * Each of the codes 1 to 3 serves as both the permission request code and the value kept in
	 * permissionRequestCode, and is mapped back to a RingtoneManager type in
	 * checkPermissionAndSetRingtone and onRequestPermissionsResult.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE_NOTIFICATION = 2;
	private static final int SET_RINGTONE_REQUEST_CODE_ALARM = 3;

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle: preparing
	 * DIALOG_GETTING_TRACK_INFO starts the fetch, and the fetched result is shown through
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

// Members:

	private static boolean defaultsEnabled = true;

	/**
	 * Static, so every instance of this activity shares it; it is used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	// Color applied to the music controls layout
	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state and compared
	 * against the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. It stays null until
	 * binding completes, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection and cleared again in onStop.
	 */
	private boolean cacheBound;
	/**
	 * When this is null, the download and delete menu actions fall back to starting
	 * AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so that no sync keeps running against a stopped activity.
	 */
	private Radio93272.CacheSyncTask cacheSyncTask;

	// View of the track info dialog
	private View trackInfoView;

	// Contains track info shown in a dialog
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Item whose track info is being fetched
	AudioItem pendingItem;
	/**
	 * The task that is currently fetching track info. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and set to null once a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A live stream whose uri equals this value is shown with empty metadata rather than fetched
	 * again. The field is volatile so that a write from the metadata callback is seen on every
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays call for the playlist manager. It is restored from the
	 * instance state and decides whether onStop saves the playlist and whether onRestart reads it
	 * again.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from the notification. It is
	 * consumed once by onServiceConnected or refreshPlaylistView, whichever first has both a
	 * playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh animation was asked for before the options menu existed, so that
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. The dialog buttons clear it, and it
	 * survives recreation through the instance state.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession expandReceiverSession;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * A value of -1 means the accent color has not been resolved yet; onCreate then reads it from
	 * the theme.
	 */
	int accentColor = -1;
	/**
	 * This and pendingTrackIndex hold a ringtone request across the permission dialog and the
	 * system write-settings screen. Both return to -1 once the request finishes or is refused.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start at the same fixed value and are replaced by applyThemeColors.
	 */
	private int baseColor = -536870913;
	private int tintedColor = -536870913;
	/**
	 * serviceBinding keeps onStart from binding a second time while a bind it started is still
	 * pending. onStop resets both flags together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide whether the matching context menu entries are added and whether their
	 * selection is acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	/**
	 * The blink phase: the next toggle shows the label when this is true and hides it when it is
	 * false.
	 */
	private boolean timeLabelShown = false;
	/**
	 * Task callbacks use this handler to post dialog changes onto the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * The index taken from the AutoPlayTrack extra on a fresh launch, or -1. It takes precedence
	 * over autoPlayPending and is cleared once it has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the activity and the service settle on one playlist object, the controls are
	 * refreshed, and any pending auto play is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder's serviceRef supplies the service. The result may be null, and each
				// later step checks for that.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				updatePlayerControls();
				// A paused track of this playlist gets a blinking time label as soon as the
				// binding completes.
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused)
				{
					blinkCurrentTimeLabel();
				}
				if (playlist != null && audioService != null)
				{
					// If the service already holds a playlist that isSameAs ours, the service's
					// instance is adopted so that both sides share one current index and one
					// state. An empty service gets ours instead, and a service holding some other
					// playlist is left untouched.
					Playlist loadedPlaylist = audioService.getPlaylist();
					if (loadedPlaylist != null && loadedPlaylist.size() != 0)
					{
						if (playlist.isSameAs(loadedPlaylist))
						{
							playlist = loadedPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(loadedPlaylist);
						}
					}
					else
					{
						// Load the playlist into the service if it is not already loaded
						audioService.setPlaylist(playlist);
						// The fixed player type 3 and the disabled auto play are set each time
						// this activity hands a playlist to the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// This is worked out after the service may have received our playlist, so a
					// playlist loaded just now counts as the same.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (autoPlayTrack >= 0)
					{
						// Because && binds tighter than ||, playback starts only when the service
						// is stopped, or paused on another playlist. Stopped starts the track;
						// paused on the same playlist does nothing; paused on another playlist
						// starts it; playing does nothing.
						if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						{
							playTrack(autoPlayTrack);
						}
						// Both auto-play requests are cleared so that playback starts at most
						// once. The return skips the fallback that starts from track 0.
						autoPlayTrack = -1;
						autoPlayPending = false;
						return;
					}
					// Without an explicit track, a pending auto play starts from track 0 under the
					// same stopped-or-foreign-paused rule.
					if (autoPlayPending)
					{
						if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The cache service is reached through the same ServiceBinder pattern as the audio
				// service.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				// Points the cache service at the shared cache file, then passes this activity's
				// own cache file name to mergeAndDelete.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Radio93272_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				// The receiver session belongs to the old cache connection, so it is dropped along
				// with it.
				expandReceiverSession = null;
			}
		};

	// Toggles the visibility of the current time label while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				// Worked example: with timeLabelShown false, the label is hidden and the flag
				// becomes true; on the next run the label is shown and the flag becomes false, so
				// successive runs alternate.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(timeLabelShown ? View.VISIBLE : View.INVISIBLE);
					timeLabelShown = !timeLabelShown;
				}
			}
		});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				// Position -1 means the service has no position, and the label then reads 0:00.
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
						else
						{
							seekBar.setProgress(seekPosition);
							setCurrentTimeText("0:00");
						}
						// The runnable reposts itself every 1000 ms only while the service is
						// playing, so the loop ends by itself on pause or stop.
						// updatePlayerControls starts it again.
						if (audioService.isPlaying())
							seekBar.postDelayed(Radio93272.this.progressUpdater, 1000L);
						return;
					}
					// With no seek bar, only the time label is updated and the loop is scheduled
					// on the label's view instead.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(Radio93272.this.progressUpdater, 1000L);
				}
			}
		};

	/**
	 * Worked example: title "Song", no album, artist "Band" and year "1999" give "Song (Band,
	 * 1999)". A remote item then gets " " plus its uri appended. With no title, the uri alone is
	 * used. The text is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitleText = "";
		if (item != null)
		{
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one part is present, and ", " goes
				// only between parts that are present.
				if (showAlbum || showArtist || showYear)
				{
					titleText += " (";

					String separator = ", ";
					if (showAlbum)
					{
						titleText += album;
						if (showArtist)
							titleText += separator + artist;
						if (showYear)
							titleText += separator + year;
					}
					else if (showArtist)
					{
						titleText += artist;
						if (showYear)
							titleText += separator + year;
					}
					else if (showYear)
					{
						titleText += year;
					}
					titleText += ")";
				}
				if (item.isRemote())
				{
					if (titleText.length() > 0)
						titleText += " ";
					titleText += item.uri;
				}
				trackTitleText = titleText;
			}
			else
			{
				// No title
				String uri = item.uri;
				// With neither a title nor a uri, the empty string is formatted into listening_to.
				if (uri != null && uri.length() > 0)
					trackTitleText = item.uri;
			}
		}
		return getString(R.string.listening_to, trackTitleText);
	}

	/**
	 * The request code and index are stored first, because the rationale dialog and the permission
	 * result both finish later and read them from these fields.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		// Setting a ringtone needs the external storage write permission in addition to the
		// write-settings check made by the caller.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, an explanation dialog is shown first and the
			// permission is requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Show an explanation dialog.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Cancel and any other button drop the pending request, so no
								// ringtone is set later.
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										// This uses the field and not the parameter. They hold the
										// same value unless another request replaced it while the
										// dialog was open.
										ActivityCompat.requestPermissions(Radio93272.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
										return;
									default:
										permissionRequestCode = -1;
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
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The outcome arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Permission already granted - set the ringtone.
		switch (requestCode)
		{
			// With the permission already granted, the request code is mapped straight to its
			// RingtoneManager type.
			case SET_RINGTONE_REQUEST_CODE_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_RINGTONE_REQUEST_CODE_NOTIFICATION:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_RINGTONE_REQUEST_CODE_ALARM:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request finishes at once, so the pending state is cleared here.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to read the JSON playlist file. The outcome arrives as a
	 * PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAge)
	{
		Intent filterIntent = new Intent("com.pridetia.britishradio.Radio93272.PlaylistManager.action.LOAD", null, this,
				Radio93272_PlaylistManager.class);
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93272_playlist.json");
		// onCreate and onRestart normally pass 86,400,000 ms, which is 24 hours; onCreate passes 0
		// while a track info dialog is being restored.
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(filterIntent);
	}

	/**
	 * The task state is cleared at once, and the dialog work is posted to the handler so that it
	 * runs on the activity's thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed and the fields are filled before showDialog,
					// because onPrepareDialog reads those fields and showingTrackInfo.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both our playlist and the service's playlist, which may be the same object.
	 * It is stored under PLAYLIST_MODE, the key that getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		// Change the shuffle mode of the loaded playlist, if any.
		Playlist audioPlaylist;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		else
			audioPlaylist = null;
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffleMode;

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The repeat mode goes to the service through its setter and to our playlist as a field, and
	 * is stored under REPEAT_MODE. Playlist loads reset it to OFF regardless of what is stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Copies the stream metadata into the fields shown by the track info dialog.
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// Metadata counts as present only if it is non-null and is not the very instance returned
		// by ShoutcastInfo.empty(); the two are compared by reference.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Worked example: item title "Station" and song title "Tune" give "Station", two line
			// separators, then "Tune". An empty song title leaves just "Station".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The text has one line each for online or offline status, current and unique
			// listeners, peak, maximum and bitrate. A status other than 0 reads as online.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Empty artist, album and year make onPrepareDialog hide those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean enabled)
	{
		// The pause button shows only when the caller reports playing and the service's playlist
		// is ours; in every other case the play button shows. Each button is looked up lazily and
		// cached.
		boolean playing = enabled && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the resolved file
	 * exists on disk.
	 */
	private boolean isCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri counts as not different, so it is never fetched.
	 */
	private boolean isDifferentFromLastHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Opens the system write-settings page for this package. The result comes back to
	 * onActivityResult with request code 50, which starts the ringtone flow again.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.britishradio"));
								startActivityForResult(intent, 50);
								return;
							}
							default:
								permissionRequestCode = -1;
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
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the given playlist to the audio service, keeping the current track and playback state in sync.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without both a service and a new playlist. A service without a playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match ours but isSameAs the new one, its
				// current track is carried over. When it is a different playlist altogether, the
				// method returns and the service keeps its own.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is kept only if the item there is the one the
					// service is playing. Otherwise that item is looked up in the new list, first
					// as an item and then by uri. Worked example: the service is playing uri U,
					// and U sits at index 5 in the new list, so the index becomes 5.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1, or any other invalid index, leaves the new playlist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state, so its rows show what is
				// actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is created and then reused, so a new message replaces the old one instead
			// of queuing behind it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color)
	{
		// A color of -1 means the primary color of the toolbar theme is used. If the theme
		// attribute is missing, baseColor keeps its previous value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				baseColor = color;
			}
		}
		else
		{
			baseColor = color;
		}

		// The tinted color blends the base color with the toolbar theme.
		tintedColor = baseColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			tintedColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), baseColor);
		}

		// The play, pause and stop icons and both text labels of the controls are all drawn in
		// baseColor.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(baseColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(baseColor);
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRingtone(int index, int type)
	{
		// The checks run in this order: storage mounted, playlist present, valid item, not a live
		// stream, and a phone for TYPE_RINGTONE. Each failure shows its own toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				else
					audioItem = null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds can be
					// set without it.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work itself runs in SetRingtoneService, which receives the item, the
					// playlist folder and the type, and reports through the RINGTONE_SET or ERROR
					// broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void playTrack(int position)
	{
		// The current index is set even when the position yields no adapter item, in which case
		// nothing is sent to the service.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// Playback needs both an adapter item at this position and a bound service.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updatePlayerControls fetch the new now-playing
			// text, because it sets the title only when this view is null.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind it, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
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

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager. The result
	 * arrives as PLAYLIST_EXPANDED, which also stops the refresh animation.
	 */
	private void expandPlaylist()
	{
		Intent filterIntent = new Intent("com.pridetia.britishradio.Radio93272.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio93272_PlaylistManager.class);
		// The built playlist skeleton is placed in the manager's static slot before the EXPAND
		// action is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93272/radio_playlist_461289_504518_93272";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93272_PlaylistManager.setLoadedPlaylist(expander.build());

		// Load the playlist track information from the resources and save the playlist to a file.
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93272_track_files);
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93272_track_titles);
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93272_track_descriptions);
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93272_track_types);
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93272_playlist.json");
		// The extras point the manager at the four resource arrays and the file name, and ask it
		// to save once it has expanded the list.
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(filterIntent);

		// Show that refresh is in progress.
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and given the new playlist on later calls. The
	 * scroll position is then restored from listIndex, and any pending auto play runs if the
	 * service is already bound.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93272));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// These are the activity-private preferences that saveListPosition writes, not the shared
		// app preferences.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int position = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Without a bound service, auto play is left for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no pending auto play there is nothing left to do.
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			// Whichever branch ran, the pending flag is cleared so that the playlist start happens
			// only once.
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file used for the shuffle and repeat modes, separate from the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
		SharedPreferences sharedPreferences = getAppPreferences();
		// Priority order: the saved preference, then our playlist's mode, then the service's mode,
		// then SEQUENTIAL.
		String savedMode = (sharedPreferences != null) ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the saved name matches no ShuffleMode
		// constant.
		if (savedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Worked example: while the list is scrolling, no row may be fully visible;
			// NO_POSITION then becomes 0, so the list reopens at the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					// The playback state and current track are stored only when there is a
					// playlist, alongside the list index.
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
	 * True whenever the service's playlist isSameAs ours, whether or not it is playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	// Stops blinking and shows the current time label.
	private void showCurrentTimeLabel()
	{
		// This runs only when both the timer and the label exist, and it does not reset
		// timeLabelShown.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Write-settings permission applies from Android 6.0 (API 23); earlier versions always report
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
		// If the refresh item is not available yet, start the animation once the menu is created.
		boolean startRefreshActionAfterInflated;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startRefreshActionAfterInflated = false;
		}
		else
		{
			startRefreshActionAfterInflated = true;
		}
		// The flag is set only when the menu item does not exist yet, and onCreateOptionsMenu then
		// starts the animation.
		progressWhenReady = startRefreshActionAfterInflated;
	}

	/**
	 * Shows zero on both the seek bar and the label after playback stops.
	 */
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
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag keeps onCreateOptionsMenu from starting the animation again later.
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service's playlist is ours. The time label, the progress loop and
	 * the play and pause buttons are then brought in line with the service.
	 */
	private void updatePlayerControls()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					// The title is set only when the cached view is null; playTrack and onStop
					// clear that view to force a fresh read.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Any pending update is removed first, so only one progress loop is ever
					// queued.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			// The buttons take the service's playing state, not a value passed in by the caller.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent filterIntent = new Intent("com.pridetia.britishradio.Radio93272.PlaylistManager.action.SAVE", null, this,
				Radio93272_PlaylistManager.class);
		filterIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93272_playlist.json");
		// The manager reads the playlist from its static slot, so the slot must be filled before
		// the SAVE action starts.
		Radio93272_PlaylistManager.setLoadedPlaylist(playlist);
		startService(filterIntent);
	}

	private void blinkCurrentTimeLabel()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

/////////////////////
////  Overridden  ///
/////////////////////

	// This method is called by the item click listener when an item is clicked.
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// This method is called by the RecyclerView adapter when onCreateContextMenu is invoked.
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Each menu item's id carries the track index and its group id names the action;
		// onContextItemSelected reads both back. The track info entry is added only for an
		// existing item.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				// Track info item
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone also needs telephony, while notification and alarm sounds do not.
			if (ringtoneAllowed && hasPhone())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93272_activity_title);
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the one used by requestWriteSettingsPermission. Any other code passes
	 * straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// Write Settings permission returned.
		if (requestCode == 50)
		{
			// Once write settings is granted, the ringtone flow starts again with the stored
			// request, provided one is still pending.
			if (canWriteSettings())
			{
				// Start the set ringtone process over again.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					checkPermissionAndSetRingtone(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				// Permission was not granted - clear the request code and pending track index
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, resultData);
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
			// Play hands our playlist to the service and plays its current index. Without a
			// playlist, index 0 is sent.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", currentIndex);
					// The player type is also sent as an extra, with the same fixed value 3.
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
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
				// A true result implies a bound service, so the service calls below need no
				// further null check.
				boolean samePlaylist = isPlayingCurrentPlaylist();
				if (samePlaylist)
				{
					// Go to the previous track.
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// When the service is busy with another playlist, only our playlist's index
					// moves, and the list is redrawn to show the change.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				boolean samePlaylist = isPlayingCurrentPlaylist();
				if (samePlaylist)
				{
					// Go to the next track.
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						// This uses the same pattern as previous: a local move with reason MANUAL
						// when the service is not on our playlist.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL is treated as on, so a tap turns it back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					message = getString(R.string.audio_shuffle_is_on);
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				else
				{
					message = getString(R.string.audio_shuffle_is_off);
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				setShuffleMode(shuffleMode, message);
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The cycle starts from the playlist's current mode.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message;
				// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Worked example: from
				// ONE_TRACK a tap selects ALL_TRACKS and shows repeating_all_songs. Any other
				// value returns without a change.
				switch (repeatMode)
				{
					case OFF:
						message = getString(R.string.repeating_current_song);
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						break;
					case ONE_TRACK:
						message = getString(R.string.repeating_all_songs);
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						break;
					case ALL_TRACKS:
						message = getString(R.string.repeat_is_off);
						repeatMode = Playlist.RepeatMode.OFF;
						break;
					default:
						return;
				}
				setRepeatMode(repeatMode, message);
			}
		}
	}

	/**
	 * The item id is the track index from onCreateContextMenu, and the group id selects the
	 * action. An id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();

		// When we get here, the index value is the item number
		Intent intent;
		switch (group)
		{
			// The ringtone, notification and alarm groups share one flow: check write settings
			// first, then storage permission, then set the sound.
			case 1:
			{
				// Ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(SET_RINGTONE_REQUEST_CODE_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE_RINGTONE, index);
					}
				}
				break;
			}
			case 2:
			{
				// Notification
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(SET_RINGTONE_REQUEST_CODE_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE_NOTIFICATION, index);
					}
				}
				break;
			}
			case 3:
			{
				// Alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(SET_RINGTONE_REQUEST_CODE_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE_ALARM, index);
					}
				}
				break;
			}
			case 4:
			{
				// Share from context menu
				if (shareAllowed)
				{
					// Share builds the same now-playing text as the options menu, but for the
					// selected item.
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);
							// Falls back to the accent color's name when the text is empty.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
						startActivity(intent);
				}
				break;
			}
			case 6:
			{
				// Get Track Info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each pending intent gets its own request code from RequestCodes.next, so
						// the system keeps the play intent and the load intent as separate
						// PendingIntents.
						int pendingIntentRequestCode = RequestCodes.next();

						// Download-and-play applies only to items that are downloadable and are
						// not live streams.
						Playlist pendingPlaylist = playlist;
						String pendingTitle = audioItem.title;

						// Create pending play intent
						Intent pendingPlayIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
								AudioService.class);
						pendingPlayIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
						pendingPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (pendingPlaylist != null)
							pendingPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", pendingPlaylist.id);
						pendingPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio93272_PlaylistManager.getActionPrefix());
						if (pendingTitle != null && !pendingTitle.isEmpty())
							pendingPlayIntent.putExtra("com.pridetia.britishradio.extra.TITLE", pendingTitle);

						// Create pending playlist load intent
						Intent pendingLoadIntent = Radio93272_PlaylistManager.createLoadIntent(this, "Radio93272_playlist.json");
						// The play intent carries a pending intent that loads the playlist file,
						// along with the playlist id and the manager's action prefix.
						pendingPlayIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), pendingLoadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, pendingPlayIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service starts the download directly with the pending
							// play intent; otherwise an explicit DOWNLOAD intent asks for auto
							// play.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								// Start intent service to download file
								intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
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
							return true;
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download in background
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A background download uses the same bound-service-or-intent fallback,
						// with auto play off.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							// Start intent service to download file
							intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Stop download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Stream and Play both go through playTrack.
			case 15:		// Stream
			case 14:		// Play
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when the selected row is the current track of the
					// playlist that the service holds.
					if (samePlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18:
			{
				// Reset
				if (audioService != null && playlist != null)
				{
					boolean needToNotify = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Resetting the current track also stops playback before its cached progress
					// is set to 0. For any other track only the cached progress is reset, which
					// needs the cache service.
					if (samePlaylist && playlist.isCurrentIndex(index))
					{
						// The current track is reset to the start.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						}
						needToNotify = true;
					}
					else if (audioCacheService != null)
					{
						// Reset cached track to 0:00
						audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						needToNotify = true;
					}

					// The list is redrawn only when something was actually reset.
					if (needToNotify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				// Delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Delete falls back to a DELETE intent when the cache service is not
						// bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							// Start intent service to delete file
							intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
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
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the
	 * saved state is read before the playlist source is chosen, and the playlist choice depends on
	 * whether the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93272_activity_title);
		// Inflate the music controls in a view stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Inflating the stub adds the radio controls layout. The stub is hidden if inflation
		// returns null.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The recycler must exist, because it is used below without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ThemeColors.getAccentColor(this);
		}

		// True if track info was showing or being fetched when the activity was recreated
		boolean restoringTrackInfo;
		// The saved state restores the track info dialog fields, the status text and the refresh
		// flags.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info fetch that was still pending also counts as restoring.
			if (pendingItem != null)
				restoringTrackInfo = true;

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh launch, not on recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// Do not start auto-play when the activity is opened from the notification.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Auto play is pending only on a fresh launch that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its file and a fixed one
		// is built from the resources. When the manager is busy, the activity waits for its
		// broadcasts.
		if (!Radio93272_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93272_track_types, R.array.Radio93272_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms, which is 24 hours. While track info is showing
				// or being restored, 0 is passed instead.
				loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The track files are fixed and loaded from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93272/radio_playlist_461289_504518_93272";
				expander = expander.withResources(this, R.array.Radio93272_track_files, R.array.Radio93272_track_titles,
						R.array.Radio93272_track_descriptions, R.array.Radio93272_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				// A fixed playlist is built in place, so the list can be shown at once without any
				// broadcast.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Expand or load is already running.
			if (savedInstanceState == null)
			{
				// On a fresh launch the expandable flag is worked out again; after recreation it
				// was already restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93272_track_types,
						R.array.Radio93272_track_files);
			}
			// If the manager is expanding, the refresh animation is shown until PLAYLIST_EXPANDED
			// or an expansion error arrives.
			if (Radio93272_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The volume keys change the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int resId)
	{
		switch (resId)
		{
			case DIALOG_TRACK_INFO:
				// The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
				// rows and its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear the flag, so the dialog is not restored
								// after recreation.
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
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running task and drops the pending item, so its
						// result never opens the info dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(resId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled, the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareActionEnabled)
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

		if (needRefreshAction)
		{
			// The refresh item is kept and cached only when a refresh action is needed.
			refreshItem = menu.findItem(R.id.refresh);

			// Start the refresh animation that was requested before the menu existed.
			if (progressWhenReady)
			{
				// Starts an animation that was asked for before the menu existed.
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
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
	 * The running task is cancelled, and the item and service references are dropped before the
	 * superclass teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled;
		switch (item.getItemId())
		{
			// Only shows a toast and does not move the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved first so that refreshPlaylistView can restore it after
			// expanding.
			case R.id.refresh:
				// Save the list position so that it can be restored when the playlist is refreshed.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat items count as handled only when a playlist exists.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				// The service's text takes priority when it has a current track; otherwise the
				// text comes from our playlist's current item.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitleText = audioService.getNowPlayingText();
					// Text that equals no_track is not shared.
					if (trackTitleText != null && trackTitleText.length() > 0 && !trackTitleText.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, trackTitleText);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// This runs only when our playlist has a current index, so buildNowPlayingText
					// gets a real item.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Falls back to the accent color's name when no text was built.
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The mode is applied, but with handled left false the item also goes to the
			// superclass.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			// Unlike the play control, stop does not first check that the service's playlist is
			// ours.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Items left unhandled return whatever the superclass returns.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playlist state are saved each time the activity leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int resId, Dialog dialog)
	{
		super.onPrepareDialog(resId, dialog);
		// For the info dialog, each row is filled or hidden from the stored fields. For the
		// progress dialog, the fetch for pendingItem is started.
		if (resId == DIALOG_TRACK_INFO)
		{
			// The rows are filled only while showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty title shows the track_has_no_title text.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each row's heading, divider line and text are shown together when the value is
				// non-empty and hidden together otherwise. The album, year, shoutcast and
				// description rows follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				// Hide or show description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll position of the dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so that it happens after layout, when the content
						// height is known.
						if (scrollView != null)
						{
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (resId == DIALOG_GETTING_TRACK_INFO)
		{
			// The pending item chooses the fetch: stream metadata for live streams, an asset read
			// for assets, and a stream read for everything else.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is fetched only if its uri differs from lastBadHtml; otherwise
					// it is shown at once with empty metadata.
					if (isDifferentFromLastHtml(item.uri))
					{
						// Read the stream metadata.
						pendingItem = item;
						StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(ShoutcastInfo info, String badHtml)
							{
								// A non-null badHtml is remembered, so the same stream is not
								// fetched again.
								if (badHtml != null)
								{
									lastBadHtml = badHtml;
								}
								showTrackInfo(item, info);
							}
						};
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					// ShoutcastInfo.empty() is the value fillTrackInfo recognises as having no
					// metadata.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoLoaded(AudioItem details)
					{
						// No tags read: the item's own fields are shown.
						AudioItem tags = (details != null) ? details : item;
						// When no details were read, the item's own fields are shown.
						String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// An empty tag title falls back to the item's title.
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				// Asset items are read from the app's assets through an AssetFileDescriptor.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Worked example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
						// null or empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the fetch state is cleared and the
						// progress dialog is removed through the handler; no info dialog follows.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any item that is neither a live stream nor an asset is read by StreamInfoTask
				// from its uri.
				StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item
			if (handler != null)
			{
				// With no pending item, the progress dialog is removed at once.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST_CODE_RINGTONE:
				// Each code sets its sound type only when the first result is PERMISSION_GRANTED.
				// A refusal, or an empty result array, simply ends the request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_RINGTONE_REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_RINGTONE_REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Unknown request codes go to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the request code and pending track index.
		permissionRequestCode = -1;
		// The pending request is cleared for every code, including those handled by the
		// superclass.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reread the playlist if it is expandable.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// Only expandable playlists are reread. The saved status decides how: EXPANDED
			// triggers a new expansion, and SAVED loads the file with a 24-hour maximum age.
			PlaylistStatus playlistStatus = Radio93272_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(86400000L);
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
		// Marks that the instance is being kept across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch is saved, so that onCreate can treat it as a track info dialog to
		// restore.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// This key must match the one read in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll position is taken from the live dialog view, and only while the
				// dialog is showing.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// The status text lets onCreate put the track title back before the service reconnects.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from the saved preferences on every start.
		playbackType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service so that the controls reflect its state.
		if (!serviceBound && !serviceBinding)
		{
			// The bind intent asks for the START action with the fixed player type 3.
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop sets the
		// fields back to null, so the next start registers them again.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The controls are refreshed at once, which also covers a service that was already bound.
		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved, unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio93272_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The player is unbound only if it is bound, and both binding flags are reset so that
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache connection is unbound without a check.
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		// Stop the progress updates and the paused blink; onServiceConnected starts them again once
		// onStart binds.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		showCurrentTimeLabel();
		// Dropping the cached title view and seek bar forces fresh lookups, and a new title read,
		// on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background color of -1 leaves the controls background as it is.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// The text color goes to applyThemeColors, where -1 again means the toolbar theme is used.
		applyThemeColors(textColor);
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

	// This receiver gets broadcasts from the ringtone service.
	public class SetRingtoneReceiver extends BroadcastReceiver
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

	// This receiver gets broadcasts from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Replaces the activity's playlist when the manager reports a load or an expansion,
			// falls back to expanding when nothing could be loaded, and stops the animation on an
			// expansion error.
			String action = intent.getAction();
			boolean updateService = false;
			if ("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service should get the new playlist is decided before the
				// replacement: either the service is empty, or it holds a playlist that isSameAs
				// our old one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					updateService = true;
				}
				// Repeat is always reset to OFF on load, and shuffle is taken from getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Repeat is reset to OFF and shuffle comes from getShuffleMode on each load.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio93272_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synchronised first, then the list is redrawn, then the
					// playlist is saved back to its file.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerControls();
					// A paused track of this playlist gets its blinking time label back.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						blinkCurrentTimeLabel();
					}
				}
				return;
			}
			// With no usable saved file, the playlist is built again from the resources.
			if ("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			// An expansion follows the same steps as a load, except that savePlaylist is not
			// called, and the refresh animation then stops.
			if ("com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio93272_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					// Replace the existing playlist with the newly-read one.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Together the two tests match only ERROR; PLAYLIST_SAVED needs no action.
			if (!"com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.britishradio.Radio93272.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status names no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					// Only ERROR_EXPANDING needs handling, because it leaves a refresh animation
					// running.
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	// This receiver gets broadcasts from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// This receiver gets broadcasts from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist is ours.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					// Preparing shows the new title, the pause button and a visible 0:00 label.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the progress and shows the play button. A real track title is
					// cleared, but a no_track title is kept.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTimeLabel();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing refreshes the controls, which starts the progress loop.
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();
						break;
					// Paused makes the time label blink.
					case Paused:
						updatePlayPauseButtons(false);
						blinkCurrentTimeLabel();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so that each row shows its playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The seek bar is updated when present, and the time label in either case.
			if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Worked example: an empty text becomes no_track. A real text that arrives while
				// the service is stopped becomes "", unless the current status is already
				// no_track.
				String displayedTrackTitle = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				if (displayedTrackTitle != null && displayedTrackTitle.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						displayedTrackTitle = "";
					}
				}
				else
				{
					displayedTrackTitle = getString(R.string.no_track);
				}
				setTrackTitle(displayedTrackTitle);
				return;
			}
			// Together the two tests match only ERROR; TRACK_CHANGED is ignored, and an error
			// message replaces the track title.
			if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// This task synchronizes the cache status with the playlist status.
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Must be assigned before execute, because both doInBackground and onPostExecute use it
		 * without a null check.
		 */
		Radio93272 activity;

		/**
		 * Walks the playlist, brings each cache record in line with the files on disk and, when
		 * the service is bound, with its playback state. It returns whether any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean itemChanged = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once, before the loop.
				boolean enableCache = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// On another playlist the current item is the empty item, so rows are compared
					// against it instead of a real track.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;

						String key = item.uri;
						// The loop ends early once the task is cancelled.
						boolean sameItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							if (cacheItem.cached)
							{
								// A flagged item loses its flag when caching is disabled or its
								// file is missing.
								if (!(enableCache && activity.isCachedFile(key)))
								{
									// File does not exist.  Remove the flag.
									activity.audioCacheService.setItemFlag(key, false);
									itemChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded but unflagged item is flagged if its file exists,
								// and otherwise reset to NONE. Both cases count as a change.
								if (enableCache && activity.isCachedFile(key))
								{
									// The item is downloaded but not flagged and the file exists - flag it.
									activity.audioCacheService.setItemFlag(key, true);
								}
								else
								{
									// The item is downloaded but the file does not exist - clear it.
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								itemChanged = true;
							}

							CacheItem.CacheState itemState = cacheItem.state;
							// With auto download enabled, queued items are downloaded again, apart
							// from live streams and items that cannot be downloaded.
							if (resumeQueued && itemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((itemState == CacheItem.CacheState.PLAYING ||
									 itemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem))
							{
								// A PLAYING or STREAMING record that is no longer the service's
								// current track is set to STOPPED.
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								itemChanged = true;
							}
						}

						// Set the state of the current item from the audio service.
						if (samePlaylist && sameItem)
						{
							CacheItem.CacheState newState;
							// The current item takes STREAMING or PLAYING while playing, or PAUSED
							// while paused. In any other state its record is left alone.
							if (activity.audioService.isPlaying())
								newState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
							else if (activity.audioService.isPaused())
								newState = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.audioCacheService.setItemStatus(key, newState);
							itemChanged = true;
						}
					}
				}
				else
				{
					// Without a service, only the cached flags are brought in line with the files.
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String key = item.uri;
						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.cached)
							{
								// A flagged item whose file is present needs no change.
								if (enableCache && activity.isCachedFile(key))
									continue;
								activity.audioCacheService.setItemFlag(key, false);
							}
							else
							{
								// Unflagged items matter here only if they are DOWNLOADED.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (enableCache && activity.isCachedFile(key))
									activity.audioCacheService.setItemFlag(key, true);
								else
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
							itemChanged = true;
						}
					}
				}
			}

			// The boolean is boxed because the task's result type is Object.
			return new Boolean(itemChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled, something changed, and the
			// recycler still exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
