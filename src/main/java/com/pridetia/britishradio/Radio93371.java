/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService by
 * sending it action intents, while a bound AudioCacheService keeps per-track download state. The
 * playlist is built in one of two ways. Onto the screen, onCreate either builds it straight from
 * resource arrays, or asks the Radio93371_PlaylistManager service to load or expand it. In the
 * second case the finished list arrives later as a local broadcast to PlaylistManagerReceiver. The
 * service reports playback changes through AudioServiceReceiver, which updates the buttons, time
 * text, seek bar and pause blink. Most handlers share the audioService and playlist fields and
 * gate UI work on isPlayingThisPlaylist. onStart binds both services and registers the receivers,
 * and onStop undoes all of it. Context-menu actions cover ringtone setting behind two permission
 * steps, sharing, caching and a track-info dialog that async loaders fill.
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

public class Radio93371 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * -1 means the accent index has not been resolved yet; onCreate fills it from ThemeColors, and
	 * the share paths use it through getColorName when there is no track text.
	 */
	int themeColorIndex = -1;
	
	/**
	 * The trackInfo fields hold the text of the track-info dialog. fillTrackInfo writes them,
	 * onPrepareDialog reads them, and they are saved and restored with the instance state so a
	 * recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Named preferences file read by getPlayerPreferences for the shuffle and repeat modes. The
	 * KEY_ constants below go into the separate file from getPreferences(MODE_PRIVATE), which
	 * stores the list scroll index and playback state.
	 */
	private static final String PREFS_NAME = "com.pridetia.britishradio.AudioActivity";
	private static final String KEY_INDEX = "listIndex";
	private static final String KEY_CURRENT = "currentTrack";
	private static final String KEY_STATE = "playerState";
	
	/**
	 * Request code for the system write-settings screen; onActivityResult switches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_RINGTONE_RIGHTS = 50;
	/**
	 * Managed-dialog ids: the progress dialog is shown first, and onPrepareDialog starts the
	 * loader that later replaces it with the track-info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Passed to SetRingtoneService as RINGTONE_TYPE and turned into a display name by
	 * getSoundTypeName, which throws for any other value.
	 */
	private static final int SOUND_RINGTONE = 1;
	private static final int SOUND_NOTIFICATION = 2;
	private static final int SOUND_ALARM = 4;
	
	protected RecyclerView recyclerView;	
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean configChanging;
	/**
	 * Filled once in onCreate from the default display's rotation.
	 */
	private int displayRotation = -1;
	private CacheSession cacheSession;

	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Despite its name this holds the playlist position picked in the context menu, because every
	 * caller passes a position as the soundType argument; -1 means no ringtone request is waiting.
	 */
	private int pendingSoundType = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and its text replaced, so a new showToast message updates the toast
	 * already on screen instead of queueing another.
	 */
	private Toast toast = null;
	
	/**
	 * Item whose details are being fetched. It is non-null while the progress dialog is up, and
	 * onSaveInstanceState stores it so a recreated activity can fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Volatile, so a value written from a loader callback is seen by the UI thread that reads it
	 * in isNewHtml.
	 */
	volatile String lastHtml;
	TrackInfoTask trackInfoTask;
	
	/**
	 * Both colors are overwritten by applyThemeColors, which onCreate calls at the end.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect.
	 * serviceBindingRequested keeps onStart from binding a second time while a bind is still
	 * pending. onStop clears both, but only when it actually unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindingRequested = false;
	/**
	 * At these starting values the context menu leaves out the ringtone, notification and alarm
	 * entries, and their handlers break early; sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * These two autoplay requests are used once. Whichever of onServiceConnected and
	 * refreshPlaylistList first sees both a service and a playlist consumes them.
	 */
	private boolean playFirstTrackOnLoad;
	private int autoPlayIndex = -1;
	/**
	 * Flipped on every blinker tick to alternate the time text while playback is paused.
	 */
	private boolean timeTextVisible = false;
	/**
	 * True when the list comes from Radio93371_PlaylistManager rather than straight from
	 * resources. It decides whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing and saved across
	 * recreation.
	 */
	private String statusText;
	boolean showingTrackInfo;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected LinearLayoutManager layoutManager;
	/**
	 * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu.
	 * startProgressWhenReady remembers a spinner request made before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu is built, or when the refresh item was removed; start and
	 * stopRefreshAnimation check it first.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Created with the activity, so posted Runnables run on the UI thread; loader callbacks use it
	 * for every dialog change.
	 */
	private final Handler handler = new Handler();
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// Both services hand back a ServiceBinder whose serviceRef yields the service; the
			// later null checks on audioService cover a reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Returns at once unless the service is playing this activity's playlist, so it is
			// cheap to call on every connect.
			refreshPlaybackUi();
			if (audioService != null &&
            		isPlayingThisPlaylist() &&
            		audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	startBlink();
            }
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// A service with no list is given ours. A service already holding the same
            	// playlist keeps its instance, and the activity and adapter switch to it, so both
            	// sides see the same current index and state.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
		            audioService.setAutoPlay(false);
            	} else {
            		if (playlist.isSameAs(servicePlaylist)) {
		                playlist = servicePlaylist;
		                audioService.playerType = 3;
		            	audioService.setAutoPlay(false);
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (adapter != null) {
		            		((AudioListAdapter)adapter).setPlaylist(playlist);
		            	}
		            }
            	}
            	// An explicit AutoPlayTrack index from the start intent wins over playing the
            	// first track, and both flags are cleared so a rebind does not start playback
            	// again. As after a load, autoplay only replaces a stopped service or one paused
            	// on another list.
            	boolean mayPlay = audioService.isStopped() ||
            			(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            	// Example: a start intent carries AutoPlayTrack 2 while the service is paused on
            	// this same list. mayPlay is false, nothing starts, and both flags are still
            	// cleared.
            	if (autoPlayIndex >= 0) {
            		if (mayPlay) {
            			playTrack(autoPlayIndex);
            		}
            		autoPlayIndex = -1;
            		playFirstTrackOnLoad = false;
            	} else if (playFirstTrackOnLoad) {
	        		if (mayPlay) {
	        			playTrack(0);
	        		}
	        		playFirstTrackOnLoad = false;
	        	}
            }		
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected before the merge call, so the merge works with it
			// selected; keep the two calls in this order.
			audioCacheService.selectFile("audio_cache.dat");		
			audioCacheService.mergeAndDelete("Radio93371_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A session tied to the old connection is dropped with it.
			cacheSession = null;
		}
	};

    
    /**
     * The Runnable toggles the time text's visibility; startBlink and stopBlinkAndShowTime switch
     * it on and off around the Paused state.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				// Visibility follows the old flag before it flips, so successive ticks alternate
				// between visible and invisible.
				timeTextVisible = !timeTextVisible;
			}
		}
	});
    
    /**
     * Reads the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so pause or stop ends the cycle and refreshPlaybackUi must start it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
                if (seekBar != null) {
                    int playPos = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00.
                    if (playPos != -1) {
                        seekBar.setProgress(playPos);
                        setTimeText(TimeFormatter.format(playPos));
                    } else {
                        seekBar.setProgress(playPos);
                        setTimeText("0:00"); //$NON-NLS-1$
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int playPos = audioService.getPosition();
                    if (playPos != -1) {
                        setTimeText(TimeFormatter.format(playPos));
                    } else {
                        setTimeText("0:00"); //$NON-NLS-1$
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
	};
    
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = getAnalyticsEventName();
		String eventTag = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		// A null item still gets a menu, with a generic header and no track-info entry.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ITEM_DESCRIPTION, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone needs both the flag and a phone radio as reported by hasTelephony.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Builds the share text for an item. Example: title "Song", album "A", no artist and year
	 * "1999" give "Song (A, 1999)". If the item is remote, a space and its uri follow. An item
	 * with no title falls back to the uri alone. The result is always wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem item) {

		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				description = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description += " ("; //$NON-NLS-1$
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist; //$NON-NLS-1$
						}
						if (hasYear) {
							description += ", " + year; //$NON-NLS-1$
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year; //$NON-NLS-1$
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")"; //$NON-NLS-1$
				}
				// The uri is added only inside the titled branch, so an untitled item does not
				// carry its uri twice.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * requestIndex is the MENU_ITEM_ group and doubles as the permission request code, which
	 * onRequestPermissionsResult switches on. soundType is the row position. Both are stored first
	 * so any later callback can finish the request.
	 */
	private void setSoundWithPermission(int requestIndex, int soundType) {
		pendingPermissionRequest = requestIndex;
		pendingSoundType = soundType;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first. OK requests the permission with the stored code,
            // and cancel or the negative button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio93371.this,
								                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                pendingPermissionRequest);
			    		                break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
			    		            	pendingPermissionRequest = -1;
			    		            	pendingSoundType = -1;
										break;
								}
							}
						},
                		new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
				            	pendingPermissionRequest = -1;
				            	pendingSoundType = -1;
							}
						});
		    } else {
		        // The answer arrives in onRequestPermissionsResult under requestIndex.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                requestIndex);
		    }
		} else {
			// With storage already granted, the group maps to its SOUND_ type and the position
			// passes through at once; the pending fields are then cleared because nothing is
			// waiting any more.
			switch (requestIndex) {
				case MENU_ITEM_RINGTONE:
					setItemAsSound(soundType, SOUND_RINGTONE);
					break;
				case MENU_ITEM_NOTIFICATION_SOUND:
					setItemAsSound(soundType, SOUND_NOTIFICATION);
					break;
				case MENU_ITEM_ALARM_SOUND:
					setItemAsSound(soundType, SOUND_ALARM);
					break;
			}
        	pendingPermissionRequest = -1;
        	pendingSoundType = -1;
		}		
	}
	
	/**
	 * Asks the playlist manager service to load Radio93371_playlist.json no older than maxAge. The
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the list instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent readIntent = new Intent("com.pridetia.britishradio.Radio93371.PlaylistManager.action.LOAD", null,
				this, Radio93371_PlaylistManager.class);
		readIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
				"Radio93371_playlist.json");
		readIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(readIntent);				
	}
	
	/**
	 * Called from loader callbacks. The task and pending item are cleared at once so a cancel no
	 * longer reaches them, while the dialog work is posted to the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	    if (handler != null) {
	        handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes before the info dialog opens, and the scroll offset
                    // is reset so the new dialog starts at the top when onPrepareDialog scrolls to
                    // it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
        			fillTrackInfo(item, result);
        		    trackInfoScrollY = 0;
        		    showingTrackInfo = true;                        
        		    showDialog(DIALOG_TRACK_INFO);
        			isNewHtml(item.uri);
                }
	        });
        }	
	}
	
	/**
	 * Applies the mode to the activity's list and to the service's list, which may be the same
	 * instance. It persists the mode under PLAYLIST_MODE, where getPlaylistMode reads it first,
	 * and toasts only a non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
            	playerList.shuffleMode = mode;
            }
		}
        SharedPreferences settings = getPlayerPreferences();
        if(settings!=null){
	        final SharedPreferences.Editor editor = settings.edit();
	        if(editor!=null){
		        editor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
		        editor.commit();
	        }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
        
	}
	
	/**
	 * Sets the mode on the service and on the activity's list and persists it under REPEAT_MODE.
	 * Lists loaded or expanded later are reset to OFF by PlaylistManagerReceiver and onCreate.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
            audioService.setRepeatMode(mode);
		}
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if(settings!=null){
	        final SharedPreferences.Editor editor = settings.edit();
	        if(editor!=null){
		        editor.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
		        editor.commit();
	        }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}
	
	private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
	    // ShoutcastInfo.empty() is compared by identity as a "no metadata" marker.
	    if (result != null && result != ShoutcastInfo.empty()) {
	    	String newline = System.getProperty("line.separator"); //$NON-NLS-1$
			// Example: item title "Station" with song "Tune" gives "Station", a blank line, then
			// "Tune"; an empty song title leaves just "Station".
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + newline + newline + result.getSongTitle() : item.title;
			// A non-zero status reads as online. The block then lists current and unique
			// listeners, peak, max and bitrate, one per line.
			trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
	    	getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
	    	getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
	    	getString(R.string.metadata_max_listeners, result.maxListeners) + newline + 
	    	getString(R.string.metadata_bitrate, result.bitrate);
	    } else {
			trackInfoTitle = item.title;
	    	trackInfoShoutcast = "";
	    }
		// Artist, album and year are the item's own: a file's tags, none for a stream.
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		trackInfoDescription = item.description;
	}
	
	/**
	 * The same listener handles both buttons, so callers switch on which; back or a tap outside
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancel) {
		(new android.support.v7.app.AlertDialog.Builder(this))
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancel)
        .create()
        .show();
	}
	
	/**
	 * Shows exactly one of play and pause. Playing is forced to false when the service is on
	 * another list, so this screen then offers play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Runs off the UI thread to reconcile the cache service's entries with the playlist and with
	 * the files on disk. It returns whether any entry changed, and onPostExecute then redraws the
	 * list. The activity field must be set before execute, because every step reads state through
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio93371 activity;
		@Override
        protected final void onCancelled() { }
		@Override
        protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
        	boolean changed = false;
        	if (currentPlaylist != null && activity.audioCacheService != null) {
        			// Both settings are read once per run, so a change during the run takes effect
        			// next time.
        			boolean cacheToLocalStorage = CacheSettings.isCacheEnabled();
        			boolean cleanUpQueue = CacheSettings.isAutoDownloadEnabled();
        			if (activity.audioService != null) {
        				// When the service holds another list, AudioItem.empty() is used as
        				// playing, and the play-state block further down is skipped because
        				// isSamePlaylist is false.
        				boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                	AudioItem playing = isSamePlaylist ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());
	                	int count = activity.playlist.size();
		            	for (int i = 0; i < count; i++) {
		            		if (isCancelled()) {
	                			break;
	                		}
							AudioItem listItem = activity.playlist.getItem(i);
							if (listItem != null) {
								String url = listItem.uri;
								boolean trackPlaying = listItem.isSameAs(playing);
								if (activity.audioCacheService.hasItem(url)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(url);
									// An entry flagged as cached loses the flag when caching is
									// off or its file is gone. A DOWNLOADED entry without the flag
									// gains it if caching is on and the file exists, and otherwise
									// drops back to NONE. Either way the list is marked changed.
									if (cacheItem.cached) {
										if (!(cacheToLocalStorage == true && activity.isFileCached(url))) {
											activity.audioCacheService.setItemFlag(url, false);
					    					changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheToLocalStorage == true && activity.isFileCached(url)) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
									CacheItem.CacheState state = cacheItem.state;
									// With auto-download on, a QUEUED entry starts downloading if
									// it is downloadable and not a live stream; this does not mark
									// a change.
									if (cleanUpQueue && state == CacheItem.CacheState.QUEUED) {
										if (listItem.isDownloadable()) {
											if (!listItem.type.isLiveStream()) {
												activity.audioCacheService.downloadFile(listItem.uri);
											}
										}
									} else if (state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) {
										// A PLAYING or STREAMING mark on any row other than the
										// service's current track on this list is stale and
										// becomes STOPPED.
										if (!isSamePlaylist || !trackPlaying) {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								if (isSamePlaylist && trackPlaying) {	
									CacheItem.CacheState newState = null;
									// The current track's entry follows the service: STREAMING or
									// PLAYING while playing, PAUSED while paused. A stopped
									// service leaves newState null, so nothing is written.
									if (activity.audioService.isPlaying()) {
										newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									} else if (activity.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									}
									if (newState != null) {
										activity.audioCacheService.setItemStatus(url, newState);
										changed = true;
									}
								}
							}
		            	}
        			} else {
	                	// Without a bound audio service only the cached-flag and file checks run;
	                	// play states are left alone.
	                	int count = activity.playlist.size();
		            	for (int i = 0; i < count; i++) {
		            		if (isCancelled()) {
	                			break;
	                		}
							AudioItem listItem = activity.playlist.getItem(i);
							if (listItem != null) {
								String url = listItem.uri;
								if (activity.audioCacheService.hasItem(url)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(url);
									if (cacheItem.cached) {
										if (!(cacheToLocalStorage == true && activity.isFileCached(url))) {
											activity.audioCacheService.setItemFlag(url, false);
					    					changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheToLocalStorage == true && activity.isFileCached(url)) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
		            	}
        			}
        	} else if (activity.playlist != null) {
        		AudioCacheService service = activity.audioCacheService;
        	}
        	return new Boolean(changed);
        }
		@Override
        protected final void onPostExecute(Object result) {
        	Boolean changed = (Boolean)result;
    		if (!isCancelled() && changed && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
        }
	}
	
	/**
	 * False without a cache service or a url; otherwise true only if the service's file path
	 * exists on disk.
	 */
	private boolean isFileCached(String url) {
		if (audioCacheService == null || url == null || url.length() == 0) {
			return false;
		}
		String filePath = audioCacheService.getFilePath(url);
		File file = new File(filePath);
		return file.exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio93371_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio"; //$NON-NLS-1$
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
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_RINGTONE_RIGHTS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingSoundType);
					}
				} else {
	            	pendingPermissionRequest = -1;
	            	pendingSoundType = -1;
				}
				break;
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
					// Play first hands the service this list and then starts it at the list's
					// current index, or 0 with no list. Without a bound service the tap does
					// nothing.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent actionIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					actionIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
		        	actionIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(actionIntent);

					String eventName = getAnalyticsEventName();
					String eventTag = getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent actionIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent actionIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(actionIntent);
				}
				break;
			case R.id.prev:
				// While the service plays this list, prev and next go to the service. Otherwise
				// only the list's own cursor moves and the rows are redrawn, and no playback
				// starts.
				if (isPlayingThisPlaylist()) {
					Intent actionIntent = new Intent(
							audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent actionIntent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles from the effective mode, with the saved preference first, so the toggle
				// matches what getPlaylistMode reports.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each tap moves on from the playlist's current repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
				// counts as OFF, so a tap sets ONE_TRACK on the service alone.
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
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id is the row position and group id is the action, as set in onCreateContextMenu;
		// id -1 is not a row entry and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);				
        }
		int group = item.getGroupId();
		switch (group) {
			case MENU_ITEM_RINGTONE:
				if (!ringtoneAllowed) {
					break;
				}
				// Two gates in order: write-settings first, then external storage. Each path
				// carries the group and position so the later callbacks can finish the request.
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_ITEM_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(MENU_ITEM_RINGTONE, position);
				}
				break;
			case MENU_ITEM_NOTIFICATION_SOUND:
				if (!notificationSoundAllowed) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_ITEM_NOTIFICATION_SOUND, position);
				} else {
					requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION_SOUND, position);
				}
				break;
			case MENU_ITEM_ALARM_SOUND:
				if (!alarmSoundAllowed) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(MENU_ITEM_ALARM_SOUND, position);
				} else {
					requestWriteSettingsPermission(MENU_ITEM_ALARM_SOUND, position);
				}
				break;
			case MENU_ITEM_PLAY_TRACK:
			// Both entries play the row, the same as a tap.
			case MENU_ITEM_SELECT: {
                playTrack(position);
				String eventName = getAnalyticsEventName();
				String eventTag = getActivityTitleForAnalytics();
				break;
			}
			case MENU_ITEM_PAUSE:
                // Pause and stop act only when this row is the service's current track on this
                // list; for any other row they do nothing.
                if (audioService != null &&
                	playlist != null &&
                	playlist.isSameAs(audioService.getPlaylist()) &&  
                	playlist.isCurrentIndex(position)) {
                	audioService.playerType = 3;
     		        audioService.setAutoPlay(false);
       				Intent pauseIntent = new Intent(
    						audioService.getPauseAction(), null,
    						this, audioService.getClass());
       				startService(pauseIntent);
                }
                break;
			case MENU_ITEM_STOP:
				if (audioService != null &&
	           		playlist != null &&
	           		playlist.isSameAs(audioService.getPlaylist()) &&  
                	playlist.isCurrentIndex(position)) {
	           		audioService.playerType = 3;
	    		    audioService.setAutoPlay(false);
	      			Intent stopIntent = new Intent(
	   						audioService.getStopAction(), null,
	   						this, audioService.getClass());
	      			startService(stopIntent);
                }
                break;
			case MENU_ITEM_SELECT_AND_CLEAR_CACHE:
				// For the playing row, playback stops before its cached progress is reset to 0;
				// other rows just have progress reset. The list is redrawn only if something was
				// cleared.
				if (audioService != null && playlist != null) {
					boolean cleared = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						cleared = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_ITEM_CACHE_DOWNLOAD:
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(position);        		
	        		if (audioItem != null) {
	        			// Live streams and non-downloadable items are skipped. A bound cache
	        			// service is called directly, and otherwise the service is started with a
	        			// DOWNLOAD intent that has AUTOPLAY false.
	        			if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		        			if (audioCacheService != null) {
		        				audioCacheService.downloadFile(audioItem.uri);
		        			} else {
		        				Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
		        						null, getApplicationContext(), AudioCacheService.class);
		        				downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
		        				downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
		        				startService(downloadIntent);
		        			} 
		        		}
	        		}
	        	}
				break;
			case MENU_ITEM_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
	        		if (audioItem != null) {
	        			if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		        			// Each PendingIntent gets a new request code. With flag 0, a
		        			// PendingIntent matching an earlier one by request code and intent
		        			// would keep the earlier extras, and a second track would then play
		        			// the first one's index.
		        			int reqId = RequestCodes.next();
		        			Playlist currentPlaylist = playlist;
		        			String trackTitle = audioItem.title;
		        			// The play intent carries the index, player type 3, playlist id,
		        			// manager prefix and an optional title. It also carries a nested
		        			// PendingIntent that loads Radio93371_playlist.json, and the whole
		        			// intent is passed to the cache as its autoplay intent.
		        			Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null,
		        					this, AudioService.class);
		        			playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
		        			playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
		        	        if (currentPlaylist != null) {
		        	        	playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
		        	        }
		        	        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
		        	        		Radio93371_PlaylistManager.getPackagePrefix());
		        	        if (trackTitle != null && !trackTitle.isEmpty()) {
		        	        	playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
		        			}
		        	        Intent readIntent = Radio93371_PlaylistManager.buildLoadIntent(this,
		        	        		"Radio93371_playlist.json");
		        	        playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT",
		        	        		PendingIntent.getService(this, RequestCodes.next(), readIntent, 0));
		        			PendingIntent autoPlayIntent = PendingIntent.getService(this, reqId, playIntent, 0);
		        			// Without a PendingIntent nothing is sent and the user sees an error.
		        			if (autoPlayIntent == null) {
		        				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
		        						Toast.LENGTH_LONG).show();
		        				break;	
		        			}
		        			if (audioCacheService != null) {
		        				audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);				    			
		        			} else {
		        				Intent cacheIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
		        						null, getApplicationContext(), AudioCacheService.class);
		        				cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
		        				cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
		        				cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
		        						autoPlayIntent);
		        				startService(cacheIntent);
		        			} 			    			
		        			String eventName = getAnalyticsEventName();
		        			String eventTag = getActivityTitleForAnalytics();
		        		}
	        		}
	        	}
				break;
			case MENU_ITEM_CACHE_CANCEL:
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_ITEM_CACHE_DELETE:
				// Deletion goes to the bound service directly, or through a DELETE intent that
				// starts it.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
		        		if (audioItem != null) {
		        			audioCacheService.deleteCachedFile(audioItem.uri);
		        		}
	        		} else {
	        			AudioItem audioItem = playlist.getItem(position);
		        		if (audioItem != null) {
		        			Intent deleteIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE",
	        						null, getApplicationContext(), AudioCacheService.class);
		        			deleteIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
		        			startService(deleteIntent);
		        		}
	        		}
        		}
				break;
			case MENU_ITEM_SHARE:
				if (!shareAllowed) {
					break;
				}
				Intent sendIntent = null;
				if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(position);
                	if (audioItem != null) {
                		String shareString = null;
                		// describeItem wraps even an empty description in the listening_to string,
                		// so this text comes from the item's fields or from that resource.
                		shareString = describeItem(audioItem);
                		if (shareString.length() == 0) {
                			shareString = getString(R.string.listening_to,
                					ThemeColors.getColorName(this, themeColorIndex));
                		}
			        	sendIntent = new Intent(Intent.ACTION_SEND);
			        	sendIntent.setType("text/plain"); //$NON-NLS-1$
			        	sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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
				break;
			case MENU_ITEM_DESCRIPTION:
				if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(position);
                	if (audioItem != null) {
                		audioItem.type.isLiveStream();
                		// Only the item is stored here; the fetch itself starts in onPrepareDialog
                		// when the progress dialog is prepared.
                		pendingTrackInfoItem = audioItem;
                		showDialog(DIALOG_GETTING_TRACK_INFO);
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
		super.onCreate(savedInstanceState);
	
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93371_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated panel keeps whatever id its layout root declares.
			viewStub.setInflatedId(View.NO_ID);
	        View panel = viewStub.inflate();
	        if (panel == null) {
	        	viewStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColorIndex == -1) {
    		themeColorIndex = ThemeColors.getAccentColor(this);
    	}
        // This local shadows the field; it only feeds the maxAge choice below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
    		this.showingTrackInfo = showingTrackInfo;
    		lastHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
    		pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
    		gettingTrackInfo = (pendingTrackInfoItem != null);
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTrackTitle(statusText);
			}
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
    	}
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
        	// AutoPlayTrack counts only on a fresh start, so a recreated activity does not replay
        	// it.
        	autoPlayIndex = savedInstanceState == null ?
        			startIntent.getIntExtra("AutoPlayTrack", -1) : -1; //$NON-NLS-1$
        	fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
	    
        // The first track autoplays only on a fresh launch that did not come from a notification.
        playFirstTrackOnLoad = (savedInstanceState == null && !fromNotification);
		// If the manager is idle, an expandable list is requested from it and any other list is
		// built right here from the resource arrays. If the manager is already busy, no new
		// request goes out; flags are recomputed on a fresh start, and the spinner is started if
		// it is expanding.
		if (!Radio93371_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
    		R.array.Radio93371_track_types,
    		R.array.Radio93371_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// The request uses 86400000 normally and 0 while a track-info dialog or its fetch
        		// is being restored.
        		loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000 : 0);
        	} else {
        		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        		playlistExpander.path = "Radio93371/radio_playlist_461289_504518_93371";
        		Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this,
	    		R.array.Radio93371_track_files,
	    		R.array.Radio93371_track_titles,
	    		R.array.Radio93371_track_descriptions,
	    		R.array.Radio93371_track_types);
        		loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        		loadedExpander.shuffleMode = getPlaylistMode();
        		loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
        		loadedExpander.ownerClassName = getClass().getName();
        		// The build finishes here; refreshPlaylistList attaches the adapter, and its
        		// autoplay step waits for the service because none is bound yet.
        		playlist = loadedExpander.build();
        		refreshPlaylistList();
        	}
        } else {
			if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this,
	    		R.array.Radio93371_track_types,
	    		R.array.Radio93371_track_files);
        		needRefreshAction = playlistExpandable;
        	}
			if (Radio93371_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }        
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {        
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its color from the toolbar theme.
        applyThemeColors(-1);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return (new android.support.v7.app.AlertDialog.Builder(this))
					.setIcon(R.drawable.ic_note_dark)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel stops onPrepareDialog from
								// refilling the view and onSaveInstanceState from storing its
								// scroll.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
			    dialog.setMessage(getString(R.string.getting_track_info));
			    dialog.setIndeterminate(true);
			    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running loader and forgets the item. With no loader
						// yet, the dialog just closes and the pending item stays set.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
				    		removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			    return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the action bar. When needRefreshAction is false the refresh item is
		// removed; when it is true, any spinner requested before the menu existed starts now.
		if (shareMenuVisible) {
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running loader is cancelled before teardown, and the service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}		
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
    	Playlist.ShuffleMode shuffleMode = null;
    	final int id = item.getItemId();
		switch (id) {
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled =  false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled =  false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled =  true;
				} else {
					handled =  false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled =  true;
				} else {
					handled =  false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled =  true;
				} else {
					handled =  false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
	      			startService(stopIntent);
				}
				handled =  true;
				break;
			case R.id.refresh:
				String eventName = getAnalyticsEventName();
				String eventTag = getActivityTitleForAnalytics();
				// Saves the scroll and playback state, then rebuilds the list through a full
				// expansion.
				savePlaybackState();
				expandPlaylist();
				handled =  true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled =  true;
				break;
			case R.id.share:
				String shareString = ""; //$NON-NLS-1$
				// The share text prefers the service's now-playing text, ignoring the no_track
				// placeholder, plus the uri for a remote item. Next comes the list's current item,
				// and last the theme color name.
				if (audioService != null && audioService.hasCurrentTrack()) {
	        		String title = audioService.getNowPlayingText();
	        		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	        			shareString = getString(R.string.listening_to, title);
	        		}
	        		AudioItem currentItem = audioService.getCurrentItem();
	        		if (currentItem != null && currentItem.isRemote()) {
	        			if (shareString.length() > 0) {
	        				shareString += " ";
	        			}
	        			shareString += currentItem.uri;
	        		}
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {				                	
	        		AudioItem currentItem = playlist.getCurrentItem();
	        		shareString = describeItem(currentItem);
	        	} else {
	        		shareString = "";
	        	}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to,
							ThemeColors.getColorName(this, themeColorIndex));
				}
	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.setType("text/plain"); //$NON-NLS-1$
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
	            startActivity(shareIntent);				
				handled =  true;
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
        }
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		// Scroll position and playback state are saved every time the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView  == null) {
					break;
				}
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View line = trackInfoView.findViewById(R.id.artist_heading);
				View field = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				line = trackInfoView.findViewById(R.id.album_heading);
				field = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
						
				line = trackInfoView.findViewById(R.id.year_heading);
				field = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				line = trackInfoView.findViewById(R.id.shoutcast_heading);
				field = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				line = trackInfoView.findViewById(R.id.description_heading);
				field = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier would stop at the old content height.
							scrollView.post(new Runnable() {
						         @Override
								public final void run() {
						        	scrollView.scrollTo(0, trackInfoScrollY);
						         }
						    });
						}
					}	
				}
				break;
				
			case DIALOG_GETTING_TRACK_INFO:
				// Dispatch for the progress dialog. Live streams go to StreamMetadataTask, assets
				// to AssetInfoTask with a file descriptor, and everything else to StreamInfoTask
				// by uri. With no pending item the progress dialog is simply removed.
				final AudioItem item = pendingTrackInfoItem;
		        if (item != null) {
		            if (item.type.isLiveStream()) {
		                  // When the uri equals lastHtml there is no fetch, and the dialog opens
		                  // at once with ShoutcastInfo.empty().
		                  if (isNewHtml(item.uri)) {
		                	pendingTrackInfoItem = item;
		                	StreamMetadataTask loader = new StreamMetadataTask(new StreamMetadataTask.Listener() {
								@Override
								public final void onMetadataLoaded(ShoutcastInfo result, String badHtml) {
									if (badHtml != null) {
										// The stored value is compared against later uris, and a
										// request whose uri equals it skips the fetch.
										lastHtml = badHtml;
									}
									showTrackInfo(item, result);
								}
								
	                            public void onTrackInfoLoadError(String html, String url, String error) {
	                                // On error the info dialog still opens without refilling the
	                                // trackInfo fields, so it shows whatever they already hold.
	                                pendingTrackInfoItem = null;
	                                trackInfoTask = null;
	                                if (handler != null) {
	                                    handler.post(new Runnable() {
	                                        @Override
	                                        public final void run() {
	                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
	                                            showingTrackInfo = true;
	                                            showDialog(DIALOG_TRACK_INFO);
	                                        }
	                                    });
	                                }
                            }
	                            
							});
		                	trackInfoTask = loader;
		                    loader.execute(new String[] {item.uri});
		                  } else {
		                    showTrackInfo(item, ShoutcastInfo.empty());
		                  }
		             } else {
		            	 pendingTrackInfoItem = item;
		            	 TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfoLoaded(AudioItem details) {
								// A file shows its tags, with the item's description, and its
								// title when the tags hold none.
								if (details != null) {
									if (details.title == null || details.title.length() == 0) {
										details.title = item.title;
									}
									details.description = item.description;
								}
								showTrackInfo(details != null ? details : item, ShoutcastInfo.empty());
							}
                            public void onTrackInfoLoadError(
String html, String url, String error) {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
						};
		                if (item.isAsset()) {
		                	AssetInfoTask loader = new AssetInfoTask(listener);
		                	trackInfoTask = loader;
					        AssetFileDescriptor descriptor;
					        try {
					        	String assetUri = item.uri;
					        	String assetFolder = playlist != null ? playlist.folder : null;
					        	// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
					        	// null or empty folder opens the uri as it is.
					        	String actualUri = (assetFolder != null && !"".equals(assetFolder)) ?
									assetFolder + "/" + assetUri : assetUri; //$NON-NLS-1$
					        	descriptor = getAssets().openFd(actualUri);
							} catch (IOException e) {
								// If the asset cannot be opened, the steps match the load-error
								// path, and break leaves the switch before execute.
								e.printStackTrace();
								trackInfoTask = null;	                			
			                	pendingTrackInfoItem = null;
					        	if (handler != null) {
			                        handler.post(new Runnable() {
		                                @Override
		                                public final void run() {
		                        			removeDialog(DIALOG_GETTING_TRACK_INFO);
					    					showingTrackInfo = true;
					                        showDialog(DIALOG_TRACK_INFO);
		                                }
		                            });
			                	}
			                    break;
							}
							loader.execute(new AssetFileDescriptor[] {descriptor});
		                } else {
		                	StreamInfoTask loader = new StreamInfoTask(listener);
		                	trackInfoTask = loader;
		                	loader.execute(new String[] {item.uri});
		                }
		             }
		        } else {
		        	if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
		        }
				break;
		}		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * MENU_ITEM_ group awaiting a permission answer, used as that request's code; -1 means none.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * These values are context-menu group ids and also permission request codes, so they must stay
	 * distinct from each other.
	 */
	private final static int MENU_ITEM_RINGTONE = 1;
	private final static int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private final static int MENU_ITEM_ALARM_SOUND = 3;
	private final static int MENU_ITEM_SHARE = 4;
	private final static int MENU_ITEM_DESCRIPTION = 6;
	private final static int MENU_ITEM_CACHE_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_ITEM_CACHE_DOWNLOAD = 12;
	private final static int MENU_ITEM_CACHE_CANCEL = 13;
	private final static int MENU_ITEM_SELECT = 14;
	private final static int MENU_ITEM_PLAY_TRACK = 15;
	private final static int MENU_ITEM_PAUSE = 16;
	private final static int MENU_ITEM_STOP = 17;
	private final static int MENU_ITEM_SELECT_AND_CLEAR_CACHE = 18;
	private final static int MENU_ITEM_CACHE_DELETE = 19;

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResult) {
		switch (requestCode) {
			case MENU_ITEM_RINGTONE:
				if  (grantResult.length > 0 &&
		                grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, SOUND_RINGTONE);
				}
				break;
			case MENU_ITEM_NOTIFICATION_SOUND:
				if  (grantResult.length > 0 &&
                    grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, SOUND_NOTIFICATION);
				}
				break;
			case MENU_ITEM_ALARM_SOUND:
				if  (grantResult.length > 0 &&
                    grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingSoundType, SOUND_ALARM);
				}
				break;
           default:
        	   super.onRequestPermissionsResult(requestCode, permissions, grantResult);
		}
		pendingPermissionRequest = -1;
    	pendingSoundType= -1;
	 }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built lists are refreshed. An EXPANDED status runs a new expansion, SAVED
		// reloads the file, and any other status leaves the list alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio93371_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);				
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
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is stored so a recreated activity can restart the fetch; the scroll
		// offset is stored only while the info dialog is showing, so otherwise a restore reads 0.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); //$NON-NLS-1$
		}
		savedInstanceState.putString("LastBad7Html", lastHtml); //$NON-NLS-1$
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView  != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}	
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        savedInstanceState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); //$NON-NLS-1$
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		savedInstanceState.putString("StatusText", statusText); //$NON-NLS-1$
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindingRequested) {
			serviceBindingRequested = true;
			Intent startIntent = new Intent(
					"com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			// The intent carries the START action and player type 3.
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);			
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.britishradio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			// Registration goes through LocalBroadcastManager, so these receivers hear only
			// broadcasts sent inside this app's process.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}		
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 	
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 	
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}		
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(cacheConnection);
		cacheBound = false;
		if (playlistExpandable && !Radio93371_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindingRequested = false;
		}	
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
		// The progress updates and the paused blink stop with the screen; onStart's refresh and
		// the next service connection start them again.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
		}

		// Dropping the cached title view makes the next refreshPlaybackUi write the now-playing
		// title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int inputColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(inputColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Both actions are accepted without any visible effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
		        ;
			} else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action)) {
		        ;			        
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Keeps the on-screen controls in step with the service's broadcasts and ignores any broadcast
	 * while the service is playing another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action)) {
	    		String state = intent.getStringExtra(
	    				"com.pridetia.britishradio.extra.STATE");
	    		int playerType = intent.getIntExtra(
	    				"com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
	    		// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
	    		// for null or an unknown name.
	    		switch (AudioService.PlaybackState.valueOf(state)) {
	    			case Playing:
	    		        refreshPlaybackUi();
	    				updatePlayPauseButtons(true);
	    		    	stopBlinkAndShowTime();
	    				break;
	    			case Paused:
	    				updatePlayPauseButtons(false);
	    		    	startBlink();
	    				break;
	    			case Stopped:
	    		    	// On Stopped the progress returns to zero, play shows, the blink stops and
	    		    	// a real title is cleared; the no_track placeholder stays.
	    		    	resetProgress();
	    		    	updatePlayPauseButtons(false);
	    		    	stopBlinkAndShowTime();
	    		    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    		    		setTrackTitle("");
	    		    	}
	    				break;
	    			case Preparing:
	    				// Preparing shows pause at once and resets the position to 0:00 before
	    				// playback actually begins.
	    				if (audioService != null) {
	    					setTrackTitle(audioService.getNowPlayingText());
	    				}
	    				updatePlayPauseButtons(true);
	    				stopBlinkAndShowTime();
	    		        if (seekBar != null) {
	    		        	seekBar.setProgress(0);
	    		        }
	    		        setTimeText("0:00"); //$NON-NLS-1$
	    				break;
	    		}
	    		// The rows are redrawn after every state change so each row can reflect the new
	    		// state.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
			} else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
	        		int position = intent.getIntExtra(
	        				"com.pridetia.britishradio.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setTimeText(TimeFormatter.format(position));
	    		} else {
	    			int position = intent.getIntExtra(
	        				"com.pridetia.britishradio.extra.SEEK_POSITION", 0);
	    			setTimeText(TimeFormatter.format(position));
	    		}
			} else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		String nowPlayingText = intent.getStringExtra(
	    				"com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
	    		// Empty text becomes no_track. While the service is stopped, new text is blanked
	    		// if the status already shows something other than no_track; for example, a title
	    		// left from an earlier track clears the status.
	    		if (nowPlayingText == null || nowPlayingText.length() == 0) {
	    			nowPlayingText = getString(R.string.no_track);
	    		} else if (audioService != null) {
	            	AudioService.PlaybackState state = audioService.getPlaybackState();
	    			if (state == AudioService.PlaybackState.Stopped) {
	    				if (statusText == null || statusText.equals(getString(R.string.no_track))) {
	    				} else {
	    					nowPlayingText = "";
	    				}	    				
	    			}
	            }
	    		setTrackTitle(nowPlayingText);
			} else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action)) {
	    		String error = intent.getStringExtra(
	    				"com.pridetia.britishradio.extra.ERROR_MESSAGE");
	    		if (error != null) {
	    			setTrackTitle(error);
	    		}
			}			
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	/**
    	 * Applies lists that the playlist manager loaded or expanded, and moves the service to the
    	 * new instance when it held this playlist or none.
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();
    	    if ("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    	    	// Computed before the field is replaced, so the check uses the old list; a service
    	    	// with no list counts as a match.
    	    	boolean isSamePlaylist = (audioService != null &&
                		(audioService.getPlaylist() == null ||
                		audioService.getPlaylist().isSameAs(playlist)));
    	    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    	        Playlist newPlaylist = Radio93371_PlaylistManager.getCurrentPlaylist();
    	        if (newPlaylist != null) {
	        		playlist = newPlaylist;
	    			// Any loaded list starts with repeat OFF and the effective shuffle mode.
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncPlaylist(playlist);
	        		refreshPlaylistList();
	        		savePlaylist();
    	        	if (isSamePlaylist) {
    	        		audioService.setPlaylist(playlist);
    	            	audioService.playerType = 3;
    	            }
    	        	refreshPlaybackUi();

    		        if (audioService != null &&
    		        		isPlayingThisPlaylist() &&
    		        		audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
    		        	startBlink();
    		        }
    	        }
    	    } else if ("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// If no saved list can be loaded, it is rebuilt through expansion.
	        	expandPlaylist();
    	    } else if ("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean isSamePlaylist = (audioService != null &&
                		(audioService.getPlaylist() == null ||
                		audioService.getPlaylist().isSameAs(playlist)));

    			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	    		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			Playlist newPlaylist = Radio93371_PlaylistManager.getCurrentPlaylist();   				
    			if (newPlaylist != null) {
		        	playlist = newPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			// Unlike the load path this does not call savePlaylist, since the expand
	    			// request itself asked the manager to save afterwards.
	    			syncPlaylist(playlist);
	        		refreshPlaylistList();
	        		if (isSamePlaylist) {
	        			audioService.setPlaylist(playlist);
	                	audioService.playerType = 3;
	                }
    			}
		        stopRefreshAnimation();
    	    } else if ("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    			;
    	    } else if ("com.pridetia.britishradio.Radio93371.PlaylistManager.broadcast.ERROR".equals(action)) {
    	    	String error = intent.getStringExtra(
    	    			"com.pridetia.britishradio.PlaylistManager.extra.STATUS");
    	    	if (error != null) {
        	    	PlaylistStatus status = PlaylistStatus.valueOf(error);
        	    	// Only an expansion error stops the spinner. PlaylistStatus.valueOf throws for
        	    	// a STATUS that is not one of its names.
        	    	switch (status) {
        	    		case ERROR_SAVING:
        	    		case ERROR_LOADING:
        	    			break;
        	    		case ERROR_EXPANDING:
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
	 * Callers set the field to newList first, so playlist and newList are one object here. A
	 * service list that does not match and is a different playlist is left alone. If it does not
	 * match but is the same playlist, its position carries over. The playback state is copied, and
	 * the service gets newList unless it returned early.
	 */
	private void syncPlaylist(Playlist newList) {
		if (audioService == null || newList == null) {
			return;
		}
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
        	Playlist.prepare();
			if (!oldList.matches(playlist)) {
				if (!oldList.isSameAs(newList)) {
					return;
				}		
				int index = oldList.getCurrentIndex();
				// The old index is kept while it still points at the service's current item;
				// otherwise the item is looked up in the new list, first by indexOf and then by
				// uri. Example: old index -1, item uri found at 6, so the current index becomes 6.
				if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();	
					if (currentItem != null) {
						index = newList.indexOf(currentItem);
						if (index == -1) {
							index = newList.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				// A lookup that found nothing, -1, leaves the new list's index unchanged.
				if (newList.isValidIndex(index)) {
					newList.setCurrentIndex(index);
				}
			}
			newList.playbackState = audioService.getPlaybackState();
        }
		audioService.setPlaylist(newList);
        audioService.playerType = 3;
	}
	
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * False for null or for the same value as lastHtml; showTrackInfo calls it and ignores the
	 * result.
	 */
	private boolean isNewHtml(String html) {
    	return html != null && !html.equals(lastHtml);
    }
	
	/**
	 * Stores the pending group and position, then sends the user to the system write-settings page
	 * for this package; the answer comes back through onActivityResult with
	 * REQUEST_RINGTONE_RIGHTS.
	 */
	private void requestWriteSettingsPermission(int requestIndex, int soundType) {
		pendingPermissionRequest = requestIndex;
		pendingSoundType = soundType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        					goToSettings.setData(Uri.parse("package:" + "com.pridetia.britishradio"));
        					startActivityForResult(goToSettings, REQUEST_RINGTONE_RIGHTS);
		                    break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
		    		    	pendingPermissionRequest = -1;
		    		    	pendingSoundType = -1;
							break;
					}
				}
			},
    		new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
			    	pendingPermissionRequest = -1;
			    	pendingSoundType = -1;
				}
			});
	}
	
	/**
	 * With -1 the primary color comes from the toolbar theme's primary when the attribute
	 * resolves, and otherwise the previous primaryColor stays. Secondary is the theme's accent,
	 * with primary as its fallback. Play, pause, stop, title and time are then tinted with
	 * primary.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
	    		this.primaryColor = swatchColor;
			}
		} else {
			this.primaryColor = swatchColor;
		}
		secondaryColor = this.primaryColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
	        secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeResId), this.primaryColor);
		}
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
        	textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
        	imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks run in order before the item goes to SetRingtoneService: external storage mounted, a
	 * playlist, a valid index, not a live stream, and a phone radio when setting a ringtone. Each
	 * failure toasts instead.
	 */
	private void setItemAsSound(int position, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			 Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					 Toast.LENGTH_LONG).show();
		     return;
		}			
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
	                return;
	            }
				if (!hasTelephony() && soundType == SOUND_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				    return;
				}
				Intent setIntent = new Intent(this, SetRingtoneService.class);
				setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
				// The folder goes along because asset uris in the list are relative to it.
				setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(setIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The view is looked up lazily, and the text is dropped if the layout has no time view.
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
	 * The list index moves first even without a service. The item is read from the adapter, which
	 * holds the same list, and playback is requested only when both the item and a service exist.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? ((AudioListAdapter)adapter).getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
        	audioService.playerType = 3;
		    audioService.setAutoPlay(false);			    
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the title view makes refreshPlaybackUi show the new track's title.
			trackTitleView = null;
			// Binding here with the play intent covers a click before onStart's bind has
			// connected; a bound service just refreshes the UI.
			if (!serviceBound) {
				serviceBindingRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is kept even without a view, so it is saved and restored with the instance.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private String getSoundTypeName(int soundType) {
	    int id;
	    // Only the three SOUND_ values are valid; any other throws IllegalArgumentException.
	    switch (soundType) {
	        case SOUND_RINGTONE:
	            id = R.string.ringtone;
	            break;
	        case SOUND_NOTIFICATION:
	            id = R.string.notification_sound;
	            break;
	        case SOUND_ALARM:
	            id = R.string.alarm_sound;
	            break;
	        default:
	            throw new IllegalArgumentException("Invalid type: " + soundType);
	    }
	    return getString(id);
	}
	
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a freshly built playlist with the manager as its current one. It then asks the
	 * manager to expand it from the four resource arrays and save the result to
	 * Radio93371_playlist.json. The spinner runs until PLAYLIST_EXPANDED or an expansion error
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.pridetia.britishradio.Radio93371.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio93371_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio93371/radio_playlist_461289_504518_93371";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio93371_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93371_track_files);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93371_track_titles);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93371_track_descriptions);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93371_track_types);
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
				"Radio93371_playlist.json");
		expandIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once; later calls swap its list. The view then scrolls to the saved
	 * row (0 if none is saved), and any pending autoplay runs once both a playlist and a service
	 * are present.
	 */
	private void refreshPlaylistList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, 
        			R.layout.audio_list_row_radio93371));
        } else {
        	AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);	
	    if (prefs != null) {
			int position = prefs.getInt(KEY_INDEX, 0);
		    if (layoutManager != null) {
		    	layoutManager.scrollToPosition(position);
		    }
        }
        if (playlist != null && audioService != null) {
			// Autoplay replaces only a stopped service or one paused on another list. Example:
			// service stopped and autoPlayIndex 3, so track 3 plays and both autoplay flags are
			// cleared.
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        		if (audioService.isStopped() ||
        				(audioService.isPaused() && !isSamePlaylist)) {
        			playTrack(autoPlayIndex);
				}
        		autoPlayIndex = -1;
        	} else if (playFirstTrackOnLoad) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
	            		(audioService.isPaused() && !isSamePlaylist)) {
        			playTrack(0);
		    	}
			} else {
        		// With no autoplay pending there is nothing to clear.
        		return;
			}
			playFirstTrackOnLoad = false;
		}
	}
	
	private SharedPreferences getPlayerPreferences() {
		// Shared by setShuffleMode, setRepeatMode and getPlaylistMode.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved mode, then the playlist's, then the service's, and SEQUENTIAL when none exists.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPlayerPreferences();
		String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null; //$NON-NLS-1$
		if (savedMode != null) {
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if(shuffleMode ==null){
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;								
	}
	
	private void savePlaybackState() {
        if(layoutManager!=null){
	        // The saved row is the first fully visible one, or 0 when none is fully visible.
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if(listIndex==-1){
	        	listIndex=0;
	        }
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if(settings !=null){
	        	final SharedPreferences.Editor editor = settings.edit();
	        	if(editor!=null){
	    	        editor.putInt(KEY_INDEX, listIndex);
	    	        if (playlist != null) {
	    	        	// The playlist's state and current index go into the same activity-private
	    	        	// file as the scroll index; commit writes synchronously.
	    	        	editor.putString(KEY_STATE, playlist.playbackState.name());
	                    editor.putInt(KEY_CURRENT, playlist.getCurrentIndex());
	                }
	    	        // Commit the edits!
	    	        editor.commit();
	    		}
	        }
	    }
	}
	
	private boolean isPlayingThisPlaylist() {
		// True only when the service's list is the same playlist as this screen's; many UI updates
		// are gated on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 writing system settings needs no runtime grant, so the check is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
        }
		return canWrite;
	}
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// returns false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the spinner; if the menu is not built
		// yet, onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not created yet; start once it is.
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared too, so a menu built later does not start a spinner that
		// was already stopped.
		startProgressWhenReady = false;
	}
	
	/**
	 * Does nothing until the service is bound and playing this list. It restarts the once-a-second
	 * progress updates only while playing, and removes any pending one first so two chains never
	 * run.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
        	return;
    	}
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int playPos = audioService.getPosition();
			setTimeText(playPos != -1 ? TimeFormatter.format(playPos) : "0:00"); //$NON-NLS-1$
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00"); //$NON-NLS-1$
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pridetia.britishradio.Radio93371.PlaylistManager.action.SAVE", null,
				this, Radio93371_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME",
				"Radio93371_playlist.json");
		// The manager saves whatever list is registered as current, so this one must be registered
		// before the service starts.
		Radio93371_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void stopBlinkAndShowTime() {
		// Acts only when the time view has already been looked up by setTimeText.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
    		timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress() {
		if (seekBar == null) {
			// The seek bar is looked up lazily, and the text resets even if the layout has none.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);	
        }
		setTimeText("0:00"); //$NON-NLS-1$
	}
	
	private void startBlink() {
		// Starts the alternating time text used while playback is paused.
		if (blinker != null) {
			blinker.start();
		}
	}
}
