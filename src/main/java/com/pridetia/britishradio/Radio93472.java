/*
 * Shows a radio playlist in a list and drives two bound services: AudioService for playback and
 * AudioCacheService for downloads and cached files. In onCreate the playlist is either built at
 * once from resource arrays or requested from the Radio93472_PlaylistManager service, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so service
 * references and receivers exist only between those two calls. Buttons, list clicks and menus
 * become Intents started on AudioService, and AudioServiceReceiver turns the service's broadcasts
 * into title, time and button changes. Setting a ringtone is a chain of asynchronous steps
 * (write-settings screen, storage permission, SetRingtoneService) that shares pendingRequestCode
 * and pendingResultCode, while track-info dialogs are filled from fields that background tasks
 * set.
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
import android.text.format.DateUtils;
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
 * Acts as its own listener for row clicks and row context menus from AudioListAdapter, and for the
 * play, pause and stop buttons through View.OnClickListener.
 */
public class Radio93472 extends AndromoActivity implements
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
		android.view.View.OnClickListener {
	/**
	 * Shared checker that isParentReachable queries with the "material" key. It is built once in
	 * the static block.
	 */
	private static AndromoActivity.ParentChecker helper;

    @SuppressWarnings("unused")
    private static boolean enabled;

	static {
		enabled = true;
		helper = new AndromoActivity.ParentChecker();
	}

    /**
     * Starts at -1, which means the colour is not resolved yet. onCreate fills it from ThemeColors
     * once, and the share fallbacks turn it into a colour name for the "listening to" text.
     */
    int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then used as the background
     * of the playback controls.
     */
    private int swatchColor;

	/**
	 * Refresh action captured in onCreateOptionsMenu. It stays null when the menu has not been
	 * built yet or when the refresh item was removed, and showRefreshProgress can animate it only
	 * when it is non-null.
	 */
	private MenuItem refreshItem;
	/**
	 * True when refresh progress was asked for before the menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved under "StartProgressWhenActionReady" so it survives recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh action stays in the options menu. It is set when the playlist
	 * can be expanded, and saved under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. It gates loading in
	 * onRestart and saving in onStop, so a playlist built straight from resources is never saved.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while the activity hands over a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch that did not come from the notification. Whichever of
	 * updateRecyclerAdapter and the playback connection first has both a playlist and a service
	 * consumes it and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Vertical scroll offset of the description area in the info dialog. It is saved only while
	 * that dialog is showing, reset to 0 whenever new info is shown, and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog. A null or empty value hides that field's heading,
	 * divider and text in onPrepareDialog, and all of them are saved and restored across
	 * recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from the moment info is ready until the dialog is confirmed or cancelled.
	 * onPrepareDialog leaves the dialog untouched while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Root view of the info dialog, inflated each time onCreateDialog builds that dialog.
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved under
	 * "StatusText" and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
	/**
	 * Becomes true in onServiceConnected and false on disconnect or in onStop. playTrack binds
	 * again when it is false.
	 */
	private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as a bind is asked for, so a second onStart or playTrack does not bind again
     * before the connection callback arrives. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	/**
	 * Permission request that is still in flight (one of the RequestCodes values), or -1 when
	 * nothing is pending. It must survive the trip through the system settings screen and the
	 * permission dialog.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the item being set as ringtone, notification or alarm sound; -1 means
	 * none. onRequestPermissionsResult reads it because the system callback carries no item index.
	 */
	private int pendingResultCode = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
	private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Volatile because the stream-metadata listener writes it and other threads may read it.
     * hasNewHtml treats an argument equal to this value as not new.
     */
    volatile String lastHtml;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, and a non-null value after
	 * recreation makes onCreate treat the info dialog as open.
	 */
	AudioItem pendingItem;
	/**
	 * Background task that is fetching info, or null. Cancelling the progress dialog and onDestroy
	 * both cancel it.
	 */
	TrackInfoTask infoTask;
	private CacheSession trackInfoHolder;

	/**
	 * Tint for the controls and time text. applyThemeColor replaces it from the toolbar theme or
	 * from the swatch callback.
	 */
	private int themeColor = 0xdfffffff;
	private int themeColorDark = 0xdfffffff;
	/**
	 * Switches for the context-menu actions. onCreateContextMenu checks them to add entries, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action with an icon or
     * removed.
     */
    private boolean showShareAction = true;

	/**
	 * Phase of the blinking time text, flipped on every blinkTimer tick.
	 */
	private boolean timeTextVisible = false;

    /**
     * Created when the activity object is built, so the runnables posted to it run on that thread;
     * listeners use it to move results onto the UI.
     */
    private final Handler uiHandler = new Handler();

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored, so a click that maps to no row starts nothing.
		if (index >= 0) {
			playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's group id names the action and its item id carries the playlist index, which
		// onContextItemSelected reads back with getGroupId and getItemId. Invalid indexes get no
		// menu entries at all.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info. It is added only when the item exists, and a missing
				// item just gets the generic header.
				menu.add(6, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; hasTelephony counts a missing
			// TelephonyManager as present.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93472_activity_title);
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    requestStoragePermission(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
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
		if (view == null) {
			return;
		}
		switch (view.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// The player type 3 written here matches the PLAYER_TYPE extra sent with every
				// play request from this activity.
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
						playlist != null?playlist.getCurrentIndex():0);
				playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			// When the service is playing this playlist, the service moves to the previous track.
			// Otherwise only the local selection moves and the list is redrawn so the highlight
			// follows; with no playlist a toast is shown.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				// Advancing with reason MANUAL changes only the local current index here, because
				// the service is not on this playlist.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles shuffle. Any mode other than SEQUENTIAL, not just SHUFFLE, switches back to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the mode counts
			// as OFF, so it moves to ONE_TRACK, and setRepeatMode still updates the service and
			// the saved preference.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				return;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				return;
			default:
				return;
			}
        default:
            break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no playlist index, so the event goes straight to the
		// superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog for that
		// dialog starts the background fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			// Ringtone, notification and alarm go through two gates. On API 23 and later the app
			// must be allowed to write system settings first, and only then is the storage
			// permission asked for. The item id travels along as the result code.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(RequestCodes.PERMISSION_WRITE_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(RequestCodes.PERMISSION_WRITE_RINGTONE, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(RequestCodes.PERMISSION_WRITE_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(RequestCodes.PERMISSION_WRITE_NOTIFICATION, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(RequestCodes.PERMISSION_WRITE_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(RequestCodes.PERMISSION_WRITE_ALARM, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						// The share text comes from the item's tags and URI. If it is empty, the
						// generic "listening to" text with the accent colour name is used instead.
						String text = buildNowPlayingText(selectedItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case 11:
			// Download and then play. The play request is wrapped in a PendingIntent that carries
			// the index, playlist id, manager prefix, title and a second PendingIntent that
			// reloads the playlist, so the service can rebuild its state when the download ends.
			// Live streams and items that cannot be downloaded are skipped.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					// The shared RequestCodes.next() gives each PendingIntent its own request
					// code, so the play and load PendingIntents are not matched to, or replaced
					// by, earlier ones with equal Intents.
					int requestCode = com.pridetia.britishradio.RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio93472_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
					}
					Intent loadIntent = Radio93472_PlaylistManager.createLoadIntent(this,
							"Radio93472_playlist.json");
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, com.pridetia.britishradio.RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly. Otherwise the same request is
						// sent as a DOWNLOAD Intent with AUTOPLAY set and the play PendingIntent
						// attached.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download only. The cache service is called directly when bound, or started with
			// AUTOPLAY false.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(selectedItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; without one nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the service is on this playlist and the chosen row is
			// its current track. Auto-play is turned off before the Intent is sent.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Resets the saved playback position of a row to 0. If the row is playing, playback is
			// stopped first; if it is not, the reset needs a bound cache service. The list is
			// redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUrl(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Deletes the row's cached file, through the bound cache service or, when it is not
			// bound, with a DELETE Intent.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", selectedItem.uri);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in order: inflate the controls and wire the buttons, set up the list, restore
		// saved state, decide auto-play, get the playlist, then set up ads, the volume stream,
		// display rotation and colours.
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio93472_activity_title);
        // The stub is swapped for radio_controls, and setting NO_ID as the inflated id lets the
        // inflated layout keep its own id. If inflation returns null, the stub is hidden.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not change its own size, so it can
        // skip a full layout.
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);
        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

		boolean showingInfo = false;
		// Restores what onSaveInstanceState wrote, using the same keys, including the
		// "LastBad7Html" key for lastHtml.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info request that was still in flight counts as an open dialog, so the playlist
			// below is loaded with a maximum age of 0.
			if (pendingItem != null) {
				showingInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        boolean playFromNotification = false;
		Intent intent = getIntent();
        if (intent != null) {
            // The "AutoPlayTrack" extra counts only on a fresh launch; after recreation
            // autoPlayTrack stays -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            playFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is pending only on a fresh start that did not come from the notification. For
        // example, a restored activity or one opened from the notification leaves the current
        // playback alone.
        if (savedInstanceState != null || playFromNotification) {
            autoPlayPending = false;
        } else {
            autoPlayPending = true;
        }

	    // Three paths. If the manager is idle and the playlist can be expanded, the saved playlist
	    // is requested and arrives through PlaylistManagerReceiver. If the manager is idle and it
	    // cannot be expanded, the playlist is built here from resource arrays. If the manager is
	    // busy, no new work starts and only the flags and progress are set.
	    if (!Radio93472_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93472_track_types, R.array.Radio93472_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist up to a day old is
                // accepted; 0 is used when the info dialog is open.
                loadPlaylist(showingTrackInfo || showingInfo?0:DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio93472/radio_playlist_461289_504518_93472";
                Playlist.PlaylistExpander expander = builder
                    .withResources(this, R.array.Radio93472_track_files,
                            R.array.Radio93472_track_titles, R.array.Radio93472_track_descriptions,
                            R.array.Radio93472_track_types);
                // Repeat is forced to OFF while shuffle comes from the saved preference, and the
                // owner class name ties the playlist to this activity.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Builds the adapter straight away because this path has no asynchronous load; it
                // may also start auto-play if the service is already bound.
                updateRecyclerAdapter();
            }
		} else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start, because after recreation both flags come from
                // the saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93472_track_types, R.array.Radio93472_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio93472_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }


		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

        Display dm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dm != null) {
            displayRotation = dm.getRotation();
        }

        // -1 asks applyThemeColor to take the text colour from the toolbar theme;
        // onToolbarSwatchReady later passes a real colour.
        applyThemeColor(-1);
	}

	@Override
    @SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs. The info dialog's content is filled in onPrepareDialog
		// each time it is shown. The progress dialog's cancel stops the fetch and removes the
		// dialog, so the next request builds a new one.
		final Dialog result;
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_note_dark)
					.setView(trackInfoView)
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
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// With no task running, cancelling just closes the dialog, and pendingItem and
					// the managed dialog stay as they are.
					if(infoTask == null){
						return;
					}
					infoTask.cancel(true);
					infoTask = null;
					pendingItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			result = progress;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the toolbar with an icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// The refresh item is kept only when a refresh is possible. Progress asked for before the
		// menu existed is shown now, because refreshItem has only just been captured.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave result false also pass the item to the superclass. That includes both
		// shuffle items, and the repeat items when there is no playlist.
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
        case R.id.refresh:
        {
            // The list position is saved before the manager re-expands the playlist, so
            // updateRecyclerAdapter can scroll back to it when the new playlist arrives.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        }
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
            break;
        case R.id.share: {
            // Prefers the service's current track: "listening to" plus its title, unless the title
            // is empty or equals no_track, followed by a space and the URI for remote items.
            // Otherwise the playlist's current item is used, and if the text is still empty, the
            // accent colour name. For example, title "Morning Show" on a remote stream gives
            // "listening to Morning Show" followed by the stream URI.
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            result = true;
            break;
        }
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}

	@Override
    @SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showDialog. For artist, album, year, stream statistics and
		// description, the heading, divider and text are shown together only when that field is
		// non-empty. An empty title is replaced by track_has_no_title.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			if(!showingTrackInfo || trackInfoView == null){
				return;
			}
			
            TextView tv = null;
            final ScrollView sv;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
			} else {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
			}


			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
			}

			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
			}

			View scHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (scHeader != null) {
					scHeader.setVisibility(View.VISIBLE);
				}
				if (scLine != null) {
					scLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (scHeader != null) {
					scHeader.setVisibility(View.GONE);
				}
				if (scLine != null) {
					scLine.setVisibility(View.GONE);
				}
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
			}

			View descHeader = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descHeader != null) {
					descHeader.setVisibility(View.VISIBLE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
                    sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // Posting defers scrollTo until after layout, when the new description
                        // text has been measured, so the saved trackInfoScrollY can be reached.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
				}
			} else {
				if (descHeader != null) {
					descHeader.setVisibility(View.GONE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.GONE);
				}
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
			}
			return;
		case DIALOG_GETTING_TRACK_INFO:
			// Nothing pending gives a toast through the handler. A live stream has its metadata
			// fetched only when hasNewHtml accepts its URI, and otherwise shows empty info at
			// once. Other items have their tags read, from an asset file descriptor or from the
			// stream.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.unable_to_get_info_no_track));
                        }
                    });
				}
                return;
			} else if (item.type.isLiveStream()) {
				boolean newInfo = hasNewHtml(item.uri);
				if(newInfo){
					pendingItem = item;
					StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(final ShoutcastInfo info, final String badHtml) {
							if (badHtml != null) {
								// A non-null second argument is remembered in lastHtml, which
								// changes what hasNewHtml accepts next time.
								lastHtml = badHtml;
							}
							showTrackInfoFromShoutcast(item, info);
						}
					};
					infoTask = new StreamMetadataTask(listener);
					infoTask.execute(item.uri);
				}else{
					showTrackInfoFromShoutcast(item, ShoutcastInfo.empty());
				}
			} else {
				pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(AudioItem info) {
						// The listener clears the task state first, then removes the progress
						// dialog and shows the result on the UI thread through uiHandler.
						infoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
                            final AudioItem trackInfo = info;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // No tags read counts as "no info".
                                    if (trackInfo == null) {
                                        showToast(getString(R.string.unable_to_get_track_info, ""));
                                    } else {
                                        showTrackInfoFromInfo(item, trackInfo);
                                    }
                                }
                            });
						}
					}
				};
				if (item.isAsset()) {
					infoTask = new AssetInfoTask(listener);
					try {
						String uri = item.uri;
						// A non-empty playlist folder prefixes the asset path. For example, folder
						// "tracks" and uri "a.mp3" open "tracks/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						((AssetInfoTask) infoTask).execute(getAssets().openFd(uri));
					} catch (IOException e) {
						// If the asset cannot be opened, the same cleanup as a finished fetch
						// runs, and a toast names the item URI.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.unable_to_open_asset, item.uri));
                                }
                            });
						}
					}
				} else {
					infoTask = new StreamInfoTask(listener);
					infoTask.execute(item.uri);
				}
			}
			return;
		default:
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Whatever the answer, the pending codes are cleared at the end, so a denied request is
        // not retried later. A granted one sets the sound for the stored item index.
        switch (requestCode) {
            case RequestCodes.PERMISSION_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestCodes.PERMISSION_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestCodes.PERMISSION_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists go back to the manager: a status of EXPANDED starts a new
		// expansion, SAVED reloads with the one-day maximum age, and other statuses do nothing.
		if(playlistExpandable){
			AdManager.refresh();
			PlaylistStatus status = Radio93472_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(status == PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Records that a configuration-change handover is happening; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise the key is not
		// written, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
        // Reads the user's player type each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Playback is bound with a START action and player type 3, but only when not bound and no
        // bind is already pending. The cache service is bound on every start, matching the
        // unconditional unbind in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered with LocalBroadcastManager only while its field is null.
        // onStop clears the fields, so every start registers them again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws the controls at once, in case the service is already connected from an earlier
        // start.
        refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // writes of the playlist file do not overlap.
        if (playlistExpandable && !Radio93472_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops cache reconciliation so it does not touch the cache service after unbinding.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;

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
        // The updates restart through refreshPlaybackUi in onStart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping these views matters because refreshPlaybackUi sets the title only when
        // trackTitleView is null; the next start then shows the service's current text again.
        trackTitleView = null;
        seekBar = null;
		hideRefreshProgress();
	}

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch, so only the text colour is applied.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * If the menu item exists, its action view is expanded and nothing is left pending. If not,
	 * refreshInProgress stays true until onCreateOptionsMenu calls this again.
	 */
	private void showRefreshProgress() {
		// Delay showing the animation until onCreateOptionsMenu is called again.
		boolean inProgress = true;
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			inProgress = false;
		}
		refreshInProgress = inProgress;
	}

	private void hideRefreshProgress() {
		// Collapses the action view if it exists and clears the pending flag either way.
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

    private SharedPreferences getAudioPreferences() {
        // The shared file named by PROCESS_TAG holds PLAYLIST_MODE and REPEAT_MODE. List position
        // and current track go to the activity's own getPreferences file instead.
        return getSharedPreferences(PROCESS_TAG, Context.MODE_PRIVATE);
    }

    private void saveListIndex() {
        if (listLayoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and that is
            // stored as 0.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose playlist isSameAs this activity's playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service is on this playlist. The title is taken from the service
        // only when no title view is cached, and a position of -1 shows "0:00".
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
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Updates repeat every TIME_UPDATE_INTERVAL_MILLISECS (1000 ms) while playing.
                    // progressUpdater reschedules itself only while isPlaying stays true; a
                    // pending one is removed first, so only one chain runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, TIME_UPDATE_INTERVAL_MILLISECS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void setTimeText(String timeText) {
        // Looks up the view lazily, because it comes from the inflated controls and is not cached
        // until first use.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

	private void applyThemeColor(int textColor) {
		// -1 resolves the colour from the toolbar theme's primary colour. If that theme attribute
		// does not resolve, themeColor keeps its previous value.
		if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
		themeColorDark = themeColor;

        // The dark variant falls back to themeColor when the theme gives no accent colour.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
        }

        // These locals shadow the button fields; the views are found again by id and tinted with
        // SRC_IN, so the icon shape takes the theme colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
	}

	private void showToast(String message) {
		// Null or empty messages are ignored. The Toast is created once with empty text and then
		// reused.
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

	private void updatePlayControls(boolean isPlaying) {
		// The pause button replaces play only while the service is playing this playlist. The stop
		// button is left as it is.
		boolean showPlay = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
		    if (showPlay) {
		        pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
		}
	}

	private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state still holds the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
    }

    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later just given the new playlist, which keeps the list
        // and its listeners in place.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio93472);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row saved by saveListIndex, defaulting to 0.
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play runs once, when both the playlist and the service exist. It starts only if the
        // service is stopped, or paused on another playlist, and the flags are cleared either way.
        // For example, with the service paused on this same playlist, nothing starts and the flags
        // are still cleared.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

	private Playlist.ShuffleMode getShuffleMode() {
		// Order: the saved preference, then the playlist's mode, then the service's, then
		// SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name is not a
		// ShuffleMode constant.
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode goes to both the local playlist and the service's playlist object, because they
		// may be different instances, and is then saved so new playlists start with it.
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
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through setRepeatMode and the local playlist gets it directly.
		// The saved value is written here, while the playlists this activity builds or receives
		// start with OFF.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void playTrack(int index) {
        // The local index changes even if playback then cannot start because there is no adapter
        // item or no bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((AudioListAdapter) adapter).getItem(index);
        }
		if (item == null || audioService == null) {
			return;
		}
        // The service takes this playlist before the play Intent so TRACK_INDEX refers to it.
        // Clearing trackTitleView makes the next refresh show the new track's title.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);
        startService(playIntent);
        trackTitleView = null;
        // If not bound, the play Intent also binds, and the connection callback refreshes the UI;
        // otherwise the UI is refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
	}

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the JSON playlist file if it is no older than maxAge ms. The
        // answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93472.PlaylistManager.action.LOAD",
                null, this, Radio93472_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93472_playlist.json");
        loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93472.PlaylistManager.action.SAVE",
                null, this, Radio93472_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93472_playlist.json");
        // The playlist is handed over through the manager's static holder before the service
        // starts, so the SAVE request finds it there.
        Radio93472_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

	private void expandPlaylist() {
        // Sets up a seed playlist with path, shuffle, repeat OFF and owner, and hands it over
        // through setLoadedPlaylist. The resource array ids let the manager expand the entries,
        // and SAVE_AFTER_EXPANDING writes the result to the same JSON file.
        Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93472.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio93472_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93472/radio_playlist_461289_504518_93472";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93472_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93472_track_files);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93472_track_titles);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93472_track_descriptions);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93472_track_types);
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93472_playlist.json");
        expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, and onStop
        // hides it too.
        showRefreshProgress();
	}

    private static String getEventName() {
        // Lower-cases the type and adds a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	private boolean canWriteSettings() {
		// Write-settings is a special permission only from API 23; earlier versions have no
		// runtime check, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsPermission(int requestCode, int resultCode) {
	    // The codes are stored before the dialog opens. OK opens the system write-settings screen
	    // for this package, and its result comes back in onActivityResult; Cancel or dismissing
	    // the dialog clears them.
	    pendingRequestCode = requestCode;
	    pendingResultCode = resultCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pridetia.britishradio"));
                            startActivityForResult(intent, RequestCodes.WRITE_SETTINGS);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
            }
        );
    }

    private void requestStoragePermission(int requestCode, int resultCode) {
        // Stored first, because if permission is missing the answer arrives later in
        // onRequestPermissionsResult. A rationale dialog is shown first when the system asks for
        // one. If permission is already granted, the sound is set right away and the codes are
        // cleared.
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio93472.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case RequestCodes.PERMISSION_WRITE_RINGTONE:
                setRingtoneFromItem(resultCode, RingtoneManager.TYPE_RINGTONE);
                break;
            case RequestCodes.PERMISSION_WRITE_NOTIFICATION:
                setRingtoneFromItem(resultCode, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RequestCodes.PERMISSION_WRITE_ALARM:
                setRingtoneFromItem(resultCode, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener okListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the which argument; dismissing
        // without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

	private void setRingtoneFromItem(int index, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio for the ringtone type. The first check that fails shows its
		// toast; if all pass, SetRingtoneService gets the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private String ringtoneTypeName(int ringtoneType) {
		int nameId;
		// Maps the three RingtoneManager types to their display names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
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

    // Keeps the loaded playlist's current track in step with what the service is playing.
    private void matchServicePlaylist(Playlist newPlaylist) {
        // Only when the service's playlist does not match the current one but isSameAs the new one
        // does the current track get recomputed. The service's index is kept if its item equals
        // the service's current item; otherwise the current item is searched in the new playlist
        // by item, then by URI. The state is copied and the service takes the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist for different content is left alone, and the service
                        // does not receive the new playlist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service's index is 4 but item 4 is not the one playing: the
                    // playing item is looked up in the new playlist, and an index of -1 leaves the
                    // new playlist's current index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the bound service is playing this playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
                intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        // Preparing shows the new title and the pause button, starts blinking the
                        // time, and resets position and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused stops the blinker, and the time text keeps whichever visibility
                        // it had last.
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    }
                    case Stopped: {
                        // Stopped finds the seek bar if it is not cached, resets position and
                        // time, and shows play. Unless the title already reads no_track, it is
                        // cleared.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title is not
                // already no_track, incoming text is replaced with an empty string. For example, a
                // late title update after a stop does not bring the old title back.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if (!"com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the ERROR_MESSAGE extra is present.
                String errorMessage = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // with the previous playlist. A service with no playlist counts as the same.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93472_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded playlists always start with repeat OFF and the saved shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    matchServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    // The merged playlist is written back through the manager after the list shows
                    // it.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service keeps the time text steady instead of blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without saving here, because
                // SAVE_AFTER_EXPANDING already asked the manager to save.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93472_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    matchServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no expanded playlist was handed over.
                hideRefreshProgress();
            } else if (!"com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.britishradio.Radio93472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes the screen, by ending the refresh progress.
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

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
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback. owner must be set before execute. It returns whether anything changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93472 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current item, and the status updates below also require isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist?owner.audioService.getCurrentItem():AudioItem.empty();
                    int size = owner.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel(true) end the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A cached record keeps its flag only if files are kept and the
                                // file at the service's path for that URI exists. Otherwise the
                                // flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepFiles && owner.audioCacheService != null) {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0) {
                                            String realPath = owner.audioCacheService.getFilePath(uri);
                                            File file = new File(realPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepFiles && owner.audioCacheService != null) {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0) {
                                            String realPath = owner.audioCacheService.getFilePath(uri);
                                            File file = new File(realPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on,
                                // and only if they can be downloaded and are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; queued downloads and
                    // playback statuses are left as they are.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepFiles && owner.audioCacheService != null) {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0) {
                                            String realPath = owner.audioCacheService.getFilePath(uri);
                                            File file = new File(realPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepFiles && owner.audioCacheService != null) {
                                        String filePath = cacheItem.filePath;
                                        if (filePath != null && filePath.length() > 0) {
                                            String realPath = owner.audioCacheService.getFilePath(uri);
                                            File file = new File(realPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled task or one with no changes leaves the list alone.
            if (!isCancelled() && updated.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /* Track Info Dialog */

    private boolean hasNewHtml(String html) {
        // True only for a non-null argument that differs from lastHtml. For example, with lastHtml
        // null any non-null URI is accepted, so its metadata is fetched.
        if (html == null) {
            return false;
        } else if (html.equals(lastHtml)) {
            return false;
        }
        return true;
    }

	private void showTrackInfoFromInfo(AudioItem item, AudioItem info) {
		// Tags found in info fill the dialog fields. With no info, the item's own title and
		// description are used and the other fields are emptied. Stream statistics are always
		// empty here.
		if (info != null) {
			trackInfoTitle = info.title;
			trackInfoArtist = info.artist;
			trackInfoAlbum = info.album;
			trackInfoYear = info.year;
			trackInfoShoutcast = "";
			trackInfoDescription = info.description;
		} else {
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
		}
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(DIALOG_SHOW_TRACK_INFO);
	}

	private void showTrackInfoFromShoutcast(final AudioItem item,
                                            final ShoutcastInfo info) {
		// Task state is cleared right away, and the dialog work is posted to uiHandler because the
		// metadata listener may not be on the UI thread.
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title = "";
                    String sciText = "";
                    // The empty info is compared by reference with ShoutcastInfo.empty(), the
                    // value the no-new-metadata path passes.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        title = item.title;
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the station title after a blank
                            // line, for example "Station", blank line, "Current Song".
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Any non-zero status counts as online. Then come current and unique
                        // listeners, peak, maximum and bitrate, one per line, with no separator
                        // after the last.
                        sciText = getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + lineSeparator;
                        sciText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        sciText += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        sciText += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        sciText += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = sciText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
		}
	}


    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" and leaves out missing parts, so title "Song" with
        // album "A" and year "1999" gives "Song (A, 1999)". Remote items add a space and the URI,
        // an item with no title uses only its URI, and the text is wrapped in listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row to auto-play from the launch Intent, or -1 for none; it is cleared once auto-play is
     * decided.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef, and the UI is refreshed as
            // soon as it is available.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this activity's playlist with
                // auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance and points the adapter at it, so both share one current index
                        // and state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play runs here when the service connects after onCreate. Both flags are
                // cleared so it happens only once. As in the list refresh, it starts only when the
                // service is stopped, or paused on a different playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file is selected first, and this activity's own cache file is then
            // passed to mergeAndDelete against it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            String fileName = "Radio93472_cache.dat";
            audioCacheService.mergeAndDelete(fileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the trackInfoHolder reference.
            trackInfoHolder = null;
        }
    };

	/**
	 * Each tick flips the time text between visible and invisible. Preparing, playing and stopped
	 * states start it, and pause, a paused service and onDestroy stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
            if (currentTimeView != null) {
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
		}
	});

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time from the service. A position of -1 goes to the seek
            // bar unchanged while the text shows "0:00". It reposts itself every second only while
            // the service is playing, on the seek bar when there is one and otherwise on the time
            // view.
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
                        seekBar.postDelayed(progressUpdater, TIME_UPDATE_INTERVAL_MILLISECS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, TIME_UPDATE_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };


	/**
	 * Name of the shared preferences file that getAudioPreferences opens.
	 */
	private static final String PROCESS_TAG = "com.pridetia.britishradio.AudioActivity";
    /**
     * Keys written by saveListIndex to the activity's own preferences; updateRecyclerAdapter reads
     * the list index back.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 0x2;
	private static final int DIALOG_GETTING_TRACK_INFO = 0x3;

    /**
     * Period of the progress updates, 1000 ms, so the time text changes once a second while
     * playing.
     */
    private static final int TIME_UPDATE_INTERVAL_MILLISECS = 1000;

    /**
     * WRITE_SETTINGS marks the return from the settings screen. The other three serve as
     * permission request codes and also pick the ringtone type once permission is granted.
     * PendingIntent codes come from the separate top-level RequestCodes.next().
     */
    private static interface RequestCodes {
        int WRITE_SETTINGS = 0x32;
        int PERMISSION_WRITE_RINGTONE = 0x01;
        int PERMISSION_WRITE_NOTIFICATION = 0x02;
        int PERMISSION_WRITE_ALARM = 0x03;
    }
}
