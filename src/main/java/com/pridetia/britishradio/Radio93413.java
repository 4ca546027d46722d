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

/**
 * Implements the control-button click listener and the adapter's item-click and context-menu
 * callbacks, so the adapter reports taps and long presses on rows back here by list position.
 */
public class Radio93413 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the color as not yet resolved; onCreate fills it from ThemeColors only while it is
	 * still -1, and the share actions use its color name as fallback text.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	int accentColor = -1; // set in onCreate()

	/**
	 * Holds the ringtone request type (1, 2 or 3) and the track index across the write-settings
	 * screen and the storage-permission dialog; -1 in either field means nothing is pending, and
	 * every cancel, denial or completion path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Set by cacheConnection once the cache service binds; while it is null, the download and
	 * delete actions start AudioCacheService with intents instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Overwritten in onStart from PodcastPreferences, so this starting value only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;

	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy; binding is
	 * asynchronous, so every user checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * The activity's working playlist; it can be replaced by the service's own copy when the two
	 * are the same playlist, so the service and this screen then share one object.
	 */
	private Playlist playlist;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
	 * to fill the sections and capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; saved in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2; they are written on the main thread when
	 * info arrives and saved under matching keys so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 shows; saved as
	 * "GettingTrackInfo" so a recreated activity resumes the fetch, and cleared when the fetch
	 * ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task; cancelled in onDestroy and when progress dialog 3 is cancelled, so
	 * its listener does not open dialogs afterwards.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the stream whose last metadata fetch reported bad HTML; hasNewHtml compares against
	 * it so a repeat request for that stream shows empty info without fetching. volatile makes a
	 * write from one thread visible to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be up; the dialog's OK and cancel handlers clear it,
	 * onSaveInstanceState stores it and onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * The control views are looked up lazily and some are nulled in onStop and playTrack, so code
	 * that needs them looks them up again when null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession statusTask;
	/**
	 * Cancelled and dropped in onStop so no sync runs while the activity is stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * This starting value stays until applyToolbarColors resolves a color from the toolbar theme
	 * or the swatch.
	 */
	private int textColor = -536870913;

	/**
	 * Derived in applyToolbarColors from the toolbar theme's accent, falling back to textColor
	 * when the theme attribute is missing.
	 */
	private int accentTint = -536870913;      // color usable with current theme

	/**
	 * True on a fresh launch that did not come from a notification; whichever of
	 * refreshPlaylistAdapter and onServiceConnected first has both a playlist and a service
	 * decides on auto-play and clears it, so auto-play is tried at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean restoringFromConfig;

	/**
	 * serviceBinding stops onStart and playTrack from calling bindService a second time while a
	 * bind is still pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and the matching onContextItemSelected
	 * branches, so an entry and its handler appear and act together.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled controls the per-track share entry and its handler; shareMenuEnabled controls
	 * the share item in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Worked out from the track type and file resource arrays; when true the playlist goes through
	 * the manager service (load, expand, save on stop) instead of being built in place. Saved
	 * across recreation.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Flipped on every blink tick; it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Keeps the refresh item in the options menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * listeners run on that thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so there is at most one registration of each.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text put into the title view, kept even if the view is missing; saved as "StatusText"
	 * and compared with the no_track string to tell a temporary status from the idle text.
	 */
	private String statusText;

	/**
	 * Screen rotation read in onCreate; -1 until a display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
	 * -1 means no explicit track, and it takes priority over the default auto-play of track 0.
	 */
	private int autoPlayTrack = -1;
	@SuppressWarnings("FieldCanBeLocal")
	protected LinearLayoutManager layoutManager;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible toast
	 * rather than queueing behind it.
	 */
	private Toast toast = null;

	// toggles the elapsed time between visible and invisible while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Shows the view when timeBlinkOn is true and hides it otherwise, then flips the flag, so
		// successive ticks alternate; starting from false, the first tick hides the time.
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (timeBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Yields "radio_event" after lower-casing.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * Activity.getPreferences(int) file, which holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.pridetia.britishradio" + ".AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, track not
	 * a live stream, then ringtone type allowed; each failure shows a long toast. On success the
	 * item, playlist folder and RingtoneManager type go to SetRingtoneService, which reports back
	 * through broadcasts to SetRingtoneReceiver.
	 */
	private void applySoundToTrack(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null, which ends in the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
						// ringtones only on devices with telephony, other sounds on all devices
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					} else {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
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
			String msg = getString(
					R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(soundType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings for toasts; alarm is tested first,
	 * and any other type throws IllegalArgumentException, so callers must pass one of the three.
	 */
	private String ringtoneTypeName(int soundType) {
		int resId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * A textColor of -1 means take the primary color from the toolbar_theme attribute; if that
	 * attribute resolves to 0 the field keeps its previous value. The result tints the play, pause
	 * and stop icons with SRC_IN and colors the title and time text.
	 */
	private void applyToolbarColors(int textColor) {
        int toolbarTheme;
        if (textColor == -1) {
            // take color from toolbar_theme
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // accentTint falls back to the text color, then takes the theme accent when a toolbar
        // theme exists, passing the text color as that call's fallback.
        accentTint = this.textColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * Gate used by the controls and AudioServiceReceiver: service state only drives this screen
     * when the service holds a playlist that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * Caches the view on first lookup; if the layout has no time view the text is dropped.
	 */
	private void setTimeText(String text) {
		if (null == timeCurrentView) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Null or empty text is ignored; otherwise the shared toast gets the text and is shown again.
	 */
	private void showToast(String text) {
		boolean showText = (text != null) && (text.length() > 0);
		if (showText) {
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
	 * Polls the service once per second while it plays: sets the seek bar and time text, then
	 * reposts itself on the seek bar when present or on the time view otherwise. When isPlaying
	 * turns false it stops rescheduling, and updatePlaybackUi starts the chain again.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				boolean continueUpdates = false;
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the time text shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					continueUpdates = audioService.isPlaying();
					if (continueUpdates) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}

					continueUpdates = audioService.isPlaying();
					if (continueUpdates) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions.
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
	 * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts; the
	 * playlist itself is read from the manager's static current slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and either holds no playlist or holds this same
				// one, so the loaded playlist is given to the service only when it will not
				// replace a different playlist the service is using.
				boolean resumePlayback = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // playlist repeating off
				// Shuffle comes from the saved PLAYLIST_MODE first, so the user's choice survives
				// a reload.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Radio93413_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync with audio service's copy of playlist, if needed
					syncServicePlaylist(playlist);

					// Rebinds the adapter and may trigger the pending auto-play, so the playlist
					// fields must be set first.
					refreshPlaylistAdapter();

					// Writes the freshly loaded playlist back through the manager, which also
					// stores it in the manager's current slot.
					savePlaylist();
					if (resumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// If the service is paused on this playlist, the elapsed time starts blinking
					// again after the reload.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays; the
				// manager answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-over rule as for a load; no save is requested here because the expand
				// intent already told the manager to save after expanding.
				boolean resumePlayback = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // playlist repeating off
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist expandedPlaylist = Radio93413_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync with audio service's copy of playlist, if needed
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (resumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the expanded playlist is null, so the refresh spinner does not
				// stay up.
				hideRefreshProgress();
			} else if ("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusTag = intent
						.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (statusTag != null) {
					// valueOf throws IllegalArgumentException for a tag that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Only an expand failure stops the refresh spinner; load and save errors
						// leave the screen as it is.
						hideRefreshProgress(); // hide the refresh progress in
												// title bar
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the track it is on. If the service's copy
	 * differs in content but isSameAs the new one, the current index is carried over: the
	 * service's index is kept when it still points at the service's current item; otherwise the
	 * current item is searched for in newPlaylist by item, then by uri. E.g. current item found at
	 * 2 sets newPlaylist's current index to 2; not found leaves -1 and the index unchanged. A
	 * different playlist is left alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// not same, but does contain same tracks
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(
									audioPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist
									.indexOf(currentItem);
							if (index == -1) {
                                // try by address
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
				// The new playlist takes over the service's playback state before the service is
				// given it.
				newPlaylist.playbackState = audioService
						.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Collapses the refresh action view and drops any deferred request so the spinner is not
	 * restarted later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A color of -1 means no swatch color, so the controls keep their background and only the text
	 * and icon colors are reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * statusText is recorded even when no title view exists, so it is still saved and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93413_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * The saved mode, else the playlist's, else the service's, else sequential.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistShuffleMode;
		playlistShuffleMode = null;
		SharedPreferences prefs = getPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
			// constant.
			playlistShuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (null == playlistShuffleMode) {
			if (playlist != null) {
				// Without a saved mode the playlist's own mode is returned as is, even if null.
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistShuffleMode;
	}

	/**
	 * Sets the mode on this playlist and on the service's copy, which may be a different object,
	 * then stores the name under PLAYLIST_MODE; commit writes synchronously. A null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistShuffleMode,
			String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistShuffleMode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = playlistShuffleMode;
		}

		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playlistShuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode through the service's setter and on this playlist, then stores it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; pressing back
	 * or tapping outside goes to the cancel listener instead.
	 */
	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener onClickListener,
								  DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * First step of the ringtone flow when the app cannot write system settings: the request is
	 * remembered, and OK opens the system write-settings screen for this package with request code
	 * 50, answered in onActivityResult. Any other choice clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int track) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = track;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.britishradio"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * For code 50 the permission is re-read with canWriteSettings rather than taken from
	 * resultCode; if granted and a request is pending, the flow continues to the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50: // write settings screen
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) &&
							(pendingPermissionTrack != -1)) {
						setRingtoneWithPermission(pendingPermissionType,
								pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Before Android M apps could write settings without this special grant, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return true;
	}

	/**
	 * Second step of the ringtone flow: storage permission. The request code passed to
	 * requestPermissions is the ringtone type (1, 2 or 3), so onRequestPermissionsResult can map
	 * the answer back to a sound type. With the permission already granted the sound is applied at
	 * once and the pending request cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int track) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio93413.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// request types 1, 2 and 3 map to ringtone, notification and alarm
			switch (ringtoneType) {
				case 1:
					applySoundToTrack(track,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applySoundToTrack(track,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applySoundToTrack(track,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					// do nothing
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission; the track comes
	 * from the pending field. grantResults is empty when the request was interrupted, hence the
	 * length check. The pending request is cleared whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				applySoundToTrack(pendingPermissionTrack,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				applySoundToTrack(pendingPermissionTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				applySoundToTrack(pendingPermissionTrack,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout onCreate used.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onUserLeaveHint() {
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the info task and drops the pending item so a late listener does not show dialogs on
     * a destroyed activity; the blink timer is stopped for the same reason.
     */
    @Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Negative positions are ignored; other positions start that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the position current, gives the playlist to the service and sends its play action with
	 * the track index. trackTitleView is nulled so updatePlaybackUi fetches the new now-playing
	 * text. If the service is not yet bound, it binds and returns; the connection callback then
	 * refreshes the UI. Needs recyclerView, since the item is read from its adapter.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back. The track-info entry is added only for a non-null
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		boolean exists = (playlist != null) && playlist.isValidIndex(position);
		if (exists) {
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
	}

	/**
	 * False for a null uri or for the stream that last returned bad HTML, so that stream is not
	 * fetched again.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Called from a task listener; the work is posted to the handler so the progress dialog 3 is
	 * removed and dialog 2 shown on the main thread. With stream info, the song title is appended
	 * after a blank line, e.g. "Station A", then an empty line, then "Song B", and the listener
	 * and bitrate figures go into the Shoutcast section.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		infoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String lineSep = System.getProperty("line.separator");

						trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + lineSep + lineSep + info.getSongTitle()) : item.title;
						// A non-zero status is shown as online, zero as offline.
						String statusLabel = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcastInfo = statusLabel + lineSep
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reads back the action (group id) and row position (item id) set in onCreateContextMenu; an
	 * item id of -1 is not one of these rows and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		// Only records the item and shows progress dialog 3; onPrepareDialog for that dialog
		// starts the fetch.
		case 6: { // track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					item.type.isLiveStream();
					pendingTrackInfoItem = item;
					showDialog(3);
				}
			}
			break;
		}
		case 14: // play
		case 15: // skip and play
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // pause
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case 17: // stop
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case 18: // mark played
			if ((audioService != null) && (playlist != null)) {
				boolean marked = false;
				// For the track the service is on, playback is stopped first; either way the
				// cached progress is reset to 0 and the list refreshed so the row updates.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// stop current track
					audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUrl(trackIndex), 0);
                    }
					marked = true;
				} else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                    marked = true;
				}
				if (marked) {
					// refresh the adapter so it updates the current track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Bound cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY false
		// starts the service.
		case 12: // download
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && (item.isDownloadable() && !item.type.isLiveStream())) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.uri);
                    } else {
                        Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                        intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
                        startService(intent);
					}
				}
			}
			break;

		// Builds a PendingIntent to the audio service's PLAY action carrying the track index,
		// playlist id, manager prefix, title and a nested PendingIntent that loads the saved
		// playlist json; the cache service fires it when the download ends. Two separate codes
		// come from RequestCodes.next, since PendingIntents with equal intents and the same code
		// would be reused.
		case 11: // download and play
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && (item.isDownloadable() && !item.type.isLiveStream())) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio93413_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
					}
					Intent loadIntent = Radio93413_PlaylistManager.createLoadIntent(this,
							"Radio93413_playlist.json");
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
                            intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 13: // cancel download
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
				}
			}
			break;

		case 19: // delete cached file
			if (playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent deleteIntent = new Intent(
                                "com.pridetia.britishradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
                                item.uri);
                        startService(deleteIntent);
					}
				}
			}
			break;

		// Ringtone, notification and alarm share one path: with write-settings granted go straight
		// to the storage-permission step, otherwise ask for write-settings first, carrying the
		// type and track index.
		case 1: // ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2,
							trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		// Shares the track's formatted text; if that text is empty, the accent color's name is
		// used in the listening_to string instead.
		case 4: // share
			if (shareEnabled) {
				Intent sharingIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String text = buildNowPlayingText(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
						}

						sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(
								android.content.Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sharingIntent != null) {
					startActivity(sharingIntent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Builds "title (album, artist, year)" with missing parts skipped, e.g. title "T", album "A",
	 * no artist, year "Y" gives "T (A, Y)"; a remote item gets a space and its uri appended. With
	 * no title the uri alone is used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlaying = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

	/**
	 * Before the options menu exists there is no item to expand, so the request is kept in
	 * startProgressWhenReady for onCreateOptionsMenu; otherwise the action view is expanded at
	 * once.
	 */
	private void updateRefreshMenuItem() {
		boolean needSetRefreshProgress = refreshMenuItem == null;
		if (!needSetRefreshProgress) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = needSetRefreshProgress;
	}

	/**
	 * Keeps or removes the share item by shareMenuEnabled and the refresh item by
	 * needRefreshAction; a refresh progress requested before the menu existed is applied here once
	 * the item is found.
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle items leave handled false and so still go to the superclass after the mode changes;
	 * repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The list position is saved before the rebuild so the list can scroll back
			// afterwards.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Prefers the service's now-playing text, unless it is the no_track placeholder, plus the
		// current item's uri when remote; without a current track it uses the playlist's current
		// item, and the accent-color text is the last fallback.
		case R.id.share: {
			String text = "";
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String songTitle = audioService.getNowPlayingText();
				if ((songTitle != null) && (songTitle.length() > 0)
						&& !songTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, songTitle);
				}

				// link to current track's address
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeColors.getColorName(this, accentColor));
			}

			Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(sharingIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(menuItem)) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView and its layout manager exist before any playlist is bound, and saved state is
	 * restored before it is used to choose how to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93413_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking the
			// stub's.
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

		// set up RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			// track title in music controls
			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh launch, so a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		// create playlist if not loaded or expanding
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// When the manager is neither loading nor expanding, the playlist is started here;
		// otherwise its result arrives later as a broadcast to the receiver registered in onStart.
		if (!Radio93413_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio93413_track_types,
					R.array.Radio93413_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;

				// try to load playlist
				long maxAge = ((!showingTrackInfo) && (!gettingTrackInfo)) ? 86400000L/*24 hours*/
						: 0L;
				loadPlaylist(maxAge);
			} else {
				// just create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93413/radio_playlist_461289_504518_93413";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
								this, R.array.Radio93413_track_files,
								R.array.Radio93413_track_titles,
								R.array.Radio93413_track_descriptions,
								R.array.Radio93413_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy, so only flags are set; a refresh spinner is shown if an expand
			// is running.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio93413_track_types,
						R.array.Radio93413_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio93413_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

    /**
     * Creates the adapter the first time and swaps its playlist after that, then scrolls to the
     * saved listIndex. If the service is bound, the pending auto-play is decided here: an explicit
     * track wins over track 0, and playback starts only when the service is stopped, or paused on
     * a different playlist. Both flags are cleared either way, so the matching block in
     * onServiceConnected does nothing afterwards.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new AudioListAdapter(this, this,
								this, playlist,
                                R.layout.audio_list_row_radio93413));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// scroll list back to last viewed position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && differentPlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && differentPlaylist)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
		}
	}

	/**
	 * Seeds the manager's current slot with an empty playlist carrying the path, modes and owner,
	 * then sends the resource-array ids and filename; the manager expands, saves the result and
	 * answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93413.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio93413_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93413/radio_playlist_461289_504518_93413";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93413_PlaylistManager.setCurrentPlaylist(expander.build());

		// set resource IDs of data to expand
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio93413_track_files);
		expandIntent.putExtra(
				"com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio93413_track_titles);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio93413_track_descriptions);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio93413_track_types);

		// set playlist filename
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
				"Radio93413_playlist.json");

		// tell playlist service to save playlist after expanding
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);
		updateRefreshMenuItem();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand
	 * from resources.
	 */
	private void loadPlaylist(
			long maxFileAgeMillis /*0 = only if does not exist*/) {
		Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93413.PlaylistManager.action.LOAD", null,
				this, Radio93413_PlaylistManager.class);

		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
                "Radio93413_playlist.json");
		loadIntent.putExtra(
				"com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxFileAgeMillis);

		startService(loadIntent);
	}

	/**
	 * The intent carries only the filename, so the playlist must be placed in the manager's
	 * current slot before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93413.PlaylistManager.action.SAVE", null,
				this, Radio93413_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
				"Radio93413_playlist.json");
		Radio93413_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Walks the playlist in the background to reconcile cache records with files on disk and with
	 * what the service is playing, returning a Boolean that says whether the list needs redrawing.
	 * It reaches the playlist and both services through its activity field. onPostExecute runs on
	 * the main thread and skips the redraw if the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
	    Radio93413 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean validateFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item so no row here matches it.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean fileExists;

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked once per item, so onStop's cancel ends the walk
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // validate file, if option is enabled
                            if (cacheItem.cached) {
                                // The file counts as present only with validation on, a non-empty
                                // recorded path and a file at the service's path for the uri.
                                fileExists = (validateFiles && (activity.audioCacheService != null) &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists());
                                if (!fileExists) {
                                    // file does not exist (was deleted), reset download flag
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    refreshList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // marked as downloaded without the download flag:
                                // set the flag if the file exists, else clear the status
                                fileExists = (validateFiles && (activity.audioCacheService != null) &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // set status to clear stale status
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshList = true;
                            }

                            // validate status of all active files
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued items are downloaded again, live
                            // streams and non-downloadable items excepted.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // restart download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && (!playlistIsPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                refreshList = true;
                            }
                        }

                        // update the status of the item being played
                        if (playlistIsPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            refreshList = true;
                        }
                    }
                } else {
                    // only validate downloaded files since the audio service is not connected
                    boolean fileExists;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // validate file, if option is enabled
                            if (cacheItem.cached) {
                                fileExists = (validateFiles && (activity.audioCacheService != null) &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists());
                                if (fileExists) {
                                    continue;
                                }
                                // file does not exist (was deleted), reset download flag
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // marked as downloaded without the download flag:
                                // set the flag if the file exists, else clear the status
                                fileExists = (validateFiles && (activity.audioCacheService != null) &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // set status to clear stale status
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Items with no cache flag that are not marked downloaded need no
                                // change and do not count toward a redraw.
                                continue;
                            }
                            refreshList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(refreshList);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean refreshList = ((Boolean)result).booleanValue();
			if (!isCancelled() && refreshList && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * After a restart an expandable playlist is refreshed: expanded again if the manager's status
	 * is EXPANDED, or reloaded when older than one day (1000 * 60 * 60 * 24 = 86400000 ms) if it
	 * is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93413_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload if more than a day old
				loadPlaylist(1000
						* 60 * 60 * 24 * 1);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		restoringFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the track-info scroll offset is captured only while the
	 * dialog is shown and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with its START action unless a bind is in progress or done, binds
	 * the cache service on each start and registers the three local receivers. updatePlaybackUi
	 * here does nothing until the service is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Bound on each start and unbound in each onStop, so the two calls pair up.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.britishradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93413.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Acts only when the service plays this playlist. The title is fetched only when
	 * trackTitleView is null, which happens after playTrack or onStop cleared it. The progress
	 * updater's earlier callback is removed before one is posted, so only one chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
                boolean playing = audioService.hasCurrentTrack();
                if (playing) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text = "";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        text = "0:00";
                    }
                    setTimeText(text);

                    playing = audioService.isPlaying();
                    if (playing) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
			}
		}
	}

    /**
     * Play and pause buttons are shown one at a time; playing counts as false when the service is
     * on another playlist, so the play button shows.
     */
    private void updatePlayButtons(boolean playing) {
        // set visibility of play/pause buttons
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. The views are nulled so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable
				&& !Radio93413_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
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

		// The progress updater starts again with updatePlaybackUi on the next start.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is (-1), e.g. a row taller than the
	 * screen; the playback state name and current track are stored too when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise the phone type must not be
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phoneService == null)
				|| (phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on each pause, so it is current whenever
		// refreshPlaylistAdapter reads it.
		savePlaybackState();
		restoringFromConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; for each section the heading, divider line and
	 * text are hidden together when the value is empty. Dialog 3 starts the fetch that will later
	 * replace it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // track info
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					text
							.setText((trackInfoTitle != null)
									&& (trackInfoTitle.length() > 0) ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View view = trackInfoView.findViewById(R.id.artist_heading);
				View viewLine = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				viewLine = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				viewLine = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				viewLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after layout, when the description's
							// height is known.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // getting track info
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams use StreamMetadataTask, unless the uri is the one that last
				// returned bad HTML, in which case empty info is shown at once.
				if (item.type.isLiveStream()) {
					// Shoutcast stream
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
                        StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
                                // A bad-HTML result records this stream's uri and any other result
                                // clears it, so only a failing stream is skipped next time.
                                lastBadHtml = (badHtml != null) ? item.uri : null;
                                showTrackInfo(item, info);
                            }
                        };
						StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackInfoItem = item;
                // Shared by the asset and stream tasks; missing tags become empty strings so
                // dialog 2 hides those sections.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(AudioItem tags) {
                        final String artist = (tags != null) ? tags.artist : null;
                        final String album = (tags != null) ? tags.album : null;
                        final String year = (tags != null) ? tags.year : null;
                        infoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    trackInfoTitle = item.title;
                                    trackInfoArtist = (artist != null) ? artist : "";
                                    trackInfoAlbum = (album != null) ? album : "";
                                    trackInfoYear = (year != null) ? year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

				// Asset tracks are opened from the app's assets, prefixed by the playlist folder
				// when it is set, e.g. folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String filename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				infoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item, e.g. after the fetch was cancelled, so the progress dialog is
			// removed.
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

	/**
	 * Play gives this playlist to the service and plays its current index (0 without a playlist).
	 * Prev and next go to the service only while it plays this playlist; otherwise they move the
	 * playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (null == view) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// just set initial track
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// just set initial track
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle from the effective mode, so a saved
			// preference counts too.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The switch is on the playlist's current mode, so taps cycle OFF, one track, all.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog; OK or cancel clears
	 * showingTrackInfo. Cancelling dialog 3 cancels the running task and removes the dialog so a
	 * later request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: { // track info
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(
					trackInfoView).setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}
					).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}
		case 3: { // getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Takes the service from the binder's serviceRef, then reconciles playlists: a non-empty
	 * service playlist that isSameAs this one is adopted with its playback state; an empty or
	 * missing one is given this playlist. The pending auto-play follows the same rule as in
	 * refreshPlaylistAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

            // validate playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that differs from this one is left in place, and
                // the service keeps playing it.
                if (audioPlaylist != null && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // take over the service's playlist with its playback state
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // the service has no playlist, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                boolean serviceIdle = audioService.isStopped()
                        || (audioService.isPaused() && differentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the service field keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			// The cache file is selected before merging, so the per-activity cache data is merged
			// into audio_cache.dat.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio93413_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			statusTask = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Ignores every broadcast while the service is not on this playlist. State changes set the
	 * buttons, seek bar, time text and blinking, then redraw the list so row status indicators
	 * follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateTag = intent
						.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateTag)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

				case Paused:
					updatePlayButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Stopped:
					if (seekBar == null) {
						// The seek bar may have been nulled in onStop, so it is looked up again
						// before being reset.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayButtons(false);

					if (blinkTimer != null) {
						if (timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}

					// reset listing, if needed
					if (statusText != null) {
						// Clears a leftover status or error text but keeps the no_track
						// placeholder.
						if (!statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitle("");	// don't show temporary status text
						}
					}

					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				} else {
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(position);
					setTimeText(text);
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				boolean haveText = (text != null) && (text.length() != 0);
				if (!haveText) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if ((playerState == AudioService.PlaybackState.Stopped)
								&& (statusText != null)) {
							if (!statusText
									.equals(getString(R.string.no_track))) {
								// don't show temporary status text
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line, where the next state change or text update
				// replaces them.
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

}
