/*
 * Shows a playlist of radio tracks in a list with play, pause and stop controls, and drives
 * playback by sending action intents to a bound AudioService while a bound AudioCacheService keeps
 * per-track download records. The playlist is either built at once from string-array resources in
 * onCreate, or loaded and expanded by Radio93256_PlaylistManager, whose result arrives through
 * PlaylistManagerReceiver and is passed to the service by syncServicePlaylist. Service state comes
 * back as local broadcasts, and AudioServiceReceiver turns them into title, time, seek bar and
 * button updates, but only while the service holds this screen's playlist. Bindings and receivers
 * are set up in onStart and torn down in onStop, so audioService and the cached view references
 * are only live between those two calls. A per-row context menu offers a track info dialog,
 * sharing, cache actions, and setting a track as ringtone, notification or alarm sound once the
 * needed permissions are granted.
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

import com.pridetia.britishradio.AudioService.PlaybackState;
import com.pridetia.britishradio.CacheItem.CacheState;
import com.pridetia.britishradio.Playlist.AdvanceReason;
import com.pridetia.britishradio.Playlist.ExpandMode;
import com.pridetia.britishradio.Playlist.RepeatMode;
import com.pridetia.britishradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the adapter's click and context-menu listener, so AudioListAdapter calls
 * onItemClick and onCreateContextMenu with a row position, and that position is used directly as
 * the playlist index.
 */
public class Radio93256 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeColors.getAccentColor, and its only
	 * use here is naming a color in the share-text fallback.
	 */
	int themeColorIndex = -1;
	/**
	 * A ringtone request waiting on a permission: the type is 1 ringtone, 2 notification or 3
	 * alarm. Both pending fields are -1 when nothing waits, and they are reset after a grant
	 * result, on refusal or cancel, and after the sound is set.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences before anything else in this class reads it.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private int toolbarColor;
	
	/**
	 * Cancelled and cleared in onStop so no background pass outlives the service bindings it
	 * reads.
	 */
	private Radio93256.CacheSyncTask syncTask;
	
	/**
	 * Last text written to the title view. It is saved in instance state so a recreated screen
	 * shows the same text, and it is compared with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;
	
	/**
	 * Static, so every instance of this screen shares the same checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// Track info dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Track info dialog state
	private View trackInfoView;
	/**
	 * True while the track info dialog should be on screen. onPrepareDialog fills its views only
	 * when this is set, and the OK and cancel handlers clear it so a saved state does not reopen a
	 * closed dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description area, saved in onSaveInstanceState and reapplied after
	 * the dialog is laid out; reset to 0 for each new info lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being fetched while progress dialog 3 is showing. It is saved as a
	 * parcelable, so a recreated screen can run the lookup again when the dialog is prepared.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * The running lookup task; it is cancelled on dialog cancel and in onDestroy, and cleared when
	 * results arrive.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Text a stream metadata lookup reported as unreadable; a live item whose URI equals it gets
	 * no new lookup. Volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources need expanding by the playlist manager; the playlist then
	 * arrives through a broadcast, and onStop saves it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set on a first launch that did not come from a notification. Track 0 is started once both
	 * the playlist and the service exist, by whichever of onServiceConnected or updatePlaylistView
	 * sees both first, and the flag is then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * ARGB white at alpha 0xdf; applyThemeColors replaces both values with theme-derived colors.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is found. It is saved across
	 * recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh menu item is kept or removed when the options menu is built.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop's unbind.
	 */
	private boolean audioBound = false;
	private Playlist playlist;
	
	/**
	 * Stops onStart from binding again while a bind started there or in playTrack is still
	 * outstanding; only onStop clears it.
	 */
	private boolean bindingInProgress = false;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * One reused toast, so a rapid series of mode changes replaces the text instead of queueing
	 * toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Flags that gate the context-menu entries and their handlers. Only sharing starts enabled, so
	 * with these values the ringtone, notification and alarm entries are not added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch extra "AutoPlayTrack", or -1. It is read only on first creation
	 * and set back to -1 once acted on, so a rotation cannot replay it.
	 */
	private int autoPlayTrackIndex = -1;
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93256_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	private static String getEventName() {
		// Returns "radio_event": the lowercased activity type plus a suffix.
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Current phase of the paused-state blink; the runnable flips it after each tick, so the time
	 * view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Whenever blinker is stopped, callers set the time view back to VISIBLE, because it may have
	 * stopped in its invisible phase.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Builds the "listening to" text for sharing. For example, title "Song", album "A", no artist
	 * and year "1999" gives "Song (A, 1999)", and a remote item then gets a space and its URI. An
	 * item without a title falls back to its URI alone with no extras, and a null item gives an
	 * empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String title = null;
		
		if (item != null) {
			title = item.title;
			
			// An empty title falls back to the URI, and the album, artist and year parts are
			// skipped in that case.
			if ((title == null) || (title.length() <= 0)) {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					title = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// Parentheses are added only when at least one part exists; parts are joined by ",
				// " in the order album, artist, year.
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
				
				// Remote items carry their address in the shared text; this runs only on the
				// titled path, so title is not null here.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, title != null ? title : "");
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so a click reported with no adapter position plays
		// nothing.
		if (position >= 0) {
			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on return from the write-settings screen. If writing is now allowed, the pending
		// request resumes through setRingtone, which may still ask for storage permission;
		// otherwise the pending request is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
						setRingtone(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Only a non-null item gets the track info entry; the sound and share entries
					// depend only on the flags.
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry also needs a device that reports telephony.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef holds the service instance. The UI is refreshed first, and
			// the blink starts if the service is paused on this screen's playlist.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;
			
			updateNowPlayingUi();
			
			if ((audioService != null) && isPlaybackActive() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service gets this screen's playlist. When both hold the same list, the
				// screen adopts the service's instance so both share one current index and state.
				// A service playing some other list keeps it.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					// Player type 3 is the value every call in this class sends to the service.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// An explicit track index from the launch intent takes priority over the default
				// auto-play of track 0. Either starts only when the service is stopped, or paused
				// on another playlist.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only from a stopped service, or one paused on another playlist.
				// A pause on this same playlist is left alone, so the user's paused track is not
				// replaced.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					// Both auto-play markers are cleared even when nothing played, so each fires
					// at most once per launch.
					autoPlayTrackIndex = -1;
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
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The shared cache file is selected first, and this screen's own cache file is then
			// merged into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio93256_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The session belongs to the lost binding, so it is dropped with it.
			cacheSession = null;
		}
	};
	
	/**
	 * Sets the playlist index, hands the playlist to the service and starts it with a play intent
	 * carrying the track index. Nothing is sent when the adapter has no item at that position, or
	 * when no service is bound yet.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
				
				startService(playIntent);
				
				// Nulling the view reference makes updateNowPlayingUi, which writes the title only
				// when this reference is null, look the view up again and show the new track's
				// title.
				trackTitleView = null;
				
				// Binding with the play intent itself; onServiceConnected then refreshes the UI,
				// otherwise the UI is refreshed now.
				if (!audioBound) {
					bindingInProgress = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			// Handle buttons
			int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// The next repeat mode follows the playlist's current one
				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the screen's playlist and stores its name under
	 * REPEAT_MODE. commit writes synchronously. A toast appears only for non-empty text, so the
	 * options-menu paths pass null and stay silent.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Makes the toast once with empty text and reuses it afterwards; empty or null text shows
	 * nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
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
	 * Sets the mode on both the screen's playlist and the service's, which can be separate
	 * objects. The name stored under PLAYLIST_MODE is what getShuffleMode reads first, so it wins
	 * on the next playlist build.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			
			if (groupId != 6) {
				// "break groups" leaves the outer switch and reaches the final "return true"; a
				// plain break inside the inner switch reaches the "return true" just after it
				// instead. Unknown group ids go to the superclass.
				groups:
				switch (groupId) {
					case 1: {
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								setRingtone(1, position);
							} else {
								requestWriteSettingsPermission(1, position);
							}
							
							return true;
						}
						
						break;
					}
					case 2: {
						if (notificationAllowed) {
							if (canWriteSettings()) {
								setRingtone(2, position);
							} else {
								requestWriteSettingsPermission(2, position);
							}
							
							return true;
						}
						
						break;
					}
					case 3: {
						if (alarmAllowed) {
							if (canWriteSettings()) {
								setRingtone(3, position);
							} else {
								requestWriteSettingsPermission(3, position);
							}
							
							return true;
						}
						
						break;
					}
					case 4: {
						if (shareAllowed) {
							// Share text is the row's describeTrack text, with a color-name
							// fallback when it is empty; it is sent as a plain-text ACTION_SEND.
							Intent intent = null;
							
							Playlist targetPlaylist = playlist;
							if (targetPlaylist != null) {
								AudioItem audioItem = targetPlaylist.getItem(position);
								if (audioItem != null) {
									String title = describeTrack(audioItem);
									
									if (title.length() == 0) {
										title = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColorIndex));
									}
									
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, title);
								} else {
									Toast.makeText(Radio93256.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(Radio93256.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							
							if (intent != null) {
								startActivity(intent);
								
								return true;
							}
						}
						
						break;
					}
					default: {
						switch (groupId) {
							// Download then play: only downloadable items that are not live
							// streams qualify. The play intent carries the index, player type,
							// playlist id, manager prefix, optional title, and a pending intent
							// that reloads the playlist from its JSON file, and the cache service
							// fires it when the download finishes.
							case 11: {
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(position);
									
									if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Each pending intent gets a fresh request code from
										// RequestCodes, because pending intents whose intents
										// differ only in extras and share a request code would be
										// matched as one.
										int requestCode = RequestCodes.next();
										Playlist targetPlaylist = playlist;
										String title = audioItem.title;
										
										Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
										playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
										
										if (targetPlaylist != null) {
											playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", targetPlaylist.id);
										}
										
										playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93256_PlaylistManager.getActionPrefix());
										
										if ((title != null) && !title.isEmpty()) {
											playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
										}
										
										Intent loadPlaylistIntent = Radio93256_PlaylistManager.createLoadIntent(this, "Radio93256_playlist.json");
										playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
										
										PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										
										if (autoPlayIntent != null) {
											if (audioCacheService != null) {
												// With the cache service bound the download starts
												// directly; otherwise a DOWNLOAD intent starts the
												// service with the same URI, auto-play flag and
												// pending intent.
												audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
											} else {
												Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
												
												cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
												cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
												cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
												
												startService(cacheIntent);
											}
											
											break;
										}
										
										// Reached only when no pending intent could be made.
										Toast.makeText(Radio93256.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								
								break groups;
							}
							case 12: {
								// Download only: the bound service is called directly, else a
								// DOWNLOAD intent with auto-play false is sent.
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(position);
									
									if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.downloadFile(audioItem.uri);
											return true;
										}
										
										Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										
										cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
										
										startService(cacheIntent);
										return true;
									}
								}
								
								break groups;
							}
							case 13: {
								// Cancelling needs the bound cache service; without it the
								// selection is still consumed.
								if ((playlist != null) && (audioCacheService != null)) {
									AudioItem audioItem = playlist.getItem(position);
									
									if (audioItem != null) {
										audioCacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								
								break groups;
							}
							case 14:
							case 15: {
								// Both play entries simply start the chosen row.
								playTrack(position);
								break;
							}
							case 16: {
								// Pause and stop act only when this row is the service's current
								// track on the same playlist; otherwise the choice is consumed
								// without effect.
								if ((audioService != null) && (playlist != null)
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									
									Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									
									startService(pauseIntent);
									return true;
								}
								
								break groups;
							}
							case 17: {
								if ((audioService != null) && (playlist != null)
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									
									Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									
									startService(stopIntent);
									return true;
								}
								
								break groups;
							}
							case 18: {
								// Resets the row's saved progress to 0, stopping playback first
								// when the row is the one playing, and redraws the list so the row
								// shows the reset.
								if ((audioService != null) && (playlist != null)) {
									boolean update = false;
									
									if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
										audioService.playerType = 3;
										audioService.setAutoPlay(false);
										
										audioService.stopPlayback();
										
										if (audioCacheService != null) {
											audioCacheService.setItemProgress(playlist.getUrl(position), 0);
										}
										
										update = true;
									} else if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUrl(position), 0);
										update = true;
									}
									
									if (update) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								
								break groups;
							}
							case 19: {
								// Removes the cached file through the bound service, or through a
								// DELETE intent when unbound.
								if (playlist != null) {
									AudioItem audioItem = playlist.getItem(position);
									
									if (audioItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCachedFile(audioItem.uri);
											return true;
										}
										
										Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										
										cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
										
										startService(cacheIntent);
										return true;
									}
								}
								
								break groups;
							}
							default: {
								return super.onContextItemSelected(item);
							}
						}
						
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (playlist != null) {
				// Track info for a row: the item is stored, and showing dialog 3 triggers
				// onPrepareDialog, which starts the right lookup task for it.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio93256_activity_title);
		
		ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the radio_controls layout gives its root view.
			placeholder.setInflatedId(View.NO_ID);
			View controls = placeholder.inflate();
			
			// A failed inflate hides the stub so it takes no space.
			if (controls == null) {
				placeholder.setVisibility(View.GONE);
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
		// Fixed size lets RecyclerView skip relayout of the list itself when rows change.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColorIndex == -1) {
			themeColorIndex = ThemeColors.getAccentColor(this);
		}
		
		boolean trackInfoPending;
		
		if (savedInstanceState != null) {
			// True when the info dialog was showing or a lookup was in progress; either way the
			// playlist load below asks for a maximum age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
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
			
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		boolean fromNotification;
		
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is read only on first creation, never after recreation.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		
		// A launch from the notification or a recreated screen does not auto-play.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		
		// The manager is already loading; its result arrives through PlaylistManagerReceiver, and
		// the spinner shows when it is expanding.
		if (Radio93256_PlaylistManager.isLoading(this)) {
			// Playlist loading is in progress, we'll get the list later
			if (savedInstanceState == null) {
				// However, we know whether the playlist is expandable without it
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93256_track_types, R.array.Radio93256_track_files);
			}
			
			if (Radio93256_PlaylistManager.isExpanding(this)) {
				setRefreshPending();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93256_track_types, R.array.Radio93256_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// The value is the maximum age in milliseconds: 0 when the info dialog is
				// involved, else 86,400,000, which is one day.
				requestPlaylistLoad(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
			} else {
				// A playlist that needs no expanding is built synchronously from the resource
				// arrays, with automatic expand mode, the saved shuffle mode and repeat off, then
				// shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93256/radio_playlist_461289_504518_93256";
				
				Playlist.PlaylistExpander trackExpander = expander.withResources(
						this,
						R.array.Radio93256_track_files,
						R.array.Radio93256_track_titles,
						R.array.Radio93256_track_descriptions,
						R.array.Radio93256_track_types);
				trackExpander.expandMode = ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				
				playlist = trackExpander.build();
				
				updatePlaylistView();
			}
		}
		
		// Volume keys on this screen adjust the music stream instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors resolve the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager service to load the saved playlist JSON; the result comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long expirationTime) {
		Intent loadIntent = new Intent("com.pridetia.britishradio.Radio93256.PlaylistManager.action.LOAD", null, this, Radio93256_PlaylistManager.class);
		
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93256_playlist.json");
		loadIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		
		startService(loadIntent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops a saved state from reopening the dialog
								// and stops onPrepareDialog from refilling it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled; removeDialog discards the dialog so
						// the next lookup builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressRunning) {
				setRefreshPending();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The superclass's three-argument overload builds the rest of the menu and gives the
		// result.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that set handled to false fall through to the superclass, and false is returned
		// only when it does not handle the item either.
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				break;
			}
			case R.id.refresh: {
				// The list position and playback state are saved before the manager re-expands the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text unless it is empty or the no_track
				// string, then appends a remote item's URI. Without a current service track it
				// uses describeTrack on the playlist's current item, and as a last resort it names
				// the theme color.
				String title = "";
				
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (title.length() > 0) {
								title = title + " ";
							}
							title = title + currentItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					title = describeTrack(playlist.getCurrentItem());
				}
				
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColorIndex));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				
				startActivity(intent);
				
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(stopIntent);
				}
				
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override protected void onPause() {
		// Persists the list position and playback state each time the screen leaves the
		// foreground.
		super.onPause();
		
		savePlaybackState();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	@Override protected void onPrepareDialog(int id, Dialog dlg) {
		// For dialog 2, each optional section (artist, album, year, stream status, description)
		// shows only when its text is non-empty, and its heading and divider line are hidden with
		// it. For dialog 3 the lookup for the pending item starts here.
		super.onPrepareDialog(id, dlg);
		
		if (id == DIALOG_TRACK_INFO) {
			// Skips filling when the dialog is not meant to show or its view was never inflated.
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}
			
			TextView textView;
			
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = trackInfoTitle;
				if ((title != null) && (title.length() > 0)) {
					textView.setText(title);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					// The scroll is posted so it runs after the dialog has laid out, when scrollTo
					// has content to move.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams use StreamMetadataTask, bundled assets use AssetInfoTask on an opened
			// file descriptor, and other items use StreamInfoTask. Without an item, a posted
			// NoTrackRunnable closes the dialog with a message.
			AudioItem item = pendingTrackInfoItem;
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI equal to the last unreadable text skips the lookup and shows the
					// item's own info with empty stream values.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackInfoItem = item;
						
						StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
						
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					
					AssetInfoCallback callback = new AssetInfoCallback(this, item);
					
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						
						try {
							String filePath = item.uri;
							if (playlist != null) {
								String audioFolder = playlist.folder;
								// The asset path is prefixed with the playlist folder when one is
								// set; for example, folder "f" and URI "a.mp3" open "f/a.mp3".
								if ((audioFolder != null) && !"".equals(audioFolder)) {
									filePath = audioFolder + "/" + filePath;
								}
							}
							
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}
	
	/**
	 * A null URI counts as not different, so it never starts a metadata lookup.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog with its scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					setTrackInfo(item, info);
					
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
					
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Real stream info puts the song title two line breaks below the item title and builds five
	 * status lines: online or offline (status 0 is offline), current and unique listeners, peak,
	 * maximum and bitrate. Without it the status text is empty. Artist, album and year are always
	 * blanked here.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastInfo;
		
		// Compared by identity, so only the very instance returned by ShoutcastInfo.empty() counts
		// as empty.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			
			shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override protected void onRestart() {
		// For expandable playlists, the manager's stored status decides the next step: EXPANDED
		// re-expands and SAVED reloads with a one-day maximum age; any other status does nothing.
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio93256_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being kept for a configuration change; onPause resets it.
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null)) {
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
	}
	
	@Override protected void onStart() {
		// Binds the audio service with a START intent unless bound or binding, and always binds
		// the cache service. The three local receivers are registered only when absent, so
		// repeated starts do not double-register. The final UI update does nothing until
		// onServiceConnected sets audioService.
		super.onStart();
		
		// The player type preference is reread on every start, so a change made elsewhere takes
		// effect on return.
		streamType = PodcastPreferences.getPlayerType(this);
		
		if (!audioBound && !bindingInProgress) {
			bindingInProgress = true;
			
			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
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
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateNowPlayingUi();
	}
	
	@Override protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels background work, unbinds both services, unregisters the receivers and stops the
		// timers.
		super.onStop();
		
		if (playlistExpandable) {
			if (!Radio93256_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheServiceConnection);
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
		
		// Stop the progress updates and the paused blink; onServiceConnected starts them again once
		// onStart binds.
		if (timeCurrentView != null) {
			// Stops the one-second progress chain; onServiceConnected restarts it after the next
			// bind.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		
		// The cached view references are dropped so they are looked up again on the next start.
		trackTitleView = null;
		
		seekBar = null;
		
		// Any refresh spinner is collapsed and its pending mark cleared.
		clearRefreshPending();
	}
	
	/**
	 * Records the request, then checks storage permission. Without it, the permission is
	 * requested, after an explanation dialog when the system asks for one, using the type as the
	 * request code, so onRequestPermissionsResult maps codes 1, 2 and 3 back to sound kinds. With
	 * it, the sound is set at once and the request cleared.
	 */
	private void setRingtone(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio93256.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// Explanation not needed, just ask for permission
				
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			
			// Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types; any
			// other value sets nothing.
			switch (type) {
				case 1: {
					setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Needs mounted external storage, a valid row and a non-live item, and the ringtone type also
	 * needs telephony. Each failure shows a toast; success hands the item, playlist folder and
	 * type to SetRingtoneService, whose broadcasts SetRingtoneReceiver receives.
	 */
	private void setRingtoneForTrack(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			
			if (playlist != null) {
				AudioItem playlistItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (playlistItem != null) {
					if (playlistItem.type.isLiveStream()) {
						Toast.makeText(Radio93256.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							AudioItem item = playlistItem;
							
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
						} else {
							Toast.makeText(Radio93256.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Radio93256.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio93256.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio93256.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for error toasts and throws for any
	 * other value; the only caller here passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(resourceId);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Records the text as statusText before writing it, so it is saved and compared even while the
	 * view is not yet found.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
	
	/**
	 * Updates only while the service holds this playlist. A position of -1 shows "0:00". While
	 * playing, the progress chain is restarted at a one-second delay, and the buttons follow the
	 * service's playing state.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null) {
			if (isPlaybackActive()) {
				int position;
				
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						// The title is written only when no view reference is cached; callers null
						// the reference to force a rewrite.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					position = audioService.getPosition();
					setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
					
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Removing before posting keeps a single progress chain running
							// instead of several.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				} else {
					setTimeText("0:00");
				}
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Hands the manager a skeleton playlist through its static setter, passes the resource array
	 * ids and file name, and asks it to save after expanding. The result arrives as
	 * PLAYLIST_EXPANDED, and the spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.pridetia.britishradio.Radio93256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93256_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93256/radio_playlist_461289_504518_93256";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio93256_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93256_track_files);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93256_track_titles);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93256_track_descriptions);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93256_track_types);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93256_playlist.json");
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		setRefreshPending();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist, scrolls to the saved
	 * listIndex, and then runs the same one-time auto-play checks as onServiceConnected, which
	 * need both the playlist and the service.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93256));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					// With no explicit track and no pending auto-play there is nothing more to do.
					return;
				}
				
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * True only when the service's playlist is the same as this screen's, as judged by
	 * Playlist.isSameAs; most UI updates from the service are gated on it.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Play and pause swap places. A playing service that holds another playlist still shows Play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing) {
			if (!isPlaybackActive()) {
				playing = false;
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * True only when the cache service is bound, the path is non-empty and the file at the path it
	 * maps to exists.
	 */
	private boolean hasCachedFile(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
	// Hands the loaded playlist to the audio service, keeping the current track position
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		// When the service's old list differs from the screen's but is the same as the new one,
		// the current index is kept if the old item there is still the service's current item;
		// otherwise it is found in the new list by item, then by URI. The service's playback state
		// is copied before the new list is handed over.
		if ((audioService != null) && (updatedPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			
			if (oldPlaylist != null) {
				Playlist.prepare();
				
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(updatedPlaylist)) {
						// A service playing an unrelated list is left untouched.
						return;
					}
					
					int currentIndex = oldPlaylist.getCurrentIndex();
					// For example, old index 4 while the service now plays an item found at index
					// 6 of the new list gives index 6; an item found in neither way gives -1,
					// which is not applied.
					if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							currentIndex = updatedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					
					if (updatedPlaylist.isValidIndex(currentIndex)) {
						updatedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private SetRingtoneReceiver setRingtoneReceiver = null;
	
	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver = null;
	
	/**
	 * Every broadcast is ignored while the service holds another playlist. State changes update
	 * the title, time, seek bar, buttons and blink, then redraw the list so rows show the new
	 * state; position, now-playing text and error broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int position;
			
			if (!isPlaybackActive()) {
				return;
			}
			
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant.
				PlaybackState playbackState = PlaybackState.valueOf(playerStateName);
				
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						// Preparing counts as playing for the buttons, and the blink stops with
						// the time reset to 0:00.
						updatePlayPauseButtons(true);
						
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						
						// Stopping blanks the title unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					}
					case Playing: {
						updateNowPlayingUi();
						
						updatePlayPauseButtons(true);
						
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							// The paused state is shown by blinking the time view.
							blinker.start();
						}
						
						break;
					}
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is always updated; the seek bar only when a reference to it has
				// been looked up.
				if (seekBar == null) {
					position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped with a real title showing,
				// new text is replaced by an empty string so the stopped title stays blank.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				
				setTrackTitle(text);
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
				String description = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				
				if (description != null) {
					setTrackTitle(description);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	private PlaylistManagerReceiver playlistManagerReceiver = null;
	
	/**
	 * Receives the manager's results. A loaded playlist replaces the screen's with repeat off and
	 * the saved shuffle mode, is synced to the service, shown and saved. An unloaded one triggers
	 * expansion. An expanded one is handled the same way without saving, and the spinner is
	 * cleared.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A playlist has been loaded
				
				boolean samePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist updatedPlaylist = Radio93256_PlaylistManager.getCurrentPlaylist();
				
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					updatePlaylistView();
					savePlaylist();
					
					if (samePlaylist) {
						// A service that followed the old list is given the new instance.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					
					if (audioService != null) {
						// The blink restarts because a new list arrived while the service was
						// paused on it.
						if (isPlaybackActive()) {
							PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist updatedPlaylist = Radio93256_PlaylistManager.getCurrentPlaylist();
				
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					updatePlaylistView();
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				clearRefreshPending();
			} else if ("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.britishradio.Radio93256.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				
				if (error != null) {
					// Only an expansion error clears the spinner; save and load errors change
					// nothing here. valueOf throws for a name that is not a PlaylistStatus
					// constant.
					switch (PlaylistStatus.valueOf(error)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							clearRefreshPending();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise marks progressRunning
	 * so onCreateOptionsMenu starts it later.
	 */
	private void setRefreshPending() {
		boolean start = false;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			start = true;
		}
		
		progressRunning = start;
	}
	
	private void clearRefreshPending() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressRunning = false;
	}
	
	/**
	 * A missing telephony manager counts as telephony, so only a device reporting no phone type
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * -1 takes the main color from the toolbar theme's primary color, and the secondary color from
	 * its accent, defaulting to the text color. The text color tints the play, pause and stop
	 * icons and colors the title and time views.
	 */
	private void applyThemeColors(int mainTextColor) {
		if (mainTextColor == -1) {
			int themeResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResid != 0) {
				mainTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResid));
				textColor = mainTextColor;
			}
		} else {
			textColor = mainTextColor;
		}
		
		secondaryColor = textColor;
		
		int colorResid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorResid != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, colorResid), textColor);
		}
		
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView;
		
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Below API 23 no runtime check exists, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Records the request and asks first. OK opens the system write-settings screen for this
	 * package, and onActivityResult resumes from there. Any other choice or a cancel drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.britishradio"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, so the service has it when it runs.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93256.PlaylistManager.action.SAVE", null, this, Radio93256_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93256_playlist.json");
		
		Radio93256_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Each run reads the position, updates the time text and, when available, the seek bar, and
	 * reposts itself every 1000 ms while the service is playing. A position of -1 shows "0:00",
	 * and the chain ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				
				SeekBar seekBar = Radio93256.this.seekBar;
				
				if (seekBar != null) {
					position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					position = audioService.getPosition();
					
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Looks the time view up lazily, since it can be null before the controls are found or after
	 * onStop.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	
	/**
	 * A named preferences file, so any screen using the same name shares the repeat and shuffle
	 * modes. getPreferences, used for listIndex, is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			// valueOf throws for a stored name that is not a ShuffleMode constant.
			shuffleMode = ShuffleMode.valueOf(savedMode);
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state name and current index; nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		int firstVisibleItem;
		SharedPreferences preferences;
		
		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			firstVisibleItem = (firstVisibleItem != -1) ? firstVisibleItem : 0;
			
			preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					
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
	 * Reconciles cache records with files on disk and with the player: stale cached flags are
	 * dropped, finished downloads are marked cached or reset, queued items download when
	 * auto-download is on, and the playing row's status follows the service. The loops stop early
	 * once cancelled, and the result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio93256 owner;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item so no row matches it.
					AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					for (int i = 0, size = owner.playlist.size(); (i < size) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								if (cacheItem.cached) {
									// With caching disabled every cached flag is dropped, whether
									// or not the file exists.
									boolean hasCachedFile = cacheEnabled && owner.hasCachedFile(uri);
									
									if (!hasCachedFile) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasCachedFile = cacheEnabled && owner.hasCachedFile(uri);
									
									if (hasCachedFile) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									
									changed = true;
								}
								
								CacheState state = cacheItem.state;
								
								if (autoDownload && (state == CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// A row still marked playing or streaming that is no longer
									// the current track is marked stopped.
									if (!samePlaylist || !sameTrack) {
										owner.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track's status follows the service: streaming, playing
							// or paused.
							if (samePlaylist && sameTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					for (int i = 0, size = owner.playlist.size(); (i < size) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								if (cacheItem.cached) {
									boolean hasCachedFile = cacheEnabled && owner.hasCachedFile(uri);
									
									if (!hasCachedFile) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasCachedFile = cacheEnabled && owner.hasCachedFile(uri);
									
									if (hasCachedFile) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
									
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				
				AudioCacheService audioCacheService = owner.audioCacheService;
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			// A cancelled task changes nothing, and the list is redrawn only when the pass
			// reported a change.
			if (!isCancelled()) {
				if (changed) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/** Hands a stream's status page values to the screen. */
	static final class StreamMetadataCallback implements StreamMetadataTask.Listener {
		private final Radio93256 radio;
		private final AudioItem item;

		StreamMetadataCallback(Radio93256 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Unreadable text is stored only when reported, so an earlier value survives a clean
		 * fetch; the info is shown either way.
		 */
		@Override
		public void onMetadataLoaded(ShoutcastInfo info, String badHtml) {
			if (badHtml != null) {
				radio.lastBadHtml = badHtml;
			}
			radio.showTrackInfo(item, info);
		}
	}

	/** Fills the track info fields from the tags read, or blanks them, and swaps dialog 3 for dialog 2. */
	static final class AssetInfoCallback implements TrackInfoTask.Listener {
		private final Radio93256 radio;
		private final AudioItem item;

		AssetInfoCallback(Radio93256 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Replaces the progress dialog with the info dialog. A null result blanks artist, album
		 * and year, and the stream status is always empty for this path.
		 */
		@Override
		public void onTrackInfoLoaded(AudioItem trackInfo) {
			radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			radio.trackInfoTask = null;
			radio.pendingTrackInfoItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
			radio.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
			radio.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/** Shows the item's own title and description when its asset cannot be opened. */
	static final class AssetErrorRunnable implements Runnable {
		private final Radio93256 radio;
		private final AudioItem item;

		AssetErrorRunnable(Radio93256 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Goes through showTrackInfo with empty stream values, so only the item's own title and
		 * description appear.
		 */
		@Override
		public void run() {
			radio.showTrackInfo(item, ShoutcastInfo.empty());
		}
	}

	/** Closes dialog 3 and says that no track info could be had. */
	static final class NoTrackRunnable implements Runnable {
		private final Radio93256 radio;

		NoTrackRunnable(Radio93256 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			// The message's argument is an empty string.
			radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(radio, radio.getString(R.string.unable_to_get_track_info, ""), Toast.LENGTH_LONG).show();
		}
	}
}
