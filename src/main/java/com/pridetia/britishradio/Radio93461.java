/*
 * Runs one playlist screen: it lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and keeps cache states in step through a bound AudioCacheService. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it, so the
 * service fields and the receivers are usable only between those two calls. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio93461_PlaylistManager, whose result broadcasts replace the playlist field and hand it to
 * the service. Context menu items carry the list index as their item id and pick an action by
 * group id: track info, ringtone setting through a permission chain, share, or cache and playback
 * commands. Track info text, the status line and the refresh flags are saved in
 * onSaveInstanceState and read back in onCreate.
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

public class Radio93461 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop; it only reads and compares the action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Registered in onStart for the state, position, now-playing text, track and error broadcasts
	 * of the audio service. It updates the title, the time text, the seek bar and the play/pause
	 * buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other playlist, so these
			// controls never show another list's title or position.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(
					action)) {
				String stateStr = intent
						.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException if the extra names no PlaybackState
				// constant, and NullPointerException if the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateStr);
				switch (state) {
				// Preparing shows the pause button because playback is about to start. The blink
				// is stopped and the time made visible, since a paused blink may have left it
				// invisible, and the time resets to 0:00.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (progressBlinker != null && timeView != null) {
						progressBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped: {
					// onStop sets progressBar to null, so the seek bar is looked up again before
					// it is reset.
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (progressBlinker != null && timeView != null) {
						progressBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked unless it already shows the no-track string; that
					// string is left in place.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
				} // stopped
					break;
				case Playing:
					// refreshPlaybackUi restarts the once-a-second position poll, so the time runs
					// again after a pause or a rebind.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (progressBlinker != null && timeView != null) {
						progressBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused leaves the poll stopped and makes the time text blink instead; a
					// later Preparing, Stopped or Playing stops the blink.
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the whole list rather than a single row.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			// state changed
			if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (progressBar != null) {
					// The position extra defaults to 0 when absent. It sets the seek bar and the
					// time text, or only the time text when there is no seek bar.
					int msecs = intent.getIntExtra(
							"com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					progressBar.setProgress(msecs);
					setTimeText(TimeFormatter.format(msecs));
				} else {
					int msecs = intent.getIntExtra(
							"com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(msecs));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to the no-track string. If the service is
				// stopped and the title shows something other than that string, the title is
				// blanked instead, e.g. stopped with "Song A" shown and "Song B" received gives an
				// empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					boolean noTrackPlaying = false;
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							noTrackPlaying = true;
						}
					}
					if (noTrackPlaying) {
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTitleText(text);
			} else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}

	}

	/**
	 * Handles the results of the requests sent by loadPlaylist, expandPlaylist and savePlaylist,
	 * all delivered as local broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist field is replaced, so the test is against the old
				// local list: the service takes the new list only if it has none or was already
				// playing this screen's list.
				boolean setPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				// Each load resets repeat to OFF and takes shuffle from getPlaylistMode, so the
				// modes stored in the loaded list are overwritten.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio93461_PlaylistManager
						.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// setLoadedPlaylistFor runs after the field is assigned, so its comparison
					// with activity.playlist uses the newly loaded list.
					setLoadedPlaylistFor(Radio93461.this,
							playlist);
					updatePlaylistView();
					// Only a plain load writes the list back here; an expansion is saved by the
					// manager itself because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A rebuilt list starts with the time showing steadily, so the blink is
					// restarted when the service is paused on this list.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays; the
				// result comes back here as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-over rules as for PLAYLIST_LOADED, without the save and without the
				// blink restart.
				boolean setPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist newPlaylist = Radio93461_PlaylistManager
						.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					setLoadedPlaylistFor(Radio93461.this,
							playlist);
					updatePlaylistView();
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner shown by expandPlaylist is collapsed whether or not a
				// playlist came back.
				hideRefreshAction();
			} else if (!"com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Only ERROR reaches this branch. The status extra names a PlaylistStatus; only an
				// expansion failure collapses the refresh spinner, since only expandPlaylist shows
				// it.
				String statusString = intent
						.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	// Brings the cache states of the playlist items in line with the cached files and the playback state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, services and list are used; doInBackground reads these
		 * fields on the task's worker thread.
		 */
		Radio93461 host;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Returns true when any cache entry was changed, so that onPostExecute redraws the list
		 * only then.
		 */
		@Override
		protected Object doInBackground(Object[] unused) {
			Playlist hostPlaylist = host.playlist;
			boolean saved = false;
			// Without both a playlist and a bound cache service nothing is checked and the result
			// is false.
			if (hostPlaylist != null && host.cacheService != null) {
				boolean enabled_cache = CacheSettings.isCacheEnabled();
				boolean enabled_download = CacheSettings.isAutoDownloadEnabled();
				// With the audio service bound the loop also reconciles the playing, streaming and
				// paused states; without it only the file checks in the second loop run.
				if (host.audioService != null) {
					boolean playback_this_playlist = host.playlist
							.isSameAs(host.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row of this list matches.
					AudioItem current_playback_item = playback_this_playlist ? host.audioService
							.getCurrentItem() : AudioItem.empty();
					int num = host.playlist.size();
					for (int i = 0; i < num; i++) {
						// onStop cancels the task; the flag is checked before each item, so a
						// cancel ends the loop at the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matches_item = item
									.isSameAs(current_playback_item);
							if (host.cacheService.hasItem(uri)) {
								CacheItem cacheItem = host.cacheService
										.getItem(uri);
								if (cacheItem.cached) {
									boolean is_cached = false;
									// The flag is kept only if caching is on and the entry has a
									// path whose file still exists. With caching switched off in
									// settings, every flagged entry loses its flag even when the
									// file is there.
									if (enabled_cache
											&& host.cacheService != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0) {
										File cacheFile = new File(
												host.cacheService.getFilePath(uri));
										if (cacheFile.exists()) {
											is_cached = true;
										}
									} // has cache
									if (!is_cached) {
										host.cacheService.setItemFlag(uri, false);
										saved = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean is_cached = false;
									if (enabled_cache
											&& host.cacheService != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0) {
										File cacheFile = new File(
												host.cacheService.getFilePath(uri));
										if (cacheFile.exists()) {
											is_cached = true;
										}
									} // has cache
									if (!is_cached) {
										host.cacheService
												.setItemStatus(
														uri,
														CacheItem.CacheState.NONE);
									} else {
										host.cacheService.setItemFlag(uri, true);
									}
									saved = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on,
								// and never for live streams or items that are not downloadable.
								if (enabled_download
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type
													.isLiveStream()) {
										host.cacheService
												.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that is not the
									// service's current item of this list is set to STOPPED.
									if (!playback_this_playlist
											|| !matches_item) {
										host.cacheService
												.setItemStatus(
														uri,
														CacheItem.CacheState.STOPPED);
										saved = true;
									}
								}
							} // contains
							// This runs outside the hasItem test, so the service's current item is
							// marked STREAMING, PLAYING or PAUSED from the live service state on
							// every pass; a stopped service changes nothing here.
							if (playback_this_playlist && matches_item) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService
												.setItemStatus(
														uri,
														CacheItem.CacheState.STREAMING);
									} else {
										host.cacheService
												.setItemStatus(
														uri,
														CacheItem.CacheState.PLAYING);
									}
									saved = true;
								} else if (host.audioService.isPaused()) {
									host.cacheService
											.setItemStatus(
													uri,
													CacheItem.CacheState.PAUSED);
									saved = true;
								}
							}
						} // item != null
					} // iterating
				} // bound to service
				else {
					// Unbound variant: only the flagged and DOWNLOADED file checks run, because
					// playback state can't be read without the service.
					int num = host.playlist.size();
					for (int i = 0; i < num; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.cacheService.hasItem(uri)) {
								CacheItem cacheItem = host.cacheService
										.getItem(uri);
								if (cacheItem.cached) {
									boolean is_cached = false;
									if (enabled_cache
											&& host.cacheService != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0) {
										File cacheFile = new File(
												host.cacheService.getFilePath(uri));
										if (cacheFile.exists()) {
											is_cached = true;
										}
									} // has cache
									if (!is_cached) {
										host.cacheService.setItemFlag(uri, false);
										saved = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean is_cached = false;
									if (enabled_cache
											&& host.cacheService != null
											&& cacheItem.filePath != null
											&& cacheItem.filePath.length() > 0) {
										File cacheFile = new File(
												host.cacheService.getFilePath(uri));
										if (cacheFile.exists()) {
											is_cached = true;
										}
									} // has cache
									if (!is_cached) {
										host.cacheService
												.setItemStatus(
														uri,
														CacheItem.CacheState.NONE);
									} else {
										host.cacheService.setItemFlag(uri, true);
									}
									saved = true;
								}
							} // contains
						} // item != null
					} // iterating
				} // not bound to service
			} // cache service and playlist aren't null
			else if (host.playlist != null) {
				AudioCacheService service = host.cacheService;
			}
			return new Boolean(saved);
		} // doInBackground

		@Override
		protected void onPostExecute(Object unused) {
			// The result is unboxed in the test below. A cancelled task or an unchanged cache
			// leaves the list as it is.
			Boolean savedCache = (Boolean) unused;
			if (!isCancelled() && savedCache && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} // onPostExecute

	} // CacheSyncTask

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and their commas, e.g. title
	 * "News", no artist, album "Live", year "1999" gives "News (Live, 1999)". A titled live stream
	 * gets its URI after a space, and an untitled item is described by its URI alone. The text is
	 * then put into the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artist = item.artist, album = (item.album),
						year = item.year;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				description = title;
				// Only titled items reach this line, so an untitled live stream never has its URI
				// added twice.
				if (item.type.isLiveStream() == true) {
					String stream = item.uri;
					if (description.length() > 0) {
						description += " ";
					}
					description += stream;
				}
			} else {
				String stream = item.uri;
				if (null != stream && stream.length() > 0) {
					description = item.uri;
				}
			}
		} // item != null
		return getString(R.string.listening_to, description);
	}

	/**
	 * Shared by every instance of the activity.
	 */
	private static boolean enabled = true;
	/**
	 * Used only by isParentReachable.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	/**
	 * -1 means no request is pending. Otherwise it holds 1, 2 or 3 for ringtone, notification or
	 * alarm, and is reused as the request code of the permission request.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Despite its name, this holds the list index of the chosen item as passed from
	 * onContextItemSelected, and -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Records the pending pair first, because the dialog callbacks and onRequestPermissionsResult
	 * read it later. Then it shows a rationale dialog, asks the system directly, or acts at once
	 * when storage permission is already held.
	 */
	private void requestRingtonePermission(final int code, final int type) {
		this.pendingPermissionCode = code;
		this.pendingRingtoneType = type;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// In the rationale path, OK asks for the permission with the stored code; any other
			// button or a cancel clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio93461.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// The answer comes to onRequestPermissionsResult with code as its request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		} else {
			// Permission granted
			switch (code) {
			// The second argument chooses the RingtoneManager type; type here carries the list
			// index. A code outside 1 to 3 does nothing, but the pending pair is still cleared.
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
			this.pendingPermissionCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's JSON file, passing maxAge in
	 * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.pridetia.britishradio.Radio93461.PlaylistManager.action.LOAD",
				null, this, Radio93461_PlaylistManager.class);
		intent
				.putExtra(
						"com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
						"Radio93461_playlist.json");
		intent.putExtra(
				"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener yesNoListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button code; back or
		// touching outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Bundle key of the item whose info was being fetched when the activity was saved.
	 */
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml.
	 */
	private final static String LAST_BAD_HTML_KEY = "LastBad7Html";

	/**
	 * Shows exactly one of the two buttons. A playing service counts only if it plays this
	 * playlist; otherwise play is shown. The buttons are looked up lazily because they can still
	 * be null here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Text for the track info dialog, filled by the metadata listeners or showTrackInfo, read in
	 * onPrepareDialog, and saved and restored across recreation.
	 */
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	private View trackInfoView = null;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY = 0;
	/**
	 * The item whose info is being fetched; it stays set while the progress dialog is up and is
	 * saved so a recreated activity can fetch again.
	 */
	AudioItem pendingItem = null;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask = null;
	/**
	 * volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml = null;
	/**
	 * -1 means not yet set; onCreate fills it from ThemeColors, and sharing uses its color name as
	 * fallback text.
	 */
	int accentColor = -1;

	/**
	 * Receives live-stream metadata for one item and passes it to showTrackInfo on the activity.
	 */
	public class StreamMetadataListener implements StreamMetadataTask.Listener {

		Radio93461 activity;
		AudioItem pendingItem;

		StreamMetadataListener(Radio93461 activity,
				AudioItem pendingItem) {
			this.activity = activity;
			this.pendingItem = pendingItem;
		}

		@Override
		public void onMetadataLoaded(final ShoutcastInfo si, final String badHtml) {
			// A bad response is remembered in lastBadHtml, which hasNewHtml compares later, and
			// the dialog then opens without stream data.
			if (badHtml != null) {
				activity.lastBadHtml = badHtml;
				foundException(null);
				return;
			}
			foundInfo(si);
		}

		public void foundException(Exception e) {
			// The stream doesn't have any Shoutcast metadata
			activity.showTrackInfo(pendingItem, ShoutcastInfo.empty());
		}

		public void foundInfo(final ShoutcastInfo si) {
			activity.showTrackInfo(pendingItem, si);
		}

	}

	/**
	 * Receives tag data read from an asset or a stream for one item and fills the track info
	 * fields.
	 */
	public class AssetMetadataListener implements TrackInfoTask.Listener {

		Radio93461 activity;
		AudioItem pendingItem;

		AssetMetadataListener(Radio93461 activity,
				AudioItem pendingItem) {
			this.activity = activity;
			this.pendingItem = pendingItem;
		}

		@Override
		public void onTrackInfoLoaded(final AudioItem info) {
			// No tags could be read: reported as a failure.
			if (info == null) {
				foundException(null);
				return;
			}
			foundInfo(info);
		}

		/**
		 * Clears the pending fetch and then posts ErrorRunnable, which shows the dialog with the
		 * item's title and description only.
		 */
		public void foundException(Exception e) {
			activity.trackInfoTask = null;
			activity.pendingItem = null;
			if (handler != null) {
				handler.post(new ErrorRunnable(activity, pendingItem));
			}
		}

		/**
		 * The title comes from the playlist item, not the tags; artist, album and year come from
		 * the tags, and the stream section is cleared. The dialog swap is posted so it runs on the
		 * handler's thread.
		 */
		public void foundInfo(final AudioItem info) {
			activity.trackInfoTitle = pendingItem.title;
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = pendingItem.description;
			activity.trackInfoTask = null;
			activity.pendingItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(PODCAST_INFO_CONTEXT_DIALOG);
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(PODCAST_INFO_DIALOG);
					}
				}); // run
			}
		}

	}

	/**
	 * Clears the pending fetch and posts the dialog swap through the handler. With real stream
	 * info the title gets the song title below it, and the stream section lists online status,
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PODCAST_INFO_CONTEXT_DIALOG);
					String description;
					// The comparison with ShoutcastInfo.empty() is by reference, not by content.
					if (si != null && si != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// E.g. item "Radio X" with song "Song Y" gives "Radio X", a blank line,
						// then "Song Y"; an empty song title leaves "Radio X".
						trackInfoTitle = si.getSongTitle().length() > 0
								? item.title + separator + separator + si.getSongTitle()
								: item.title;
						// A non-zero status picks the online text, and zero picks the offline
						// text.
						description = getString(si.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners,
										si.currentListeners, si.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										si.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										si.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										si.bitrate);
					} else {
						trackInfoTitle = item.title;
						description = "";
					}
					trackInfoShoutcast = description;
					// Emptied so that onPrepareDialog hides the artist, album and year sections of
					// a stream.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(PODCAST_INFO_DIALOG);
					hasNewHtml(item.uri);
				} // new Runnable.run
			}); // post
		} // handler != null
	}

	/**
	 * Closes the progress dialog when there is no pending item to fetch.
	 */
	private class ClearRunnable implements Runnable {
		Radio93461 activity;
		ClearRunnable(Radio93461 activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			activity.removeDialog(PODCAST_INFO_CONTEXT_DIALOG);
		}
	}

	/**
	 * Closes the progress dialog and shows the info dialog with null stream info, that is with the
	 * title and description only.
	 */
	private class ErrorRunnable implements Runnable {
		Radio93461 activity;
		AudioItem pendingItem;
		ErrorRunnable(Radio93461 activity,
				AudioItem pendingItem) {
			this.activity = activity;
			this.pendingItem = pendingItem;
		}
		@Override
		public void run() {
			this.activity.removeDialog(PODCAST_INFO_CONTEXT_DIALOG);
			this.activity.showTrackInfo(pendingItem, null);
		}
	}

	/**
	 * True when the string is non-null and differs from the stored bad response; callers pass the
	 * item's URI.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(this.lastBadHtml)) ? true : false;
	}

	/**
	 * Applies the mode to both the local and the service playlist, then stores its name under
	 * PLAYLIST_MODE, which getPlaylistMode reads first. Menu calls pass a null message, so no
	 * toast is shown for them.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode,
			final String message) {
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
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its own method and the local list by its field. The name
	 * is stored under REPEAT_MODE, and a toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Created once and reused; each call replaces its text and shows it again.
	 */
	private Toast toast = null;

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both colors keep this starting value until applyThemeColors runs.
	 */
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;
	/**
	 * Last toolbar color from onToolbarSwatchReady, used as the background of the controls.
	 */
	private int toolbarColor;

	/**
	 * -1 means "use the toolbar theme": its primary color becomes themeColor, and if the theme
	 * attribute is missing, themeColor keeps its previous value. The accent comes from the same
	 * theme, with themeColor as fallback, and the play, pause and stop icons and both texts are
	 * tinted with themeColor.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResid != 0) {
				accentColor = ThemeUtils
						.getPrimaryColor(ThemeUtils
								.obtainTheme(this, toolbarThemeResid));
				themeColor = accentColor;
			}
		}
		else {
			themeColor = accentColor;
		}
		themeAccentColor = themeColor;
		int toolbarThemeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResid != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(
					ThemeUtils.obtainTheme(this, toolbarThemeResid),
					themeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if ( titleText != null ) {
			titleText.setTextColor(themeColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if ( timeText != null ) {
			timeText.setTextColor(themeColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if ( stopView != null ) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Dialog ids for showDialog and onCreateDialog: 3 is the progress dialog shown while fetching,
	 * 2 is the info dialog.
	 */
	private static final int PODCAST_INFO_CONTEXT_DIALOG = 3;
	private static final int PODCAST_INFO_DIALOG = 2;

	/**
	 * Plays the tapped row; a negative index is ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids name the actions (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and the
	 * item id carries the list index that onContextItemSelected reads back. An invalid index gives
	 * an empty menu; the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Needs mounted external storage, a valid index and an item that isn't a live stream; each
	 * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type, and reports back by broadcast.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast
								.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												getRingtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds work without telephony; only the ringtone type
					// is refused on a device without a phone.
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM",
								item);
						intent
								.putExtra(
										"com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
										this.playlist.folder);
						intent.putExtra(
								"com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
								type);
						this.startService(intent);
					} else { // no telephony and ringtone type
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast
					.makeText(
							this,
							getString(
									R.string.unable_to_set_no_external_storage,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily; without it the text is dropped.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * statusText is set first, so the text is kept and saved even when the title view can't be
	 * found.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The local current index moves even when the service is not bound. The item comes from the
	 * adapter, and nothing plays without an item and a bound service; then the list is handed over
	 * and a play intent carries the index.
	 */
	private void playTrack(int index) {
		if (Radio93461.this.playlist != null) {
			Radio93461.this.playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? adapter
				.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService
					.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent
					.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
							index);
			startService(intent);
			// Cleared so that refreshPlaybackUi, which sets the title only when titleView is null,
			// writes the new now-playing text.
			titleView = null;
			// Not bound yet, so it binds with the same intent; onServiceConnected then refreshes
			// the controls.
			if (serviceBound == false) {
				serviceStarting = true;
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	} // playTrack()

	/**
	 * Acts only while the service plays this playlist. A position of -1 shows 0:00, and the poll
	 * runs only while playing; the buttons always follow isPlaying.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					// A pending poll is removed first, so only one chain of polls runs.
					timeView.removeCallbacks(positionUpdater);
					timeView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Created in onCreate, so the broadcast handlers that call getAdapter on it expect onCreate to
	 * have run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the list comes from the playlist manager; it decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The scroll position comes
	 * from the listIndex preference written by savePlaybackState, and then a pending auto-play
	 * runs once.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null ) {
			recyclerView
					.setAdapter(new AudioListAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio93461));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int checkIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(checkIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// The index from the AutoPlayTrack extra plays only if the service is stopped or
			// paused on another list. It is consumed either way, e.g. a service paused on this
			// list gives no play and autoPlayIndex becomes -1.
			if (autoPlayIndex >= 0) {
				boolean setPlaylist = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !setPlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (startupAutoPlay) {
				boolean setPlaylist = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !setPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing to auto-play. Without a bound service none of this runs, and
				// onServiceConnected retries later.
				return;
			}
			startupAutoPlay = false;
		}
	}

	/**
	 * Hands the loaded list to the service, keeping its position and state when the service was on
	 * an equivalent list. If the service list matches neither the local nor the loaded list, the
	 * service keeps its own. The index is the service's index when its item is the current one;
	 * otherwise the current item is looked up by item, then by URI, e.g. index 4 moved to 2 gives
	 * 2.
	 */
	private static void setLoadedPlaylistFor(Radio93461 activity, Playlist loaded) {
		if (activity.audioService != null && loaded != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(activity.playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							activity.audioService.getCurrentItem())) {
						AudioItem current = activity.audioService.getCurrentItem();
						if (current != null) {
							index = loaded.indexOf(current);
							if (index == -1) {
								index = loaded.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// Reached when the service list matches the local one or is the same list as the
				// loaded one, so the loaded list takes the live playback state.
				loaded.playbackState = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(loaded);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String SHOW_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

	/**
	 * Last text given to setTitleText; the receivers compare it with the no-track string.
	 */
	private String statusText;

	/**
	 * Named private preference file holding the shuffle and repeat modes, apart from the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getPreferencesStore() {
		return getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
	}

	/**
	 * Index from the launch intent to play once the service is ready; -1 means none.
	 */
	private int autoPlayIndex = -1;
	
	/**
	 * The intent carries only the file name, so the list itself is handed to the manager through
	 * the static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.pridetia.britishradio.Radio93461.PlaylistManager.action.SAVE", null,
				this, Radio93461_PlaylistManager.class);
		playlistIntent.putExtra(
				"com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
				"Radio93461_playlist.json");
		Radio93461_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistIntent);
	}

	private static final String PREFERENCES_NAME = "com.pridetia.britishradio.AudioActivity";

	/**
	 * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Enum.valueOf throws if the stored name matches no ShuffleMode constant.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferencesStore();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				return playlist.shuffleMode;
			} // playlist != null
			if ( audioService != null ) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playback state and current index, in the activity's own preferences. Nothing is stored
	 * without a layout manager.
	 */
	private void savePlaybackState() {
		if ( this.layoutManager != null ) {
			int last = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( last == -1 ) {
				last = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", last);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * False when the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService
						.getPlaylist()));
	}

	/**
	 * Before API 23 writing system settings is granted at install time, so only newer releases
	 * need the check.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * No TelephonyManager counts as having telephony; otherwise any phone type other than NONE
	 * does.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records
	 * progressShowing so that onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		boolean needProgress = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needProgress = false;
		}
		this.progressShowing = needProgress;
	}

	/**
	 * Collapses the refresh action view and clears progressShowing.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressShowing = false;
	}

	private MenuItem refreshItem;

	/**
	 * On connect it takes the service from the binder, refreshes the controls, restarts a paused
	 * blink and reconciles playlists. An empty service list gets ours, and an equal one replaces
	 * ours, so both sides share one instance.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder)
					.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				} // paused
			} // audioService != null
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService
							.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// The service's playlist replaces the local one
					playlist = servicePlaylist;
					audioService
							.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play waits for the bind, since playTrack needs the service. As in the list
				// refresh, it does not interrupt playback that is running, or paused on this
				// playlist.
				boolean setPlaylist = playlist
						.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !setPlaylist);
				if (autoPlayIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					startupAutoPlay = false;
				} else if (startupAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					startupAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each bind, which happens every onStart, selects the shared cache file and merges the
	 * screen's older cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio93461_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}

	};

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * serviceStarting blocks a second bind between bindService and the connection callback; onStop
	 * resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	private TextView titleView;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSession cacheController;
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Read from preferences on each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created with the activity on the main thread, so posted runnables change dialogs on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time view between visible and invisible, giving a paused blink.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			} // timeView != null
		}
	});

	/**
	 * Set in onCreate only for a fresh start not opened from a notification; cleared once
	 * auto-play has been tried.
	 */
	private boolean startupAutoPlay;

	/**
	 * Shows the service position once a second and reposts itself only while the service is
	 * playing, so a pause or stop ends the chain. A position of -1 shows 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(positionUpdater, 1000L);
					}
				} // progressBar != null
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(positionUpdater, 1000L);
					}
				}
			} // audioService != null
		} // run
	}; // new Runnable()

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	/**
	 * Whether the refresh spinner should be showing; saved so a recreated menu restores it.
	 */
	private boolean progressShowing;

	/**
	 * Whether the options menu keeps the refresh item; set for expandable lists.
	 */
	private boolean needRefreshAction;

	private SeekBar progressBar;

	/**
	 * The list shown here; it may be replaced by the service's instance or by a loaded one.
	 */
	private Playlist playlist;

	private boolean cacheBound;

	private AudioCacheService cacheService;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Play, pause and stop go to the service as intents. Previous and next go through the service
	 * only while it plays this list; otherwise they just move the local current index and redraw
	 * the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				// Play hands our list to the service first, then plays its current index, or index
				// 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService
						.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent
						.putExtra(
								"com.pridetia.britishradio.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				intent
						.putExtra(
								"com.pridetia.britishradio.extra.PLAYER_TYPE",
								3);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			} // audioService
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			} // audioService != null
			break;
		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} // not playing
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist
							.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			// The current mode comes from getPlaylistMode, so the stored preference decides the
			// toggle.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// The switch is on the playlist's current mode, so each press moves to the next.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		} // switch
	}

	/**
	 * The item id is the list index and the group id picks the action; an id of -1 goes to the
	 * superclass. Every known group returns true, even when its action is skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The fetch itself starts in onPrepareDialog, which reads pendingItem when the progress
		// dialog opens.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(PODCAST_INFO_CONTEXT_DIALOG);
				}
			}
			return true;
		} else if (groupId == 1) {
			// On API 23 and up the write-settings grant comes first and then the storage
			// permission; both paths end in setAsRingtone with the index.
			if (this.canSetRingtone) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		} else if (groupId == 2) {
			if (this.canSetNotificationSound) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		} else if (groupId == 3) {
			if (this.canSetAlarmSound) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		} else if (groupId == 4) {
			// An item with an empty description falls back to the accent color's name in the
			// listening_to text.
			if (this.canShare) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem currentItem = this.playlist.getItem(itemId);
					if (currentItem != null) {
						String message = describeItem(currentItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									ThemeColors
											.getColorName(this, accentColor));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		} else if (groupId == 11) {
			// Cache and play: a playback PendingIntent carries the index, player type, playlist
			// id, manager prefix, title and a nested PendingIntent that reloads the playlist file.
			// Live streams and items that can't be downloaded are skipped.
			if (this.playlist != null) {
				AudioItem itemToCache = this.playlist.getItem(itemId);
				if ((itemToCache != null) && (itemToCache.isDownloadable()) &&
						(!itemToCache.type.isLiveStream())) {
					// Each PendingIntent takes a fresh code from RequestCodes.next(), because
					// PendingIntents with the same code and equal intents would share one entry.
					int requestCode = RequestCodes
							.next();
					Playlist playlist = this.playlist;
					String trackTitle = itemToCache.title;
					Intent playIntent = new Intent(
							"com.pridetia.britishradio.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent
							.putExtra(
									"com.pridetia.britishradio.extra.TRACK_INDEX",
									itemId);
					playIntent
							.putExtra(
									"com.pridetia.britishradio.extra.PLAYER_TYPE",
									3);
					if (playlist != null) {
						playIntent.putExtra(
								"com.pridetia.britishradio.extra.PLAYLIST_ID",
								playlist.id);
					}
					playIntent
							.putExtra(
									"com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio93461_PlaylistManager.getActionPrefix());
					if ((trackTitle != null) && (!trackTitle.isEmpty())) {
						playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
					}
					Intent playlistIntent = Radio93461_PlaylistManager.newLoadIntent(
							this,
							"Radio93461_playlist.json");
					playIntent
							.putExtra(
									"com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											RequestCodes
													.next(),
											playlistIntent,
											0));
					PendingIntent playbackIntent = PendingIntent
							.getService(this, requestCode,
									playIntent, 0);
					if (playbackIntent != null) {
						// With a bound cache service the download starts directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
						if (this.cacheService != null) {
							this.cacheService.startDownload(
									itemToCache.uri,
									false, true, playbackIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.pridetia.britishradio.extra.FROM_URI",
											itemToCache.uri);
							downloadIntent
									.putExtra(
											"com.pridetia.britishradio.extra.AUTOPLAY",
											true);
							downloadIntent
									.putExtra(
											"com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
											playbackIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
					}
				} // caching available and not listening to stream
			} // playlist != null
			return true;
		} // GROUP_ITEM_CACHE
		else if (groupId == 12) {
			// Download only, without auto-play, by the same two routes.
			if (this.playlist != null) {
				AudioItem itemToDownload = this.playlist.getItem(itemId);
				if (itemToDownload != null && itemToDownload.isDownloadable()
						&& !itemToDownload.type.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.downloadFile(itemToDownload.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.pridetia.britishradio.extra.FROM_URI",
								itemToDownload.uri);
						serviceIntent.putExtra(
								"com.pridetia.britishradio.extra.AUTOPLAY",
								false);
						startService(serviceIntent);
					}
				}
			}
			return true;
		} else if (groupId == 13) {
			// Cancelling needs a bound cache service; otherwise nothing happens.
			if (this.playlist != null && this.cacheService != null) {
				AudioItem itemToStop = this.playlist.getItem(itemId);
				if (itemToStop != null) {
					this.cacheService.cancelDownload(itemToStop.uri);
				}
			}
			return true;
		} else if ((groupId == 14) ||
				(groupId == 15)) {
			playTrack(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		} else if (groupId == 16) {
			// Pause and stop act only when the row is the service's current item of this list.
			if ((this.audioService != null) &&
					(this.playlist != null) &&
					(this.playlist.isSameAs(this.audioService
							.getPlaylist())) &&
					(this.playlist.isCurrentIndex(itemId) == true)) {
				this.audioService
						.playerType = 3;
				this.audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());
				startService(serviceIntent);
			}
			return true;
		} else if (groupId == 17) {
			if ((this.audioService != null) &&
					(this.playlist != null) &&
					(this.playlist.isSameAs(this.audioService
							.getPlaylist())) &&
					(this.playlist.isCurrentIndex(itemId) == true)) {
				this.audioService
						.playerType = 3;
				this.audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				startService(serviceIntent);
			}
			return true;
		} else if (groupId == 18) {
			// Resets the stored progress of the row to 0, stopping playback first if the row is
			// playing; the list is redrawn only if something changed.
			if ((this.audioService != null) &&
					(this.playlist != null)) {
				boolean updated = false;
				if ((this.playlist.isSameAs(this.audioService
						.getPlaylist())) &&
						(this.playlist.isCurrentIndex(itemId) == true)) {
					this.audioService
							.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();

					if (this.cacheService != null) {
						this.cacheService.setItemProgress(
								this.playlist.getUrl(itemId), 0);
					}
					updated = true;
				} else if (this.cacheService != null) {
					this.cacheService.setItemProgress(
							this.playlist.getUrl(itemId), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		} else if (groupId == 19) {
			// Deletes the cached file directly or through a DELETE intent to the cache service.
			if (this.playlist != null) {
				AudioItem itemToDelete = this.playlist.getItem(itemId);
				if (itemToDelete != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteCachedFile(itemToDelete.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.pridetia.britishradio.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent
								.putExtra(
										"com.pridetia.britishradio.extra.FROM_URI",
										itemToDelete.uri);
						startService(serviceIntent);
					} // no cache service
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Title string used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93461_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Activity type reported for analytics.
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens, from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Decided by the shared ParentChecker.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the control stub before any button lookup, wires the buttons and the list, and
	 * restores saved state. Then it picks the playlist source: the manager is left to finish its
	 * own work, an expandable list is loaded, and a fixed list is built at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93461_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own id, so R.id.music_controls then finds
			// the LinearLayout that onToolbarSwatchReady colors.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		boolean trackInfoRequested;
		// A saved pendingItem means a fetch was in progress, so the info counts as requested and
		// the cached copy is skipped below.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_KEY);
			this.showingTrackInfo = trackInfoRequested;
			this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState
					.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState
					.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState
					.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY,
					0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressShowing = savedInstanceState
					.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState
					.getBoolean(SHOW_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoRequested = false;
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if ( intent != null) {
			// The auto-play index is taken only on a fresh creation, so a rotation doesn't replay
			// the track.
			autoPlayIndex = ( savedInstanceState == null ) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only start playing automatically on a fresh start that didn't come from a notification
		startupAutoPlay = ( savedInstanceState == null && ! fromNotification );
		// A load uses a one-day maximum age (1000 * 60 * 60 * 24 = 86,400,000 ms), or 0 when the
		// track info is showing or was requested.
		if ( ! Radio93461_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio93461_track_types,
					R.array.Radio93461_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !trackInfoRequested ? 1000 * 60 * 60 * 24 : 0;
				loadPlaylist( maxAge );
			}
			else{
				// Non-expandable lists are built directly from the resource arrays and shown
				// without any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93461/radio_playlist_461289_504518_93461";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
							R.array.Radio93461_track_files,
							R.array.Radio93461_track_titles,
							R.array.Radio93461_track_descriptions,
							R.array.Radio93461_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = this.getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		} else {
			// The manager is already working and will broadcast its result, so only the refresh
			// flags are set, and only on a fresh start.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93461_track_types, R.array.Radio93461_track_files);
			}
			if ( Radio93461_PlaylistManager.isExpanding(this) ) {
				showRefreshAction();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	} // onCreate

	/**
	 * True while the info dialog should be shown; saved and restored so it comes back after
	 * recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Cancelling the progress
	 * dialog cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PODCAST_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case PODCAST_INFO_CONTEXT_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(PODCAST_INFO_CONTEXT_DIALOG);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item always shows as an action. The refresh item stays only when needRefreshAction
	 * is set, and a spinner saved as showing is restored.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch and drops the service reference before the superclass runs.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items change the mode but leave handled false, so the superclass also gets them and
	 * its answer is returned. Repeat items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.share:
			// The service's now-playing text is used unless it is the no-track string; live
			// streams get their URI appended. Without a current track the local current item is
			// described, and the accent color name is the last fallback.
			String message = "";
			if (audioService != null && audioService.hasCurrentTrack() == true) {
				String audioItemText = audioService.getNowPlayingText();
				if (audioItemText != null
						&& audioItemText.length() > 0
						&& !audioItemText
								.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to,
							audioItemText);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.type.isLiveStream()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist
						.getCurrentItem());
			}
			if ( message.length() == 0 ) {
				message = getString(
					R.string.listening_to, 
					ThemeColors
					.getColorName(Radio93461.this, accentColor));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", message);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		} // switch pressed trackID
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the list position on every pause and clears the configuration flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * The info dialog fills five sections and hides each section's heading, line and body when its
	 * value is empty. The progress dialog starts the fetch that suits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case PODCAST_INFO_DIALOG:
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			String newTitle = "";
			TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					newTitle = trackInfoTitle;
				} else {
					newTitle = getString(R.string.track_has_no_title);
				}
				titleText.setText(newTitle);
			}
			View headerText = trackInfoView
					.findViewById(R.id.artist_heading);
			View headerChild = trackInfoView
					.findViewById(R.id.artist_line);
			TextView bodyText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.VISIBLE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setText(trackInfoArtist);
					bodyText.setVisibility(View.VISIBLE);
				} // bodyText != null
			} // trackInfoArtist != null
			else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.GONE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setVisibility(View.GONE);
				} // bodyText != null
			} // trackInfoArtist == null

			headerText = trackInfoView.findViewById(R.id.album_heading);
			headerChild = trackInfoView.findViewById(R.id.album_line);
			bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.VISIBLE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setText(trackInfoAlbum);
					bodyText.setVisibility(View.VISIBLE);
				} // bodyText != null
			} // trackInfoAlbum != null
			else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.GONE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setVisibility(View.GONE);
				} // bodyText != null
			} // trackInfoAlbum == null

			headerText = trackInfoView.findViewById(R.id.year_heading);
			headerChild = trackInfoView
					.findViewById(R.id.year_line);
			bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.VISIBLE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setText(trackInfoYear);
					bodyText.setVisibility(View.VISIBLE);
				} // bodyText != null
			} // trackInfoYear != null
			else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.GONE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setVisibility(View.GONE);
				} // bodyText != null
			} // trackInfoYear == null

			headerText = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			headerChild = trackInfoView
					.findViewById(R.id.shoutcast_line);
			bodyText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.VISIBLE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setText(trackInfoShoutcast);
					bodyText.setVisibility(View.VISIBLE);
				} // bodyText != null
			} // trackInfoShoutcast != null
			else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.GONE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setVisibility(View.GONE);
				} // bodyText != null
			} // trackInfoShoutcast == null

			headerText = trackInfoView
					.findViewById(R.id.description_heading);
			headerChild = trackInfoView
					.findViewById(R.id.description_line);
			bodyText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.VISIBLE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setText(trackInfoDescription);
					bodyText.setVisibility(View.VISIBLE);
					// Posted so the scroll runs after layout, when the description has its height.
					final ScrollView sv = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (sv != null) {
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} // bodyText != null
			} // trackInfoDescription != null
			else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				} // headerText != null
				if (headerChild != null) {
					headerChild.setVisibility(View.GONE);
				} // headerChild != null
				if (bodyText != null) {
					bodyText.setVisibility(View.GONE);
				} // bodyText != null
			} // trackInfoDescription == null
			break;
		case PODCAST_INFO_CONTEXT_DIALOG: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata only if hasNewHtml(uri) is true; otherwise
				// the dialog opens at once without stream data.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						StreamMetadataListener listener = new StreamMetadataListener(
								Radio93461.this,
								item);
						StreamMetadataTask metadataTask = new StreamMetadataTask(
								listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				AssetMetadataListener listener = new AssetMetadataListener(Radio93461.this, item);
				// Assets open at "folder/uri", or at the bare uri when the folder is null or
				// empty, e.g. "music" and "a.mp3" give "music/a.mp3". An IOException clears the
				// fetch and shows the dialog without tags.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String filename = item.uri;
						String folder = ( this.playlist != null ) ? this.playlist.folder : null;
						String path = folder != null
								&& !"".equals(folder)
								? folder + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new ErrorRunnable(this, item));
						}
						return;
					}
				}
				// Any other item has its tags read from its URI.
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}
			// No pending item, e.g. after a cancel, so the progress dialog is closed.
			if (handler != null) {
				handler.post(new ClearRunnable(this));
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending action code from 1 to 3, and pendingRingtoneType holds the
	 * list index. The pending pair is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingPermissionCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * Records the pending pair and asks the user to allow writing settings. OK opens the system
	 * screen for this package with request code 50, which onActivityResult handles; any other
	 * answer clears the pair.
	 */
	private void requestWriteSettingsPermission(final int code,
			final int type) {
		this.pendingPermissionCode = code;
		this.pendingRingtoneType = type;
		this.showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:"
									+ "com.pridetia.britishradio"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Once returned with writing allowed, the chain goes on to the storage permission step; if
		// it is still refused, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingPermissionCode != -1 &&
						this.pendingRingtoneType != -1) {
					requestRingtonePermission(this.pendingPermissionCode,
							this.pendingRingtoneType);
				}
			} else {
				this.pendingPermissionCode = -1;
				this.pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only expandable lists react: a status of EXPANDED expands again, and SAVED reloads with a
	 * one-day maximum age (86,400,000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93461_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read only while the info dialog shows; the other keys match what
	 * onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, progressShowing);
		outState.putBoolean(SHOW_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * The audio service is bound once, guarded by the two flags, while the cache service is bound
	 * on every start. Each receiver is registered once, thanks to its null check, and onStop
	 * undoes all of this.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93461.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio93461_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(this.cacheConnection);
		this.cacheBound = false;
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
		// The polling restarts through refreshPlaybackUi in onStart, and a paused blink in
		// onServiceConnected after the next bind.
		if (timeView != null) {
			timeView.removeCallbacks(positionUpdater);
		}
		if (progressBlinker != null && timeView != null) {
			progressBlinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
		// The cached views are cleared so that they are looked up again after a restart.
		titleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resid = R.string.ringtone;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	/**
	 * A toolbar color of -1 leaves the background unchanged; the control color goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The layout must contain the music_controls stub and the recycler view that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;

	/**
	 * Hands the manager an expander with the path and modes, plus the resource array ids and the
	 * file name. SAVE_AFTER_EXPANDING makes it save the result, which comes back as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93461.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio93461_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93461/radio_playlist_461289_504518_93461";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio93461_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio93461_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93461_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93461_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio93461_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93461_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
}
