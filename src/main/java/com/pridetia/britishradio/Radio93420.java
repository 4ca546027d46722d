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
 * The activity passes itself to AudioListAdapter in all three listener roles, so row taps arrive
 * in onItemClick and long-presses in onCreateContextMenu(ContextMenu, int).
 */
public class Radio93420 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{

	private static boolean initialized = true;

	/**
	 * Helper class is used to find out whether parent activity class is available
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Holds the current toolbar background color
	 */
	private int toolbarColor;

	/**
	 * The current status text - title of current track or error message
	 */
	private String statusText;

	/**
	 * The audio service
	 */
	private AudioService audioService;

	/**
	 * The audio service's local broadcast receiver for getting status updates
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Indicates whether audio cache service is bound
	 */
	private boolean cacheBound;

	/**
	 * The audio cache service
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The SetRingtoneReceiver is the receiver for getting messages from
	 * the SetRingtoneService.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The PlaylistManagerReceiver is the receiver for getting messages from
	 * the PlaylistManager.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Local broadcast manager for listening to broadcasts from AudioService
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * onStop cancels the task and clears this field when it is set, so a sync never outlives the
	 * cache binding it reads from.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The view that displays track information
	 */
	private View trackInfoView;

	/**
	 * Scroll position of the track info view
	 */
	int trackInfoScrollY;

	/**
	 * Caches the track title
	 */
	String trackInfoTitle;

	/**
	 * Caches the album info
	 */
	String trackInfoAlbum;

	/**
	 * Caches the artist info
	 */
	String trackInfoArtist;

	/**
	 * Caches the year info
	 */
	String trackInfoYear;

	/**
	 * Caches the Shoutcast info
	 */
	String trackInfoShoutcast;

	/**
	 * Caches the track description
	 */
	String trackInfoDescription;

	/**
	 * Indicates we're waiting for the track info
	 */
	AudioItem pendingTrackItem;

	/**
	 * The instance of the task for getting track info
	 */
	TrackInfoTask infoTask;

	/**
	 * The URL of the last stream that generated an output we don't know how to handle
	 */
	volatile String lastBadHtml;

	/**
	 * Indicates whether playlist is expandable for this app
	 */
	private boolean playlistExpandable;

	/**
	 * Indicates that the first track should be played once the list is ready
	 */
	private boolean autoPlayPending;

	/**
	 * Indicates whether activity is in the process of being reoriented
	 */
	private boolean configChanging;

	/**
	 * The associated recycler view
	 */
	protected RecyclerView recyclerView;

	/**
	 * The associated layout manager
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Provides visual feedback that playlist is expanding
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Indicates whether the refresh progress should be started when the menu item is ready
	 */
	private boolean progressActive;

	/**
	 * Indicates whether the refresh action is shown
	 */
	private boolean needRefresh;

	/**
	 * Indicates whether the dialog holding the track info view is showing
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist to play in this activity
	 */
	private Playlist playlist;

	private CacheSession cacheSession;

	/**
	 * Looked up lazily in the Stopped branch of AudioServiceReceiver and set back to null in
	 * onStop; progressUpdater posts itself on this view when present, otherwise on
	 * timeCurrentView.
	 */
	private SeekBar seekBar;

	/**
	 * Found lazily by setTimeText. It is both the host view that progressUpdater is posted on and
	 * the view whose visibility progressBlinker toggles.
	 */
	private TextView timeCurrentView;

	/**
	 * Cached lookup of the title view. playTrack and onStop reset it to null, and
	 * refreshPlaybackUi only writes the service's now-playing text while it is null, so clearing
	 * it forces the title to be rewritten on the next refresh.
	 */
	private TextView trackTitleView;

	/**
	 * The play, pause and stop buttons are looked up on first use in onCreate and
	 * updatePlayPauseButtons, then kept for the activity's lifetime.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Holds the current theme index
	 */
	int themeIndex = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, or -1 when
	 * nothing is pending; it survives the permission dialogs and the settings screen so the result
	 * callbacks can resume the request.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Despite its name, this holds the playlist position passed as itemNum, not a ringtone type;
	 * -1 means no request is pending, and every callback path resets it together with
	 * pendingRequestCode.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * The current streaming mode
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast so rapid messages replace the visible text instead of
	 * queueing one toast after another.
	 */
	private Toast toast = null;

	/**
	 * Holds the current foreground color for the music controls
	 */
	private int themeColor = -536870913;

	/**
	 * Holds the current accent color for the music controls
	 */
	private int accentColor = -536870913;

	/**
	 * Indicates whether audio service is bound
	 */
	private boolean serviceBound = false;

	/**
	 * Indicates whether audio service is being bound
	 */
	private boolean serviceBinding = false;

	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them. With the values set here, share is offered and the ringtone, notification and
	 * alarm entries are not.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Tells the next blink tick what to do: when true the tick shows the time text, otherwise it
	 * hides it, and the flag flips after each tick.
	 */
	private boolean progressVisible = false;

	/**
	 * Created when the activity object is constructed, so posted work runs on the UI thread; task
	 * callbacks use it to dismiss and show dialogs.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none; it is
	 * consumed once, either in onServiceConnected or in updateTrackList, whichever finds both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * ServiceConnection for audio streaming and playback
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs once binding completes: stores the service, refreshes the controls, restarts the
		// blink if our list is paused, then reconciles the local playlist with the service's and
		// performs any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance; audioService is checked for
			// null again below before it is used.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null)
					&& (isPlayingPlaylist())
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// If the service has no list yet, it is given ours with auto-play off. If it holds the
			// same list, the activity adopts the service's instance so both share one current
			// index and playback state, and the adapter is pointed at it. A different list is left
			// untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0)) {
					// No list in the service yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						// Same list, so use the service's instance
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// Computed after the reconciliation above, so when the lists were the same, this
				// compares the adopted instance with itself and is true.
				boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another list, so
				// a track already paused on this list is not restarted. Example: launched with
				// AutoPlayTrack 2 while the service is stopped, track 2 plays; in either case both
				// auto-play fields are cleared so this runs once.
				if (autoPlayTrack >= 0) {
					if ((audioService.isStopped())
					||  ((audioService.isPaused())
					     &&  (!samePlaylistAsService))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if ((audioService.isStopped())
					||  ((audioService.isPaused())
					     &&  (!samePlaylistAsService))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays, and onStart binds
		// again only when serviceBinding is also false.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the cache service is told which shared cache file to use and is
			// handed this activity's own cache file name through mergeAndDelete, before any
			// lookups are made.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93420_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheSession is dropped on disconnect. cacheBound is the only flag that tracks the
			// cache connection.
			cacheSession = null;
		}
	};

	/**
	 * While playback is paused the blinker flashes the elapsed time. Every path that stops it also
	 * forces timeCurrentView back to VISIBLE, because the last tick may have left it hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (progressVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Reads the service position once a second and shows it. It reposts itself only while the
	 * service reports playing, so the loop ends by itself on pause or stop; a position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the same view it was found on lets onStop remove it with
						// removeCallbacks on that view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds and returns a title that describes a Radio track
	 *
	 * @param item AudioItem
	 * @return String describing the item
	 */
	private String describeTrack(final AudioItem item)
	{
		// Starts empty so that an item with neither a title nor a URI still yields the
		// listening_to string with an empty argument.
		String description = "";
		if (item != null) {
			String title = item.title;
			// Without a title the URI alone is used. With a title, the album, artist and year that
			// are present are appended in parentheses, and a remote item's URI follows after a
			// space.
			if ((title == null) || (title.length() <= 0)) {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					description = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
				// with only an artist "B" it gives "Song (B)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += (", " + artist);
						}
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += (" ");
					}
					title += item.uri;
				}
				description = title;
			}
		}
		// The description is always wrapped in the listening_to string, so the result is used as
		// share text by the context menu and the share action.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Set the external storage's ringtone, notification, or alarm sound.
	 *
	 * @param requestCode integer indicating the request type
	 * @param itemNum item index
	 */
	private void setRingtoneWithPermission(int requestCode, final int itemNum) {

		// The pending values are stored before the permission check because the rationale dialog
		// and onRequestPermissionsResult both read them later, after this method has returned.
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemNum;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// When WRITE_EXTERNAL_STORAGE is missing, either an explanation dialog precedes the
		// request or the request is made directly; the request code doubles as the permission
		// request code, which onRequestPermissionsResult switches on.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to external storage
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio93420.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User cancelled
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// callback will not happen if permission is already granted
			switch (requestCode) {
				case 1 :
					setRingtone(itemNum, 1);
					break;
				case 2 :
					setRingtone(itemNum, 2);
					break;
				case 3 :
					setRingtone(itemNum, 4);
					break;
			}
			// Cleared only on this immediate path; on the other paths the dialog listeners or the
			// permission result clear them.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the user to allow this app to modify system settings.
	 *
	 * @param requestCode integer indicating the request type
	 * @param itemNum item index
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemNum) {
		// Sends the user to the system write-settings screen for this package with request code
		// 50. onActivityResult rechecks canWriteSettings and resumes through
		// setRingtoneWithPermission using the stored pending values; cancel or negative clears
		// them.
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemNum;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.britishradio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing freshnessMs as
	 * the maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long freshnessMs) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93420.PlaylistManager.action.LOAD",
				null,
				this,
				Radio93420_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93420_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMs);
		startService(intent);
	}

	/**
	 * Presents a dialog that displays metadata from the input parameters
	 *
	 * @param item AudioItem of interest
	 * @param info ShoutcastInfo from Shoutcast server
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clearing the task and pending item first means onSaveInstanceState no longer stores
		// GettingTrackInfo once the result is in.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Work is posted to the handler because this runs from a task callback. It dismisses
			// progress dialog 3 before showing info dialog 2 with a fresh scroll position.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the cached track info fields from an item and its Shoutcast info
	 *
	 * @param item AudioItem of interest
	 * @param info ShoutcastInfo from Shoutcast server
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Live-stream info replaces the artist, album and year fields, which are blanked below so
		// onPrepareDialog hides those sections.
		String shoutcast;
		// The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance
		// counts as no data.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// Example: item title "Station" and song title "Song" give "Station", two line
				// separators, then "Song".
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The Shoutcast text is five lines: online or offline status (any non-zero status
			// reads as online), current and unique listeners, peak, maximum and bitrate.
			shoutcast = getString((info.status != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);
			shoutcast += (newline + getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
			shoutcast += (newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
			shoutcast += (newline + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
			shoutcast += (newline + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
		} else {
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
	 * Shows a dialog requesting that the user allow or deny an app permission
	 *
	 * @param message String message to user
	 * @param buttonListener DialogInterface.OnClickListener
	 * @param cancelListener OnCancelListener
	 */
	private void showPermissionDialog(final String message,
									  DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the which argument;
		// dismissing by back or outside touch goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows either the play or the pause button
	 *
	 * @param show boolean if true then hide play button and show pause button
     */
	private void updatePlayPauseButtons(boolean show) {

		// The pause button is shown only when asked and the service is playing this list; play and
		// pause are always set to opposite visibility.
		boolean showPause = show && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the supplied stream URL is different than the last bad stream encountered
	 *
	 * @param url String URL of the stream
	 * @return boolean true if the url is not the same as lastBadHtml
	 */
	private boolean isNewHtml(String url)
	{
		// A null URL is never new, so callers that test this treat it like the last bad stream.
		return    (url != null)
				&& (!url.equals(lastBadHtml));
	}

	/**
	 * Returns true if the cached file with the given name exists
	 *
	 * @param fileName name of the cached file
	 * @return boolean
	 */
	private boolean isCachedFilePresent(String fileName) {
		// Checks are short-circuited in order, so an unbound cache service, null or empty name
		// returns false without touching the file system; the path comes from the cache service.
		return (audioCacheService != null)
				&& (fileName != null)
				&& (fileName.length() > 0)
				&& (new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Brings the given playlist in line with the one the audio service holds
	 * and hands it to the service
	 *
	 * @param localList Playlist to sync
	 */
	private void syncWithServicePlaylist(Playlist localList) {
		// Without a service or a list nothing happens. When the service has no list, nothing is
		// synced but the local list is still handed over.
		if ((audioService != null) && (localList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// This compares against the playlist field; callers set that field to localList
				// before calling, so in practice it tests the service list against localList.
				if (!serviceList.matches(playlist)) {
					// A different list returns early, so the service keeps its own list and
					// localList is not handed to it.
					if (!serviceList.isSameAs(localList)) {
						// Completely different list -- nothing to sync or restore
						return;
					}
					// Same list, so update current index
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item. Otherwise the playing item is searched in localList, first as an item
					// and then by URI. Example: service index 5 but the playing item sits at
					// position 3 locally, so 3 is used.
					if ((index == -1)
							|| (!AudioItem.areSame(
							serviceList.getItem(index),
							audioService.getCurrentItem()))) {
						// Bad index, so try to find the playing item
						AudioItem playItem = audioService.getCurrentItem();
						if (playItem != null) {
							index = localList.indexOf(playItem);
							if (index == -1) {
								index = localList.indexOfUri(playItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 from a failed search is ignored here, leaving localList's
					// current index as it was.
					if (localList.isValidIndex(index)) {
						localList.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the lists already match, so row
				// indicators reflect the service's state.
				localList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(localList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Displays a message with Toast
	 *
	 * @param message String message to show
	 */
	private void showToast(String message) {
		// Empty or null messages are ignored. The single toast instance is created lazily and
		// reused.
		if ((message != null) && (message.length() > 0)) {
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
	 * Modify the music control colors to match the themes
	 *
	 * @param color color to set -- -1 takes it from the toolbar theme
	 */
	private void applyToolbarColors(int color) {
		// Passing -1 takes the primary color of the toolbar theme attribute; if that attribute
		// cannot be resolved, themeColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttrId));
			}
		} else {
			themeColor = color;
		}
		accentColor = themeColor;

		// The accent color comes from the same toolbar theme, with themeColor as its fallback
		// argument.
		int toolbarThemeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeAttrId), themeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its pixels with the theme
			// color; the play, pause and stop icons and both text views all get the same color.
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the ringtone using the playlist item
	 *
	 * @param itemNum int ID of selected item
	 * @param type int type of ringtone to set
	 */
	private void setRingtone(final int itemNum, int type) {
		// The value 1 is passed as the Toast duration below, which is the value of
		// Toast.LENGTH_LONG.
		final int FINISH_TOAST_FLAG = 1;

		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony present for type 1. Only when all pass is SetRingtoneService
		// started with the item, its playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemNum)) {
					item = playlist.getItem(itemNum);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type));
						Toast.makeText(this,
								message,
								FINISH_TOAST_FLAG).show();
					} else if ((!hasTelephony()) && (type == 1)) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this,
								message,
								FINISH_TOAST_FLAG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this,
							message,
							FINISH_TOAST_FLAG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this,
						message,
						FINISH_TOAST_FLAG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
								ringtoneTypeName(type));
			Toast.makeText(this,
					message,
					FINISH_TOAST_FLAG).show();
		}
	}

	/**
	 * Sets the TextView to hold the elapsed time string.
	 *
	 * @param text String to show in TextView
	 */
	private void setTimeText(String text) {
		// The view is looked up on first use and cached; a layout without time_current makes this
		// a no-op.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the current index before handing the list to the service so the service starts at the
	 * chosen track.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so nothing plays unless both the adapter and a service
		// reference exist.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)
				? adapter.getItem(index)
				: null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play action goes through startService with the track index, which keeps the
			// service running independently of the binding.
			Intent playerIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playerIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(playerIntent);
			// Clearing the cached title view makes the next refreshPlaybackUi write the new
			// now-playing text.
			trackTitleView = null;
			// If the service reference exists but the binding was lost, binding again here defers
			// the UI refresh to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * statusText is saved in onSaveInstanceState, so the title shown here is restored after
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The accepted values 1, 2 and 4 match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM. Any other value throws IllegalArgumentException, so callers must map request
	 * codes first.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case 1 :    // RingtoneManager.TYPE_RINGTONE
				resId = R.string.ringtone;
				break;
			case 2 :    // RingtoneManager.TYPE_NOTIFICATION
				resId = R.string.notification_sound;
				break;
			case 4 :    // RingtoneManager.TYPE_ALARM
				resId = R.string.alarm_sound;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Returns the analytics event name for the "Radio" activity type
	 *
	 * @return String event name, lowercased
	 */
	private static String eventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the playlist description the manager will expand: asset path, automatic expansion,
	 * the saved shuffle mode and repeat off. It is stored through the manager's static setter
	 * before the intent is sent, so the service can pick it up.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93420.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio93420_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93420/radio_playlist_461289_504518_93420";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93420_PlaylistManager.setCurrentPlaylist(expander.build());
		// The resource array ids let the manager read track files, titles, descriptions and types;
		// SAVE_AFTER_EXPANDING makes it write the JSON file afterwards.
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio93420_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93420_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93420_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio93420_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93420_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
		// PlaylistManagerReceiver.
		startRefreshAnimation();
	}

	/**
	 * Shows the playlist in the list view, and kicks off playback if need be
	 */
	private void updateTrackList() {
		// The adapter is created once and then only given the new playlist, so its listeners stay
		// wired across playlist reloads.
		if (recyclerView == null) {
			return;
		}
		else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio93420));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position saved by savePlaybackState under listIndex, defaulting to
		// the top.
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Without a playlist or service this returns before clearing autoPlayPending, so
		// onServiceConnected can still do the auto-play later.
		if ((playlist == null)
		||  (audioService == null)) {
			return;
		} else if (autoPlayTrack >= 0) {
			boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
			if ((audioService.isStopped())
			||  ((audioService.isPaused())
			     &&  (!samePlaylistAsService))) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (!autoPlayPending) {
			return;
		} else {
			boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());
			if ((audioService.isStopped())
			||  ((audioService.isPaused())
			     &&  (!samePlaylistAsService))) {
				playTrack(0);
			}
		}
		// Reached only after an auto-play decision, so the pending flag is cleared exactly once.
		autoPlayPending = false;
	}

	/**
	 * A shared preferences file used for the shuffle and repeat modes, separate from the
	 * activity-private getPreferences store used for the list position.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = preferences();
		// Enum valueOf throws on an unknown stored name. Otherwise it never returns null, so the
		// fallback chain below runs only when no mode was saved.
		String savedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The first fully visible row is saved; -1, when no row is fully visible such as with an empty
	 * list, becomes 0. The playback state and current track are added only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor prefEditor = pref.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes further into the background.
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Central test for whether the service is playing this activity's list; AudioServiceReceiver,
	 * refreshPlaybackUi and the prev/next buttons all branch on it.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the ability is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// disables the ringtone entry.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the options menu has not been built yet, the request is remembered in progressActive,
	 * which onCreateOptionsMenu honours and onSaveInstanceState preserves.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			// Start it once the menu item is available
			progressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Updates nothing unless the service is playing this list, so another screen's playback does
	 * not overwrite these controls.
	 */
	private void refreshPlaybackUi() {
		if ((audioService != null) && (isPlayingPlaylist())) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// The pending updater is removed before it is posted again, so repeated
						// refreshes keep a single once-a-second loop.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter and asks it to save the
	 * JSON file; the resulting PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93420.PlaylistManager.action.SAVE",
				null,
				this,
				Radio93420_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93420_playlist.json");
		Radio93420_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the playlist shuffle mode
	 *
	 * @param mode Playlist.ShuffleMode
	 * @param message String message to display if non-null and non-empty
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Both the local and the service list are updated because they may be separate instances;
		// the mode is then persisted for getPlaylistMode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = ((audioService == null) ? null : audioService.getPlaylist());
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		// Save the current mode for future audio plays
		SharedPreferences settings = preferences();
		if (settings != null) {
			SharedPreferences.Editor preferenceEditor = settings.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("PLAYLIST_MODE", mode.name());
				preferenceEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Handle the repeat option the user selects
	 *
	 * @param mode Playlist.RepeatMode
	 * @param message String message to display if non-null and non-empty
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is told first, then the local list is updated and the mode persisted.
		// PlaylistManagerReceiver resets a freshly loaded list to repeat OFF.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Save the current mode for future audio plays
		SharedPreferences settings = preferences();
		if (settings != null) {
			SharedPreferences.Editor preferenceEditor = settings.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("REPEAT_MODE", mode.name());
				preferenceEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id doubles as the action code in onContextItemSelected and its item
		// id carries the row position; group 6 is the track info entry.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93420_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission; the
		// grant is read from the system because that screen returns no useful result code.
		if (requestCode == 50) {
			// Check if write settings granted
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1)
						&& (pendingRingtoneType != -1)) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				// The user did not grant write settings permission, so the ringtone can't be set
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

	/**
	 * This method is triggered when an action needs to be handled
	 */
	@Override
    public void onClick(View v) {

		// Buttons are told apart by view id; only play, pause and stop are wired in onCreate,
		// while the other branches serve any view that routes clicks here.
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		// Play hands this playlist to the service and starts at its current index, or at 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playerIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int track = 0;
				if (playlist != null) {
					track = playlist.getCurrentIndex();
				}
				playerIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
				playerIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(playerIntent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
		}	else if (viewId == R.id.prev) {
			// When the service plays this list it moves the track itself. Otherwise only the local
			// selection moves and the rows are redrawn, without starting playback.
			if (isPlayingPlaylist()) {
				startService(new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					// Notify the adapter that a new track is selected
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					// Notify the adapter that a new track is selected
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else
		if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
			// getPlaylistMode.
			Playlist.ShuffleMode currentMode = getPlaylistMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else
		if (viewId == R.id.indicator_repeat) {
			// The indicator cycles on from the playlist's current repeat mode.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast for the new mode.
			switch (repeatMode) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * This method is invoked when a context menu item has been selected
	 *
	 * @param item the selected menu item
	 * @return boolean
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position set in onCreateContextMenu, and -1 marks a menu
		// item not created by this activity.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		// Cases that break, rather than return, fall through to the analytics calls after the
		// switch.
		switch (groupId) {
			case 6: {
				// Show the track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Storing the pending item before showDialog(3) lets onPrepareDialog for
						// the progress dialog start the matching info task.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Cases 1 to 3 first need write-settings access, then storage permission through
			// setRingtoneWithPermission; without write-settings access the user is sent to the
			// settings screen first.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			case 4:
				if (shareEnabled) {
					// Send the track title to another app
					Intent intent = null;
					AudioItem audioItem;
					if (playlist == null) {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					} else if ((audioItem = playlist.getItem(position)) == null) {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					} else {
						// When the description is empty, the share text falls back to the
						// listening_to string with the theme color name.
						String tags = describeTrack(audioItem);
						if (tags.length() == 0) {
							tags = getString(R.string.listening_to,
									ThemeColors.getColorName(this, themeIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, tags);
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Download-and-play builds a play intent that the cache service fires through a
			// PendingIntent once the download finishes. The intent carries the track index, player
			// type, playlist id, the manager's action prefix, the title and a PendingIntent that
			// reloads the playlist file.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						// RequestCodes.next gives each PendingIntent its own request code; with
						// flags 0, a matching code and equivalent intent would return an existing
						// PendingIntent instead of a new one.
						int requestCode = RequestCodes.next();
						Playlist localList = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (localList != null) {
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", localList.id);
						}
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio93420_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio93420_PlaylistManager.createLoadIntent(this,
								"Radio93420_playlist.json");
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// The bound cache service is used directly when available; otherwise a
							// DOWNLOAD intent with auto-play carries the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								break;
							}
							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
							break;
						}
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			// Download-only skips items that are not downloadable and live streams, using the
			// bound service or a DOWNLOAD intent with auto-play false.
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Cancel works only through the bound cache service; there is no intent path when it
			// is unbound.
			case 13:
				// Cancel download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(position);
				break;
			// Pause and stop act only when this row is the current track of the list the service
			// is playing, so they cannot affect another screen's playback.
			case 16:
				// Pause
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				// Stop
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
					return true;
				}
				return true;
			// Resetting the current track stops playback before zeroing its stored progress; any
			// other row only has its progress zeroed, which needs the cache service. Rows are
			// redrawn only when something changed.
			case 18:
				// Reset progress
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletion uses the bound cache service when available, otherwise a DELETE intent to
			// the same service.
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		eventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * This method is triggered when an activity is starting up
	 *
	 * @param savedInstanceState state being restored
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93420_activity_title);

		// The controls stub is replaced by radio_controls; NO_ID lets the inflated layout keep its
		// own ids so play, pause and stop can be found below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Button wiring
		{
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
			if (stopButton == null) {
				stopButton = (ImageButton) findViewById(R.id.stop);
			}
			if (stopButton != null) {
				stopButton.setOnClickListener(this);
			}
		}

		// The recycler must exist in the layout set by setContentView, since it is dereferenced
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfoDialog = false;
		if (themeIndex == -1) {
			themeIndex = ThemeColors.getAccentColor(this);
		}

		// After recreation, the track info fields, status title, refresh flags and expandability
		// are restored before the playlist is requested.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on first creation, so a rotation does not restart the
			// requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch auto-plays the first track, but one opened from the playback notification
		// does not.
		autoPlayPending = (savedInstanceState == null)
				&& (!fromNotification);

		// When the manager is not already expanding, an expandable list is loaded from the saved
		// file and a fixed list is built straight from the resource arrays. If an expansion is
		// already running, only the refresh action and its animation are set up and the result
		// arrives by broadcast.
		if (!Radio93420_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio93420_track_types,
					R.array.Radio93420_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 is passed when the track info dialog was open or pending;
				// otherwise 86,400,000 ms, that is 24 hours.
				loadPlaylist((showingTrackInfo || showTrackInfoDialog) ?
						0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93420/radio_playlist_461289_504518_93420";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio93420_track_files,
						R.array.Radio93420_track_titles,
						R.array.Radio93420_track_descriptions,
						R.array.Radio93420_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio93420_track_types,
						R.array.Radio93420_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio93420_PlaylistManager.isLoading(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded here.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the control colors from the toolbar theme until onToolbarSwatchReady
		// supplies real colors.
		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon; otherwise it is removed from
		// the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and an animation requested
		// before the menu existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 shows progress while it is fetched; both are
		// managed dialogs created once and refilled in onPrepareDialog on each show.
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing showingTrackInfo on OK or cancel stops
								// onSaveInstanceState from reopening the dialog after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// if the dialog is cancelled set everything to null so it can be created fresh the next time
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running info task and drops
						// the managed dialog, so the next showDialog(3) creates a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * This method is triggered when an activity is being destroyed
	 */
	@Override
	protected void onDestroy()
	{
		// The info task is cancelled so its callback cannot show dialogs on a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * This method is invoked when a menu item has been selected
	 *
	 * @param item the selected menu item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here, and repeat items when no playlist exists, are passed to the
		// superclass; the shuffle items are handled here and also passed on.
		boolean callSuper = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					callSuper = true;
				}
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					callSuper = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					callSuper = true;
				}
				break;

			// The share text prefers the service's now-playing text, unless it is the no_track
			// placeholder, plus the URI of a remote current item. Without a current service track
			// it uses the description of the list's current item, and the theme color name as a
			// last resort.
			case R.id.share:
				// Send the station label to another app
				String message = "";
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
						&& (!title.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null)
							&& (currentItem.isRemote())) {
						if (message.length() > 0) {
							message += (" ");
						}
						message += currentItem.uri;
					}
				} else if ((playlist != null)
						&& (playlist.getCurrentIndex() != -1)) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							ThemeColors.getColorName(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				callSuper = true;
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						null);
				callSuper = true;
				break;

			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;

			default:
				callSuper = true;
				break;
		}

		if (callSuper) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * This method is triggered when the application is paused
	 */
	@Override
	protected void onPause()
	{
		// Saving on every pause keeps the list position and playback state current even if the
		// process is later killed.
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * This method is invoked immediately before the dialog is to be shown
	 *
	 * @param id identifies the dialog
	 * @param dialog the dialog to handle
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		// Dialog 2 is refilled from the cached track info fields each time it is shown.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, Shoutcast, description) hides its heading,
			// divider and text together when its field is empty.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ?
							getString(R.string.track_has_no_title) :
							trackInfoTitle);
				}
				View subhead = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (subhead != null){
						subhead.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				} else {
					if (subhead != null) {
						subhead.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				subhead = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (subhead != null){
						subhead.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				} else {
					if (subhead != null){
						subhead.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				subhead = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (subhead != null){
						subhead.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				} else {
					if (subhead != null){
						subhead.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				subhead = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (subhead != null){
						subhead.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				} else {
					if (subhead != null){
						subhead.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				subhead = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (subhead != null){
						subhead.setVisibility(View.GONE);
					}
					if (line != null){
						line.setVisibility(View.GONE);
					}
					if (textView != null){
						textView.setVisibility(View.GONE);
					}
				} else {
					if (subhead != null){
						subhead.setVisibility(View.VISIBLE);
					}
					if (line != null){
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null){
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored after layout by posting, because scrolling before
						// the text is measured would have no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the task matching the pending item: stream metadata for a live
			// stream, asset tags for a bundled asset, and stream tags for any other file.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// If a stream -- then only try to display info for different streams
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
								if (badHtml != null) {
									// A non-null badHtml is remembered, so the next request for
									// that stream is skipped by isNewHtml.
									lastBadHtml = badHtml;
								}
								showTrackInfo(item, info);
							}
						});
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoLoaded(AudioItem tags) {
							// A null result still opens the dialog, using the item's own title and
							// description.
							String title = (tags != null) ? tags.title : null;
							String album = (tags != null) ? tags.album : null;
							String artist = (tags != null) ? tags.artist : null;
							String year = (tags != null) ? tags.year : null;
							removeDialog(3);
							infoTask = null;
							pendingTrackItem = null;
							trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						// Is an asset
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						infoTask = assetTask;
						try {
							String fileName = item.uri;
							String path = (playlist != null) ? playlist.folder : null;
							// Assets sit under the playlist folder when it is set: folder "F" and
							// URI "a.mp3" open "F/a.mp3"; an empty folder opens "a.mp3".
							String assetName = ((path != null) && (!"".equals(path)))
									? path + "/" + fileName
									: fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Is a file
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// dismissed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Cancelled requests deliver empty result arrays, so the length check comes before the
		// grant check; an unrelated code goes to the superclass.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's last status decides the refresh on return: an
		// expanded list is expanded again, a saved one is reloaded if older than 24 hours.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio93420_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when state is retained across a configuration change; onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the state that must survive a configuration change
	 *
	 * @param outState bundle of attributes that must be persisted.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A pending track item is saved so the next onCreate loads the playlist with a max age of
		// 0. The scroll position is read from the live info view only while the dialog is shown.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is reread on every start.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to service
		if ((!serviceBound)
				&& (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound unconditionally in onStop, keeping
		// the two calls paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Set up the broadcast receiver for AudioService
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set up the broadcast receiver for SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up the broadcast receiver for PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date right away when the service was already bound.
		refreshPlaybackUi();
	}

	/**
	 * This method is triggered when the application is stopped
	 */
	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving, so changes survive
		// while the activity is hidden.
		super.onStop();
		if ((playlistExpandable)
				&& (!Radio93420_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			// Both binding flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress updater starts again with the playback UI refresh on the next start.
		if (timeCurrentView != null) {
			// Pending progress ticks are removed from both host views, and the cached views are
			// cleared so they are looked up again.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		// Stopping the blinker without the visibility reset could leave the time text hidden.
		stopRefreshAnimation();
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (timeCurrentView != null) {
				// Don't let the blink timer leave the progress text hidden
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Receives the toolbar colors once they are known
	 *
	 * @param toolbarColorArg toolbar background color
	 * @param foregroundColor color to use on the toolbar background
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColorArg, int foregroundColor) {
		// A toolbar color of -1 leaves the controls' background as it is; a foreground of -1 makes
		// applyToolbarColors read the theme.
		if (toolbarColorArg != -1) {
			toolbarColor = toolbarColorArg;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * This method configures the activity layout
	 */
	@Override
	protected void setContentView()
	{
		// audio_main must contain the recycler, music_controls stub and contentAdLayout views that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * This broadcast receiver manages messages received from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR actions; onReceive reads the action
		 * but changes no activity state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * This broadcast receiver manages messages received from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// samePlaylistAsService is computed before the playlist field is replaced, so it
			// compares the service's list with the old playlist, and is also true when the service
			// has no list.
			if ("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylistAsService = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// The loaded list is taken from the manager's static holder. It gets repeat OFF
				// and the saved shuffle mode, is synced with the service, shown and saved.
				Playlist freshList = Radio93420_PlaylistManager.getCurrentPlaylist();
				if (freshList != null) {
					playlist = freshList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					updateTrackList();
					savePlaylist();

					// The service is switched to the fresh instance only if it was playing the old
					// one or had none.
					if (samePlaylistAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// A list that is paused in the service resumes blinking its elapsed time after
					// the reload.
					if ((audioService != null)
							&& (isPlayingPlaylist())
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from the resource arrays.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except the manager already saves after expanding, and
				// the refresh animation ends here.
				boolean samePlaylistAsService = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist freshList = Radio93420_PlaylistManager.getCurrentPlaylist();
				if (freshList != null) {
					playlist = freshList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					updateTrackList();
					if (samePlaylistAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.pridetia.britishradio.Radio93420.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum valueOf throws on an unknown status string. Only ERROR_EXPANDING affects
				// the UI, by ending the refresh animation.
				String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * This broadcast receiver manages messages received from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This broadcast receiver manages messages received from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service is playing this activity's list, so another
		 * screen's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Don't care about any old intents from list we're not playing.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a valid state; Enum valueOf throws on
				// null or unknown names.
				switch(AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button, stops any blink and
					// resets the elapsed time to 0:00.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (timeCurrentView != null)) {
							progressBlinker.stop();
							// Don't let the blink timer leave the progress text hidden
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Stopped resets the seek bar and time, shows play, stops any blink and clears
					// the title unless it already shows the no_track text.
					case Stopped :
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((progressBlinker != null) && (timeCurrentView != null)) {
							progressBlinker.stop();
							// Don't let the blink timer leave the progress text hidden
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Playing :
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (timeCurrentView != null)) {
							progressBlinker.stop();
							// Don't let the blink timer leave the progress text hidden
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows play and starts blinking the elapsed time until another state
					// stops it.
					case Paused :
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so each row's playback indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Sets the SeekBar and time position text
				if (seekBar != null) {
					// A missing SEEK_POSITION extra shows as position 0.
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, a title other than
				// no_track is blanked instead, matching the Stopped branch above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if ((state == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				// Errors replace the title text, and statusText keeps them for the saved state.
				String error = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Sync cache and display states of all items in the playlist.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Holds the activity whose playlist and services are read from the background thread; it
		 * must be set before execute.
		 */
		Radio93420 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if ((list != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used for comparison,
					// so isCurrentTrack is taken only from this list's playing item.
					AudioItem currentTrack = (playingList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0;
					index < count;
					index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String productionUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.hasItem(productionUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(productionUri);
								// A flagged item loses its flag when caching is off or the file is
								// missing. An unflagged DOWNLOADED item gains the flag if its file
								// is present, or drops back to NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(productionUri))) {
										// Cache file no longer present
										activity.audioCacheService.setItemFlag(productionUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(productionUri)) {
										// Cache file downloaded in a previous session
										activity.audioCacheService.setItemFlag(productionUri, true);
									} else {
										activity.audioCacheService.setItemStatus(productionUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are downloaded when auto-download is on and they
								// are downloadable, non-live tracks. PLAYING or STREAMING marks
								// left on other tracks are reset to STOPPED.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && (!item.type.isLiveStream())) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING)
										|| (status == CacheItem.CacheState.STREAMING))
										&& ((!playingList) || (!isCurrentTrack))) {
									activity.audioCacheService.setItemStatus(productionUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The track the service is playing gets STREAMING, PLAYING or PAUSED
							// from the service's current state.
							if ((playingList) && (isCurrentTrack)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(productionUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(productionUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(productionUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Service not running, so only the cache needs syncing
					int count = activity.playlist.size();
					for (int index = 0;
						index < count;
						index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String productionUri = item.uri;
							if (activity.audioCacheService.hasItem(productionUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(productionUri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFilePresent(productionUri)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(productionUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(productionUri)) {
										// Cache file downloaded in a previous session
										activity.audioCacheService.setItemFlag(productionUri, true);
									} else {
										activity.audioCacheService.setItemStatus(productionUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result reaches onPostExecute, which redraws the rows only when something
			// changed and the task was not cancelled.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
