/*
 * Runs a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and drives
 * playback by binding to AudioService and sending it action intents, while AudioCacheService keeps
 * records of downloaded copies of tracks. onCreate either builds the playlist directly from
 * string-array resources or asks the playlist manager service to load a saved JSON copy, and
 * PlaylistManagerReceiver installs whatever the manager produces. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each step, so the service fields
 * can be null whenever the screen is not started. AudioService broadcasts flow back into the
 * buttons, title, seek bar and a once-a-second progress runnable. Row context menus and the
 * options menu cover track info dialogs, sharing, shuffle and repeat, refresh, and setting a track
 * as a ringtone, notification or alarm sound through a two-step permission chain.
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

public class Radio93351 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog both switch on
	 * them, so the two values must stay distinct.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Context menu group ids. onCreateContextMenu tags each entry with one of these groups and
	 * stores the row index as the item id, and onContextItemSelected reads both back.
	 * onContextItemSelected also handles groups 11 to 19, which onCreateContextMenu here does not
	 * add.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	/**
	 * Each value is both the kind of sound to set and the request code given to
	 * requestPermissions, so onRequestPermissionsResult can pick the RingtoneManager type from the
	 * request code alone.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;
	/**
	 * Keys in the named preferences file from getAppPreferences; getPlaybackShuffleMode reads the
	 * shuffle key back when building playlists.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static boolean enabledByDefault = true;
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as a bind is requested and serviceBound once
	 * onServiceConnected runs. onStart checks both, so a bind that is still in flight is not
	 * requested again; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private String statusText;
	private CacheSession cdsAudio;
	/**
	 * Toggled on every blinker tick; it decides whether the next tick shows or hides the time
	 * text.
	 */
	private boolean progressBlinkOn = false;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onCreate loads the saved JSON, whether onStop saves the playlist and whether onRestart syncs
	 * with the manager. It is saved in the bundle so a recreated screen keeps it.
	 */
	private boolean playlistIsExpandable;
	private boolean shareEnabled = true;
	private boolean shareOptionVisible = true;
	private MenuItem refreshMenuItem;
	/**
	 * showRefreshProgress records a spinner request made before the options menu existed, so
	 * onCreateOptionsMenu can start it later. needRefreshAction keeps the refresh item in the
	 * menu. Both are saved and restored with the instance state.
	 */
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	private Toast toast = null;

	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	/**
	 * A value of -1 means nothing is pending. The pair carries a ringtone request across the
	 * write-settings screen and the permission dialog, and each outcome path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Volatile because it is set inside the metadata listener callback and read elsewhere.
	 * isNewHtml compares URLs against it to skip a new metadata query for a URL that last returned
	 * bad HTML.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;
	/**
	 * The info dialog's contents are kept in fields rather than only in the view. This lets
	 * onSaveInstanceState store them and lets onPrepareDialog refill the dialog after the activity
	 * is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. When it is non-null, preparing DIALOG_PROGRESS starts
	 * a fetch. It is saved in the bundle, so a rotation during a fetch restarts that fetch in the
	 * new instance.
	 */
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;
	private PlayerType streamType = PlayerType.STREAM;
	// Color/theme support
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	private boolean autoPlayOnStart;
	/**
	 * A value of -1 means unset. onCreate fills it with the theme accent color, and both share
	 * paths pass it to ThemeColors.getColorName when they have no track text.
	 */
	int ringtoneColorSeed = -1;
	private boolean retainingInstance;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, only on a fresh start; -1
	 * means none. refreshPlaylistView or onServiceConnected, whichever first finds both a playlist
	 * and a bound service, consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	/**
	 * Cancelled and cleared in onStop, whose cancel(true) also stops its loops at the next
	 * isCancelled check.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The Handler is created while the activity object is constructed, which happens on the main
	 * thread. Runnables posted to it from task callbacks therefore touch dialogs and views on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on disk and with what AudioService is playing. It returns whether any record changed,
	 * so onPostExecute redraws the list only when needed. The activity field must be set before
	 * execute, because doInBackground reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio93351 activity;
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Each row is compared with the service's current item only when the service
					// holds this same playlist; otherwise the comparison uses AudioItem.empty().
					boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = sameAsPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Checking isCancelled on every pass lets cancel(true) from onStop end the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameItem = item.isSameAs(serviceItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned record keeps its flag only while caching is enabled and
								// its file still exists on disk. Clearing the flag counts as a
								// change.
								if (cacheItem.cached) {
									// Pinned files stay cached
									boolean available = keepCache && isFileAvailable(activity, cacheItem.filePath);
									if (!available) {
										// File is gone, so clear the pinned flag
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = keepCache && isFileAvailable(activity, cacheItem.filePath);
									if (available) {
										// Mark the file as cached
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										// File is gone, download state reset
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// Auto-download for queued files
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!sameAsPlaylist || !sameItem) {
										// Another playlist/item is playing
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// This check sits outside the hasItem test, so the row the service is
							// on gets STREAMING, PLAYING or PAUSED whether or not it already had a
							// record. A stopped service leaves the record as it is.
							if (sameAsPlaylist && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService, only the file checks run. Records that those
					// checks leave alone are skipped with continue, so modified is set only when
					// something actually changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// Pinned files stay cached
									boolean available = keepCache && isFileAvailable(activity, cacheItem.filePath);
									if (!available) {
										// File is gone, so clear the pinned flag
										activity.audioCacheService.setItemFlag(url, false);
									} else {
										// A pinned file that still exists needs no update, so the
										// modified flag below is skipped.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean available = keepCache && isFileAvailable(activity, cacheItem.filePath);
									if (available) {
										// Mark the file as cached
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										// File is gone, download state reset
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								modified = true;
							}
						}
					}
				}
			}
			// The task uses raw generics, so the flag is boxed and travels to onPostExecute as an
			// Object.
			return new Boolean(modified);
		}
		protected final void onCancelled() {
		}
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			// The list is redrawn only if the task was not cancelled, a record changed and the
			// list view still exists.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The stored path is resolved through the cache service before the disk check. A null or empty
	 * path, or a cache service that is not bound, counts as missing.
	 */
	private static boolean isFileAvailable(Radio93351 activity, String path) {
		return activity.audioCacheService != null
				&& path != null && path.length() > 0
				&& new File(activity.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons, and restores the track-info
	 * and refresh state from a saved bundle. It then gets a playlist. If the manager is idle and
	 * the resources need expanding, it asks the manager to load the saved JSON; if they need no
	 * expanding, it builds the playlist directly. If the manager is already busy, it waits for
	 * that work's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93351_activity_title);
		ViewStub controlsHolder = (ViewStub)findViewById(R.id.music_controls);
		if (controlsHolder != null) {
			controlsHolder.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated controls keep the root id from radio_controls instead of
			// taking the stub's id.
			controlsHolder.setInflatedId(View.NO_ID);
			if (controlsHolder.inflate() == null) {
				// Inflater returned no view, so turn off the holder
				controlsHolder.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (ringtoneColorSeed == -1) {
			ringtoneColorSeed = ThemeColors.getAccentColor(this);
		}
		boolean restoredInfo = false;
		// These keys must match the ones written in onSaveInstanceState, including the spelling
		// LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a fetch was running when the old instance went away. It
			// sets restoredInfo, which forces a fresh playlist load below.
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoredInfo = true;
			}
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
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The extra is read only on a fresh start, so recreating the screen does not start the
			// requested track a second time.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only on a fresh start that did not come from the notification
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// The playlist is set up here only if the manager is not already loading or expanding for
		// an earlier instance; otherwise that work's broadcast delivers it.
		if (!Radio93351_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio93351_track_types,
					R.array.Radio93351_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				boolean forceExpand = showingTrackInfo || restoredInfo;
				// The manager gets a maximum age of 0 when track info was showing or being
				// fetched, and 86400000 ms (24 hours) otherwise.
				long fileMaxAge = forceExpand ? 0L : 86400000L;
				loadPlaylist(fileMaxAge);
			} else {
				// These resources need no expansion, so the playlist is built at once from the
				// four string arrays, with the saved shuffle mode and repeat OFF, and shown
				// immediately.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93351/radio_playlist_461289_504518_93351";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio93351_track_files,
						R.array.Radio93351_track_titles, R.array.Radio93351_track_descriptions,
						R.array.Radio93351_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy from an earlier instance. Only a fresh start recomputes
			// expandability, because a recreated instance already restored it from the bundle.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio93351_track_types,
						R.array.Radio93351_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio93351_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarColors read the primary color from the toolbar theme
		// attribute.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON copy. The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93351.PlaylistManager.action.LOAD", null,
				this, Radio93351_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93351_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the info task listeners. It clears the task fields immediately and posts the
	 * dialog work to the handler. With Shoutcast info, the song title is appended to the item
	 * title after a blank line, and a five-line summary of status, listeners, peak, maximum and
	 * bitrate is built. Tags, when given, fill artist, album and year; otherwise those fields
	 * become empty.
	 */
	private void showTrackInfo(final AudioItem item, final AudioItem tags, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String newline = System.getProperty("line.separator");
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
						trackInfoShoutcast = new StringBuilder()
								.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(newline).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
								.append(newline).append(getString(R.string.metadata_peak_listeners, info.peakListeners))
								.append(newline).append(getString(R.string.metadata_max_listeners, info.maxListeners))
								.append(newline).append(getString(R.string.metadata_bitrate, info.bitrate))
								.toString();
					}
					trackInfoArtist = (tags != null) ? tags.artist : "";
					trackInfoAlbum = (tags != null) ? tags.album : "";
					trackInfoYear = (tags != null) ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the text instead of stacking
	 * toasts. Null or empty messages are ignored.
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
	 * Builds each managed dialog once. onPrepareDialog fills it with the current data every time
	 * it is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so the dialog is not shown
								// again after the next rotation.
								showingTrackInfo = false;
							}}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}}).create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the fetch and drops the pending item, so
						// a later recreation does not start the fetch again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, copies the trackInfo fields into the view and hides each heading,
	 * divider and text group whose value is null or empty. For the progress dialog, starts a fetch
	 * for pendingTrackInfoItem. Live streams query stream metadata, assets are read through an
	 * AssetFileDescriptor, and other items are read as streams. Each listener ends in
	 * showTrackInfo or in an error toast.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or null title shows the track_has_no_title text instead.
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, when scrolling to the restored
					// trackInfoScrollY can take effect.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
						    public void run() {
						        scrollView.scrollTo(0, trackInfoScrollY);
						    } });
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS && pendingTrackInfoItem != null) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URL recorded in lastBadHtml skips the network query and opens the dialog
					// with empty Shoutcast info.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
							public void onMetadataLoaded(final ShoutcastInfo info, String badHtml) {
								// Remembering the URL that gave bad HTML makes isNewHtml reject it
								// on the next request.
								if (badHtml != null) {
									lastBadHtml = badHtml;
								}
								showTrackInfo(item, null, info);
							}
							public void onInfoError(final String message) {
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											Toast.makeText(Radio93351.this, message, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, null, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public void onTrackInfoLoaded(AudioItem details) {
							showTrackInfo(item, details, ShoutcastInfo.empty());
						}
						public void onInfoError(final String message) {
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										Toast.makeText(Radio93351.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "a" and uri "b.mp3" open "a/b.mp3".
							String audioRoot = (playlist != null) ? playlist.folder : null;
							if (audioRoot != null && !"".equals(audioRoot)) {
								path = audioRoot + "/" + path;
							}
							AssetFileDescriptor info = getAssets().openFd(path);
							assetTask.execute(info);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										Toast.makeText(Radio93351.this, "Error getting info for: " + item.uri, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS && handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(Radio93351.this, "Could not get info for this URL", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	// A URL that last gave bad HTML is not queried again
	private boolean isNewHtml(String url) {
		// A null URL also returns false, so it is treated the same way as a known bad URL.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Builds a row's menu. Each entry's item id is the row index and its group is the action, and
	 * onContextItemSelected reads both back. The ringtone entry appears only when hasCellularPhone
	 * reports a phone; the notification, alarm and share entries depend on their flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// For an invalid index, or when there is no playlist, the menu is left empty.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled){
				menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled){
				menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, taking the row index from the item id. An item id of -1 and any
	 * unknown group are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == GROUP_INFO) {
			// The pending item is set before showDialog, so onPrepareDialog finds it and starts
			// the fetch.
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					infoItem.type.isLiveStream();
					pendingTrackInfoItem = infoItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound needs system-settings write access first, then storage
					// permission inside setRingtoneWithPermission. Without write access, the user
					// is first asked to grant it on the system settings screen.
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
					}
				}
				return true;
			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, index);
					}
				}
				return true;
			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(PERMISSION_SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_SET_ALARM, index);
					}
				}
				return true;
			case GROUP_SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							// Shares the row's text through any app that handles plain-text
							// ACTION_SEND. The text naming the theme color is used only if the
							// built text comes back empty.
							String text = buildNowPlayingText(shareItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ThemeColors.getColorName(this, ringtoneColorSeed))
									: text;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				return true;
			// Starts a download of a downloadable, non-live item, with autoplay on and a
			// PendingIntent that starts AudioService on this track. The play intent also carries a
			// PendingIntent wrapping the playlist manager's load intent for this screen's JSON
			// file.
			case 11:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntent identity includes the request code, so the two do not
						// match and replace each other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = cacheItem.title;
						Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio93351_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio93351_PlaylistManager.createLoadIntent(this, "Radio93351_playlist.json");
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// When the cache service is bound, it is called directly. Otherwise the
						// same request is sent as a DOWNLOAD intent, which starts the service.
						// Groups 12 and 19 follow the same pattern.
						if (audioCacheService != null) {
							audioCacheService.startDownload(cacheItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", cacheItem.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(cacheItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", cacheItem.uri);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
						return true;
					}
				}
				return true;
			// Both groups play the row, like a tap on it.
			case 14:
			case 15:
				playTrack(index);
				break;
			case 16:
				// Pause and stop act only when this row is the service's current track in this
				// playlist. Otherwise the item is still reported as handled, with no other effect.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 18:
				// Stops playback if this row is the current one. When the cache service is bound,
				// the row's stored progress is also reset to 0 in either case, and then the list
				// is redrawn.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(index), 0);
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
			case 19:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(cacheItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", cacheItem.uri);
						startService(deleteIntent);
						return true;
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

	/**
	 * Cancels a running info fetch and drops the pending item so nothing restarts it after the
	 * screen is gone.
	 */
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// Nothing starts the blink timer again once the screen is gone.
		if (progressBlinker != null) progressBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Saves the list position and the playback state every time the screen is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes to this activity's private preferences the first fully visible row (0 when no row is
	 * fully visible), the playlist's playback state name and its current index.
	 * refreshPlaylistView reads listIndex back to restore the scroll position. commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * When the screen returns from stopped, an expandable playlist is brought in line with the
	 * manager's last status. EXPANDED expands again, SAVED reloads the saved file with the 24-hour
	 * maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93351_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds AudioService unless a bind is complete or in flight, binds the cache service, and
	 * registers each receiver only when onStop has removed it. This keeps repeated starts from
	 * registering a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start, because onStop unbinds it every time.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Does nothing until AudioService is bound; onServiceConnected calls it again once the
		// bind completes.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services and unregisters the receivers. View
	 * references are dropped so the next lookups find the current views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Radio93351_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		// Stop the progress updates; onServiceConnected starts them again once onStart binds.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Clearing trackTitleView also makes updatePlaybackUi rewrite the title on the next start,
		// because it only sets the title while this field is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Keys match the reads in onCreate. The info dialog's scroll offset is read from the live
	 * view, so the restored dialog opens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollingView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollingView != null) {
				trackInfoScrollY = scrollingView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * scrolls to the saved listIndex. When both playlist and service exist, it consumes any
	 * auto-play request: the requested track, or track 0 on a fresh start.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio93351));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the condition reads: the service is stopped, or it
				// is paused on a different playlist. Playing is never interrupted.
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// With no request there is nothing to consume, so the method returns early.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * A named file, so any code opening the same name sees these modes. This differs from the
	 * per-activity getPreferences used for the scroll position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = (prefs != null) ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		if (savedMode != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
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
	 * Applies the mode both to this screen's playlist and to the service's playlist, which can be
	 * separate objects, then saves it so getPlaybackShuffleMode returns it from then on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the playlist and saves it. Playlists built or loaded in
	 * this class still start with repeat OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Acts only while the service holds this screen's playlist, so events from another playlist
	 * never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return ;
			}
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing, Stopped and Playing start the time-text blinker and make the text
					// visible; Paused stops the blinker.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.stop();
						}
						break;
					default:
						break;
				}
				// Update the adapter, for the state indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra goes to the seek bar and, formatted by TimeFormatter, to the
				// time text. Without a seek bar, only the text is updated.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// The text can arrive after Stopped, when the title was already cleared
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * statusText is updated even when no view is found, so it can still be saved and restored and
	 * compared with no_track.
	 */
	private void setTrackTitle(String nowPlayingText) {
		statusText = nowPlayingText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Marks the index as current, then gives the service this playlist and sends it a play intent
	 * for that index. If the adapter has no item at that index or the service is not bound, only
	 * the index changes. trackTitleView is cleared so updatePlaybackUi rewrites the title.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		String action = audioService.getPlayAction();
		Intent intent = new Intent(action, null, this, audioService.getClass());
		intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		trackTitleView = null;
		// Reached when a service reference exists but serviceBound is false, as after
		// onServiceDisconnected. Rebinding lets onServiceConnected refresh the UI.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Play, pause and stop send the matching action to AudioService and do nothing until it is
	 * bound. Previous and next go through the service only when it holds this playlist; otherwise
	 * they move the playlist's own position and redraw, without sound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null,
							this, audioService.getClass());
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPrevAction();
					Intent intent = new Intent(action, null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// getPlaybackShuffleMode, and shows a toast naming the new state.
				Playlist.ShuffleMode curMode = getPlaybackShuffleMode();
				if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap moves on from the playlist's current mode.
				Playlist.RepeatMode curMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
				// playlist the current mode counts as OFF, so the tap selects ONE_TRACK.
				switch (curMode) {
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
	}

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93351_activity_title);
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
		return themeChecker.isReachable(this, "material");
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
	 * True when the service is bound and its playlist isSameAs this one, whether or not it is
	 * playing. Receivers, buttons and the UI sync use it as their gate.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A toolbarColor of -1 means none is given; any other value tints the controls bar. The
	 * secondary color goes to applyToolbarColors, where -1 means the color is read from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarSecondaryColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(toolbarSecondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Chooses the primary color from the argument, or from the toolbar theme when the argument is
	 * -1, and tints the play, pause and stop buttons and the title and time texts with it. If the
	 * argument is -1 and the theme attribute does not resolve, primaryColor keeps its earlier
	 * value.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attrId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, attrId),
					primaryColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 (M), the check is skipped because Settings.System.canWrite does not exist on
	 * those versions.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Stores the pending action and explains the need in a dialog. On OK it opens the system
	 * write-settings screen for this package, and onActivityResult resumes the action if access
	 * was granted. Cancel, back and any non-positive button clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.britishradio"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		// The result code is ignored; access is checked again with canWriteSettings. A pending
		// pair then continues into the storage-permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Otherwise, any phone type other than
	 * NONE counts.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
	 * Installs playlists produced by the manager service. LOADED and EXPANDED both adopt the
	 * manager's current playlist with repeat OFF and the saved shuffle mode. LOADED also saves it
	 * and syncs the play UI; EXPANDED ends the refresh spinner. NOT_LOADED falls back to expanding
	 * from the resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service is
				// bound and either has no playlist or has one isSameAs the old list, so a service
				// playing another playlist keeps that playlist.
				boolean applyPlaylist = audioService != null
						&& audioService.getPlaylist() == null
						|| audioService != null
						&& audioService.getPlaylist() != null
						&& audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode curRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode curShuffleMode = getPlaybackShuffleMode();
				Playlist loadedList = Radio93351_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = curRepeatMode;
					playlist.shuffleMode = curShuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (applyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) progressBlinker.stop();
					}
				}
			} else if ("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean applyPlaylist = audioService != null
						&& audioService.getPlaylist() == null
						|| audioService != null
						&& audioService.getPlaylist() != null
						&& audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode curRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode curShuffleMode = getPlaybackShuffleMode();
				Playlist loadedList = Radio93351_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = curRepeatMode;
					playlist.shuffleMode = curShuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					if (applyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager had no playlist to give.
				stopRefreshProgress();
			} else if ("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.britishradio.Radio93351.PlaylistManager.broadcast.ERROR".equals(action)) {
				String messageId = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (messageId != null) {
					// valueOf throws for a status name it does not know. Only ERROR_EXPANDING
					// needs action, because only expansion shows the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(messageId);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the service's place when a new copy of the list arrives. If the service's list is this
	 * same playlist but does not match it, the loaded copy's current index is moved to the
	 * service's current item. The service's playback state is copied to the loaded copy, and then
	 * the service is given the loaded copy.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.prepare();
			if (!serviceList.matches(playlist)) {
				if (!serviceList.isSameAs(loadedPlaylist)) {
					// When the service holds a different playlist, it is left as it is.
					return;
				}
				int currentIndex = serviceList.getCurrentIndex();
				// Example: if the service's index 3 no longer holds its current item and that item
				// is at index 5 in the loaded list, 5 becomes current. If the item is not found,
				// the loaded list's own index stays as it was. If index 3 still holds the item, 3
				// is applied.
				if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
						audioService.getCurrentItem())) {
					// Find the current item among items in the loaded list
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = loadedPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(currentIndex)) {
					loadedPlaylist.setCurrentIndex(currentIndex);
				}
			}
			loadedPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * The share action is shown in the bar with its icon, or removed. The refresh item is kept
	 * only while needRefreshAction is true. Storing it in refreshMenuItem lets a spinner requested
	 * earlier start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareOptionVisible) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				updateRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items change the mode but leave handled false, so they still go on to the
	 * superclass. Repeat items count as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the position and state first, then expands again from the resources. This
			// shows the spinner until PLAYLIST_EXPANDED or an expanding error arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			// With a current service track, shares its now-playing text wrapped in listening_to,
			// followed by the URI for remote items. Otherwise it shares text built from the
			// playlist's current item, and if that is empty too, a text naming the theme color.
			// Example: text "Song" on a remote item gives listening_to("Song"), a space, then its
			// URI.
			case R.id.share:
				String shareUrl = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					shareUrl = audioService.getNowPlayingText();
					if (shareUrl != null && shareUrl.length() > 0
							&& !shareUrl.equals(getString(R.string.no_track))) {
						shareUrl = getString(R.string.listening_to, shareUrl);
					} else {
						shareUrl = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareUrl.length() > 0) {
							shareUrl = shareUrl + " ";
						}
						shareUrl = shareUrl + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareUrl = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareUrl.length() == 0) {
					shareUrl = getString(R.string.listening_to,
							ThemeColors.getColorName(this, ringtoneColorSeed));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
				startActivity(sendIntent);
				handled = true;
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

	/**
	 * The same click listener serves OK and Cancel. Callers tell them apart by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The request code is the PERMISSION_SET_* value given to requestPermissions, so it selects
	 * the RingtoneManager type. On a grant, the stored track is set. The pending pair is cleared
	 * afterwards in every case, including unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Second step after write-settings access: it needs WRITE_EXTERNAL_STORAGE. Without the
	 * permission, either a rationale dialog or a direct request follows, and
	 * onRequestPermissionsResult finishes the job. With it, the sound is set at once and the
	 * pending pair is cleared.
	 */
	private void setRingtoneWithPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		final String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this,
				permissionName) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio93351.this,
												new String[]{permissionName},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{permissionName},
						permissionType);
			}
		} else {
			switch (permissionType) {
				case PERMISSION_SET_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the item is valid, it is
	 * not a live stream, and, for ringtones only, the device has a phone. Each failure shows its
	 * own toast. If every check passes, SetRingtoneService is started with the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Gives the manager a playlist built with the same path and modes as in onCreate but without
	 * withResources, through its static slot. The intent carries the four resource array ids and
	 * the JSON file name, with SAVE_AFTER_EXPANDING set to true. The result comes back as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93351.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio93351_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93351/radio_playlist_461289_504518_93351";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio93351_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio93351_track_files);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93351_track_titles);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93351_track_descriptions);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio93351_track_types);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93351_playlist.json");
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshProgress();
	}

	/**
	 * Expanding the refresh item's action view shows the progress. If the menu has not been built
	 * yet, the request is stored in showRefreshProgress for onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		} else {
			// Shown once the menu item exists
			showRefreshProgress = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Syncs the title, time and buttons with the service when it holds this playlist, and
	 * otherwise does nothing. A position of -1 shows 0:00. While playing, it removes any queued
	 * progressUpdater before posting a new one 1000 ms later, so two copies never run together.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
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
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. Pause appears only when playing is reported
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * On connect, takes the service from the binder and syncs the UI, then reconciles playlists.
	 * If the service has a non-empty playlist isSameAs this one, the screen adopts the service's
	 * object so both share it. If the service's playlist is empty or missing, the service gets
	 * this one. Any pending auto-play request is then consumed with the same rule as in
	 * refreshPlaylistView.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) progressBlinker.stop();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (audioService.isStopped()
							|| audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference remains, which makes playTrack
			// bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On each connect, the cache service is pointed at audio_cache.dat, and then
		// mergeAndDelete is called with this screen's own cache file name.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93351_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cdsAudio = null;
		}
	};

	/**
	 * The playlist goes to the manager through its static slot before the SAVE intent starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93351.PlaylistManager.action.SAVE",
				null, this, Radio93351_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93351_playlist.json");
		Radio93351_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Each tick flips the time text between visible and invisible; BlinkTimer controls when ticks
	 * happen.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Re-posts itself every 1000 ms while the service is playing and stops once it is not, so a
	 * pause or stop ends the loop without extra calls. A position of -1 shows 0:00. It posts on
	 * the seek bar when there is one, otherwise on the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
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
	 * Formats "title (album, artist, year)" using only the parts present, adds the URI for remote
	 * items, and wraps the result in listening_to. Example: title "A", artist "B", year "1999" and
	 * no album give "A (B, 1999)". An item without a title falls back to its URI. A null item, or
	 * one with neither title nor URI, gives listening_to with empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				itemText = title;
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					itemText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemText);
	}
}
