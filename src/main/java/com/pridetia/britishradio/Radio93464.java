/*
 * Lists the tracks of one radio playlist, plays them through a bound AudioService, and offers
 * per-track actions: setting a ringtone, notification or alarm sound, sharing, showing track info,
 * and managing cached downloads. When the track resources are expandable, the playlist comes from
 * Radio93464_PlaylistManager through LOAD, EXPAND and SAVE service intents, and the results return
 * as local broadcasts to PlaylistManagerReceiver; otherwise it is built in place. onStart binds
 * the audio and cache services and registers three receivers, and onStop saves the list, unbinds
 * and unregisters, so the two must stay paired. Playback commands go out as service intents built
 * from the service's action strings. State comes back through AudioServiceReceiver, which ignores
 * every broadcast unless the service holds this playlist. A launch-time auto-play waits until both
 * the playlist and the bound service exist, whichever of onServiceConnected or
 * refreshPlaylistAdapter sees that first.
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
import android.support.annotation.NonNull;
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
 * Shows the list of items of this radio page and plays the selected ones using
 * {@link AudioService}.
 */
public class Radio93464 extends AndromoActivity implements View.OnClickListener,
                                                                  AudioListAdapter.ItemClickListener,
                                                                  AudioListAdapter.ContextMenuListener {

	/**
	 * The manager loads the playlist from this file and saves it there. The same name goes into
	 * the LOAD, EXPAND and SAVE intents and into the load intent attached to cache downloads, so
	 * all of them refer to one stored list.
	 */
	private static final String PLAYLIST_FILENAME = "Radio93464_playlist.json";

	/**
	 * These are dialog ids for the showDialog mechanism. DIALOG_LOAD_TASK shows a spinner while
	 * onPrepareDialog fetches the track info, and DIALOG_TRACK_INFO then shows the result held in
	 * the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOAD_TASK = 3;
	/**
	 * Set by showTrackInfo and cleared when the info dialog is dismissed or cancelled. It is saved
	 * across recreation, and while it is set onCreate requests the playlist with a maximum age of
	 * 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * These fields hold the contents of the track-info dialog. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState stores them so the
	 * dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the track whose info is being fetched. It is set before DIALOG_LOAD_TASK is shown and
	 * cleared when showTrackInfo runs, when the spinner is cancelled while a task exists, or when
	 * an asset cannot be opened. It is also parcelled into the saved state.
	 */
	AudioItem pendingItem;
	/**
	 * Keeps the running info fetch so that cancelling the spinner or destroying the activity can
	 * call cancel(true) on it.
	 */
	TrackInfoTask loadTask;
	/**
	 * Written from the stream-metadata callback and read in onPrepareDialog. When a stream's uri
	 * equals this value, the metadata request is skipped and the dialog shows the title only. It
	 * survives recreation under the LastBad7Html key.
	 */
	volatile String lastFailedUrl;
	int trackInfoScrollY;
	/**
	 * A single checker shared by all instances; isParentReachable asks it with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker helper =
			new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	private View trackInfoView;
	private String statusText;
	private Playlist playlist;
	/**
	 * -1 means the accent colour has not been resolved yet, and onCreate then reads it from the
	 * theme. The share fallback text turns it into a colour name through ThemeColors.getColorName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSession pendingPlaylistCallback;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This colour tints the play, pause and stop icons and the title and time texts.
	 * applyToolbarColors replaces it from the toolbar swatch or from the toolbar theme;
	 * toolbarDarkColor is derived from it in the same method.
	 */
	private int toolbarDefaultColor = -536870913;
	private int toolbarDarkColor = -536870913;
	/**
	 * When true, the list is loaded and expanded through the playlist manager rather than built
	 * directly. It is saved in onStop and refreshed in onRestart, and it is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It asks for the first
	 * track to play once the playlist and the service are both ready, and it is cleared after that
	 * first attempt.
	 */
	private boolean autoPlayOnStart;
	// Ringtone permission request in progress
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this is the stored request waiting for a permission answer:
	 * code 1, 2 or 3 for ringtone, notification or alarm, and the track index. -1 in both means
	 * nothing is pending, and every dialog, activity-result and permission-result path resets
	 * both.
	 */
	private int pendingTrackIndex = -1;
	// Playback support
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBinding is set when a bind is issued and cleared only in onStop, which keeps onStart
	 * from binding twice. serviceBound turns true only in onServiceConnected, and turns false on
	 * disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Looked up only when a Stopped state arrives and dropped again in onStop. While it is null,
	 * progress updates go to the time text alone.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Cached title view. It is set back to null after a track is started and in onStop, so the
	 * next refreshPlaybackUi rewrites the now-playing text through setTrackTitle.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	// Ringtone Support
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * These flags gate the ringtone, notification and alarm entries twice: when the context menu
	 * is built and again when an entry is handled in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	// Options menu
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the options menu existed, so that
	 * onCreateOptionsMenu can start the spinner once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	// Share
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	// Audio cache support
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean retainingInstance;
	/**
	 * The track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is read
	 * only when there is no saved state, and it is reset to -1 after the first attempt whether or
	 * not playback was started.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;
	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible for
	 * as long as the blinker runs.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity. The info dialog is opened and the spinner is removed
	 * through runnables posted to it, not by direct calls inside callbacks or onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * On connect, this takes the AudioService from the binder's serviceRef, syncs the UI,
	 * reconciles the service's playlist with this one, and finally runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className,
		                                               IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			// If the service is paused on this list, the time text starts blinking again; onStop
			// had stopped the blinker.
			if (audioService != null && isPlayingThisPlaylist()) {
				// Check for a paused state
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Check for playlist
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives this list outright with
				// auto-play turned off.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// See if a swap is necessary
					if (playlist.isSameAs(currentPlaylist)) {
						// When both describe the same list, the activity adopts the service's
						// instance and gives it to the adapter, so the rows and the service read
						// one current index and playback state. A service holding a different list
						// keeps it here.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update the adapter
						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// A pending auto-play waits until the service is bound, because playTrack does
				// nothing while audioService is null. Both flags are cleared so the play happens
				// only once per launch. As in the list refresh, a stopped service, or one paused
				// on another list, is the only one that is started.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped OR (paused AND on another
				// list).
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					// Play the first track
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared. audioService keeps its last reference until onDestroy
		// sets it to null.
		@Override public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Bound in onStart and unbound in onStop. On connect, it selects the shared audio_cache.dat
	 * file and then calls mergeAndDelete with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className,
		                                               IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93464_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingPlaylistCallback = null;
		}
	};
	/**
	 * Each tick of the runnable toggles the time text. The blinker starts when this list is
	 * paused. It stops, with the text forced visible, on Playing, Preparing, Stopped and in
	 * onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Shows the service position once a second. A position of -1 shows 0:00. The runnable reposts
	 * itself only while isPlaying holds, so polling ends by itself after pause or stop. Without a
	 * seek bar it posts on currentTimeView instead.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override public final void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int position = audioService.getPosition();
							if (position != -1) {
								seekBar.setProgress(position);
								setTimeText(TimeFormatter.format(position));
							}
							else {
								seekBar.setProgress(position);
								setTimeText("0:00");
							}

							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressUpdater, 1000);
							}
						}
						else {
							int position = audioService.getPosition();
							if (position != -1) {
								setTimeText(TimeFormatter.format(position));
							}
							else {
								setTimeText("0:00");
							}

							if (audioService.isPlaying()) {
								currentTimeView.postDelayed(progressUpdater, 1000);
							}
						}
					}
				}
			};

	/**
	 * Builds share text: the title first, then artist, album and year in parentheses joined by ",
	 * ", then the uri for remote tracks. With no title it uses the uri alone. Example: title T,
	 * artist X and album Y give "T (X, Y)", wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		// If there is a title field, use it
		String message = "";
		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				message = track.title;

				// See if we add in artist, album, or year
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Each part is added only when it is non-empty. The first part present opens the
				// parentheses and later parts get a ", " prefix. For instance, only album Y gives
				// " (Y)".
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasYear) {
						message += year;
					}
					message += ")";
				}

				// Add in the file/URL
				if (track.isRemote()) {
					// The title is non-empty in this branch, so a space always separates it from
					// the uri.
					if (message.length() > 0) {
						message += " ";
					}
					message += track.uri;
				}
			}
			else if (track.uri != null && track.uri.length() > 0) {
				// Unknown, use the file/URL
				message = track.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Stores the request first, so that answers arriving later can find it. Without
	 * external-storage write permission, it shows an explanation dialog if the platform asks for
	 * one, or requests the permission directly. With the permission already granted, it starts
	 * setting the sound at once and clears the stored pair. Codes 1, 2 and 3 map to
	 * RingtoneManager ringtone, notification and alarm.
	 */
	private void setSoundFromPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check for the external storage permission
		if (ContextCompat.checkSelfPermission(this,
		                                      Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Check if we need to show the rationale for this request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request reuses the stored code, so
								// onRequestPermissionsResult receives the same 1, 2 or 3 and reads
								// the track from pendingTrackIndex.
								ActivityCompat.requestPermissions(
										Radio93464.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRequestCode);
								break;

							// Cancel, or any other button, drops the stored pair so that later
							// handlers see nothing pending.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Clear out for the next time
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener ocl =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Clear out for the next time
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  listener, ocl);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Any code other than 1, 2 or 3 does nothing, but still clears the stored pair.
			switch (requestCode) {
				case 1: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					break;
				}
			}

			// Clear out for the next time
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis as the
	 * MAX_AGE_MILLISECS extra. Callers pass 0, or 24*60*60*1000 = 86,400,000 ms. The result
	 * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93464.PlaylistManager.action.LOAD",
		                           null, this, Radio93464_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the loading state at once. A runnable posted to the handler then removes the spinner,
	 * fills the trackInfo fields and opens DIALOG_TRACK_INFO, whose views onPrepareDialog fills
	 * from those fields.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackResult, final AudioItem tags) {
		loadTask = null;
		pendingItem = null;
		// Show info
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_LOAD_TASK);

					String info = "";
					// Without metadata the title is the item's own. With metadata, a non-empty
					// song title follows after a blank line: item "R" and song "S" give "R",
					// newline, newline, "S".
					if (trackResult == null || trackResult == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						String newline = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline
									+ trackResult.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Build the info
						String separator = newline;
						// A status of 0 counts as offline and any other value as online. The five
						// lines are status, current and unique listeners, peak, maximum and
						// bitrate. They are joined by the system line separator, with none after
						// the bitrate.
						info = getString(trackResult.status != 0 ?
						                 R.string.metadata_status_online : R.string
								                                                   .metadata_status_offline)
								+ separator;

						info += getString(R.string.metadata_current_listeners,
						                  trackResult.currentListeners, trackResult.uniqueListeners)
								+ separator;

						info += getString(R.string.metadata_peak_listeners,
						                  trackResult.peakListeners)
								+ separator;
						info += getString(R.string.metadata_max_listeners,
						                  trackResult.maxListeners)
								+ separator;
						info += getString(R.string.metadata_bitrate, trackResult
								.bitrate);
					}
					trackInfoShoutcast = info;
					// File tags supply artist, album and year. Streams pass null tags, which makes
					// these three fields empty strings.
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = item.description;
					// The scroll is reset so a new dialog opens at the top. onSaveInstanceState
					// later replaces it with the live position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastFailed(item.uri);
				}
			});
		}
	}

	/**
	 * The mode goes onto this list and onto the service's list, which may be separate objects. Its
	 * name is stored under PLAYLIST_MODE, where getPlaylistMode finds it first. A toast appears
	 * only for a non-empty message; menu items pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		// Persist it
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Follows the shuffle pattern, except that the service gets the mode through setRepeatMode and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Let the service update
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Persist it
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog without a button goes to ocl instead.
	 */
	private void showConfirmDialog(@NonNull String message,
	                               @NonNull DialogInterface.OnClickListener listener,
	                               @NonNull DialogInterface.OnCancelListener ocl) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
		                                         .setPositiveButton(android.R.string.ok, listener)
		                                         .setNegativeButton(android.R.string.cancel, listener)
		                                         .setOnCancelListener(ocl)
		                                         .create();
		dialog.show();
	}

	/**
	 * Play and pause are swapped. Pause shows only when updatePlayButton is true and the service
	 * holds this list; otherwise play shows. Each button is looked up lazily and skipped if the
	 * layout lacks it.
	 */
	private void updatePlayPauseButtons(boolean updatePlayButton) {
		// Check if this is our audio
		boolean isPlayingThisPlaylist = updatePlayButton && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThisPlaylist) {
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
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when url is non-null and differs from lastFailedUrl. A null url therefore counts as
	 * failed, and onPrepareDialog then shows the info without a metadata request.
	 */
	private boolean isDifferentFromLastFailed(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Used when writing system settings is not allowed. It stores the pending request, and on OK
	 * opens the system write-settings screen for this package with request code 50.
	 * onActivityResult picks the stored request up again when the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Request code 50 is the value onActivityResult matches on.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						// Clear out for the next time
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener ocl =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Clear out for the next time
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, ocl);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected
	 * when the service is playing the same list.
	 */
	private void savedListRefresh(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list does not match the old one and is not the same as the new
				// one, it belongs elsewhere and the method returns without handing anything over.
				// If it matches the old list, the index mapping below is skipped.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is kept only if it points at the item the service is
					// actually on. Otherwise the current item is searched in the new list, first
					// with indexOf and then by uri. Example: index 2 holds a different item, and
					// the current item U sits at 4 in the new list, so the index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
					                                      audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no list at all; the new list is then handed over
			// without any index mapping.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is created lazily and reused. Each message replaces its text before
	 * show(), and empty or null messages are ignored.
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
	 * -1 means no colour was supplied. The toolbar theme's primary colour is then used if the
	 * theme attribute resolves; otherwise the previous toolbarDefaultColor stays. Either way, that
	 * default tints play, pause and stop and colours the title and time texts.
	 */
	private void applyToolbarColors(int defaultColor) {
		if (defaultColor == -1) {
			// See if there is a custom theme
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				// Get the default color from the theme
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
				toolbarDefaultColor = defaultColor;
			}
		}
		else {
			toolbarDefaultColor = defaultColor;
		}

		// Get the "dark" color
		toolbarDarkColor = toolbarDefaultColor;
		// The dark colour is the theme's accent, with the default colour as the fallback. Without
		// a toolbar theme it equals the default.
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarDarkColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId),
			                                               toolbarDefaultColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarDefaultColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarDefaultColor);
		}

		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(toolbarDefaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and for ringtones that the device has
	 * telephony. Any failure ends in a long toast. Only then does SetRingtoneService receive the
	 * item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
		// Set the ringtone/notification/alarm
		// Check for external storage
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// See if there is a playlist
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Inform the user
						String errorMessage =
								getString(R.string.unable_to_set_live_stream,
								          getSoundTypeLabel(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are accepted without telephony; only the
					// ringtone is refused.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG)
								.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
					                playlist.folder);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
					                ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					               Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// Inform the user
			String errorMessage =
					getString(R.string.unable_to_set_no_external_storage,
					          getSoundTypeLabel(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Marks index as current in this list, takes the item from the adapter, and, when both the
	 * item and the service exist, hands over the list and sends the play action with TRACK_INDEX.
	 * The list's current index changes even when nothing ends up playing.
	 */
	private void playTrack(int index) {
		// Update the control service with the new playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Before the first playlist arrives the adapter may be missing; then no item is found and
		// nothing plays.
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null) {
			// Send intent (via service) to start the player
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
				                           audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next refreshPlaybackUi load the
				// now-playing text of the new track.
				trackTitleView = null;

				// When the service is not bound yet, the play intent also serves as the bind
				// intent. When it is bound, the UI is refreshed right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					// Update UI now
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared with the
	 * no-track string when playback stops.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				type = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				type = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				type = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(type);
	}

	/**
	 * "Radio" lower-cased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist for this screen's path, using the saved shuffle mode and repeat OFF, and
	 * publishes it as the manager's current playlist. It then asks the manager to expand the four
	 * track resource arrays and save the result to PLAYLIST_FILENAME. The spinner runs until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93464.PlaylistManager.action.EXPAND",
		                           null, getApplicationContext(), Radio93464_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93464/radio_playlist_461289_504518_93464";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The playlist is published through the static setter before startService, so the manager
		// can read it when the EXPAND intent arrives.
		Radio93464_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
		                R.array.Radio93464_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
		                R.array.Radio93464_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                R.array.Radio93464_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                R.array.Radio93464_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * On the first call it creates the adapter; later calls swap the playlist in. It then scrolls
	 * back to the saved listIndex (0 if none) and, if the service is connected, runs any pending
	 * auto-play. Whichever of this method or onServiceConnected first sees both the playlist and
	 * the service consumes the trigger.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
			                                             R.layout.audio_list_row_radio93464));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit track from the launch intent takes priority over playing the first
			// track. Both triggers are cleared after this attempt.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no auto-play pending, the method returns early and leaves both triggers as
				// they are.
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Fixed-name preferences that hold the shuffle and repeat modes. List position and player
	 * state go to the activity's own getPreferences(MODE_PRIVATE) instead.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved mode comes first; with none saved the fallbacks below run.
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPreferences();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		// ShuffleMode.valueOf throws IllegalArgumentException if the stored name is not a constant
		// of the enum.
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		// The fallback order is this list's mode, then the service's mode, then SEQUENTIAL.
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
	 * Stores the first fully visible row as listIndex, or 0 when no row is fully visible;
	 * refreshPlaylistAdapter scrolls back to it. With a playlist, it also stores the playback
	 * state name and the current track. Nothing is saved without a layout manager.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * True whenever the service holds a list that isSameAs this one, in any playback state,
	 * including paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API level M (23) no runtime grant is needed to write system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device that reports PHONE_TYPE_NONE has no telephony. A missing TelephonyManager is
	 * counted as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
	 * request is parked in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			// Start it once the options menu is created
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner if the menu exists, and always drops a parked request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this list. Otherwise it restores the title (only when
	 * the cached title view was dropped), the time text and the play/pause buttons, and restarts
	 * polling while playing. It is called from onStart, on connect, after starting a track and
	 * after a load.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Progress polling starts only while playing. progressUpdater reschedules itself
				// every 1000 ms and stops once playback stops. A pending poll is removed first.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is published through the static setter because the SAVE intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93464.PlaylistManager.action.SAVE",
		                           null, this, Radio93464_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio93464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative indices are ignored; any other index plays the same way as a play request for that
	 * row.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		// Play the selected item
		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action and the item id carries the track index: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them the same way. A null
	 * item still gets the sound and share entries, under a generic header.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Build the context menu
		if (playlist != null && playlist.isValidIndex(index)) {
			// Show context menu for the current item
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
				         R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0,
				         R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0,
				         R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0,
				         R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0,
				         R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Radio93464_activity_title);
		return title;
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
	 * stored request resumes through setSoundFromPermission, which may still ask for storage
	 * permission; otherwise it is dropped. The base class always sees the result afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundFromPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					// Clear out for the next time
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the list's current index (0 without a list) with player type 3, and pause and
	 * stop send bare actions; all three need a connected service. Previous and next go to the
	 * service only when it holds this list. Otherwise they just move this list's current index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int itemId = view.getId();
			if (itemId == R.id.play) {
				// Send intent (via service) to start the player
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
					                           audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (itemId == R.id.pause) {
				// Send intent (via service) to pause
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
					                           audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.stop) {
				// Send intent (via service) to stop
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
					                           audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this,
					                           audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// Just update the playlist display
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			else if (itemId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
					                           audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// Just update the playlist display
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			else if (itemId == R.id.indicator_shuffle) {
				// Toggle the indicator and control settings
				Playlist.ShuffleMode mode = getPlaylistMode();
				String toastMessage;
				// SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL; the starting
				// mode comes from getPlaylistMode.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(mode, toastMessage);
			}
			else if (itemId == R.id.indicator_repeat) {
				// Toggle the indicator and control settings, from the playlist's current mode
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String toastMessage;
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, toastMessage);
						break;
					}

					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, toastMessage);
						break;
					}

					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, toastMessage);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * The action is decoded from the group id and the track from the item id, as set in
	 * onCreateContextMenu. Handled groups return true even when their guards skip the work. Only
	 * unknown groups, or an item id of -1, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			boolean processed = false;
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							// Sound entries pass two permission steps in turn: write-settings
							// first, through a dialog when needed, and then external storage
							// inside setSoundFromPermission.
							setSoundFromPermission(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					processed = true;
					break;
				}

				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundFromPermission(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					processed = true;
					break;
				}

				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundFromPermission(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					processed = true;
					break;
				}

				case 4: {
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								String shareText = buildNowPlayingText(track);
								if (shareText.length() == 0) {
									// Use the fallback
									shareText =
											getString(R.string.listening_to,
											          ThemeColors.getColorName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this,
								               R.string.error_could_not_get_selected_item,
								               Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
							               Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					processed = true;
					break;
				}

				case 6: {
					// Get track information
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// Stream and file tracks are both resolved in onPrepareDialog
							if (track.type.isLiveStream()) {
								pendingItem = track;
								showDialog(DIALOG_LOAD_TASK);
							}
							else {
								pendingItem = track;
								showDialog(DIALOG_LOAD_TASK);
							}
						}
					}
					processed = true;
					break;
				}

				// Only downloadable, non-live tracks qualify. The play intent carries the track
				// index, player type 3, the playlist id, the manager prefix, an optional title and
				// a pending load intent for PLAYLIST_FILENAME. It is wrapped in a PendingIntent
				// for the cache service to fire after the download. Without a bound cache service,
				// the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
				case 11: {
					// Download into the cache, then play
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so the play and load PendingIntents are created
							// separately.
							int requestCode = RequestCodes.next();
							Playlist cachePlaylist = playlist;
							String trackName = track.title;

							// Create the play-intent that is sent once the download completes
							Intent playIntent =
									new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this,
									           AudioService.class);
							playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
							if (cachePlaylist != null) {
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID",
								                    cachePlaylist.id);
							}
							playIntent
									.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
									          Radio93464_PlaylistManager
											          .getActionPrefix());

							if (trackName != null && !trackName.isEmpty()) {
								playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackName);
							}

							// Add in a load intent
							Intent loadIntent =
									Radio93464_PlaylistManager.createLoadIntent(
											this, PLAYLIST_FILENAME);
							PendingIntent loadPendingIntent =
									PendingIntent.getService(this,
									                         RequestCodes.next(),
									                         loadIntent, 0);
							playIntent
									.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
									          loadPendingIntent);

							// Turn it into a pending intent to be passed in to the cache service
							PendingIntent pendingIntent =
									PendingIntent
											.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(track.uri, false, true, pendingIntent);
								}
								else {
									Intent cacheIntent =
											new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
											           null, getApplicationContext(),
											           AudioCacheService.class);
									cacheIntent
											.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY",
									                     true);
									cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
									                     pendingIntent);
									startService(cacheIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
								               R.string.error_unable_to_start_audio_service,
								               Toast.LENGTH_LONG).show();
							}
						}
					}
					processed = true;
					break;
				}

				// A plain download without auto-play. A bound cache service is called directly;
				// otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
				case 12: {
					// Start a download
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(track.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
								                                null, getApplicationContext(),
								                                AudioCacheService.class);
								cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					processed = true;
					break;
				}

				// Cancelling goes only through a bound cache service; when the service is unbound,
				// nothing is sent.
				case 13: {
					// Cancel a download
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					processed = true;
					break;
				}

				// Groups 14 and 15 both behave like tapping the row.
				case 14:
				case 15: {
					// Simulate clicking on item row
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					processed = true;
					break;
				}

				// Pause here, like stop in group 17, acts only when the service holds this list
				// and the chosen row is its current track. Other rows are ignored.
				case 16: {
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Pause the current track
							Intent intent =
									new Intent(audioService.getPauseAction(), null, this,
									           audioService.getClass());
							startService(intent);
						}
					}
					processed = true;
					break;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Stop the current track
							Intent intent =
									new Intent(audioService.getStopAction(), null, this,
									           audioService.getClass());
							startService(intent);
						}
					}
					processed = true;
					break;
				}

				// Resets the row's saved progress to 0, first stopping playback if the row is the
				// service's current track. Without a cache service only that stop happens. The
				// rows are redrawn when anything changed, and the method returns true early when
				// they were redrawn.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if ((playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId))) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					processed = true;
					break;
				}

				// A bound cache service deletes the file directly; otherwise a DELETE intent with
				// the track uri is sent.
				case 19: {
					// Delete a cache file
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
								                                null, getApplicationContext(),
								                                AudioCacheService.class);
								cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", track.uri);
								startService(cacheIntent);
							}
						}
					}
					processed = true;
					break;
				}

				default: {
					// Could not process the options
					break;
				}
			}

			if (!processed) {
				return super.onContextItemSelected(item);
			}
			else {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and the list, restores dialog and menu state, reads the auto-play
	 * instructions, and then gets the playlist. While the manager is still busy, the playlist is
	 * left to arrive through PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93464_activity_title);

		// Fill in the layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by radio_controls. Setting the inflated id to NO_ID lets the
		// inflated view keep its own id.
		if (stub != null) {
			// Radio stream
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View resultView = stub.inflate();
			if (resultView == null) {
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

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 means not resolved yet; a later call keeps an already resolved colour.
		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		// After recreation, the track-info state, status text and menu flags come back under the
		// same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we have any instructions from the intent (autoplay?)
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch, never after recreation. A launch
			// from a notification also stops the first track from auto-playing.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Check if the playlist is still loading... if so, then ignore it
		if (!Radio93464_PlaylistManager.isLoadingOrExpanding(this)) {
			// Content is expandable?
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio93464_track_types,
					              R.array.Radio93464_track_files);
			// Reached only while the manager is idle. Expandable content is requested from the
			// manager, and the result arrives later as a broadcast.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Request a load; accept only a fresh playlist while track info is shown or pending
				requestPlaylistLoad(showingTrackInfo || pendingItem != null ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				// Build a new playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93464/radio_playlist_461289_504518_93464";
				builder = builder.withResources(this, R.array.Radio93464_track_files,
				                            R.array.Radio93464_track_titles,
				                            R.array.Radio93464_track_descriptions,
				                            R.array.Radio93464_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				// Non-expandable content is built at once from the four resource arrays and shown
				// without any manager round trip.
				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// Loading or expanding, restore state
			if (savedInstanceState == null) {
				// On a fresh launch during loading, expandability is computed here. After
				// recreation the saved value is kept.
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio93464_track_types, R.array.Radio93464_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress gets its spinner back; PLAYLIST_EXPANDED or an
			// expanding error stops it.
			if (Radio93464_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Save the rotation setting
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is stored in rotation.
			rotation = display.getRotation();
		}

		// Theme-based colours apply until onToolbarSwatchReady supplies the real swatch.
		applyToolbarColors(-1);
	}

	/**
	 * The dialog mechanism creates each id once and calls onPrepareDialog every time it is shown.
	 * removeDialog drops the spinner, so a later showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Use custom layout for this dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
				// the dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Build the dialog
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				android.support.v7.app.AlertDialog dialog = builder.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}

			case DIALOG_LOAD_TASK: {
				// Show a progress indicator
				ProgressDialog loadProgressDialog = new ProgressDialog(this);
				loadProgressDialog.setMessage(getString(R.string.getting_track_info));
				loadProgressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running task and clears the pending item.
				// With no task stored, nothing else happens here.
				loadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOAD_TASK);
						}
					}
				});

				return loadProgressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is kept as an action or removed according to shareMenuVisible. The refresh
	 * item stays only when needRefreshAction is set, and a spinner request parked before the menu
	 * existed is started once refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any info fetch that is still running and drops the service reference. Unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}

			// Scroll position and state are saved first. The list is then rebuilt from resources,
			// and the new list arrives through PLAYLIST_EXPANDED.
			case R.id.refresh: {
				// Save the playlist state
				savePlaylistState();

				// Rebuild the playlist
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_single: {
				Playlist.RepeatMode mode;
				// Repeat items count as handled only when a playlist exists; otherwise they go to
				// the base class.
				if (playlist != null) {
					switch (item.getItemId()) {
						case R.id.repeat_mode_off: {
							mode = Playlist.RepeatMode.OFF;
							setRepeatMode(mode, null);
							break;
						}

						case R.id.repeat_mode_single: {
							mode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(mode, null);
							break;
						}

						case R.id.repeat_mode_all: {
							mode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(mode, null);
							break;
						}
					}
					processed = true;
				}
				break;
			}

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				// Not consumed here, so the base class also sees the item
				Playlist.ShuffleMode mode;
				switch (item.getItemId()) {
					case R.id.shuffle_mode_off: {
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(mode, null);
						break;
					}

					case R.id.shuffle_mode_on: {
						mode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(mode, null);
						break;
					}
				}
				break;
			}

			// Prefers the service's now-playing text, ignoring the no-track placeholder, and adds
			// the uri for remote items. Without a current service track it builds the text from
			// this list's current item. Empty text falls back to the accent colour name.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					// Check for playlist item in service also
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				}
				else if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(currentItem);
					}
				}

				if (shareText.length() == 0) {
					// Use the fallback
					shareText = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				processed = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
					                           audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}

			default: {
				break;
			}
		}

		// Items not handled here go to the base class, and its answer is returned as is.
		if (!processed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
			return true;
		}
		else {
			return true;
		}
	}

	/**
	 * Scroll position and playback state are stored each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the playlist state
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, it copies the trackInfo fields into the views
	 * and hides the heading, line and text of every empty section. For the spinner, it starts
	 * fetching info for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when no info is marked as showing or the view has not been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			// Update the dialog
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty title shows the track_has_no_title string.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
				titleView.setText(title);
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// Restore the scroll location
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so that it runs after the description text has been
						// laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_LOAD_TASK) {
			// With nothing to query, the spinner is removed through a posted call rather than
			// during preparation.
			if (pendingItem == null) {
				// Nothing to query, close the progress dialog
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_LOAD_TASK);
						}
					});
				}

				return;
			}

			final AudioItem item = pendingItem;
			if (item.type.isLiveStream()) {
				// A stream whose uri matches the last failed value, or has no uri, skips the
				// network request and shows the title only.
				if (!isDifferentFromLastFailed(item.uri)) {
					// No metadata available
					showTrackInfo(item, ShoutcastInfo.empty(), null);
				}
				else {
					pendingItem = item;

					// Use asynchronous call to load the remote stream info
					StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(final ShoutcastInfo trackResult, final String badHtml) {
							// A non-null second argument is remembered, so the next info request
							// for a stream with that uri goes straight to empty metadata.
							if (badHtml != null) {
								lastFailedUrl = badHtml;
							}
							showTrackInfo(item, trackResult, null);
						}
					};

					// Stream info must be retrieved from server
					StreamMetadataTask task = new StreamMetadataTask(callback);
					loadTask = task;
					task.execute(item.uri);
				}
			}
			else {
				pendingItem = item;

				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final AudioItem tags) {
						// Files have no status page: the item's own title and description are shown,
						// with the tags' artist, album and year.
						final ShoutcastInfo trackResult = ShoutcastInfo.empty();
						showTrackInfo(item, trackResult, tags);
					}
				};

				// Asset tracks are opened with the playlist folder prefixed when the folder is
				// set: folder "a" and uri "b.mp3" open "a/b.mp3". Other files go to StreamInfoTask
				// by uri.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					loadTask = task;

					// Open the asset to read its info
					try {
						String useUrl = item.uri;
						String assetPath = (playlist != null) ? playlist.folder : null;
						if (assetPath != null && !"".equals(assetPath)) {
							useUrl = assetPath + "/" + useUrl;
						}
						AssetFileDescriptor afd = getAssets().openFd(useUrl);
						task.execute(afd);
						// Returning here skips the StreamInfoTask below.
						return;
					}
					catch (IOException ioe) {
						// An asset that cannot be opened closes the spinner without showing any
						// info dialog.
						ioe.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_LOAD_TASK);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(callback);
				loadTask = task;
				task.execute(item.uri);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage requests from setSoundFromPermission. A grant continues with
	 * the stored track index; a denial, or an empty result from a cancelled request, does nothing.
	 * Other codes go to the base class, and the stored pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] ==
						   PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex,
					                 RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] ==
						   PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex,
					                 RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] ==
						   PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex,
					                 RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear out for the next time
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to an expandable list expands it again when the manager's last status is EXPANDED,
	 * or reloads the saved file with a one-day maximum age when the status is SAVED. Other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio93464_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate. The pending item is written only when present.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the pending item
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live dialog only while it is showing. Otherwise it
		// is not written, and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View trackView = trackInfoView.findViewById(R.id.scrollview);
			if (trackView != null) {
				trackInfoScrollY = trackView.getScrollY();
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
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds the services, registers each receiver once, and then
	 * syncs the UI; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound with a START intent and player type 3, unless a bind has
		// already been made or is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this,
			                           AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound every time, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// A receiver already registered is left alone. onStop sets each receiver to null, so the
		// next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register for the audio service broadcasts
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register for the ringtone service broadcasts
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register for the playlist manager broadcasts
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Syncs the controls with whatever the service is doing now, using the reference kept from
		// an earlier connection.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
	 * receivers, stops polling and blinking, drops cached views, and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio93464_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding; expanding saves by itself
			// (SAVE_AFTER_EXPANDING).
			savePlaylist();
		}

		// Stop the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service
		if (serviceBound) {
			// Both flags are cleared so that the next onStart binds afresh.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(this.cacheConnection);
		this.cacheBound = false;

		// Unregister for broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop the polling and the blinking; refreshPlaybackUi in onStart and onServiceConnected
		// after the next bind start them again
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Dropping the cached views makes the next refresh or Stopped broadcast look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		// Remove spinning progress action if visible
		stopRefreshSpinner();
	}

	/**
	 * A background of -1 leaves the control strip's colour unchanged. The text colour is always
	 * passed on, and in applyToolbarColors -1 again means to fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout playHeader =
					(LinearLayout) findViewById(R.id.music_controls);
			if (playHeader != null) {
				playHeader.setBackgroundColor(toolbarColor);
			}
		}

		// Apply colors to toolbar controls
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * A loaded or expanded list replaces this one, keeps the saved shuffle mode with repeat reset
	 * to OFF, is handed to the service where needed, and is redrawn. A failed load falls back to
	 * expanding from resources. An expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			final String action = intent.getAction();

			// Check for callbacks
			if ("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service if it has none or plays the current one
				boolean forcePlayer = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// Checked against the old list before it is replaced, so a service on the
					// previous version of this list is moved to the new one.
					if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
						forcePlayer = true;
					}
				}

				// If exists, replace the playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist builtPlaylist = Radio93464_PlaylistManager.getCurrentPlaylist();
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					savedListRefresh(playlist);
					refreshPlaylistAdapter();
					// Only the load path saves here; an expanded list was already saved by the
					// manager.
					savePlaylist();

					if (forcePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					// A service paused on this list starts the time text blinking again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Build the list from the resources
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service if it has none or plays the current one
				boolean forcePlayer = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
						forcePlayer = true;
					}
				}

				// If exists, replace the playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist builtPlaylist = Radio93464_PlaylistManager.getCurrentPlaylist();
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					savedListRefresh(playlist);
					refreshPlaylistAdapter();

					if (forcePlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.pridetia.britishradio.Radio93464.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		                      final Intent intent) {
			final String action = intent.getAction();
			// Check that this is for this playlist
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another list, or arriving while the service is not connected,
				// are ignored.
				return;
			}

			// Check for callbacks
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state
				String stateString = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState; valueOf throws on null or on an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused: {
						// Paused brings the play button back and starts the time text blinking.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					// Preparing shows the new now-playing text, shows the pause button, and resets
					// the counters to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop a real title is cleared, while the no-track placeholder is left
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}

				// After every state change the rows are redrawn so that their icons follow the new
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					// Refresh to update icon
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which shows the position 0.
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. Non-empty text is blanked when the
				// service is stopped and a real title is showing.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				}
				else {
					// See if a track should be displayed
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}

				setTrackTitle(message);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * A background pass that reconciles each track's cache record with the files on disk and with
	 * the service's current track, then redraws the rows if anything changed. activity must be set
	 * before execute, because doInBackground reads it at once.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio93464 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null && activity.audioCacheService == null) {
					// Nothing to sync without the cache service
				}
				return new Boolean(changed);
			}

			// Check if the cache is enabled
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			// Check if queued downloads start automatically
			boolean cacheAutoStart = CacheSettings.isAutoDownloadEnabled();

			// Walk through the playlist, see if anything that is set as downloaded no
			// longer exists and reset it to not be downloaded
			if (activity.audioService != null) {
				boolean audioServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is on another list, the current item is AudioItem.empty().
				AudioItem currentServiceItem =
						(audioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

				int count = activity.playlist.size();
				// Each step checks isCancelled, so the cancel in onStop ends the loop early.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String fromUri = item.uri;
					boolean audioServiceCurrentMatch = item.isSameAs(currentServiceItem);

					// Check for cache item
					if (activity.audioCacheService.hasItem(fromUri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
						// A record flagged as cached keeps its flag only if caching is enabled,
						// its file path is non-empty and the file exists; otherwise the flag is
						// cleared. Example: with caching disabled, every cached flag in the list
						// is cleared.
						if (cacheItem.cached) {
							boolean isCached = false;
							if (cacheEnabled
									&& cacheItem.filePath != null
									&& cacheItem.filePath.length() > 0) {
								String cacheFilename =
										activity.audioCacheService
												.getFilePath(fromUri);
								File file = new File(cacheFilename);
								if (file.exists()) {
									isCached = true;
								}
							}

							if (!isCached) {
								// Must reset
								activity.audioCacheService.setItemFlag(fromUri, false);
								changed = true;
							}
						}
						else {
							// An unflagged DOWNLOADED record is flagged when its file exists, and
							// set back to NONE when it does not.
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = false;
								if (cacheEnabled
										&& cacheItem.filePath != null
										&& cacheItem.filePath.length() > 0) {
									String cacheFilename =
											activity.audioCacheService
													.getFilePath(fromUri);
									File file = new File(cacheFilename);
									if (file.exists()) {
										isCached = true;
									}
								}

								if (isCached) {
									activity.audioCacheService
											.setItemFlag(fromUri, true);
								}
								else {
									activity.audioCacheService
											.setItemStatus(fromUri,
											          CacheItem.CacheState
													          .NONE);
								}
								changed = true;
							}
						}

						CacheItem.CacheState state = cacheItem.state;
						// With auto-download on, queued items that are downloadable and not live
						// are requested again. PLAYING or STREAMING records are set to STOPPED
						// unless they are the service's current track on this list.
						if (cacheAutoStart && state == CacheItem.CacheState.QUEUED) {
							// Requeue the item
							if (item.isDownloadable()) {
								if (!item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
						}
						else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING) {
							// Reset the state if not current match and not playing
							if (!audioServicePlaylist || !audioServiceCurrentMatch) {
								activity.audioCacheService
										.setItemStatus(fromUri,
										          CacheItem.CacheState
												          .STOPPED);
								changed = true;
							}
						}
					}

					// See if we need to set a state depending on the audio service state
					if (audioServicePlaylist && audioServiceCurrentMatch) {
						// The service's current track then gets STREAMING, PLAYING or PAUSED from
						// the live service state; a stopped service leaves it untouched.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem
										.CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem
										.CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService
									.setItemStatus(fromUri, CacheItem.CacheState
											.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// Reset just the downloaded state
				int count = activity.playlist.size();
				// Without the playback service, only the file checks run, and the play states are
				// left as they are.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String fromUri = item.uri;

					// Check for cache item
					if (activity.audioCacheService.hasItem(fromUri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
						if (cacheItem.cached) {
							boolean isCached = false;
							if (cacheEnabled
									&& cacheItem.filePath != null
									&& cacheItem.filePath.length() > 0) {
								String cacheFilename =
										activity.audioCacheService
												.getFilePath(fromUri);
								File file = new File(cacheFilename);
								if (file.exists()) {
									isCached = true;
								}
							}

							if (!isCached) {
								// Must reset
								activity.audioCacheService.setItemFlag(fromUri, false);
								changed = true;
							}
						}
						else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = false;
								if (cacheEnabled
										&& cacheItem.filePath != null
										&& cacheItem.filePath.length() > 0) {
									String cacheFilename =
											activity.audioCacheService
													.getFilePath(fromUri);
									File file = new File(cacheFilename);
									if (file.exists()) {
										isCached = true;
									}
								}

								if (isCached) {
									activity.audioCacheService
											.setItemFlag(fromUri, true);
								}
								else {
									activity.audioCacheService
											.setItemStatus(fromUri,
											          CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			// The flag is boxed, since the untyped AsyncTask passes Objects to onPostExecute.
			return new Boolean(changed);
		}

		@Override protected final void onCancelled() {
		}

		@Override protected final void onPostExecute(Object resultObject) {
			Boolean result = (Boolean) resultObject;
			// Rows are redrawn only if the pass finished without cancellation, changed something,
			// and the list view still exists.
			if (isCancelled() || !result || activity.playlistView == null) {
				return;
			}

			RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
			if (adapter != null) {
				// Refresh the rows to show the cache states
				adapter.notifyDataSetChanged();
			}
		}
	}
}
