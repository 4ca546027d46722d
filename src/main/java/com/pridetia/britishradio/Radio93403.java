/*
 * Drives a single radio playlist screen: it lists the tracks in a RecyclerView, controls playback
 * through a bound AudioService, and uses a bound AudioCacheService to track downloaded and playing
 * items. On create, the playlist is either built at once from resource arrays or, when it is
 * expandable, requested from Radio93403_PlaylistManager, whose local broadcasts hand the result
 * back through PlaylistManagerReceiver. onStart binds the services and registers three local
 * receivers, and onStop unbinds the services and unregisters those receivers. Broadcasts from the
 * audio service are turned into title, time, seek bar and play/pause updates, but only while the
 * service holds this screen's playlist. Context menu actions route sound-setting requests through
 * a write-settings and storage-permission flow, and track info requests through progress dialog 3,
 * whose background task fills the info dialog 2.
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
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.IOException;

public class Radio93403 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	// UI widgets
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setTimeText and not cleared in onStop, unlike trackTitleView and
	 * seekBar, so it keeps pointing at the same view for the whole activity.
	 */
	private TextView timeCurrentView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * it stays null until that dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below are filled by showTrackInfo, written to and read back from the
	 * instance state bundle, and shown by onPrepareDialog for dialog 2, so the info dialog
	 * survives recreation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(3), cleared when the result is
	 * shown or the fetch fails or is cancelled, and saved as "GettingTrackInfo" while non-null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch; onDestroy and the progress dialog's cancel listener cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written from the StreamMetadataTask callback and compared by isDifferentFromLastBad; a live
	 * stream whose URI equals this value gets empty info at once instead of another fetch.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved as
	 * "NeedRefreshAction" so a restored activity keeps the same menu.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays describe an expandable playlist; it gates saving in onStop and
	 * the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;
	/**
	 * True from the moment showTrackInfo shows dialog 2 until its OK button or cancel; onCreate
	 * uses it to load the playlist with a maximum age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;
	/**
	 * Fresh starts only (not restored, not opened from a notification); cleared after its first
	 * use in onServiceConnected or refreshPlaylistView so it plays once.
	 */
	private boolean autoPlay;
	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none, and it takes precedence
	 * over autoPlay wherever both are checked.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu reads it and starts the spinner then.
	 */
	private boolean progressWhenReady;

	/**
	 * Last text passed to setTrackTitle; it is kept even when the title view cannot be found and
	 * is restored in onCreate.
	 */
	private String statusText;
	/**
	 * Created once by showToast and reused, so each new status message replaces the text of the
	 * same toast rather than making another one.
	 */
	private Toast toast = null;
	private int rotation = -1;
	private int themeColor = 0xDFFFFFFF;
	private int themeColorAccent = 0xDFFFFFFF;
	/**
	 * Filled from ThemeColors.getAccentColor in onCreate and passed to ThemeColors.getColorName to
	 * build the share text fallback.
	 */
	int deviceId = -1;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when a bind has been requested and not yet undone; together with serviceBound it keeps
	 * onStart from binding the player connection twice.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; onStop unbinds
	 * only when this is true.
	 */
	private boolean serviceBound = false;

	/**
	 * The refresh menu item, or null when the menu is not built yet or refreshNeeded is false; the
	 * spinner methods act on it only when non-null.
	 */
	private MenuItem refreshItem;

	/**
	 * With these three flags false, onCreateContextMenu adds no ringtone, notification or alarm
	 * entries and onContextItemSelected ignores those groups; sharing stays enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private boolean cacheBound;
	/**
	 * Created on the thread that constructs the activity and used to post dialog changes from task
	 * callbacks back onto it.
	 */
	private final Handler uiHandler = new Handler();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSession seekTask;
	/**
	 * Only cancelled and cleared in onStop here; its owner field has to be assigned before
	 * execute, because doInBackground reads it without a null check.
	 */
	private CacheSyncTask cacheSyncTask;

	// Requests and intents
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this keeps one sound request alive across the permission
	 * dialog, the permission result and the settings screen; -1 in both means none. This field
	 * holds the track index passed to setAsSound, which setAsRingtone then uses as the track.
	 */
	private int pendingRingtoneType = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean blinkVisible = false;

	/**
	 * "Radio".toLowerCase() gives "radio", so the result is "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles the cache's per-item flags and states with the files on disk and, when the audio
	 * service is bound, with what it is playing now. doInBackground returns a Boolean saying
	 * whether any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owner activity whose playlist, cache service and audio service are read from the
		 * background thread.
		 */
		Radio93403 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			// With no playlist or no cache service nothing is checked and the result stays false,
			// so the list is not redrawn.
			boolean changed = false;

			Playlist playlist = owner.playlist;
			AudioCacheService cache = owner.audioCacheService;
			if(playlist != null && owner.audioCacheService != null)
			{
				boolean enableCache = CacheSettings.isCacheEnabled();
				boolean enablePrefetch = CacheSettings.isAutoDownloadEnabled();

				int numTracks;
				if(owner.audioService != null)
				{
					// Find all queued songs and initiate downloads on them
					AudioItem currentItem;
					// When the service holds a different playlist, currentItem becomes
					// AudioItem.empty(), so no item in this list counts as the current track.
					boolean playingCurrentValue = playlist.isSameAs(owner.audioService.getPlaylist());
					if(playingCurrentValue)
						currentItem = owner.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					numTracks = playlist.size();
					for(int i = 0; i < numTracks; i++)
					{
						if(isCancelled())
							break;

						AudioItem item = playlist.getItem(i);
						if(item == null) // Should not happen but just in case
							continue;

						String fromUri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						// Items unknown to the cache get no file or state checks; only the
						// current-track state update further down can still touch them.
						if(cache.hasItem(fromUri)) // Only tracks that the cache knows about
						{
							CacheItem cacheItem = cache.getItem(fromUri);
							// A flagged item stays flagged only if caching is on and the stored
							// path names an existing file; turning caching off therefore clears
							// the flag on every cached item the loop reaches.
							if(cacheItem.cached) // Check to make sure we have a file (subject to the cache setting) so we can clear the flag if the file has been deleted after the filename was stored
							{
								boolean valid = enableCache && cache != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cache.getFilePath(fromUri))).exists();
								if(!valid)
								{
									cache.setItemFlag(fromUri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) // Check whether the downloaded file still exists
							{
								// An item in DOWNLOADED state without the flag is flagged if its
								// file exists, otherwise reset to NONE; either way the list needs
								// a redraw.
								boolean valid = enableCache && cache != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cache.getFilePath(fromUri))).exists();
								if(valid)
									cache.setItemFlag(fromUri, true);
								else
									cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Prefetch starts downloads only for QUEUED items that are
							// downloadable and not live streams; the state used here was read from
							// the CacheItem fetched at the top of this iteration.
							if(enablePrefetch && state == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLiveStream())
									cache.downloadFile(item.uri);
							}
							else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// An entry left as PLAYING or STREAMING is set to STOPPED unless
								// it is the service's current item on this same playlist, so stale
								// playing marks clear after playback moves on.
								if(!playingCurrentValue || !currentTrack)
								{ // Not playing now, or the current track does not match -- reset to stopped
									cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's state copies the service: playing and streaming gives
						// STREAMING, playing alone gives PLAYING, paused gives PAUSED; in any
						// other service state the entry is left as it is.
						if(playingCurrentValue && currentTrack)
						{ // The current track matches -- check for updates to its state
							CacheItem.CacheState itemState = null;
							boolean updateState = true;
							if(owner.audioService.isPlaying())
							{
								if(owner.audioService.isStreaming())
									itemState = CacheItem.CacheState.STREAMING;
								else
									itemState = CacheItem.CacheState.PLAYING;
							}
							else if(owner.audioService.isPaused())
								itemState = CacheItem.CacheState.PAUSED;
							else
								updateState = false;

							if(updateState)
							{
								cache.setItemStatus(fromUri, itemState);
								changed = true;
							}
						} // Current track/current item
					} // Loop over tracks in playlist
				}
				else
				{
					// Without the audio service only the file checks run; there is no prefetch and
					// no playback state update.
					numTracks = playlist.size();
					for(int i = 0; i < numTracks; i++)
					{
						if(isCancelled())
							break;

						AudioItem item = playlist.getItem(i);
						if(item == null)
							continue;

						String fromUri = item.uri;
						if(!cache.hasItem(fromUri))
							continue;

						CacheItem cacheItem = cache.getItem(fromUri);
						if(cacheItem.cached)
						{
							boolean valid = enableCache && cache != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cache.getFilePath(fromUri))).exists();
							if(!valid)
							{
								cache.setItemFlag(fromUri, false);
								changed = true;
							}
						}
						else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean valid = enableCache && cache != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && (new File(cache.getFilePath(fromUri))).exists();
							if(valid)
								cache.setItemFlag(fromUri, true);
							else
								cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);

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
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			// The adapter is told to redraw only when the background pass reported a change and
			// the task was not cancelled.
			if(!isCancelled())
			{
				if(changed && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged(); // Refresh view because the cache states changed
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop. It is posted on the seek bar when one
	 * exists, otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressRunner = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows "0:00"; the seek bar is still given -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. It is started when playback is
	 * paused, and each place that stops it also forces the view visible so it never stays hidden.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the binder's serviceRef; if that yields null the steps below
			// that need the service are skipped.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();
			// A playlist already paused in the service shows the blinking time as soon as the
			// screen binds.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null)
					blinkRunner.start();
			}

			if (playlist != null && audioService != null) {
				// Runs before the auto-play checks so that playingCurrent below already reflects a
				// playlist the service has just adopted.
				applyPendingPlaylistToService();

				boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts a track only when the service is stopped, or paused on some
				// other playlist, so playback already running or paused on this list is never
				// interrupted; both flags are cleared so the request fires once.
				if(autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlay = false;
				} else if(autoPlay) {
					if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
						playTrack(0);
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheBound = true;

			// Points the cache at the shared index file and then calls mergeAndDelete with this
			// screen's own file name, in that order.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93403_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			seekTask = null;
		}
	};

	/**
	 * Builds a share line from the item's tags. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)", and a remote item then gets " " plus its URI. With no title
	 * the URI alone is used, and a null item leaves the text empty; in every case the result goes
	 * through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String msg = "";
		if (item != null) {
			String title = item.title, uri = item.uri;
			if (title != null && title.length() > 0) {
				String artist = item.artist, album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					msg = title + " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
							if (hasYear)
								msg += ", " + year;
						} else if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					msg += ")";
				} else {
					msg = title;
				}

				// The URI is appended only when the item has a title; items without one already
				// show the URI alone.
				if (item.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += uri;
				}
			} else if (uri != null && uri.length() > 0) {
				msg = item.uri;
			}
		}

		msg = getString(R.string.listening_to, msg);

		return msg;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * requestCode 1, 2 or 3 picks ringtone, notification or alarm sound, and type is the track
	 * index. Without storage permission it asks first, showing a confirm dialog when the system
	 * wants a rationale, and returns; the permission result later arrives in
	 * onRequestPermissionsResult with the same code. With permission it sets the sound at once and
	 * clears the pending request.
	 */
	private void setAsSound(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		// First step is to make sure we have write disk permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The positive button repeats the request with pendingRequestCode; the negative button
			// or cancel drops the pending request, so no result handler runs for it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Prompt the user with a dialog first
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio93403.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, onClick, onCancel);
			} else {
				// Directly request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			// The pending fields stay set here because onRequestPermissionsResult reads
			// pendingRingtoneType as the track to use.
			return;
		}

		// A code other than 1 to 3 does nothing, and the pending fields are still cleared below.
		switch (requestCode) {
			case 1:
				setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(type, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Each caller in this class passes one of the three RingtoneManager constants, so the
	 * exception branch is not reached from here.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);

		}

		return getString(nameId);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index with an
	 * item, not a live stream, and, for ringtones only, a phone radio. Each failure shows a toast
	 * and stops; on success SetRingtoneService gets the item, the playlist folder and the type,
	 * and its outcome comes back as a local broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int track, int type) {
		// Check if external storage is mounted
		boolean externalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!externalStorage) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(track))
				item = playlist.getItem(track);
			if (item != null) {
				// Live streams cannot be saved as a sound file, so they are rejected for all three
				// sound types.
				if (item.type.isLiveStream()) {
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
					toast.show();
					return;
				} else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// The playlist folder goes along with the item so the service can locate the file.
				Context context = this;
				Intent intent = new Intent(context, SetRingtoneService.class);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
				context.startService(intent);
			} else {
				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Before Android M the write-settings permission does not exist as a runtime check, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Reports a phone radio whenever the manager is missing or the phone type is anything other
	 * than PHONE_TYPE_NONE, so CDMA and SIP phones count too.
	 */
	private boolean isGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		else
			return false;
	}

	/**
	 * Stores the request, asks for confirmation, and on OK opens the system write-settings screen
	 * for this package with request code 50; onActivityResult resumes the request through
	 * setAsSound if the permission is then held.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		// Prompt the user with a dialog first
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int btn) {
				switch (btn) {
					case DialogInterface.BUTTON_POSITIVE: {
						final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";

						Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClick, onCancel);
	}

	/**
	 * One click listener serves both buttons; it tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	// Sets the mode and saves it to the preferences
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
		// The mode goes on this screen's playlist and also on the service's playlist, which may be
		// a different object, and is saved under PLAYLIST_MODE so getShuffleMode reads it back
		// later.
		if (playlist != null)
			playlist.shuffleMode = mode;
		// This local playlist hides the field for the rest of the method and holds the service's
		// playlist.
		Playlist playlist = null;
		if (audioService != null)
			playlist = audioService.getPlaylist();
		if (playlist != null)
			playlist.shuffleMode = mode;

		// commit writes synchronously, so the new mode is stored before any later getShuffleMode
		// call.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	// Sets the mode and saves it to the preferences
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		// The service is told through setRepeatMode while the playlist field is set directly;
		// playlists loaded or expanded later by PlaylistManagerReceiver are still given
		// RepeatMode.OFF.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	/**
	 * Null or empty messages are ignored, which lets setPlaylistMode and setRepeatMode pass null
	 * to change a mode quietly from the options menu.
	 */
	private void showToast(String statusText) {
		if (statusText != null && statusText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * Finds the time view on first use, so calls made before or after the controls are inflated do
	 * not fail; if the layout has no such view, nothing is shown.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * A color of -1 means use the toolbar theme's primary color; if no toolbar theme resolves, the
	 * previous themeColor is kept. The accent is derived from the same theme with themeColor as
	 * its fallback. The play, pause and stop icons are tinted with SRC_IN, and the title and time
	 * texts are recolored.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		this.themeColorAccent = this.themeColor;

		// themeColorAccent is reset to themeColor first, so it equals themeColor when no toolbar
		// theme is found.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.themeColorAccent = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.themeColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.themeColor);

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.themeColor);

		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Moves the playlist cursor, then, if the adapter has an item at that index and the service is
	 * bound, hands the playlist to the service and starts its play action with TRACK_INDEX.
	 * Nothing is played while audioService is null.
	 */
	private void playTrack(int track) {
		if (playlist != null)
			playlist.setCurrentIndex(track);
		// recyclerView is assumed non-null here; onCreate assigns it before any list click or
		// auto-play can happen.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(track);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Player type 3 is the same value this class passes as PLAYER_TYPE in every play
			// intent.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi set the title again from the
			// service's now-playing text.
			trackTitleView = null;
			// The start intent is reused to bind when not already bound; otherwise the UI is
			// refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, because onSaveInstanceState stores it
	 * and the Stopped branch compares against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Turns the audio service's local broadcasts into UI updates. Every broadcast is ignored
	 * unless the service currently holds this screen's playlist, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// isPlayingCurrentPlaylist also returns false while the service is unbound, so
			// broadcasts arriving before binding are dropped.
			if (!isPlayingCurrentPlaylist()) // Not our playlist, we should ignore the broadcast
				return;

			String stateName;
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a missing or unknown state name, so the service has to
				// send one of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows the no_track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null)
							blinkRunner.start();
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged(); // Refresh view because the playback state changed
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped, other text
				// is blanked unless the title already shows no_track; for example, text "Song"
				// while stopped with statusText "Song" sets the title to "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED both take the
	 * manager's current playlist, reset repeat to OFF, apply the saved shuffle mode, sync it with
	 * the audio service and redraw the list; NOT_LOADED starts an expansion instead, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playOnReady = false;
			if ("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playOnReady is computed before the field is replaced, so it compares the
				// service's playlist with the previous playlist: true when the service has none or
				// holds that same playlist.
				playOnReady = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Radio93403_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					// The field is assigned before syncPlaylistWithService, which compares the
					// service's list against the field.
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Only a loaded playlist is saved here; the expand request sets
					// SAVE_AFTER_EXPANDING, so the manager saves expanded playlists itself.
					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					savePlaylist();
					if (playOnReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null)
							blinkRunner.start();
					}
				}
			} else if ("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded from the saved file, the playlist is rebuilt from
				// the resource arrays.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same rule as in the loaded branch, evaluated against the playlist the screen
				// held before the expansion.
				playOnReady = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Radio93403_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					if (playOnReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status text must be a PlaylistStatus name, since valueOf throws on
					// anything else.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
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

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Gives the service the new playlist while keeping its current track where possible. If
		// the service's list matches, only the playback state is copied. If it is a different
		// playlist, the method returns and the service keeps its own. Otherwise the current index
		// is carried over or found again by item, then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist list = audioService.getPlaylist();
			if (list != null) {
				Playlist.prepare();
				// Both callers assign the field from newPlaylist first, so here the field and
				// newPlaylist are the same object.
				if (!list.matches(playlist)) {
					// A service playing another playlist is left alone; this return also skips the
					// setPlaylist call at the end.
					if (!list.isSameAs(newPlaylist))
						return;

					// The service list's index is trusted only if its item there is the service's
					// current item; otherwise the current item is searched for in the new list,
					// first as an item and then by URI. Example: the service is at -1 while
					// playing X, and the new list has X's URI at 2, so the new current index
					// becomes 2.
					int index = list.getCurrentIndex();
					// With index -1 the second test is not evaluated, so getItem is never called
					// with -1.
					if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) // Fall back to searching by URI
								index = newPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copied so the new list shows the same playing, paused or stopped state as the
				// service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * maxAge is in milliseconds; the 86400000 passed elsewhere in this class is 24 hours. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Context context = this;
		Intent intent = new Intent("com.pridetia.britishradio.Radio93403.PlaylistManager.action.LOAD", null, context, Radio93403_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93403_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		context.startService(intent);
	}

	/**
	 * Runs when the service connects. An empty service playlist is replaced by this screen's; when
	 * the service already holds the same playlist, this screen adopts the service's instance so
	 * both share one cursor and state. A service holding another playlist is not touched.
	 */
	private void applyPendingPlaylistToService() {
		if (playlist != null && audioService != null) {
			Playlist list = audioService.getPlaylist();
			// A null or zero-size list counts as empty, so a fresh service always receives this
			// playlist.
			if (list == null || list.size() == 0) // Playlist in the service is empty, so we should reset it
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.isSameAs(list)) {
				// The adapter is switched to the adopted instance so highlighted rows follow the
				// service's current index.
				playlist = list;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(list);
			}
		}
	}

	// The shared preferences used by the audio activities
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The saved name has to be a ShuffleMode name, since valueOf throws otherwise.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// Skips valueOf when nothing was saved, so a fresh install falls back to the playlist's,
		// the service's, or SEQUENTIAL.
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Negative indexes from the adapter are ignored; any other index goes straight to playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;

		playTrack(index);

		String name = getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back; nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 (track info) is offered only when the item exists; a null item gets a
				// generic header and no info entry.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check setAsRingtone makes
			// later.
			if (ringtoneAllowed && isGsmPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the control buttons. Prev and next go to the service only when it holds this
	 * playlist; otherwise they just move this playlist's own cursor and redraw the list without
	 * starting playback. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, the service gets null and track 0.
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist also guarantees audioService is non-null for the call
			// below.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The cycle starts from the playlist's repeat mode, or OFF without a playlist, so the
			// first tap then gives ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
	 * Item id is the track index and group id the action. Cases that leave the switch with break
	 * (download-and-play, play) reach the analytics calls at the end; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Items without a track index go to the base class unchanged.
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 6: // Track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						track.type.isLiveStream();
						pendingTrackItem = track;
						// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
						// pendingTrackItem.
						showDialog(3);
					}
				}
				return true;

			case 1: // Ringtone
				if (ringtoneAllowed) {
					// The write-settings permission is settled first; setAsSound then checks
					// storage permission, so a sound request may pass through two prompts.
					if (canWriteSettings()) {
						setAsSound(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;

			case 2: // Notification sound
				if (notificationAllowed) {
					if (canWriteSettings())
						setAsSound(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				return true;

			case 3: // Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings())
						setAsSound(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				return true;

			case 4: // Share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// The share text falls back to the color name string only when the
							// built text is empty.
							String statusText = buildNowPlayingText(track);
							if (statusText.length() == 0)
								statusText = getString(R.string.listening_to, ThemeColors.getColorName(this, deviceId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			// Builds a PendingIntent that will start AudioService playing this index, carrying the
			// playlist id, the manager's action prefix, the title and a nested PendingIntent that
			// reloads the playlist file, then gives it to the cache service to fire once the
			// download ends. Live streams and non-downloadable items are skipped.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// The play and reload PendingIntents each take a fresh request code from
						// RequestCodes.next(), so they stay distinct PendingIntents.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (list != null)
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93403_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);

						// The reload intent names the same playlist file that loadPlaylist and
						// savePlaylist use.
						Intent loadIntent = Radio93403_PlaylistManager.createLoadIntent(this, "Radio93403_playlist.json");
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent == null) {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the same data to it.
						if (audioCacheService != null) {
							audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
						} else {
							Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
							intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						// break, not return, so the analytics calls after the switch run for this
						// case.
						break;
					}
				}
				return true;

			case 12: // Download
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {
							Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
							intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15: // Play
				playTrack(index);
				break;

			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

					// Pause and stop act only when the chosen row is the service's current track
					// on this playlist; other rows are ignored.
					if (playingCurrent && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

					if (playingCurrent && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;

			// For the current track playback is stopped before its saved progress is set to 0; for
			// other tracks only the progress is reset, and only when the cache service is bound.
			case 18: // Reset progress
				if (audioService != null && playlist != null) {
					boolean reset = false;
					boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

					// The list redraws only when some progress was actually reset.
					if (playingCurrent && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); // Refresh view because the item progress was reset
					}
				}
				return true;

			case 19: // Delete cached file
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	// Saves the scroll position and the playback state
	private void savePlaybackState() {
		// Stores the first fully visible row and, with a playlist, its playback state and current
		// index in this activity's own preferences, a separate file from getPrefs;
		// refreshPlaylistView reads listIndex back.
		if (layoutManager != null) {
			// Save the currently visible item index to the preferences
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Example: an empty list reports -1, and 0 is stored so the list later starts at the
			// top.
			if (pos == -1) // -1 indicates no items are visible, so just start at the top
				pos = 0;

			// Save the current position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// commit writes synchronously, so the values are stored before onPause returns.
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					// Save the current state
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as its click and context-menu
	 * listener, and otherwise only swaps the playlist. It then restores the saved scroll row and
	 * applies the same one-shot auto-play rules as onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		// The row layout id is passed to the adapter only here, when it is first created.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93403));
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Missing preferences leave the list where it is; a missing key scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Without a bound service nothing is played and the auto-play flags stay set for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlay) {
				boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
					playTrack(0);
				}
			} else {
				// With neither flag set the method ends here and autoPlay is left unchanged.
				return;
			}

			autoPlay = false;
		}
	}

	/**
	 * False whenever the service is unbound or no playlist is loaded, which callers rely on to
	 * skip service calls.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Updates the title, time and buttons only while the service holds this screen's playlist;
	 * otherwise nothing changes.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// A null title view marks the title as not yet set; playTrack and onStop clear it
				// so the now-playing text is fetched again.
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				String timeString;
				if (position != -1)
					timeString = TimeFormatter.format(position);
				else
					timeString = "0:00";

				setTimeText(timeString);

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Earlier posts are removed first so only one progress loop runs at a time.
					timeCurrentView.removeCallbacks(progressRunner);
					timeCurrentView.postDelayed(progressRunner, 1000);
				}
			}
			else {
				String timeString = "0:00";

				setTimeText(timeString);
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes an initial playlist built from the asset path and current modes as the manager's
	 * current playlist, then sends EXPAND with the resource array ids and starts the refresh
	 * spinner. The result returns as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93403.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93403_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93403/radio_playlist_461289_504518_93403";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The manager reads this playlist when it handles the EXPAND intent, so it is published
		// before startService.
		Radio93403_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93403_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93403_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93403_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93403_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93403_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshProgress();
	}

	/**
	 * Publishes the field as the manager's current playlist before sending SAVE, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93403.PlaylistManager.action.SAVE", null, this, Radio93403_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93403_playlist.json");
		Radio93403_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * False for a null URI or one equal to the last stored value, so the metadata fetch runs only
	 * for new, non-null URIs.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		// No point in sending a null URI and if we already know about this one, there's no point in repeating it
		if(uri != null && !uri.equals(lastBadHtml))
			return true;

		return false;
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to uiHandler. The task and
	 * pending item are cleared immediately, then on the UI thread the progress dialog is removed,
	 * the info fields are filled and dialog 2 is shown, which calls onPrepareDialog to fill its
	 * views.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(uiHandler != null)
		{
			// With a null uiHandler nothing is shown and the progress dialog stays open.
			uiHandler.post(new Runnable(){
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastText;
					// Identity comparison: only null or the ShoutcastInfo.empty() object counts as
					// no stream data.
					if (result == null || result == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcastText = "";
					} else {
						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune".
						String crlf = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = shoutcastText;

					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// trackInfoScrollY was reset to 0 just above, so the new dialog opens scrolled
					// to the top.
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the permission is now held, the
	 * stored request continues through setAsSound, which may still ask for storage permission;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setAsSound(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio93403_activity_title); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Delegates to the shared static checker, passing this activity and a fixed key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons, sets up the list, restores
	 * saved fields, then chooses one of three playlist paths: wait for a busy manager, load the
	 * saved expandable playlist, or build it directly from resource arrays. Ads, the volume
	 * stream, the rotation and the theme color come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93403_activity_title);

		// Initialize music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// If the layout has no stub, the controls are simply not inflated and the lookups below
		// return null.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// The recycler is used without a null check, so the layout has to contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (deviceId == -1)
			deviceId = ThemeColors.getAccentColor(this);
		// Restored values come back under the same keys onSaveInstanceState writes; renaming a key
		// in one place breaks the other.
		boolean restoring = savedInstanceState != null;
		boolean gettingTrackInfo = false;
		if (restoring) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean skipAutoPlay = false;
		Intent intent = getIntent();
		if (intent != null) {
			// On recreation autoPlayTrack is forced to -1 so a rotation does not restart a track.
			autoPlayTrack = restoring ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
			skipAutoPlay = intent.getBooleanExtra("fromNotification", false);
		}

		// Launches from a notification do not auto-play.
		autoPlay = !restoring && !skipAutoPlay;
		// When the manager is already working, no new request is sent; its broadcast will deliver
		// the playlist.
		boolean managerBusy = Radio93403_PlaylistManager.isLoadingOrExpanding(this);
		if (managerBusy) {
			// On a fresh start both flags are computed; on a restore the saved values are kept.
			if(!restoring)
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Radio93403_track_types, R.array.Radio93403_track_files);
			if (Radio93403_PlaylistManager.isExpanding(this))
				updateRefreshProgress();
		} else if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio93403_track_types, R.array.Radio93403_track_files)) {
			// The condition above assigns playlistExpandable and tests the assigned value.
			refreshNeeded = true;
			// A load requested while track info is showing or being fetched uses a maximum age of
			// 0 instead of 24 hours.
			loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
		} else {
			// A non-expandable playlist is built synchronously from the resource arrays and shown
			// at once, with no manager round trip.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.path = "Radio93403/radio_playlist_461289_504518_93403";
			expander = expander.withResources(this,
				R.array.Radio93403_track_files, R.array.Radio93403_track_titles, R.array.Radio93403_track_descriptions, R.array.Radio93403_track_types);
			expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.ownerClassName = getClass().getName();
			playlist = expander.build();
			refreshPlaylistView();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach the ads layout
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Query the device orientation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * The share item is pinned to the action bar when enabled, otherwise removed. The refresh item
	 * is kept only when refreshNeeded, and a spinner requested earlier is started now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		// refreshItem is set or cleared here, so updateRefreshProgress and stopRefreshProgress act
		// on the current menu.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				updateRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes false as the base class's third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items report handled=false after changing the mode, so the base class also receives
	 * them; the repeat items return false to it when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			// The text comes from the service's current track when it has one, adding the URI for
			// remote items, else from the playlist's current item, else the color name fallback.
			case R.id.share: {
				String text = "";
				// hasCurrentTrack is checked without testing which playlist the service holds.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getColorName(this, deviceId)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Codes 1 to 3 come from setAsSound. On a grant the stored track index goes to setAsRingtone
	 * with the matching type; on a denial nothing happens. The pending fields are cleared for
	 * every code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after the call, so setAsRingtone sees the stored track index.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Only expandable playlists are refreshed. A status of EXPANDED starts another expansion and
	 * returns; SAVED reloads the file with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93403_PlaylistManager.getStatus(this);
			// Any other status leaves the current playlist as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Binds the audio service with the START action unless a bind is already in place or pending,
	 * binds the cache service, registers the three local receivers, then refreshes the playback UI
	 * from whatever is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stays true after connecting and is cleared in onStop, so a second onStart
		// without an onStop does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound on every stop, keeping the two
		// calls paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop clears the
		// fields so the next start registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93403.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Covers the case where the service is still bound from before, since onServiceConnected
		// will not fire again then.
		refreshPlaybackUi();
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; in every other case play
	 * shows. Buttons missing from the layout are skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here stores the scroll row before the activity can be stopped or killed.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. The progress runner is
	 * removed from both views because it can be posted on either.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy keeps this save from overlapping with its
		// work.
		if (playlistExpandable && !Radio93403_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// cancel(true) may interrupt the background pass; cancelled tasks skip their redraw.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Always unbound, pairing with the bind made in every onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The progress loop starts again with the playback UI refresh on the next start.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunner);
		// Nulling seekBar and trackTitleView afterwards makes later code look the views up again.
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunner);

		// Nulling the title view makes the next refreshPlaybackUi set the title again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner so a stopped screen does not keep it running.
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled so its callback does not post dialog work after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (blinkRunner != null)
			blinkRunner.stop();
		super.onDestroy();
	}

	/**
	 * The swatch color, when known, becomes the controls' background; the title color then drives
	 * the icon and text tint, with -1 falling back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(titleColor);
	}

	/**
	 * Expands the refresh item's action view as a spinner when the menu exists; otherwise it only
	 * records the request in progressWhenReady for onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		boolean progress = true;
		// Example: called from onCreate before any menu is built, refreshItem is null, so
		// progressWhenReady becomes true and the spinner starts when the menu is created.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progress = false;
		}

		// Delay the progress bar until it can be shown (can happen while building the menu)
		progressWhenReady = progress;
	}

	/**
	 * Also clears the deferred request, so a later menu build does not start the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves the track info state, the title text and the menu flags under the keys onCreate reads
	 * back. The info dialog's scroll position is captured only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if(pendingTrackItem != null)
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// When the dialog is not showing, the stored scroll value is not written and onCreate
		// restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Dialog 2 copies the stored info into its views, hiding each heading, rule and text together
	 * when its value is empty. Dialog 3 starts the right fetch for pendingTrackItem, or closes
	 * itself when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Views are filled only while showingTrackInfo is true and the view exists, so otherwise a
		// reshown dialog keeps its earlier contents.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Update the text views
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Each section below follows the same pattern: heading, rule and text all visible
				// with a value, all gone without one.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is restored only when a description is present.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							Runnable scrollTask = new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling at once could use the old content height.
							scrollView.post(scrollTask);
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Without a pending item there is nothing to fetch, and the progress dialog is removed
			// through uiHandler further down.
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				// Live streams get station metadata rather than file tags.
				if (item.type.isLiveStream()) {
					// A URI equal to the stored lastBadHtml skips the network fetch and shows
					// empty stream info at once.
					if(isDifferentFromLastBad(item.uri)) {
						pendingTrackItem = item;
						final StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
								if (badHtml != null) {
									lastBadHtml = badHtml;
								}
								showTrackInfo(item, result);
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// Empty info shows just the item's own title and tags, without the stream
						// section.
						showTrackInfo(item, ShoutcastInfo.empty());
					}

					return;
				}

				// Non-live items: assets are read through an AssetFileDescriptor and other URIs
				// through StreamInfoTask, and both report to the same listener.
				pendingTrackItem = item;
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(AudioItem data) {
						if (data != null) {
							// The item's own texts are shown with the file's tags.
							AudioItem tagged = new AudioItem(item.title, item.description, item.uri, item.type);
							// Only artist, album and year come from the file; title, description,
							// URI and type stay the playlist item's.
							tagged.artist = data.artist;
							tagged.album = data.album;
							tagged.year = data.year;
							showTrackInfo(tagged, null);
							return;
						}

						// Null data means the tags could not be read: the fetch state is cleared
						// and the progress dialog closes without showing dialog 2.
						trackInfoTask = null;
						pendingTrackItem = null;

						if(uiHandler != null)
						{
							uiHandler.post(new Runnable(){
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
				};

				// Assets are opened from the playlist folder when one is set. Example: folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;

					AssetFileDescriptor afd = null;
					try
					{
						// Construct the full path to the file
						String filename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if(folder != null && !"".equals(folder))
							filename = folder + "/" + filename;

						AssetManager am = getAssets();
						// openFd throws IOException when the asset is missing, which ends the
						// fetch in the catch block below.
						afd = am.openFd(filename);

						task.execute(afd);
					}
					catch(IOException ex)
					{
						ex.printStackTrace();

						// Same cleanup as the null-data callback, so a missing asset closes the
						// progress dialog too.
						trackInfoTask = null;
						pendingTrackItem = null;

						if(uiHandler != null)
						{
							uiHandler.post(new Runnable(){
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
				} else {
					// Any non-asset, non-live item is read from its URI by StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			} else {
				// Posted rather than removed directly, since this method runs while dialog 3 is
				// being prepared.
				if(uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress shown while fetching. Both its
	 * buttons and its cancel listener clear showingTrackInfo, so a later recreation does not
	 * reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// inflated views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_note_dark)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int button) {
							// Clearing the flag here stops onSaveInstanceState from recording the
							// dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
		// An indeterminate spinner is used, since no fetch reports progress.
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the spinner cancels a running fetch and drops the pending item; nothing
			// happens when no task is running.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

						// removeDialog instead of dismiss makes the next showDialog(3) create the
						// dialog again, so onPrepareDialog starts a new fetch.
						removeDialog(3);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}
}
