/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback by sending action Intents to AudioService while bound to it and to
 * AudioCacheService. Playlists that need expanding go through Radio93361_PlaylistManager as
 * started-service requests, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state comes back the same way to AudioServiceReceiver.
 * Bindings and receivers are set up in onStart and released in onStop, so audioService and
 * cacheService can be null outside that window, and the code checks them before use. Context-menu
 * actions show track info through dialogs 2 and 3, set ringtones after a permission flow with up
 * to two steps, and manage cached downloads.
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

public class Radio93361 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Accent colour from ThemeColors.getAccentColor, filled once in onCreate while still -1. It is
	 * passed to ThemeColors.getColorName to build the fallback share text when a track description
	 * comes out empty.
	 */
	int fallbackNameIndex = -1;
	/**
	 * Mirrors the text last written to the track title view by setTrackTitle, and is saved in the
	 * instance state so onCreate can show the same title again after recreation.
	 */
	private String statusText;

	/**
	 * Overwritten from PodcastPreferences on every onStart, before the services are bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Reference obtained from the binder in audioConnection and cleared in onDestroy; any method
	 * may find it null before the connection completes.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected; playTrackAt uses it to
	 * decide whether to bind again.
	 */
	private boolean audioServiceBound = false;
	private AudioCacheService cacheService = null;
	private boolean cacheServiceBound = false;
	private Playlist playlist;
	/**
	 * Set on a fresh launch that did not come from the notification; cleared once autoplay has
	 * been tried with a bound service, so that a rebind does not start playback again.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, or -1. It is read only on a
	 * fresh creation and takes precedence over pendingAutoPlay.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private int textColor = -0x20000001;
	private int secondaryColor = -0x20000001;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	/**
	 * Set true when the framework asks for a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean retainedInstance;
	private CacheSession pendingServiceTask;
	private boolean trackInfoBlinking = false;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the refresh item is available. It is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; true only for playlists that must be expanded through
	 * the playlist manager.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Guards against a second bindService call for AudioService while a bind from onStart or
	 * playTrackAt is still pending; it is reset in onStop after unbinding.
	 */
	private boolean bindingStarted = false;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * True while the track info dialog (id 2) is meant to be visible. It is saved so the dialog
	 * content and scroll position can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
	 * into the saved state so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * URL of the last live stream whose metadata call reported bad HTML; later info requests for
	 * that same URL skip the network fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	String	trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static boolean enabled = true;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
	 * prompt is pending; -1 in both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93361_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 comes from the write-settings screen launched in
	 * requestWriteSettingsPermission. The result code is ignored; the permission is read again
	 * instead, because the user may have left that screen either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			boolean gotPermission = canWriteSettings();
			if (gotPermission) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					// Set the ringtone
					applyRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// Permission still refused, so the stored ringtone request is dropped.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons and the shuffle/repeat indicators. Playback commands go to
	 * AudioService as started-service Intents addressed to its concrete class, so they only fire
	 * once the service is bound.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// Player type 3 is written both onto the bound service and into the Intent, so
					// the service sees it whether it reads the field or the extra.
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, the service is asked for track 0.
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				// If the service is already playing this playlist, the service moves the track.
				// Otherwise only the local selection moves and the list is redrawn, so nothing
				// starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Just change the track selection in the adapter
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Just change the track selection in the adapter
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes
				// SEQUENTIAL. The new mode is persisted by setPlaybackOrder.
				Playlist.ShuffleMode order = getPlaybackOrder();
				if (order == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
				// the current mode counts as OFF, so a tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				}
			}
		}
	}

	/**
	 * Context-menu items carry the track index as their item id and the action as their group id.
	 * Groups 1 to 4 and 6 are the ones added in onCreateContextMenu; an id of -1 or an unknown
	 * group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				// Track info: the item is stored in pendingItem, and showing dialog 3 makes
				// onPrepareDialog start the metadata fetch.
				case 6:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(id);
						if (ai != null) {
							ai.type.isLiveStream();
							pendingItem = ai;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Each ringtone kind goes straight to the storage-permission step if the
					// system write-settings permission is already held. Otherwise the user is
					// first sent to the settings screen, and onActivityResult resumes from there.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							applyRingtoneWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				case 4:
					// Shares a text line built by describeTrack; a missing playlist or item only
					// shows a toast and no share sheet.
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(id);
							if(selectedItem != null) {
								String message = describeTrack(selectedItem);
								if(message.length() == 0) {
									message = getString(R.string.listening_to, ThemeColors.getColorName(this, fallbackNameIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Download then play. A PLAY Intent for this track, carrying the playlist id,
				// manager prefix, title and a PendingIntent that reloads the playlist file, is
				// wrapped in a PendingIntent. The cache service fires it when the download
				// finishes. Live streams and non-downloadable items are skipped.
				case 11:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). PendingIntents with equal Intents and the same
							// request code would otherwise be merged by the system.
							int requestCode = RequestCodes.next();
							// Fire off AudioService with intent to load playlist with item
							Playlist setPlaylist = playlist;
							String title = audioItem.title;
							Intent audioIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
							audioIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", id);
							audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
							if (setPlaylist != null) {
								audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", setPlaylist.id);
							}
							audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93361_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								audioIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
							}
							Intent loadIntent = Radio93361_PlaylistManager.createLoadIntent(this, "Radio93361_playlist.json");
							audioIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
							if(autoPlayIntent != null) {
								// With the cache service bound, the download is started directly.
								// Otherwise a DOWNLOAD Intent starts AudioCacheService with the
								// same URI, autoplay flag and PendingIntent.
								if(cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								} else {
									// Queue the item with a download intent
									Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same eligibility test as the download-and-play case, but no autoplay
				// PendingIntent is attached.
				case 12: // Cache file and do nothing
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							} else {
								// Queue the item with a download intent
								Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Needs a bound cache service; without one, the cancel request is silently
				// ignored.
				case 13: // Cancel download
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the tapped track immediately through playTrackAt.
				case 14: // Play now
				case 15:
					playTrackAt(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause track now
					// Pause and stop act only when the service is playing this playlist and the
					// tapped row is its current track; autoplay is turned off first so the service
					// does not move on to another track.
					if(audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
						break; // Only pause the current track
					}
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					break;
				case 17: // Stop track now
					if(audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
						break; // Only stop the current track
					}
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					break;
				// Resets stored progress to 0. If the row is the track now playing, playback is
				// stopped first. The list is redrawn only if progress was actually reset, which
				// needs a bound cache service.
				case 18: // Clear progress from item
					if(audioService != null && playlist != null) {
						boolean outOfDate = false;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if(cacheService != null) {
								cacheService.setItemProgress(playlist.getUrl(id), 0);
							}
							outOfDate = true;
						} else if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(id), 0);
							outOfDate = true;
						}
						if(outOfDate) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Removes the cached copy, either directly or through a DELETE Intent when the
				// cache service is not yet bound.
				case 19:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Queue the item with a delete intent
							if(cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the view, restores dialog and title state, decides the autoplay flags, and then
	 * either builds the playlist from resources or asks the playlist manager to load or expand it.
	 * When the manager is involved, the playlist arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93361_activity_title);
		// Swaps the radio controls layout into the stub; if inflation yields no view, the stub is
		// hidden.
		ViewStub vsMusicControls = (ViewStub)findViewById(R.id.music_controls);
		if(vsMusicControls != null) {
			vsMusicControls.setLayoutResource(R.layout.radio_controls);
			vsMusicControls.setInflatedId(View.NO_ID);
			View controlsView = vsMusicControls.inflate();
			if(controlsView == null) {
				vsMusicControls.setVisibility(View.GONE);
			}
		}
		// The buttons may already have been looked up by updatePlayPauseButtons, so they are
		// fetched only when still null.
		if(playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The RecyclerView is expected in audio_main; its adapter is created later in
		// refreshPlaylistAdapter, once a playlist exists.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
 		playlistView.setLayoutManager(layoutManager);
		boolean refreshAdapter = false;
		if(fallbackNameIndex == -1) {
			fallbackNameIndex = ThemeColors.getAccentColor(this);
		}

		boolean refresh = false;
		// A non-null pendingItem means a track info fetch was cut off by recreation; refresh makes
		// the playlist load below ignore the cached file's age limit.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				refresh = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean manualStart = false;
		Intent startIntent = getIntent();
		if(startIntent != null) {
			// AutoPlayTrack is honoured only on a fresh creation; on recreation it is forced to -1
			// so rotating the screen does not restart a track.
			autoPlayTrack = savedInstanceState == null ?
					startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			manualStart = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Example: launched from the notification with fromNotification=true, so manualStart is
		// true and no first-track autoplay happens.
		pendingAutoPlay = savedInstanceState == null && !manualStart;

		// Get playlist index/type arrays
		if (!Radio93361_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93361_track_types, R.array.Radio93361_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 disables the age limit while track info is being restored;
				// otherwise a saved playlist older than 86,400,000 ms (24 × 60 × 60 × 1000, one
				// day) is rejected.
				long maxAge = (showingTrackInfo || refresh) ? 0 : 86400000L; // Don't accept an old playlist while restoring the track info
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays, so
				// the adapter can be filled right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93361/radio_playlist_461289_504518_93361";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio93361_track_files, R.array.Radio93361_track_titles, R.array.Radio93361_track_descriptions, R.array.Radio93361_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaybackOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshAdapter = true;
			}
		} else {
			// On recreation these flags were already restored from the saved state, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93361_track_types, R.array.Radio93361_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio93361_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		if(refreshAdapter) {
			refreshPlaylistAdapter();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// The display rotation is cached into the rotation field.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

 		// -1 asks applyToolbarTheme to take the text colour from the toolbar theme, because no
 		// palette colour exists yet.
 		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info sheet, and dialog 3 is the indeterminate progress shown while
	 * track info loads. Their content is filled or started in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return builder.create();
			}
			case 3: {
				ProgressDialog gettingInfo = new ProgressDialog(this);
				gettingInfo.setMessage(getString(R.string.getting_track_info));
				gettingInfo.setIndeterminate(true);
				// Cancelling the progress dialog stops the running task and removes the dialog, so
				// the next showDialog(3) builds a fresh one. If no task is stored, cancelling has
				// no further effect.
				gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return gettingInfo;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Builds the options menu; the refresh item stays only for expandable playlists, and a spinner
	 * requested earlier through startProgressWhenReady is started once that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareAsAction) {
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
		// refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can expand or
		// collapse its action view later.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean ret = super.onCreateOptionsMenu(inflater, menu, false);
		return ret;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels any metadata fetch so its callback does not act on a destroyed activity, and drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy() {
	 	if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu handler. Shuffle items set handled to false after acting, so the superclass also sees
	 * them; the repeat items fall through to the superclass when there is no playlist.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				} else {
 					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				} else {
 					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				} else {
 					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false; // Just in case super needs to handle
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false; // Just in case super needs to handle
				break;
			// The share text comes from the service's now-playing text when a track is current,
			// plus the URI for remote items. Otherwise it describes the playlist's selected item,
			// and if the result is empty a fallback naming the accent colour is used.
			case R.id.share: {
				String message = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The placeholder "no track" string counts as having nothing to share.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem ai = audioService.getCurrentItem();
					if(ai != null && ai.isRemote()) {
						if(message.length() > 0) {
							message += " ";
						}
						message += ai.uri;
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						message = describeTrack(playlist.getCurrentItem());
					}
				}
				if(message.length() == 0) {
					message = getString(R.string.listening_to, ThemeColors.getColorName(this, fallbackNameIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
				}
			// The list position is saved before the playlist is re-expanded from resources.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
		}
		// Returns the superclass's answer for items not handled here.
		if(!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

 	/**
 	 * Persists the list scroll position and playback selection each time the screen leaves the
 	 * foreground.
 	 */
 	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch that later shows
	 * dialog 2. Fetch results reach the UI through handler posts, because the task callbacks come
	 * from the tasks.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: {
				// Each of the five sections (title, artist, album, year, Shoutcast, description)
				// shows its heading, divider and text only when its text is non-empty; the title
				// instead falls back to a "no title" string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The restore is posted so it runs on a later pass of the UI thread,
							// after the text set above has been laid out; scrollTo is limited by
							// the content size at the time of the call.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the fetch for pendingItem. Live streams use StreamMetadataTask, bundled
			// assets use AssetInfoTask, and other files use StreamInfoTask. All paths end in
			// dialog 2 or, when there is no item, in removing dialog 3.
			case 3: {
				final AudioItem ai = pendingItem;
				if(ai != null) {
					if(ai.type.isLiveStream()) {
						final String url = ai.uri;
						// A stream whose URL last answered with bad HTML is not queried again; its
						// info is shown straight away with empty server data.
						if (differsFromLastHtml(url)) {
							pendingItem = ai;
							StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {

								@Override
								public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
									// A non-null badHtml marks this URL, so the next request for
									// it takes the shortcut above.
									if (badHtml != null) {
										lastBadHtml = url;
									}
									showTrackInfo(ai, info);
								}
							};
							StreamMetadataTask streamTask = new StreamMetadataTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{url});
						} else {
							showTrackInfo(ai, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = ai;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfoLoaded(AudioItem details) {
								boolean infoFound = details != null;
								// The fetched title wins when present; album, artist and year come
								// only from the fetched details, and the description always comes
								// from the playlist item.
								String title = infoFound && details.title != null ? details.title : ai.title;
								String album = infoFound ? details.album : "";
								String artist = infoFound ? details.artist : "";
								String year = infoFound ? details.year : "";
								String shoutcast = "";
								String description = ai.description;
								if (infoFound) {
									trackInfoTitle = title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = shoutcast;
									trackInfoDescription = description;

									trackInfoTask = null;
									pendingItem = null;
									// Dialog changes are posted to the handler so they run on the
									// thread that created it.
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(3);
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								} else {
									showTrackInfo(ai, null);
								}
							}
						};
 						if (ai.isAsset()) { // Bundled asset: read its metadata directly
							AssetInfoTask fileTask = new AssetInfoTask(callback);
							trackInfoTask = fileTask;
							try {
								String filename = ai.uri;
								// Asset names are relative to the playlist folder when one is set;
								// for example folder "music" and uri "a.mp3" opens "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											showTrackInfo(ai, null);
										}
									});
								}
							}
						} else { // Remote file
 							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{ai.uri});
						}
					}
				} else {
					// No pending item, as after a cancelled fetch, so the progress dialog is only
					// removed.
					if(handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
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
	 * Request codes 1, 2 and 3 are the ringtone kinds that applyRingtoneWithPermission passes to
	 * requestPermissions. Each is mapped here to the matching RingtoneManager type. Pending state
	 * is cleared afterwards for every request code, whether or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the ringtone
					applyRingtoneToTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the notification
					applyRingtoneToTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the alarm
					applyRingtoneToTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back from the background re-checks the manager's stored status. An EXPANDED playlist
	 * is expanded again, and a SAVED one is reloaded if younger than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93361_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fields that onCreate reads back; each key must match the one read there, including
	 * "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is read from the live dialog only while it is showing; otherwise the last
		// stored value is not written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services, registers the three local receivers and refreshes the player bar.
	 * Everything set up here is undone in onStop, so the receivers are created only when their
	 * fields are null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// bindingStarted stops a second bind when onStart runs again before the first connection
		// reports back.
		if(!audioServiceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, unlike the audio service, and onStop unbinds
		// it without a check.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			iFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
		// Uses whatever service state is already known; if the service is not yet bound this does
		// nothing, and onServiceConnected repeats it.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache sync, unbinds, unregisters the receivers, and halts the timers that touch views.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio93361_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindingStarted = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress updates and the paused blink stop with the screen; onStart's refresh and
		// the next service connection start them again.
		if(timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if(blinkController != null) {
			blinkController.stop();
		}

		// The cached views are dropped so they are looked up again; a null trackTitleView also
		// lets updateNowPlayingUi rewrite the title after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Refreshes title, elapsed time and play/pause buttons from the service, only when it is
	 * playing this playlist. The title is rewritten only when trackTitleView is null, which is the
	 * state after onStop or playTrackAt.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String nowPlaying = audioService.getNowPlayingText();
					setTrackTitle(nowPlaying);
				}
				int currentPos = audioService.getPosition();
				String currentPosFormatted = "0:00";
				// A position of -1 means none is known; it is shown as "0:00".
				if (currentPos != -1) {
					currentPosFormatted = TimeFormatter.format(currentPos);
				}
				setTimeText(currentPosFormatted);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing pending callbacks first keeps a single one-second progress
						// chain even when this method runs repeatedly.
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

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True when no TelephonyManager is available or the reported phone type is anything other than
	 * PHONE_TYPE_NONE; the ringtone option depends on it.
	 */
	private boolean isNotGsmPhone(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Exactly one of play and pause is visible: pause only when visible is true and the service
	 * plays this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		boolean isVisible = visible && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if (isVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if (isVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up and caches the view on first use, and does nothing if the layout lacks it.
	 */
	private void setTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The text is stored in statusText even when the view cannot be found, so it survives to the
	 * saved state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Creates the adapter on first call and afterwards swaps in the current playlist, then
	 * restores the saved scroll index. If the service is bound it also performs any pending
	 * autoplay; otherwise the flags stay set for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
 		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93361));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// "listIndex" is written by savePlaylistState into the same activity-private preferences.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if(playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts a track only if the service is stopped or paused on another
				// playlist; a track playing or paused on this playlist is left alone.
				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(pendingAutoPlay) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// No autoplay pending, so the flag clear below is skipped.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Selects the track, then asks the service to play it by index. The item is looked up through
	 * the adapter, so an index the adapter cannot resolve, or an unbound service, leaves only the
	 * selection changed.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		// Assumes the adapter is an AudioListAdapter, as refreshPlaylistAdapter installs.
		AudioItem audioItem = adapter != null ? ((AudioListAdapter)adapter).getItem(index) : null;
		if(audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updateNowPlayingUi write the new
			// track's title.
			trackTitleView = null;
			// If not yet bound, the same play Intent is used to bind; updateNowPlayingUi then runs
			// from onServiceConnected.
			if (!audioServiceBound) {
				bindingStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * The saved order, else the order of this playlist, else of the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(savedMode != null) {
			// The stored string is an enum name written by setPlaybackOrder; Enum.valueOf throws
			// IllegalArgumentException for a name that is not a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the order to both this playlist and the service's current playlist, which may be
	 * different objects, persists it under PLAYLIST_MODE in getPrefs, and optionally shows a
	 * toast.
	 */
	@SuppressWarnings("deprecation")
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist servicePlaylist = null;
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaybackOrder for repeat mode; the service gets it through setRepeatMode
	 * rather than by writing its playlist field.
	 */
	@SuppressWarnings("deprecation")
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reuses a single Toast so quick repeated taps replace the message instead of queueing several
	 * toasts.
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
	 * A named preferences file, separate from the activity-private getPreferences file that holds
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Asks the playlist manager to read the saved JSON; the outcome arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93361.PlaylistManager.action.LOAD", null, this, Radio93361_PlaylistManager.class);
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93361_playlist.json");
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying path and modes, then asks it to fill that
	 * playlist from the four resource arrays and save it. PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * later stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.pridetia.britishradio.Radio93361.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93361_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93361/radio_playlist_461289_504518_93361";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The static playlist must be set before the service starts, because the service reads it
		// from there.
		Radio93361_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93361_track_files);
		expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93361_track_titles);
		expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93361_track_descriptions);
		expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93361_track_types);
		expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93361_playlist.json");
		expandPlaylistIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshAnimation();
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE Intent is
	 * sent, so the service saves this playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93361.PlaylistManager.action.SAVE", null, this, Radio93361_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93361_playlist.json");
		Radio93361_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Writes list position, playback state and current track index to the activity-private
	 * preferences; the state and index are written only when a playlist exists.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			// With no fully visible row (NO_POSITION), position 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both sides exist and the service's playlist is the same as this one according
	 * to Playlist.isSameAs; most playback UI updates depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Second permission step: needs WRITE_EXTERNAL_STORAGE. When it is granted, the ringtone kind
	 * (1, 2, 3) is mapped to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and
	 * applied at once. Otherwise the kind becomes the permission request code, which
	 * onRequestPermissionsResult maps back.
	 */
	private void applyRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a dialog explains first; cancelling or
			// declining it clears the pending request.
			boolean mustShowAlert = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (mustShowAlert) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending kind stored above doubles as the request code, so
								// onRequestPermissionsResult can tell which ringtone to set.
								ActivityCompat.requestPermissions(Radio93361.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					applyRingtoneToTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyRingtoneToTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyRingtoneToTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Takes a RingtoneManager type, not the activity's kinds 1 to 3. Needs mounted external
	 * storage and a valid non-stream track; the work itself is left to SetRingtoneService, whose
	 * result is broadcast to SetRingtoneReceiver.
	 */
	private void applyRingtoneToTrack(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			AudioItem audioItem = null;
			if(playlist != null) {
				// An index outside the playlist leaves audioItem null and ends in the "could not
				// get selected item" toast.
				if(playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if(audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Value 1 is RingtoneManager.TYPE_RINGTONE; only that type also needs
					// isNotGsmPhone to be true, while notification and alarm sounds are never
					// blocked here.
					if (isNotGsmPhone() || ringtoneType != 1) {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		return getString(getRingtoneTypeStringId(type));
	}

	/**
	 * Keys are RingtoneManager constants: 1 ringtone, 2 notification, 4 alarm. Any other value
	 * throws IllegalArgumentException.
	 */
	private int getRingtoneTypeStringId(int type) {
		int typeString = -1;
		switch(type) {
			case 1:
				typeString = R.string.ringtone;
				break;
			case 2:
				typeString = R.string.notification_sound;
				break;
			case 4:
				typeString = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise startProgressWhenReady
	 * is left true so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		boolean started = false;
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			started = true;
		}
		startProgressWhenReady = !started;
 	}

	/**
	 * Also clears the deferred start, so a menu created afterwards does not show the spinner.
	 */
	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so the check always passes there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * First permission step. The kind and track are stored, and after confirmation the system
	 * write-settings screen opens with request code 50; onActivityResult then continues with
	 * applyRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// Save the type and trackIndex for when the user returns from granting the permissions
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						// User cancelled the dialog
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI points the settings screen at this app's own entry.
						Intent getPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						getPermissionIntent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(getPermissionIntent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart through the which argument;
	 * dismissing by back or outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Create the builder
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True only with a bound cache service and a non-empty path whose mapped local file exists.
	 */
	private boolean isCachedFileOnDisk(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL yields false.
	 */
	private boolean differsFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler builds the dialog 2 fields and shows it.
	 * A null info, or the ShoutcastInfo.empty() object itself, gives a title-only sheet; otherwise
	 * server status and listener counts are added.
	 */
	private void showTrackInfo(final AudioItem ai, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String description = "";
					// This compares by reference with the object ShoutcastInfo.empty() returns.
					if(info == null || info == ShoutcastInfo.empty()) { // No server info, so just show the track's title
						trackInfoTitle = ai.title;
					} else {
						String separator = System.getProperty("line.separator");
						// For example, title "Station" and song "Tune" give "Station", two line
						// separators, then "Tune"; an empty song title keeps just "Station".
						trackInfoTitle = info.getSongTitle().length() > 0 ? ai.title + separator + separator + info.getSongTitle() : ai.title;
						// Status 0 is shown as offline and any other value as online, followed by
						// one line each for current/unique listeners, peak, maximum and bitrate.
						description =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = description;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(ai.uri);
				}
			});
		}
	}

	/**
	 * Builds "title (album, artist, year)" with the missing parts left out and the URI added for
	 * remote items, then wraps it in the listening_to string. An item without a title is described
	 * by its URI alone.
	 */
	private String describeTrack(AudioItem selectedItem) {
		String result = "";
		if(selectedItem != null) {
			String title = selectedItem.title;
			if(title != null && title.length() > 0) {
				String album = selectedItem.album;
				String artist = selectedItem.artist;
				String genre = selectedItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)"; with none of the three it stays "Song" with no brackets.
				if (hasAlbum || hasArtist || hasGenre) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasGenre) {
							title += ", " + genre;
						}
					} else if (hasGenre) {
						title += genre;
					}
					title += ")";
				}
				if(selectedItem.isRemote()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += selectedItem.uri;
				}
				result += title;
			} else {
				String url = selectedItem.uri;
				if(url != null && url.length() > 0) {
					result += selectedItem.uri;
				}
			}
		}
		// The result passes through getString, so the returned text contains the listening_to
		// wording even when nothing was described.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Item ids are the track index and group ids the action codes handled in
	 * onContextItemSelected. The ringtone entry also needs isNotGsmPhone to be true.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			int typeResId = R.string.audio_context_menu_title;
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The track info entry is added only when the item exists; without one the header
				// falls back to a generic title.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(typeResId);
			}
			if(ringtoneAllowed && isNotGsmPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A negative index, as for a row with no position, is ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reachability is checked through the shared static ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one, with repeat reset to OFF and the saved shuffle order applied, then it is synced with
	 * the service and shown. NOT_LOADED falls back to expansion, and an expansion error only stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as matching.
				boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio93361_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lets the new playlist adopt the service's current track and state before the
					// adapter shows it.
					syncWithService(playlist);

					refreshPlaylistAdapter();
					// The loaded playlist is written back through the manager, so the repeat and
					// shuffle values set above are stored with it.
					savePlaylist();

					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					// Blink the time indicator while paused
					if(audioService != null) {
						if (isPlayingThisPlaylist()) {
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if(blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expandedPlaylist = Radio93361_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);
					refreshPlaylistAdapter();

					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.pridetia.britishradio.Radio93361.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name; only an expansion error needs UI
				// work, because it stops the refresh spinner.
				String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings a newly loaded playlist in line with what the service is playing, then hands it to
	 * the service. If the service holds a different playlist, the method returns without replacing
	 * it.
	 */
	private void syncWithService(Playlist updatePlaylist) {
		if(audioService == null || updatePlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) { // Playing or paused
			Playlist.prepare();
			// Playlists that already match need no index work; only the playback state is copied
			// below.
			if(!servicePlaylist.matches(playlist)) {
				if(!servicePlaylist.isSameAs(updatePlaylist)) {
					return;
				} else {
					// The service's own index is trusted only if its item equals the item actually
					// playing; otherwise the item is searched for in the new playlist, first as an
					// object and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					boolean indexOk = index != -1 && AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem());
					if (!indexOk) {
						AudioItem ai = audioService.getCurrentItem();
						index = -1;
						if (ai != null) {
							index = updatePlaylist.indexOf(ai);
							if(index == -1) {
								index = updatePlaylist.indexOfUri(ai.uri);
							}
						}
					}
					if(updatePlaylist.isValidIndex(index)) {
						updatePlaylist.setCurrentIndex(index);
					}
				}
			}
			// The new playlist takes the service's playback state so list rows reflect whether its
			// track is playing or paused.
			updatePlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(updatePlaylist);
		audioService.playerType = 3;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef points at the
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
 			updateNowPlayingUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same as this one replaces the local
				// object, so position and order come from the service. A missing or empty one is
				// replaced by the local playlist.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						// Everything matches, so use the play position and order info from the service
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack from the launch intent takes precedence over the
				// generic first-track autoplay. Both flags are cleared so that a later rebind does
				// not start playback again. As in refreshPlaylistAdapter, autoplay only starts a
				// stopped service or one paused on another playlist.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if(autoPlayTrack >= 0) {
					if(idle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if(pendingAutoPlay) {
					if(idle) {
						playTrackAt(0);
					}
					pendingAutoPlay = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}

	};

	/**
	 * Reacts to AudioService broadcasts only while the service plays this playlist, so a playlist
	 * belonging to another screen never changes this player bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// The STATE extra is a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch(state) {
					// Stopped resets the seek bar and time, shows play, ends the paused blink with
					// the time left visible, and blanks the title unless it already shows the "no
					// track" text.
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the upcoming title from the service and resets the position
					// display to zero.
					case Preparing:
						if(audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						if(blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if(blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused leaves the position as is and starts blinking the time text.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkController != null) {
							blinkController.start();
						}
						break;
				}
				// The list is redrawn after every state change so rows can show the current
				// track's state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is formatted for the time text; the seek bar is updated only
				// if it has already been looked up.
				if(seekBar != null) {
					int progress = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". A real text that arrives while the service is
				// stopped is blanked, unless the title already shows "no track", matching the
				// Stopped handling above.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track); // Default text
				} else {
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
				/* Do nothing */
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing one leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
 		}

	}

	/**
	 * Connection for AudioCacheService; it stores the service and calls selectFile with
	 * "audio_cache.dat" and then mergeAndDelete with "Radio93361_cache.dat", in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio93361_cache.dat");
		}

		// pendingServiceTask is cleared along with the bound flag when the cache service goes
		// away.
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingServiceTask = null;
		}
	};

	/**
	 * Each tick swaps the time text between visible and invisible; trackInfoBlinking holds the
	 * phase, so callers that stop the blink set the view visible themselves.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(trackInfoBlinking ? View.VISIBLE : View.INVISIBLE);
				trackInfoBlinking = !trackInfoBlinking;
			}
		}
	});

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reads the service position once a second while it is playing and updates the seek bar and
	 * time text. It reposts itself on whichever view it updated, and stops once playback stops or
	 * the service reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 is shown as "0:00".
					if(progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if(progress != -1) {
						setTimeText(TimeFormatter.format(progress));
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
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A colour of 0xffffffff (opaque white) is not used as the controls' background. The bright
	 * colour is always passed on for the text and icon tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int brightColor) {
		if(color != 0xffffffff) {
			toolbarColor = color;
			LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(llMusicControls != null) {
				llMusicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(brightColor);
	}

 	/**
 	 * -1 means "no palette colour": the text colour then comes from the primary colour of the
 	 * toolbar_theme attribute. In Java, -1 and 0xffffffff are the same int, so an opaque white
 	 * brightColor also takes this branch.
 	 */
 	private void applyToolbarTheme(int brightColor) {
		if(brightColor != -1) {
			textColor = brightColor;
		} else {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
 			if(themeResId != 0) {
				int systemColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
				textColor = systemColor;
			}
		}
		// secondaryColor starts as the text colour and is replaced by the theme's accent when the
		// toolbar theme resolves.
		secondaryColor = textColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			int alphaColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), textColor);
			secondaryColor = alphaColor;
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(textColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Background reconciliation of cache records against the playlist. It runs on a worker thread,
	 * and the activity field must be set before execute. It returns a Boolean telling whether any
	 * record changed, so onPostExecute knows whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Holds the activity whose playlist and services are read from the worker thread.
		 */
		Radio93361 activity;

		protected final void onCancelled() {
		}

		/**
		 * For each playlist item with a cache record: drop the cached flag or the DOWNLOADED state
		 * when caching is off or the file is missing, queue downloads, and mark stale playing
		 * entries STOPPED. With a bound audio service, the current track's record is also set to
		 * STREAMING, PLAYING or PAUSED.
		 */
		protected final Object doInBackground(Object aparams[]) {
			if(activity.playlist != null && activity.cacheService != null) {
				boolean resultChanged = false;
				final boolean MAINTAIN_LOCAL_CACHE = CacheSettings.isCacheEnabled();
				final boolean DOWNLOAD = CacheSettings.isAutoDownloadEnabled();
 				if(activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in as the
					// current track so no row counts as now playing.
					AudioItem currentTrack = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int i=0; i<size; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(i);
						if(ai != null) {
							String filename = ai.uri;
							boolean isNowPlaying = ai.isSameAs(currentTrack);
							if(activity.cacheService.hasItem(filename)) {
								CacheItem flagItem = activity.cacheService.getItem(filename);
								// A cached record stays cached only if caching is enabled and its
								// file still exists on disk.
								if(flagItem.cached) {
									boolean mustRemoveFile = !(MAINTAIN_LOCAL_CACHE && activity.isCachedFileOnDisk(filename));
									if(mustRemoveFile) {
										activity.cacheService.setItemFlag(filename, false);
										resultChanged = true;
									}
								} else if(flagItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean mustRemoveFile = !(MAINTAIN_LOCAL_CACHE && activity.isCachedFileOnDisk(filename));
									if(mustRemoveFile) {
										activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setItemFlag(filename, true);
									}
									resultChanged = true;
								}
								CacheItem.CacheState state = flagItem.state;
								// QUEUED records are downloaded only when auto-download is on and
								// the item is a downloadable non-stream.
								if(DOWNLOAD && state == CacheItem.CacheState.QUEUED) {
									if(ai.isDownloadable() && !ai.type.isLiveStream()) {
										// Download queued tracks if needed
										activity.cacheService.downloadFile(ai.uri);
									}
 								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isNowPlaying)) {
									// A record still marked PLAYING or STREAMING for a track that
									// is no longer current goes back to STOPPED.
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									resultChanged = true;
								}
							}
							// A current track that is neither playing nor paused is skipped by
							// continue, so it does not count as a change.
							if(isNowPlaying && isThisPlaylist) {
								if(activity.audioService.isPlaying()) {
 									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									}
 								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								resultChanged = true;
							}
 						}
					}
				} else {
					int size = activity.playlist.size();
					for(int i=0; i<size; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(i);
						if(ai != null) {
							String filename = ai.uri;
							if(activity.cacheService.hasItem(filename)) {
								CacheItem flagItem = activity.cacheService.getItem(filename);
								if(flagItem.cached) {
									boolean mustRemoveFile = !(MAINTAIN_LOCAL_CACHE && activity.isCachedFileOnDisk(filename));
									if(mustRemoveFile) {
										activity.cacheService.setItemFlag(filename, false);
										resultChanged = true;
									}
								} else if(flagItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean mustRemoveFile = !(MAINTAIN_LOCAL_CACHE && activity.isCachedFileOnDisk(filename));
									if(mustRemoveFile) {
										activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setItemFlag(filename, true);
									}
									resultChanged = true;
								}
							}
 						}
					}
				}
				// Reports whether any cache record was modified in the loop.
				return new Boolean(resultChanged);
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(false);
		}

		/**
		 * Redraws the list only for a completed run that changed something; a cancelled task
		 * leaves the view alone.
		 */
		protected final void onPostExecute(Object result) {
			if(!isCancelled()) {
				boolean changed = ((Boolean) result).booleanValue();
				if (changed) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter. notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

}
