/*
 * Runs the radio screen: it shows one playlist's tracks in a RecyclerView, drives a bound
 * AudioService through start-service intents, and mirrors the service's broadcasts into the
 * play/pause buttons, the track title and the elapsed time. The playlist is either built at once
 * from resource arrays or loaded and expanded by Radio93373_PlaylistManager, which hands the list
 * over through a static slot and reports back with local broadcasts. onStart binds AudioService
 * and AudioCacheService and registers the receivers, and onStop undoes all of it, so every service
 * field may be null between those calls. Per-track context menus open a track-info dialog filled
 * by background tasks, share text, start cache actions, or set a track as a system sound after
 * permission round trips that park their request in pendingType and pendingTrack.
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

/**
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener of the adapter, which refreshPlaylistView creates with this activity in all three
 * roles.
 */
public class Radio93373 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Intent extra naming a track index to play as soon as both the playlist and the service are
	 * ready. onCreate reads it only on a fresh start, and -1 means no track was requested.
	 */
	static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onCreate, not by
	 * onRestoreInstanceState. The two sides match only through these constants, so a key renamed
	 * here stays consistent as long as the constant is used on both sides.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/**
	 * The string stored under KEY_REFRESHING does not match the constant's name, and it holds
	 * refreshSpinning. What counts is that the same constant is used in both the put and the get.
	 */
	private static final String KEY_REFRESHING = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * -1 marks the colour as not yet resolved, and onCreate then replaces it with the theme's
	 * accent colour. The share actions turn it into a colour name for their fallback text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * These are starting values only. applyThemeColors overwrites both, first from onCreate with
	 * -1 and later from onToolbarSwatchReady with the swatch's dark colour.
	 */
	private int controlColor = -536870913;
	private int controlTintColor = -536870913;

	static private boolean enabled = true;

	/**
	 * Mirrors the last text passed to setTrackTitle, even when no title view was found, so it can
	 * be saved across recreation and compared against the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and the track position while a
	 * permission dialog or the system settings screen is open. -1 in either field means nothing is
	 * pending, and every outcome of those flows resets both fields.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding is set before bindService is called, so that onStart and playTrack do not
	 * bind a second time while a connection is still on its way. onStop clears both flags once it
	 * unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSession detailsTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * The track whose details are being fetched. It is saved as a parcelable so that a recreation
	 * during the fetch counts as a configuration change in onCreate. trackInfoTask is the running
	 * fetch, cancelled in onDestroy or when the progress dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the value reported as bad by the stream metadata listener, and isNewUrl skips any
	 * fetch for a URL equal to it. The volatile modifier makes a write from one thread visible to
	 * reads on another.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resources call for expanding through Radio93373_PlaylistManager. It then
	 * governs loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh start that did not come from the notification. It asks for track 0 to
	 * play once, and both the service connection and refreshPlaylistView clear it after acting on
	 * it.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;
	/**
	 * Holds the text of the track-info dialog. showTrackInfo fills it, onPrepareDialog reads it,
	 * and the bundle carries it across recreation so the dialog can be rebuilt without fetching
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * These flags decide which context-menu entries onCreateContextMenu adds, and
	 * onContextItemSelected checks them again before it acts. With these values only the share
	 * entry and the track-info entry appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick. The value shown is the one from before the flip, so the time
	 * view alternates between visible and invisible.
	 */
	private boolean progressVisible = false;
	/**
	 * A Handler built without arguments posts to the looper of the thread that creates it, here
	 * the activity's thread. Task listeners use it to run their dialog work there.
	 */
	private final Handler uiHandler = new Handler();
	private int autoPlayTrack = -1;

	/**
	 * Lowercases the fixed type name and appends a suffix, so the result is always "radio_event".
	 */
	private static String getEventName()
	{
		String activity = "Radio";
		return activity.toLowerCase() + "_event";
	}

	/**
	 * Builds the "listening to" share text for one item. The title comes first, then album, artist
	 * and year in that order inside parentheses, joined by ", ", skipping those that are empty.
	 * For example, title "Song", album empty, artist "Band" and year "2001" give "Song (Band,
	 * 2001)".
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String description = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumPresent = (album != null) && (album.length() > 0);
				boolean artistPresent = (artist != null) && (artist.length() > 0);
				boolean yearPresent = (year != null) && (year.length() > 0);
				String details = title;

				if (albumPresent || artistPresent || yearPresent)
				{
					details = details + " (";

					if (albumPresent)
					{
						details = details + album;

						if (artistPresent)
						{
							details = details + ", " + artist;
						}

						if (yearPresent)
						{
							details = details + ", " + year;
						}
					}
					else if (artistPresent)
					{
						details = details + artist;

						if (yearPresent)
						{
							details = details + ", " + year;
						}
					}
					else if (yearPresent)
					{
						details = details + year;
					}

					details += ")";
				}

				if (audioItem.isRemote())
				{
					if (details.length() > 0)
					{
						details += " ";
					}

					description = details + audioItem.uri;
				}
				else
				{
					description = details;
				}
			}
			else
			{
				// With no title the URI alone describes the item. With neither, and likewise for a
				// null item, description stays "" and is still passed to the format string.
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
				{
					description = audioItem.uri;
				}
			}
		}

		return (getString(R.string.listening_to, description));
	}

	/**
	 * Sets a track as ringtone (1), notification (2) or alarm (3). The pending fields are set
	 * first because the type also serves as the permission request code, and
	 * onRequestPermissionsResult later uses pendingTrack to know which track to act on.
	 */
	private void setAsSound(int type, int position)
	{
		boolean allowed = true;

		pendingType = type;
		pendingTrack = position;

		// Without storage permission, the user either sees a rationale dialog first or is asked
		// straight away. Both paths leave allowed false, so the work goes on in
		// onRequestPermissionsResult rather than here.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio93373.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					});

				allowed = false;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);

				allowed = false;
			}
		}

		// Only types 1 to 3 start the service. Any other value falls through the switch and just
		// clears the pending request.
		if (allowed)
		{
			switch (type)
			{
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
	 * through unchanged. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * PlaylistManagerReceiver acts on it.
	 */
	private void loadPlaylist(long maxAgeMillesecs)
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93373.PlaylistManager.action.LOAD",
			null, this, Radio93373_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93373_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillesecs);
		startService(intent);
	}

	/**
	 * Fetch listeners end here. It clears the task fields at once so a cancel or a saved state no
	 * longer sees a fetch in progress. It then posts to the UI handler to close progress dialog 3,
	 * fill the trackInfo fields and show dialog 2, whose contents onPrepareDialog builds from
	 * those fields.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String shoutcast = "";

					removeDialog(3);

					// ShoutcastInfo.empty() is compared by reference as the no-metadata marker.
					// With real metadata the title becomes the item title, two line separators and
					// the current song title, and the status lines are stacked below it.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						String template;
						String delimiter = System.getProperty("line.separator");
						String description = shoutcastInfo.getSongTitle();
						trackInfoTitle = ((description.length() > 0) ? audioItem.title + delimiter + delimiter +
							description : audioItem.title);
						template = getString((shoutcastInfo.status != 0) ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
						template += delimiter + getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						template += delimiter + getString(R.string.metadata_peak_listeners,
							shoutcastInfo.peakListeners);
						template += delimiter + getString(R.string.metadata_max_listeners,
							shoutcastInfo.maxListeners);
						template += delimiter + getString(R.string.metadata_bitrate,
							shoutcastInfo.bitrate);
						shoutcast = template;
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are the item's own: a file's tags, none for a stream.
					trackInfoArtist = audioItem.artist;
					trackInfoAlbum = audioItem.album;
					trackInfoYear = audioItem.year;
					trackInfoDescription = audioItem.description;
					// A newly shown dialog always starts scrolled to the top. A scroll offset
					// comes back only through the saved bundle after a recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener that switches on which button was pressed. The cancel
	 * listener covers the back key and touches outside the dialog, which produce neither button
	 * press.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener onButtonListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(title)
			.setPositiveButton(android.R.string.ok, onButtonListener)
			.setNegativeButton(android.R.string.cancel, onButtonListener)
			.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The pause button replaces play only when the service is playing this screen's own playlist.
	 * Playback started from another list leaves the play button showing.
	 */
	private void updateControls(boolean isPlaying)
	{
		boolean showPlaying = isPlaying && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL other than the last one reported bad. onPrepareDialog uses it to
	 * skip a metadata fetch that already failed for the same stream.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && ! url.equals(lastBadUrl);
	}

	/**
	 * Checks on disk for the cached file of a track, using the path the cache service gives for
	 * it. It is false when the cache service is not bound or the name is null or empty.
	 * CacheSyncTask calls it from its background thread.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return (cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Asks for the system write-settings permission. OK opens the settings screen for this package
	 * with request code 50, which onActivityResult matches to go back into setAsSound. Cancel or
	 * dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingType = type;
		pendingTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.britishradio"));
							Radio93373.this.startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
	 * It returns without changes when the service holds a different list that is not the same
	 * playlist, so another screen's playback is left alone.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist componentPlaylist = audioService.getPlaylist();

			if (componentPlaylist != null)
			{
				Playlist.prepare();

				if (!componentPlaylist.matches(playlist))
				{
					if (componentPlaylist.isSameAs(newPlaylist))
					{
						// The stored index is trusted only if the service's list still has the
						// service's current item at that index. Otherwise the item is searched for
						// in the new list, first as an item and then by URI. For example, if the
						// current item sits at index 6 of the new list, currentItemId becomes 6.
						int currentItemId = componentPlaylist.getCurrentIndex();

						// Use the current track ID if it still matches the service's item.
						if (currentItemId == -1 ||
							! AudioItem.areSame(componentPlaylist.getItem(currentItemId), audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();

							if (currentItem != null)
							{
								// Find the current item, then fall back to its file name.
								currentItemId = newPlaylist.indexOf(currentItem);

								if (currentItemId == -1)
								{
									currentItemId = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
							else
							{
								currentItemId = -1;
							}
						}

						// Set the current item for the new playlist.
						if (newPlaylist.isValidIndex(currentItemId))
						{
							newPlaylist.setCurrentIndex(currentItemId);
						}
					}
					else
					{
						return;
					}
				}

				// Copies the playback state onto the new list before the service takes it. This
				// step is skipped when the service had no list, which then receives the new one
				// without a state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			// The same value 3 is sent as the PLAYER_TYPE extra in onStart, onClick and the
			// download-and-play intent, so every hand-off to the service uses it.
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, so a quick run of messages replaces the text shown rather than stacking
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 means the colour should come from the toolbar theme's primary colour. If
	 * that theme attribute cannot be resolved, controlColor keeps its previous value. The tint
	 * falls back to controlColor when the toolbar theme gives no accent colour. The icons use
	 * SRC_IN, so only their shape takes the colour.
	 */
	private void applyThemeColors(int controlColor)
	{
		if (controlColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
				this.controlColor = controlColor;
			}
		}
		else
		{
			this.controlColor = controlColor;
		}

		this.controlTintColor = this.controlColor;

		int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarId != 0)
		{
			this.controlTintColor = ThemeUtils.getAccentColor(
				ThemeUtils.obtainTheme(this, toolbarId),
				this.controlColor
				);
		}

		ImageView controlView = (ImageView)findViewById(R.id.play);

		if (controlView != null)
		{
			controlView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.pause);

		if (controlView != null)
		{
			controlView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(this.controlColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);

		if (timeView != null)
		{
			timeView.setTextColor(this.controlColor);
		}

		controlView = (ImageView)findViewById(R.id.stop);

		if (controlView != null)
		{
			controlView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * When the service connects, this refreshes the display, restarts the blink if playback is
	 * paused on this list, and then reconciles playlists. A service with an empty or missing list
	 * receives this screen's list, and a service holding the same playlist has its instance
	 * adopted, so both work on one object and the adapter shows it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName,
				IBinder iBinder)
			{
				ServiceBinder binder = (ServiceBinder)iBinder;
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				updateNowPlaying();

				if (audioService != null && isPlaylistActive())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist componentPlaylist =
						audioService.getPlaylist();

					if (componentPlaylist == null || componentPlaylist.size() == 0)
					{
						// Hand this playlist to the service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(componentPlaylist))
					{
						// Adopt the service's playlist.
						playlist = componentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter =
							(AudioListAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(componentPlaylist);
						}
					}

					// A requested track is played first. The pending first-track autoplay covers
					// the case where no track index was given. Both are consumed once, and play only
					// when the service is stopped, or paused on another list.
					boolean queued = playlist.isSameAs(audioService.getPlaylist());
					// Example: the service is paused on another screen's list, so queued is false
					// and idle is true, and the requested track plays. When it is paused on this
					// list, idle is false and resuming is left to the user.
					boolean idle = audioService.isStopped() || (audioService.isPaused() && ! queued);

					if (autoPlayTrack >= 0)
					{
						if (idle)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						if (idle)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			// Only the flag is cleared here. audioService keeps its reference until onDestroy.
			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				serviceBound = false;
			}
		};

	/**
	 * The shared cache file is selected before mergeAndDelete is called with this screen's own
	 * cache file name, so the merge targets the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName,
				IBinder iBinder)
			{
				ServiceBinder binder = (ServiceBinder)iBinder;
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeAndDelete("Radio93373_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				cacheBound = false;
				detailsTask = null;
			}
		};

	/**
	 * Throws for any other type. startSetRingtone, the only caller, passes just the three
	 * RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return (name);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime check for write-settings, so the answer is
	 * true. From API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return (canWrite);
	}

	/**
	 * Returns true when there is no TelephonyManager or the phone type is anything but
	 * PHONE_TYPE_NONE. It is false only on devices that report no phone radio, and it gates the
	 * ringtone menu entry and the ringtone path in startSetRingtone.
	 */
	private boolean isNonGsmPhone()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean noPhone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return (noPhone);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Writes the mode to this screen's list and to the service's list, which can be a different
	 * object. It stores the name under PLAYLIST_MODE, where getPlaylistMode reads it first. The
	 * indicator click shows a toast, while the menu items pass null and show none.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newPlaylistMode, String description)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newPlaylistMode;
		}

		Playlist componentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (componentPlaylist != null)
		{
			componentPlaylist.shuffleMode = newPlaylistMode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newPlaylistMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * The service is updated through its setter and the local list directly. The mode is stored
	 * under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String description)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position. Live streams are refused,
	 * and the ringtone type also needs isNonGsmPhone. When all checks pass, SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type, and reports back
	 * through the broadcasts SetRingtoneReceiver listens for.
	 */
	private void startSetRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				}
				else
				{
					if (isNonGsmPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Selects a track in this screen's list and asks the service to play it. The item is taken
	 * from the adapter at the same position, and nothing is sent unless both the item and the
	 * service exist.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
			startService(intent);
			// updateNowPlaying sets the title only when trackTitleView is null, so dropping the
			// reference here makes it write the new track's title.
			trackTitleView = null;

			// When not bound, the play intent also serves to bind, and the connection callback
			// then runs updateNowPlaying and the playlist reconciliation.
			if (! serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Ticks while playback is paused to make the elapsed time flash. Every non-paused state stops
	 * it and sets the time view visible again, so it never stays hidden.
	 */
	private BlinkTimer blinkHelper =
		new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
					progressVisible = !progressVisible;
				}
			}
		});

	/**
	 * Shows the service position on the seek bar and the time label, where -1 shows "0:00". It
	 * posts itself again one second (1000 ms) later only while playing, so pausing or stopping
	 * ends the chain without a separate cancel.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					// Continue to post updates.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int progress = audioService.getPosition();

					if (progress != -1)
					{
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The dialog's scroll position is read from the live view only while the dialog is showing.
	 * Otherwise the last stored trackInfoScrollY is written. The trackInfo strings are always
	 * saved, so onCreate can rebuild the dialog without fetching again.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (trackInfoItem != null)
		{
			state.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}

		state.putString(KEY_LAST_BAD_7_HTML, lastBadUrl);
		state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(KEY_REFRESHING, refreshSpinning);
		state.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * The activity's own state is read back in onCreate from the same bundle, so this override
	 * only lets the base class restore the views.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(state);
	}

	/**
	 * Cancels a running fetch so that its listener does not post dialogs for a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * A named preferences file for the shuffle and repeat modes. It is separate from
	 * getPreferences, the activity's own file, which holds the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return (getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * Any saved mode wins. If there is none, the playlist's mode is used, then the service's, then
	 * SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		// The saved mode comes first, then the playlist's or the service's.
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return (playlist.shuffleMode);
			}

			if (audioService != null)
			{
				return (audioService.getShuffleMode());
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (mode);
	}

	private Playlist.RepeatMode getRepeatModeDefault()
	{
		return (Playlist.RepeatMode.OFF);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state and current index. refreshPlaylistView scrolls back to that row.
	 * commit writes synchronously, so the value is on disk before the next expand or reload.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstVisibleItem = (topView == RecyclerView.NO_POSITION) ? 0 : topView;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is playing from this screen's own playlist. Broadcast handling,
	 * control updates and prev/next all depend on this test.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * The manager gets an empty playlist described by path, modes and owner through the static
	 * setCurrentPlaylist before the EXPAND intent starts, along with the resource array ids to
	 * expand. It saves the result itself and answers with PLAYLIST_EXPANDED or ERROR. The spinner
	 * started here stops on either answer.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93373.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio93373_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93373/radio_playlist_461289_504518_93373";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio93373_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio93373_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio93373_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio93373_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio93373_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93373_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
	 * saved row. With the service bound, a requested track or the pending first track plays under
	 * the same idle rule as in the service connection, and the request is cleared after that.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93373);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null)
		{
			boolean queued = false;

			if (autoPlayTrack >= 0)
			{
				queued = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! queued))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				queued = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! queued))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The manager reads the list from its static slot when the SAVE intent arrives, so the list
	 * has to be placed there before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93373.PlaylistManager.action.SAVE",
			null, this, Radio93373_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93373_playlist.json");
		Radio93373_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Collapsing the action view ends the spinner. The flag is cleared too, so a later menu
	 * rebuild does not start it again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * refreshSpinning records a spin that is waiting for the menu. refreshNeeded decides whether
	 * onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;

	/**
	 * Before the options menu exists, refreshItem is null. The request is then kept in
	 * refreshSpinning, and onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			// Start it once the refresh action is available.
			refreshSpinning = true;
		}
	}

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	boolean showingTrackInfo;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material")
			);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Acts only while the service plays this screen's list. STATE_CHANGED carries a PlaybackState
	 * name. Preparing shows the service's title and resets the progress, Playing refreshes the
	 * display, which restarts the one-second updater, and Paused starts the blink. Stopped resets
	 * the time and clears the title unless it already shows no_track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (! isPlaylistActive())
			{
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);

						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						updateNowPlaying();
						updateControls(true);

						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						updateControls(false);

						if (blinkHelper != null)
						{
							blinkHelper.start();
						}

						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updateControls(false);

						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Every state change redraws the whole list so that each row's play indicator
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 and is shown both on the seek bar, when there
				// is one, and as formatted time.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track string. While stopped, a non-empty text is
				// replaced by "", unless the title already shows no_track, which is then
				// overwritten with the new text.
				String audioText = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

				if (audioText == null || audioText.length() == 0)
				{
					audioText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
					{
						audioText = "";
					}
				}

				setTrackTitle(audioText);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the track title. A missing message leaves
				// the title as it is.
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false
			);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes)
			);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio")
		;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio93373_activity_title)
			);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true
			);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (   false
			);
	}

	/**
	 * The display rotation captured in onCreate, or -1 when no display was found.
	 */
	private int rotation = -1;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change. onPause clears it
		// again.
		configRetained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If the permission was granted and a request
	 * is still pending, setAsSound runs again and now goes on to the storage permission check. If
	 * it was not granted, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrack != -1)
				{
					setAsSound(pendingType, pendingTrack);
				}
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the sound types that setAsSound used as request codes, and the track comes
	 * from pendingTrack. The pending pair is cleared after every result, including results for
	 * codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Order matters here. The control stub is inflated and the buttons wired before the saved
	 * state is read, because restoring the title writes into the inflated views. The playlist
	 * source is chosen after that, and the theme colours are applied last, once every control
	 * exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93373_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id given in its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();

			if (view == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeColors.getAccentColor(this);
		}

		boolean configChanged = false;

		// A showing dialog or a fetch that was in progress marks this start as a configuration
		// change. For an expandable playlist, the load then uses a maximum age of 0 instead of one
		// day.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			configChanged = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			if (trackInfoItem != null)
			{
				configChanged = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(KEY_REFRESHING);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();

		if (intent != null)
		{
			// The requested track is read only on a fresh start, so a rotation does not play it
			// again. autoPlayPending follows the same rule and also skips starts from the
			// notification.
			autoPlayTrack = savedInstanceState == null ?
					intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null && ! fromNotification);

		// While the manager is still loading or expanding, no second request is sent, and the
		// result will come as a broadcast. On a fresh start the expandable flag is worked out
		// here, and the spinner is restarted only for an expansion.
		if (Radio93373_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Radio93373_track_types, R.array.Radio93373_track_files);
			}

			if (Radio93373_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93373_track_types, R.array.Radio93373_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = 0L;

				// 86,400,000 ms is one day. The limit is 0 when dialog state is being restored
				// after a configuration change.
				if (! showingTrackInfo && ! configChanged)
				{
					maxAge = 86400000L;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that needs no expanding is built directly from the resource arrays,
				// with no service round trip, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio93373/radio_playlist_461289_504518_93373";
				Playlist.PlaylistExpander loaded = expander.withResources(
					this,
					R.array.Radio93373_track_files,
					R.array.Radio93373_track_titles,
					R.array.Radio93373_track_descriptions,
					R.array.Radio93373_track_types
					);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager )getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view, inflated once and kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState, and both of its exits clear showingTrackInfo. Dialog 3 is the
	 * indeterminate progress shown during a fetch. Cancelling it cancels the task and removes the
	 * dialog so that the next use builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				{
					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);

					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)

						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})

						.create();
				}
				break;

			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);

					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});

					dialog = progressDialog;
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving the list position on each pause lets refreshPlaylistView scroll back after a
		// reload or a recreation.
		saveListPosition();

		configRetained = false;
	}

	/**
	 * For dialog 2, each section is filled from the trackInfo fields. An empty field hides its
	 * heading, rule line and text, and a missing title shows track_has_no_title. The scroll offset
	 * is applied in a post, after layout, and only when a description is present.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (! showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				String text = trackInfoTitle;
				text = (text != null && text.length() > 0) ? text : getString(R.string.track_has_no_title);
				textView.setText(text);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistHeadingLine != null)
				{
					artistHeadingLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}

				if (artistHeadingLine != null)
				{
					artistHeadingLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumHeadingLine != null)
				{
					albumHeadingLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}

				if (albumHeadingLine != null)
				{
					albumHeadingLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearHeadingLine != null)
				{
					yearHeadingLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}

				if (yearHeadingLine != null)
				{
					yearHeadingLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastHeadingLine != null)
				{
					shoutcastHeadingLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastHeadingLine != null)
				{
					shoutcastHeadingLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionHeadingLine != null)
				{
					descriptionHeadingLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionHeadingLine != null)
				{
					descriptionHeadingLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// For dialog 3 this starts the fetch. Live streams use StreamMetadataTask unless their
			// URL was marked bad, assets use AssetInfoTask on a file descriptor, and other files
			// use StreamInfoTask. Every path ends in showTrackInfo or in onError, and both remove
			// this dialog.
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isNewUrl(audioItem.uri))
					{
						trackInfoItem = audioItem;
						StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener()
							{
								@Override
								public void onMetadataLoaded(final ShoutcastInfo shoutcastInfo, String badHtml)
								{
									// A reported bad value is remembered, so the next request for
									// that URL skips the fetch and shows only the item's own
									// fields.
									if (badHtml != null)
									{
										lastBadUrl = badHtml;
									}
									showTrackInfo(audioItem, shoutcastInfo);
								}
							};

						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					trackInfoItem = audioItem;
					TrackInfoTask.Listener headersListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfoLoaded(AudioItem details)
							{
								// A file shows its tags, with the item's description, and its
								// title when the tags hold none.
								if (details != null)
								{
									if (details.title == null || details.title.length() == 0)
									{
										details.title = audioItem.title;
									}
									details.description = audioItem.description;
								}
								showTrackInfo((details != null) ? details : audioItem, ShoutcastInfo.empty());
							}

							// On failure the dialog is closed and the message shown as a toast on
							// the UI thread, with no info dialog.
							public void onError(final String message)
							{
								trackInfoTask = null;
								trackInfoItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showToast(message);
										}
									});
								}
							}
						};

					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(headersListener);
						trackInfoTask = task;
						AssetFileDescriptor fd;
						String fileUri = audioItem.uri;

						try
						{
							// Asset paths are relative to the playlist folder, so folder "tracks"
							// and URI "a.mp3" open "tracks/a.mp3". If the asset cannot be opened,
							// the item's own fields are shown instead.
							String playlistFolder = (playlist != null) ? playlist.folder : null;

							if (playlistFolder != null && ! "".equals(playlistFolder))
							{
								fileUri = playlistFolder + "/" + fileUri;
							}

							fd = getAssets().openFd(fileUri);
							task.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(headersListener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else if (uiHandler != null)
			{
				// With no item to fetch, the progress dialog is simply removed.
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item is forced onto the toolbar with its icon. The refresh item stays only when
	 * refreshNeeded is set, and a spin requested before the menu existed starts now. The base
	 * overload receives the inflater, the menu and false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each entry carries the track position as its item id and the action as its group id.
	 * onContextItemSelected reads both values back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem currentItem = playlist.getItem(position);

			if (currentItem != null)
			{
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isNonGsmPhone())
			{
				menu.add(1, position,
					0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position,
					0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position,
					0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id holds a track position and the group id the action. An id of -1 is not a track,
	 * so such items go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return (super.onContextItemSelected(item));
		}

		Intent intent = null;
		AudioItem audioItem = null;
		int groupId = item.getGroupId();

		switch (groupId)
		{
			case 6:
				// Track info.
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Storing the item and showing dialog 3 triggers onPrepareDialog, which
						// starts the fetch for this item.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				break;

			// Both groups play the chosen track.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause current playing item.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case 17:
				// Stop current playing item.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case 18:
				// Cancel download.
				if (audioService != null && playlist != null)
				{
					boolean doCancel = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Stop the current play first.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUrl(position), 0);
						}

						doCancel = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUrl(position), 0);
						doCancel = true;
					}

					if (doCancel)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case 13:
				// Cancel a running download.
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;

			case 12:
				// Download only.
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
				}

				// Only downloadable items that are not live streams are cached. Without a bound
				// cache service, the download goes out as a start-service intent instead.
				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(audioItem.uri);
					}
					else
					{
						Intent cacheIntent = new Intent(
							"com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
							audioItem.uri);
						cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY",
							false);
						startService(cacheIntent);
					}
				}

				break;

			case 11:
				// Download and play when done.
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
				{
					// Builds the PLAY intent that AudioService receives once the download
					// finishes. It carries the index, the player type, the playlist id, the
					// manager's action prefix, the title, and a pending intent that reloads the
					// JSON playlist first. Separate codes from RequestCodes.next keep the two
					// PendingIntents from being matched as one.
					int requestId = RequestCodes.next();
					Playlist listCopy = playlist;
					String trackTitle = audioItem.title;

					intent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
						null, this, AudioService.class);
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

					if (listCopy != null)
					{
						intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", listCopy.id);
					}

					intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX",
						Radio93373_PlaylistManager.getActionPrefix());

					if (trackTitle != null && ! trackTitle.isEmpty())
					{
						intent.putExtra("com.pridetia.britishradio.extra.TITLE", trackTitle);
					}

					Intent load = Radio93373_PlaylistManager.newLoadIntent(this, "Radio93373_playlist.json");

					PendingIntent loader =
						PendingIntent.getService(this, RequestCodes.next(),
						load, 0);

					intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", loader);
					PendingIntent autoplayIntent =
						PendingIntent.getService(this, requestId,
						intent, 0);

					if (autoplayIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri,
								false, true, autoplayIntent);
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
								audioItem.uri);
							cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY",
								true);
							cacheIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT",
								autoplayIntent);
							startService(cacheIntent);
						}
					}
					else
					{
						// Without an autoplay PendingIntent nothing is downloaded, and the method
						// returns true after showing the error.
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return (true);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}

				break;

			case 19:
				// Delete cached file.
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.pridetia.britishradio.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI",
								audioItem.uri);
							startService(cacheIntent);
						}
					}
				}

				break;

			case 1:
				// Each sound type first needs permission to write settings. Once that is granted,
				// setAsSound goes on to the storage permission check.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setAsSound(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}

				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setAsSound(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}

				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setAsSound(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}

				break;

			case 4:
				if (shareAllowed)
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// The share text comes from getNowPlayingText. The colour-name
							// fallback applies only when that text is empty.
							String audioText = getNowPlayingText(audioItem);

							if (audioText.length() == 0)
							{
								audioText = getString(R.string.listening_to,
									ThemeColors.getColorName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, audioText);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;

			default:
				return (super.onContextItemSelected(item));
		}

		return (true);
	}

	/**
	 * handled marks items finished here. Unhandled items, including the two shuffle items, which
	 * change the mode but do not set handled, go to the base class, whose result becomes the
	 * return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The position is saved first so that the list scrolls back to the same row after
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode newPlaylistMode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(newPlaylistMode, null);
				}

				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode newPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(newPlaylistMode, null);
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}

				break;

			case R.id.share:
				{
					String audioText = "";
					AudioItem audioItem;

					// Prefers the service's now-playing text, skipping the no_track string, and
					// adds the URI of a remote current item. Without a current track in the
					// service, the local list's current item is described instead. An empty result
					// falls back to a colour name.
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String albumTitle = audioService.getNowPlayingText();

						if (albumTitle != null && albumTitle.length() > 0 &&
							! albumTitle.equals(getString(R.string.no_track)))
						{
							audioText = getString(R.string.listening_to, albumTitle);
						}

						audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							if (audioItem.isRemote())
							{
								if (audioText.length() > 0)
								{
									audioText += " ";
								}

								audioText += audioItem.uri;
							}
						}
					}
					else if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							audioText = getNowPlayingText(playlist.getCurrentItem());
						}
					}

					if (audioText.length() == 0)
					{
						audioText = getString(R.string.listening_to, ThemeColors.getColorName(this, themeColor));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, audioText);
					startActivity(intent);
					handled = true;
				}

				break;

			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		}

		if (! handled)
		{
			if (! super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return (super.onPrepareOptionsMenu(menu)
			);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Reloads according to the manager's stored status. EXPANDED triggers a fresh expansion, and
	 * SAVED loads the saved file with a one-day age limit. Any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus state = Radio93373_PlaylistManager.readStatus(this);

			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The cache service is bound on every start because onStop unbinds it. The audio service is
	 * bound with the START action only when no binding exists or is on its way. Each receiver is
	 * created and registered once per start, since onStop unregisters it and sets it to null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;

			Intent bindIntent = new Intent("com.pridetia.britishradio.audio.action.START",
				null, this, AudioService.class);
			bindIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only for this screen's own list.
	 * The title is written only when trackTitleView is null. Any queued updater is removed before
	 * a new one is posted, so only one one-second chain runs.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();

				if (progress != -1)
				{
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding. View references are dropped so they are looked up again, and the refresh spinner
	 * is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		unbindService(cacheConnection);
		cacheBound = false;

		if (playlistExpandable && ! Radio93373_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress updates and the paused blink stop with the screen; onStart's refresh and
		// the next service connection start them again.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The primary colour fills the control bar, and the dark colour goes to applyThemeColors,
	 * where -1 means the colour comes from the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int darkColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(darkColor);
	}

	/**
	 * Play hands this screen's list to the service and starts at its current index, or at 0
	 * without a list. Prev and next go through the service while it plays this list, and otherwise
	 * only move the local list's index and redraw. The repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent = null;

		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int type = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", type);
					intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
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
	}

	/**
	 * Negative positions are ignored. Any other position plays through playTrack.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Runs in the background and brings the cache service's records in line with the files on disk
	 * and the player state, for the activity set in the activity field. It returns whether any
	 * record changed, and onPostExecute redraws the list only then, and only if the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio93373 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean doUpdate = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// With caching disabled, applySettings is false, so every file counts as missing.
				// Cached flags are then cleared and DOWNLOADED entries reset to NONE.
				boolean applySettings = CacheSettings.isCacheEnabled();
				boolean resetWhenNotEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem =
						isPlaylistActive ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int pos = 0; pos < size; ++pos)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(pos);

						if (item != null)
						{
							String fileUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							boolean isInCache = activity.cacheService.hasItem(fileUri);

							// A record flagged cached whose file is missing loses the flag. An
							// unflagged DOWNLOADED record gets the flag when the file exists, and
							// falls back to NONE when it does not.
							if (isInCache)
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUri);

								if (cacheItem.cached)
								{
									boolean isCached = applySettings && activity.cacheFileExists(fileUri);

									if (! isCached)
									{
										activity.cacheService.setItemFlag(fileUri, false);
										doUpdate = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isCached = applySettings && activity.cacheFileExists(fileUri);

										if (! isCached)
										{
											activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
										}
										else
										{
											activity.cacheService.setItemFlag(fileUri, true);
										}

										doUpdate = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// When auto-download is on, QUEUED items start downloading again.
								// Items still marked PLAYING or STREAMING are set to STOPPED
								// unless they are the current item of this screen's playing list.
								if (resetWhenNotEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									if (! isPlaylistActive || ! isCurrent)
									{
										// Turn off the Playing or Streaming indicator of items no longer playing.
										activity.cacheService.setItemStatus(fileUri,
											CacheItem.CacheState.STOPPED);
										doUpdate = true;
									}
								}
							}

							// The current item takes the service's state, STREAMING or PLAYING
							// while playing and PAUSED while paused. A stopped player leaves the
							// record as it is.
							if (isPlaylistActive && isCurrent)
							{
								// Mirror the player's state on the current item.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
										doUpdate = true;
									}
									else
									{
										activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
										doUpdate = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
									doUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the cached-file checks run, and play
					// states are left untouched.
					int size = activity.playlist.size();

					for (int pos = 0; pos < size; ++pos)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(pos);

						if (item != null)
						{
							String fileUri = item.uri;
							boolean isInCache = activity.cacheService.hasItem(fileUri);

							if (isInCache)
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUri);

								if (cacheItem.cached)
								{
									boolean isCached = applySettings && activity.cacheFileExists(fileUri);

									if (! isCached)
									{
										activity.cacheService.setItemFlag(fileUri, false);
										doUpdate = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isCached = applySettings && activity.cacheFileExists(fileUri);

										if (! isCached)
										{
											activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
										}
										else
										{
											activity.cacheService.setItemFlag(fileUri, true);
										}

										doUpdate = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return (new Boolean(doUpdate));
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean doUpdate = (Boolean)result;

			if (! isCancelled())
			{
				if (doUpdate && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Adopts playlists handed over by the manager. doApply is worked out before the playlist field
	 * is replaced, so it compares the service's list with the previous one. LOADED applies the
	 * default repeat mode and the saved shuffle mode, passes the list to the service, redraws and
	 * saves it. NOT_LOADED falls back to expanding, and EXPANDED does the same as LOADED without
	 * saving.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean doApply = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist componentPlaylist = Radio93373_PlaylistManager.getCurrentPlaylist();

				if (componentPlaylist != null)
				{
					playlist = componentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (doApply)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null)
					{
						if (isPlaylistActive())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkHelper != null)
								{
									blinkHelper.start();
								}
							}
						}
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean doApply = (audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist componentPlaylist = Radio93373_PlaylistManager.getCurrentPlaylist();

				if (componentPlaylist != null)
				{
					playlist = componentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();

					if (doApply)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager handed over no list.
				stopRefreshAnimation();

			}

			else if ("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93373.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is a PlaylistStatus name. Only ERROR_EXPANDING needs handling
				// here, which stops the spinner that expandPlaylist started.
				String errorCode = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

				if (errorCode != null)
				{
					PlaylistStatus playlistError = PlaylistStatus.valueOf(errorCode);

					switch (playlistError)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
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
}
