/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop,
 * previous and next requests to a bound AudioService, and keeps the controls, title, time text and
 * seek bar in step with that service's broadcasts. The playlist comes either from a saved JSON
 * file or from resource arrays, both handled by Radio93265_PlaylistManager through startService.
 * PlaylistManagerReceiver turns the manager's result broadcasts into the playlist field, the
 * adapter contents and the service's playlist. onStart binds the playback and cache services and
 * registers three local receivers, and onStop undoes each of these, so the handlers only run
 * between the two. Context menu actions cover ringtone permissions, sharing, downloads, cache
 * entries and a track info dialog whose data a background task fills in.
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
 * Acts as the click listener for the play, pause and stop buttons, and as both listener interfaces
 * of AudioListAdapter; refreshPlaylistAdapter passes this activity to the adapter in those roles.
 */
public class Radio93265 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
		{
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Handles receiving broadcasts from playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch compares the action against the exact strings registered in onStart, so
			// an action not listed there never reaches this method.
			String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one. It is true when the service has no playlist
				// yet or already holds the same list, and only then is the new list pushed to the
				// service further down.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				// A freshly loaded list always starts with repeat OFF and the shuffle mode from
				// getPlaylistShuffleMode, which prefers the saved preference over the list being
				// replaced.
				Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffle = getPlaylistShuffleMode();

				// The manager hands the playlist over through a shared static slot; a null result
				// leaves the screen and the service untouched.
				Playlist newPlaylist = Radio93265_PlaylistManager.getSharedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// syncServicePlaylist may carry the service's current track and playback state
					// over to the new list. It runs first so that refreshPlaylistAdapter, which
					// can start a pending auto play, works on the updated list.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// Writing the loaded list back refreshes the JSON file; savePlaylistToFile
					// also publishes the list as the shared playlist before starting the SAVE
					// action.
					savePlaylistToFile();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackDisplay();

					// Resumes the paused-state blink of the time text when the service holds this
					// list and is in the Paused state.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays instead.
				// expandPlaylist starts the Action Bar refresh animation, which the EXPANDED
				// branch or an ERROR_EXPANDING status stops again.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as in the PLAYLIST_LOADED branch, except that nothing is saved
				// here: the expand request already asks the manager to save after expanding.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffle = getPlaylistShuffleMode();
				Playlist newPlaylist = Radio93265_PlaylistManager.getSharedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Called whether or not a playlist came back, so the spinner is turned off after
				// every finished expansion.
				stopRefreshAnimation();
			} else if ("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws IllegalArgumentException when the text names no
					// PlaylistStatus constant; only a missing extra is guarded against.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Failed to expand playlist, so turn off the progress spinner
							// in the Action Bar.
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
	 * Handles receiving broadcasts from the playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service's playlist is the same as this screen's,
			// so playback started from another list leaves these controls alone.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or names no PlaybackState,
				// so every STATE_CHANGED broadcast must carry a valid state name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);

				switch (newState) {
					// Preparing shows the pause button, stops any blink and rewinds the seek bar
					// and the time text to zero for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControlButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Stopped:
						// The service is stopped.
						resetProgressDisplay();
						updateControlButtons(false);
						stopBlinking();

						// The title is blanked only when it currently shows something other than
						// the no_track text, so that placeholder stays visible after a stop.
						if (statusText != null &&
								!statusText.equals(Radio93265.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// The service is playing audio.
						updatePlaybackDisplay();
						updateControlButtons(true);
						stopBlinking();
						break;

					case Paused:
						// The service is paused.
						updateControlButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Every state change, whatever the new state, ends by redrawing all rows of the
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

				// Empty or missing text becomes the no_track placeholder. Non-empty text is
				// replaced by an empty title when the service is stopped and the title already
				// shows something other than no_track, matching what the Stopped branch does.
				if (trackName == null || trackName.length() == 0) {
					trackName = Radio93265.this.getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(Radio93265.this.getString(R.string.no_track))) {
						trackName = "";
					}
				}

				setTrackTitle(trackName);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				// The error text replaces the title; a broadcast without a message leaves the
				// current title as it is.
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	/**
	 * Handles receiving broadcasts from the set ringtone service.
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
	/**
	 * Asynchronous task that updates the status of tracks
	 * cached by the caching service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute read every
		 * field they need through it.
		 */
		Radio93265 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Without a playlist or a bound cache service there is nothing to reconcile, so false
			// is returned and no redraw happens.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}

				return new Boolean(false);
			}

			int count;
			String uri;
			AudioItem item;
			CacheItem cacheItem;
			boolean refreshPlaylist = false;
			boolean isCurrent;
			boolean isCached;
			// Both cache settings are read once per run, so a change made while the loop runs
			// takes effect only on the next run.
			boolean cachingEnabled = CacheSettings.isCacheEnabled();
			boolean canDownloadNow = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				AudioItem currentItem = null;
				// isCurrent is only acted on together with isActivePlaylist, so entries of a list
				// the service isn't holding are never marked playing, streaming or paused.
				boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

				if (isActivePlaylist) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}

				count = activity.playlist.size();

				// isCancelled is checked before every item so that the cancel(true) in onStop ends
				// the walk early; onPostExecute then ignores the partial result.
				for (int ii = 0; ii < count && !isCancelled(); ++ii) {
					item = activity.playlist.getItem(ii);

					if (item != null) {
						uri = item.uri;
						isCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(uri)) {
							cacheItem = activity.audioCacheService.getItem(uri);

							// A flagged entry keeps its flag only while caching is enabled and its
							// file exists; with caching turned off, the flag of each flagged entry
							// in the list is cleared on the next run.
							if (cacheItem.cached) {
								isCached = cachingEnabled && activity.isCachedFileAvailable(uri);

								// Reset fixed items whose local file is gone.
								if (!isCached) {
									activity.audioCacheService.setItemFlag(uri, false);
									refreshPlaylist = true;
								}
							} else {
								// A DOWNLOADED entry without the flag is settled one way or the
								// other: flagged when its file is there, otherwise set back to
								// NONE. Either way the list is redrawn.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									isCached = cachingEnabled && activity.isCachedFileAvailable(uri);

									if (isCached) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									refreshPlaylist = true;
								}
							}

							CacheItem.CacheState status = cacheItem.state;

							// QUEUED entries start downloading only when auto download is on and
							// the item is downloadable and not a live stream. An entry still
							// marked PLAYING or STREAMING that isn't the service's current item of
							// the active list is set to STOPPED.
							if (canDownloadNow &&
									status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
								if (!isActivePlaylist || !isCurrent) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									refreshPlaylist = true;
								}
							}
						}

						// The service's current item takes its status from the live service state:
						// STREAMING or PLAYING while playing, PAUSED while paused, and unchanged
						// in any other state.
						if (isActivePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}

								refreshPlaylist = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								refreshPlaylist = true;
							}
						}
					}
				}
			} else {
				// With no playback service bound, only the flag and DOWNLOADED checks run; queued
				// downloads and play states are left as they are.
				count = activity.playlist.size();

				for (int ii = 0; ii < count && !isCancelled(); ++ii) {
					item = activity.playlist.getItem(ii);

					if (item != null) {
						uri = item.uri;

						if (activity.audioCacheService.hasItem(uri)) {
							cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.cached) {
								isCached = cachingEnabled && activity.isCachedFileAvailable(uri);

								// Reset fixed items whose local file is gone.
								if (!isCached) {
									activity.audioCacheService.setItemFlag(uri, false);
									refreshPlaylist = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									isCached = cachingEnabled && activity.isCachedFileAvailable(uri);

									if (isCached) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									refreshPlaylist = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(refreshPlaylist);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			// A cancelled task leaves the list untouched; otherwise the rows are redrawn only when
			// some entry changed.
			if (!isCancelled()) {
				Boolean refreshPlaylist = (Boolean)resultObject;

				if (refreshPlaylist && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Builds the share text for a track: the title, then album, artist and year in parentheses,
	 * joined by commas and skipping empty ones, then the URI for remote items. For title Song,
	 * artist Band, year 1999, no album and a remote URI u, the name is Song (Band, 1999) u.
	 * Without a title the URI alone is used, a null item gives an empty name, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String customName = item.title;
			String customArtist;
			String customAlbum;
			String customYear;

			if (customName != null && customName.length() > 0) {
				customAlbum = item.album;
				customArtist = item.artist;
				customYear = item.year;

				boolean hasAlbum = customAlbum != null && customAlbum.length() > 0;
				boolean hasArtist = customArtist != null && customArtist.length() > 0;
				boolean hasYear = customYear != null && customYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					customName += " (";
					if (hasAlbum) {
						customName += customAlbum;
						if (hasArtist) {
							customName += ", " + customArtist;
						}
						if (hasYear) {
							customName += ", " + customYear;
						}
					} else if (hasArtist) {
						customName += customArtist;
						if (hasYear) {
							customName += ", " + customYear;
						}
					} else if (hasYear) {
						customName += customYear;
					}

					customName += ")";
				}

				// customName is never empty at this point, so a space always separates it from the
				// URI.
				if (item.isRemote()) {
					if (customName.length() > 0) {
						customName += " ";
					}

					customName += item.uri;
				}

				trackName = customName;
			} else {
				customName = item.uri;

				if (customName != null && customName.length() > 0) {
					trackName = item.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, trackName);
		return text;
	}
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;

		// Before API 23 there is no runtime write-settings grant to check, so writing is treated
		// as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}
	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other value
	 * throws, so callers pass only the alarm, notification and ringtone constants.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}
	/**
	 * The playlist is placed in the manager's shared slot before the service is started, because
	 * the SAVE intent itself carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent;

		intent = new Intent("com.pridetia.britishradio.Radio93265.PlaylistManager.action.SAVE",
				null,
				this,
				Radio93265_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93265_playlist.json");
		Radio93265_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Asks the manager to load the saved JSON list if it is younger than maxFileAgeMillisecs;
	 * PlaylistManagerReceiver handles the answer in its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * branches. onCreate passes 0 while track info is shown or being fetched.
	 */
	private void loadPlaylistFile(long maxFileAgeMillisecs) {
		Intent intent;

		intent = new Intent("com.pridetia.britishradio.Radio93265.PlaylistManager.action.LOAD",
				null,
				this,
				Radio93265_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93265_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillisecs);
		startService(intent);
	}
	/**
	 * Builds a playlist from the asset path with the current shuffle mode and repeat OFF, shares
	 * it with the manager, and then starts the EXPAND action with the four track resource arrays
	 * so the manager can fill the list in and save it afterwards.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.pridetia.britishradio.Radio93265.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio93265_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93265/radio_playlist_461289_504518_93265";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Playlist newPlaylist = expander.build();

		Radio93265_PlaylistManager.setSharedPlaylist(newPlaylist);

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93265_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93265_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93265_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93265_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93265_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner keeps running until the EXPANDED broadcast or an ERROR_EXPANDING status
		// arrives in PlaylistManagerReceiver.
		startRefreshAnimation();
	}
	/**
	 * True only when the service is bound and its playlist is the same as this screen's; most
	 * broadcast handling and the previous, next, pause and stop actions depend on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());

		return playing;
	}

	/**
	 * Attaches the playlist to the list and starts a pending auto play.
	 */
	private void refreshPlaylistAdapter() {
		// Nothing happens before onCreate has found the list view.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its click and context menu listener;
		// later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93265));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position that savePlaybackState stores under listIndex in this
		// activity's own preferences.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Pending auto play runs only once both a playlist and the service are available;
		// otherwise the flags stay set for onServiceConnected. An explicit autoPlayTrack wins over
		// the generic play of track 0. Example: autoPlayTrack 2 with the service stopped plays
		// track 2; with the service playing another list nothing plays, but the request is still
		// cleared.
		if (playlist != null && audioService != null) {
			boolean isPlayingThisPlaylist = false;

			if (autoPlayTrack >= 0) {
				isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && 
						!isPlayingThisPlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && 
						!isPlayingThisPlaylist) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method returns here and leaves autoPlayPending as it
				// was.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	private static final int TRACK_INFO_WAIT_DIALOG = 3;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, which is why most
	 * uses check it for null.
	 */
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set when the cache service connects; CacheSyncTask and the download and delete actions call
	 * it directly when present and fall back to intents otherwise.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Checks if the parent of this activity is available.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private static boolean defaultEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	private MenuItem refreshMenuItem;

	private Playlist playlist;

	private TextView timeCurrentView;
	private TextView trackTitleView;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private CacheSession cacheStateTracker;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
	 * starts the animation then. Saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested keeps onStart from
	 * binding a second time; onStop resets both when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound = false;
	private boolean retainingInstance;

	/**
	 * These flags decide which entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;

	/**
	 * Filled in onCreate from ThemeColors.getAccentColor and later passed to
	 * ThemeColors.getColorName for the fallback share text.
	 */
	int defaultTitleId = -1;

	/**
	 * Last text passed to setTrackTitle; saved with the instance state and compared against the
	 * no_track string when playback stops or new now-playing text arrives.
	 */
	private String statusText;

	/**
	 * Track info dialog contents, filled by setTrackInfo or the track info listener and shown by
	 * onPrepareDialog; each of them survives recreation through the saved bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Pending ringtone request: the menu group (1 ringtone, 2 notification, 3 alarm) and the track
	 * index, kept across the permission dialogs and results; -1 means none is pending.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;

	private int activeTextColor = -536870913;
	private int controlsBackgroundColor;
	private int secondaryTextColor = -536870913;

	/**
	 * Created with the activity, so posted runnables run on that thread; the background task
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Saved with the instance state; compared against shoutcast URLs
	 * before fetching track information.
	 */
	volatile String lastBadHtmlUrl;

	/**
	 * The running track info fetch, cancelled when the wait dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Track whose info is being fetched; saved with the instance state so a recreated activity
	 * knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;

	private int displayRotation = -1;
	/**
	 * Track index to play once the playlist and service are ready, taken from the AutoPlayTrack
	 * extra on a fresh launch; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is taken from the binder's serviceRef, so the binder handed over here
			// must be a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackDisplay();

			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists: a non-empty service list that is the same as this one
			// replaces the local instance, so both sides share one object, while a missing or
			// empty service list is replaced by the local one. A different non-empty service list
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// recyclerView is set in onCreate, before onStart binds, so it is
						// available by the time the service connects.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A pending explicit track plays first and also clears the generic auto-play, so
				// only one playTrack runs. Either one only starts if the service is stopped, or
				// paused on a different playlist.
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist);

				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// As with the playback connection, the binder must be a ServiceBinder; the cache
			// service is given its data file names right after it connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93265_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStateTracker = null;
		}
	};

	/**
	 * Blinks the current time view's text while the player is paused.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					// Each tick flips the view between visible and invisible; stopBlinking
					// finishes by making it visible, so the time doesn't stay hidden after a pause
					// ends.
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
						blinkVisible = !blinkVisible;
					}
				}
			});
	/**
	 * Handles periodically updating the seek bar and current time.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service is playing, so the loop ends by
			// itself after a pause or stop and updatePlaybackDisplay starts it again. A position
			// of -1 shows 0:00.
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
	 * Evaluates to radio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		String title;

		title = getString(R.string.Radio93265_activity_title);
		return title;
	}
	/**
	 * Saves the list position and the playlist state.
	 */
	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when none is, together with the playlist's
		// state name and current index; commit writes synchronously, so the values are stored
		// before the method returns.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * Starts the service that sets a track as ringtone, notification or alarm sound.
	 */
	private void setRingtoneFromTrack(int index, int type) {
		// Check to see if external storage is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}

		// After the storage check, the item must exist, must not be a live stream and, for a
		// ringtone, the device must have telephony; the first check that fails shows its toast and
		// ends the request.
		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {
				// Live streams can't be used as sounds.
				if (item.type.isLiveStream()) {
					String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The service receives the item, the playlist folder and the RingtoneManager type;
				// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets the current index first, then starts playback only when the adapter has an item at that
	 * position and the service reference exists; the PLAY intent carries the index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackDisplay look it up again and
			// write the service's now-playing text, which it does only while that view is null.
			trackTitleView = null;

			// If the service isn't connected, the same intent is used to bind, and
			// onServiceConnected then refreshes the display instead of this method.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackDisplay();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, as set by
		// onCreateContextMenu; an id of -1 goes straight to the superclass.
		int position = item.getItemId();

		if (position != -1) {
			int groupId = item.getGroupId();

			if (groupId != 6) {
				Intent intent = null;

				switch (groupId) {
					// Groups 1 to 3 need write-settings access first and storage permission
					// second; requestWriteSettingsPermission continues through onActivityResult,
					// which calls requestRingtonePermission once access is granted.
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSystemSettings()) {
								requestRingtonePermission(1, position);
								return true;
							}

							requestWriteSettingsPermission(1, position);
							return true;
						}

						break;

					case 2:
						if (notificationEnabled) {
							if (canWriteSystemSettings()) {
								requestRingtonePermission(2, position);
								return true;
							}

							requestWriteSettingsPermission(2, position);
							return true;
						}

						break;

					case 3:
						if (alarmEnabled) {
							if (canWriteSystemSettings()) {
								requestRingtonePermission(3, position);
								return true;
							}

							requestWriteSettingsPermission(3, position);
							return true;
						}

						break;

					// Share uses getListeningText for the chosen track, falling back to
					// listening_to with a name from ThemeColors when that text is empty. A missing
					// playlist or item shows a toast and falls through to the final return true.
					case 4:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem playlistItem = playlist.getItem(position);

								if (playlistItem != null) {
									String listItem = getListeningText(playlistItem);
									String text = listItem.length() == 0
											? getString(R.string.listening_to, ThemeColors.getColorName(this, defaultTitleId))
											: listItem;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}

						break;

					// Downloads the track and hands the cache a PendingIntent wrapping a PLAY
					// intent with the track index, the playlist id and a second PendingIntent that
					// reloads the saved playlist file. With the cache service bound it is called
					// directly; otherwise a DOWNLOAD intent carries the same PendingIntent with
					// AUTOPLAY set.
					case 11:
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(position);

							if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String title = playlistItem.title;

								Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

								if (currentPlaylist != null) {
									playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio93265_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
								}

								Intent loadIntent = Radio93265_PlaylistManager.createLoadIntent(this,
										"Radio93265_playlist.json");
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
									} else {
										Intent uiIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
										uiIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", playlistItem.uri);
										uiIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
										uiIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(uiIntent);
									}

									getAnalyticsEvent();
									getActivityTitleForAnalytics();
									return true;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}

						break;

					// Download only: the same checks as group 11, without any play intent.
					case 12:
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(position);

							if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(playlistItem.uri);
									return true;
								}

								Intent uiIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								uiIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", playlistItem.uri);
								uiIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(uiIntent);
								return true;
							}
						}

						break;

					// Cancelling needs the bound cache service; without it the group falls through
					// and nothing happens.
					case 13:
						if (playlist != null && audioCacheService != null) {
							AudioItem playlistItem = playlist.getItem(position);

							if (playlistItem != null) {
								audioCacheService.cancelDownload(playlistItem.uri);
								return true;
							}
						}

						break;

					case 14:
					case 15:
						playTrack(position);

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;

					// Pause and stop act only on the track the service is currently playing from
					// this list.
					case 16:
						if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);

							return true;
						}

						break;

					case 17:
						if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);

							return true;
						}

						break;

					// Resets the stored progress of the track to 0, stopping playback first when
					// it is the current track of this list; the rows are redrawn when anything
					// changed.
					case 18:
						if (audioService != null && playlist != null) {
							boolean refreshPlaylist = false;

							if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();

								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUrl(position), 0);
								}

								refreshPlaylist = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUrl(position), 0);
									refreshPlaylist = true;
								}
							}

							if (refreshPlaylist) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}

						break;

					// Deletes the cached file directly when the cache service is bound, otherwise
					// through a DELETE intent.
					case 19:
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(position);

							if (playlistItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(playlistItem.uri);
									return true;
								}

								Intent uiIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								uiIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", playlistItem.uri);
								startService(uiIntent);
								return true;
							}
						}

						break;

					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);

				if (playlistItem != null) {
					playlistItem.type.isLiveStream();
					trackInfoItem = playlistItem;
					showDialog(TRACK_INFO_WAIT_DIALOG);
				}
			}

			// Every group handled by the switch reports the item as handled, even when its checks
			// failed and nothing was done.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Gets a preference file for storing the application state in.
	 */
	private SharedPreferences getAppPreferences() {
		// Holds PLAYLIST_MODE and REPEAT_MODE in a named file, unlike getPreferences, which
		// savePlaybackState uses for the list position.
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Handles request to set a track as ringtone, notification or alarm sound.
	 */
	private void requestRingtonePermission(int requestType, int position) {
		// The pending request is stored first so the dialog callbacks and
		// onRequestPermissionsResult know which track and type to use; the request type also
		// serves as the permission request code. With storage permission already granted the sound
		// is set at once and the pending request cleared.
		permissionRequestType = requestType;
		permissionRequestTrack = position;

		// Any result other than 0, PackageManager.PERMISSION_GRANTED, means storage access is
		// missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system asks for a rationale, the permission request is only sent after the
			// user confirms the dialog; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showMessageDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio93265.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											permissionRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestType = -1;
									permissionRequestTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					requestType);
			return;
		}

		switch (requestType) {
		case 1:
			setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}
	/**
	 * Asks the user to allow writing system settings.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		// Opens the system settings screen for this package with request code
		// PERMISSIONS_REQUEST_WRITE_SETTINGS, and onActivityResult continues from there with the
		// stored request.
		permissionRequestType = requestType;
		permissionRequestTrack = position;

		showMessageDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.britishradio"));
							startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}
	/**
	 * Handles displaying a short toast message.
	 */
	private void showToast(String message) {
		// One Toast is reused, so each new message replaces the text of the same toast.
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
	 * Handles displaying a message.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		android.support.v7.app.AlertDialog.Builder menuBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		menuBuilder.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	/**
	 * Colors the playback controls with the toolbar text color.
	 */
	private void applyToolbarColor(int color) {
		// A color of -1 means take it from the toolbar theme; if that theme can't be resolved,
		// activeTextColor keeps its previous value. The secondary color falls back to the active
		// one when no theme is found.
		int theme;

		if (color == -1) {
			theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
				activeTextColor = color;
			}
		} else {
			activeTextColor = color;
		}

		secondaryTextColor = activeTextColor;

		theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (theme != 0) {
			secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme), activeTextColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);

		if (icon != null) {
			icon.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);

		if (icon != null) {
			icon.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView)findViewById(R.id.track_title);

		if (view != null) {
			view.setTextColor(activeTextColor);
		}

		view = (TextView)findViewById(R.id.time_current);

		if (view != null) {
			view.setTextColor(activeTextColor);
		}

		icon = (ImageView)findViewById(R.id.stop);

		if (icon != null) {
			icon.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Called from the metadata task's callback, so the dialog work is posted to the handler; the
	 * task and item are cleared first so a later wait dialog starts a fresh fetch.
	 */
	private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_WAIT_DIALOG);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewShoutcastUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the local and the service playlists and stores the mode under PLAYLIST_MODE, which
	 * getPlaylistShuffleMode reads first; a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat, except that the service is updated through setRepeatMode and the
	 * mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the track information shown by the track info dialog.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		String shoutcastText;

		// ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
		// metadata. With metadata, item title Station and song Song give Station, a blank line,
		// then Song, and the stream text lists online state, listeners, peak, maximum and bitrate
		// on separate lines.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}

		trackShoutcast = shoutcastText;
		// Artist, album and year are cleared, so onPrepareDialog hides their sections for this
		// kind of item.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	private void updateControlButtons(boolean playing) {
		// The pause button replaces play only while playing and while this screen's list is the
		// service's list.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				// Play is already hidden in this case, so nothing is left to do.
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only for a non-empty name whose path from the cache service exists on disk; always
		// false while the cache service isn't bound.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewShoutcastUrl(String url) {
		// False for null and for the URL last recorded as returning bad HTML, so that stream is
		// not queried for metadata again.
		return url != null && !url.equals(lastBadHtmlUrl);
	}

	/**
	 * Hands a new playlist to the playback service, keeping the current track
	 * when the playlist holds the same items.
	 */
	private void syncServicePlaylist(Playlist newValue) {
		if (audioService != null && newValue != null) {
			Playlist oldValue = audioService.getPlaylist();

			if (oldValue != null) {
				Playlist.prepare();

				// When the service's list already matches this screen's list, the index search is
				// skipped. Otherwise the hand-over only goes ahead if the old and new lists are
				// the same, and if the old index is -1 or no longer points at the service's
				// current item, that item is looked up in the new list by identity, then by URI.
				// Example: the service plays an item sitting at index 5 of the new list, so index
				// 5 becomes current.
				if (!oldValue.matches(playlist)) {
					if (!oldValue.isSameAs(newValue)) {
						return;
					}

					int currentIndex = oldValue.getCurrentIndex();

					if (currentIndex == -1 ||
							!AudioItem.areSame(oldValue.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newValue.indexOf(currentItem);

							if (currentIndex == -1) {
								currentIndex = newValue.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newValue.isValidIndex(currentIndex)) {
						newValue.setCurrentIndex(currentIndex);
					}
				}

				// The new list inherits the service's playback state, which savePlaybackState
				// later stores.
				newValue.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newValue);
			audioService.playerType = 3;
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

	private void setTrackTitle(String text) {
		// Recorded even when no title view exists, so the status survives in the saved instance
		// state.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// Taken from the saved mode, then the playlist, then the service, with SEQUENTIAL as the default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (savedMode != null) {
			// valueOf throws IllegalArgumentException if the saved name matches no ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void stopBlinking() {
		// Both the blinker stop and the visibility reset are skipped until the time view has been
		// found.
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none, which
		// leaves out the ringtone menu entry and blocks ringtone requests.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// The menu isn't ready yet, so start the animation once it is.
			pending = true;
		}

		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		// Clearing the flag stops onCreateOptionsMenu from starting the animation again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private void updatePlaybackDisplay() {
		// Only acts while the service holds this screen's list. The title is written only when the
		// cached view is null, which playTrack and onStop arrange, and any queued updater is
		// removed before reposting so at most one is pending on the time view.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updateControlButtons(audioService.isPlaying());
		}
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, a granted write permission resumes the stored
		// request through requestRingtonePermission; a refusal clears it.
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					requestRingtonePermission(permissionRequestType, permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this list to the service and asks for the playlist's current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local cursor moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}

				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getPlaylistShuffleMode.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Steps on from the playlist's current mode, starting from OFF when there is none.
				Playlist.RepeatMode repeatMode = playlist != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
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
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93265_activity_title);

		// The controls layout is inflated into the stub before the play, pause and stop buttons
		// are looked up.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// recyclerView must exist in the layout; later methods such as playTrack and the receivers
		// use it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = ThemeColors.getAccentColor(this);
		}

		boolean fetchingTrackInfo;

		// Restoring from a bundle brings back the track info state, the status text and the menu
		// flags; fetchingTrackInfo is also set when a fetch was still in progress.
		if (bundle != null) {
			fetchingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = fetchingTrackInfo;
			lastBadHtmlUrl = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				fetchingTrackInfo = true;
			}

			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			fetchingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;

		if (intent != null) {
			// Auto play applies only to a fresh launch: a recreated activity ignores the extra,
			// and a launch from the notification gets no generic auto play of track 0.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		autoPlayPending = bundle == null && !fromNotification;

		// When the manager isn't already loading, an expandable list is loaded from its saved
		// file, and a failed load then leads to expansion through PLAYLIST_NOT_LOADED, while a
		// fixed list is built at once from the resource arrays. While a load runs, the flags are
		// recomputed on a fresh start and the spinner is shown if an expansion is under way.
		if (!Radio93265_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93265_track_types,
					R.array.Radio93265_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Reuse a saved playlist for up to a day unless track info is being shown.
				loadPlaylistFile(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93265/radio_playlist_461289_504518_93265";

				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio93265_track_files,
						R.array.Radio93265_track_titles,
						R.array.Radio93265_track_descriptions,
						R.array.Radio93265_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93265_track_types,
						R.array.Radio93265_track_files);
			}

			if (Radio93265_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarColor take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case TRACK_INFO_WAIT_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running fetch and clears the pending
				// item.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_WAIT_DIALOG);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable lists; a spinner requested before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt from the resources.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}

				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}

				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}

				handled = false;
				break;

			case R.id.share: {
				// Share text prefers the service's now-playing text plus the URI of a remote
				// current item, then the local current track through getListeningText, and finally
				// the fallback text with a name from ThemeColors.
				String text = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? getString(R.string.listening_to, ThemeColors.getColorName(this, defaultTitleId))
						: text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false for both shuffle items, so the superclass also receives
				// them.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here also stores the list position that refreshPlaylistAdapter restores.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each section (artist, album, year, stream info, description) is shown only when its
			// text is non-empty and hidden otherwise, so values from a previously shown track
			// don't linger.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

						// Returns early after scheduling the scroll restore, so the saved scroll
						// offset is applied only when a description is shown.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_WAIT_DIALOG) {
			final AudioItem infoItem = this.trackInfoItem;

			if (infoItem != null) {
				// Live streams fetch stream metadata unless this URL last gave bad HTML, in which
				// case the info dialog opens with empty metadata at once.
				if (infoItem.type.isLiveStream()) {
					if (isNewShoutcastUrl(infoItem.uri)) {
						this.trackInfoItem = infoItem;

						StreamMetadataTask shoutcastTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastInfo metadata, String badHtml) {
								if (badHtml != null) {
									lastBadHtmlUrl = badHtml;
								}
								showShoutcastInfo(infoItem, metadata);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{infoItem.uri});
						return;
					}

					showShoutcastInfo(infoItem, ShoutcastInfo.empty());
					return;
				}

				this.trackInfoItem = infoItem;

				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(AudioItem details) {
						// No tags read: the item's own fields are shown.
						final AudioItem tags = (details != null) ? details : infoItem;
						final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(TRACK_INFO_WAIT_DIALOG);
								trackInfoTask = null;
								trackInfoItem = null;
								trackTitle = title != null && title.length() > 0 ? title : infoItem.title;
								trackAlbum = album;
								trackArtist = artist;
								trackYear = year;
								trackShoutcast = "";
								trackDescription = infoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG);
							}
						});
					}
				};

				// Asset tracks are read from the app's assets under the playlist folder, so folder
				// radio and file a.mp3 give radio/a.mp3; if the file can't be opened, the item's
				// own fields are shown instead.
				if (infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;

					try {
						String fileName = infoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(TRACK_INFO_WAIT_DIALOG);
									setTrackInfo(infoItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}

						return;
					}
				}

				// Any other item is read by its URI through StreamInfoTask.
				StreamInfoTask urlTask = new StreamInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{infoItem.uri});
				return;
			}

			// Without an item there is nothing to fetch, so the wait dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(TRACK_INFO_WAIT_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the types requestRingtonePermission used, and 0 in grantResults
		// means granted; the pending request is cleared whatever the result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneFromTrack(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneFromTrack(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setRingtoneFromTrack(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an expanded list is expanded again, and
		// a saved one is reloaded if its file is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio93265_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Keys mirror those read back in onCreate; the scroll offset is taken from the live view
		// only while the info dialog is showing.
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtmlUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound at most once per start; BIND_AUTO_CREATE creates it if it
		// isn't running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters and clears
		// them, so the next start registers fresh ones.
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
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93265.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackDisplay();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio93265_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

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

		// Stop the progress updates and the paused blink; onServiceConnected starts them again once
		// onStart binds.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the controls keep their current background.
		if (swatchColor != -1) {
			controlsBackgroundColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
