/*
 * Drives a radio screen: it shows a playlist of stations in a list, binds to an audio service to
 * play them and to a cache service to track downloads, and keeps the on-screen controls in step
 * with what the audio service reports. The playlist comes straight from array resources or, when
 * those resources are expandable, from a playlist manager service that loads, expands and saves a
 * JSON file and answers through local broadcasts. Service bindings and broadcast receivers are set
 * up in onStart and torn down in onStop, so broadcast-driven UI updates arrive only between those
 * calls. A track-info dialog fetches tags or stream status in background tasks and survives
 * recreation through saved instance state.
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
 * Implements the list's click and context-menu callbacks itself, so the adapter calls straight
 * back into playTrackAt and the menu builder here.
 */
public class Radio93412 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * -1 marks the accent color as not yet read; onCreate fills it from the theme, and the share
	 * fallback passes it to ThemeColors.getColorName.
	 */
	int accentColor = -1;
	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and painted on the bottom control bar.
	 */
	private int themeColor;
	
	private AudioService audioService;

	/**
	 * Flashes the elapsed-time text while playback is paused; it is started on the Paused state
	 * and stopped on Playing, Stopped and Preparing.
	 */
	private BlinkTimer blinker;

	/**
	 * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask syncTask;

	private static boolean initialized = true;


	/**
	 * These three codes serve both as ringtone request kinds and as runtime permission request
	 * codes, so onRequestPermissionsResult can map a grant back to TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;

	/**
	 * Managed dialog ids for showDialog: the finished info dialog and the indeterminate progress
	 * dialog shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_MATCHING_TRACK_INFO = 3;

	/**
	 * The request code and track index waiting for a permission; -1 in either means nothing is
	 * pending, and every deny, cancel or completion path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Created on the first showToast call and reused after that.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colors until applyThemeColor replaces textColor from the toolbar theme or the
	 * swatch.
	 */
	private int textColor = -536870913;
	private int accentTint = -536870913;

	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static ParentChecker activityHelper = new ParentChecker();
	
	/**
	 * serviceBound flips when the audio service connects or the screen stops; bindRequested keeps
	 * onStart from binding a second time while a bind is still waiting for its connection.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Phase of the blink: the next tick shows the time when true and hides it when false, then
	 * flips the flag.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread; info-task callbacks
	 * go through it before touching dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Inflated by onCreateDialog for the info dialog and read again by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info text, saved across recreation and restored once the dialog is
	 * laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Last text given to setTrackTitle; saved with the instance state and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Display rotation recorded in onCreate; stays -1 if no display was found.
	 */
	private int initialRotation = -1;

	/**
	 * Track to start once both the playlist and the audio service are ready; -1 means none. It is
	 * read from the launching intent only on a fresh start.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to start on a fresh launch that did not come from a notification; cleared
	 * after the first attempt.
	 */
	private boolean autoPlayPending;

	/**
	 * True from a configuration-change retain until the next onPause.
	 */
	private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while the menu contains a refresh item, so the spinner can be expanded or
	 * collapsed on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner when it sees it.
	 */
	private boolean progressWhenReady;
	/**
	 * When true the options menu keeps its refresh item; set when the playlist resources are
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the playlist goes through the playlist manager; it makes onStop save the file and
	 * onRestart pick up manager results.
	 */
	private boolean playlistExpandable;

	/**
	 * These fields hold the open info dialog's contents so onPrepareDialog can refill it after
	 * recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info fetch; cancelled by the progress dialog's cancel and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; callbacks drop their result once it has been cleared,
	 * which is how a cancel wins over a late result.
	 */
	AudioItem pendingItem;
	/**
	 * Stream address whose status lookup reported a url back; later lookups for the same address
	 * skip the request and show empty status. Volatile so a write from another thread is seen by
	 * the main thread.
	 */
	volatile String lastFailedUrl;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheSession;

	/**
	 * Looked up lazily and cleared in onStop, so it stays null until a Stopped broadcast finds it.
	 */
	private SeekBar seekBar;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private AudioCacheService cacheService;
	/**
	 * Mirrors whether the cache service connection is live.
	 */
	private boolean cacheBound;

	/**
	 * Both views are looked up on first use; trackTitleView is also nulled to force the next
	 * refreshPlaybackUi to rewrite the title.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Only wires the blink callback; views do not exist yet, so the callback checks
	 * currentTimeView on each tick.
	 */
	public Radio93412()
	{
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// Example: paused with titleBlinkOn false, the first tick hides the time, the
					// second shows it, and so on.
					currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		});
	}
	/**
	 * Formats an item as "title (artist, album, year)" with only the parts present, e.g. title
	 * Song, no artist, album Hits, year 1999 gives "Song (Hits, 1999)". A remote item gets its uri
	 * appended after a space; with no title only the uri is used, and a null item or one with
	 * neither gives an empty middle. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one of artist, album or year is
				// non-empty; otherwise the title stands alone.
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying = title + " (";

					if (hasArtist)
					{
						nowPlaying += artist;

						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							nowPlaying += album;

							if (hasYear)
							{
								nowPlaying += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								nowPlaying += year;
							}
						}
					}

					nowPlaying = nowPlaying + ")";
				}
				else
				{
					nowPlaying = title;
				}

				// Remote items get their address appended, as the share action in
				// onOptionsItemSelected also does for the service's current item.
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, nowPlaying);
	}

	private static Playlist.RepeatMode AudioRepeatDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Turns audio-service broadcasts into UI updates, but only while the service is playing this
	 * screen's playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");

				// The STATE extra must be a PlaybackState constant name; valueOf throws on any
				// other string and on null.
				switch(AudioService.PlaybackState.valueOf(state))
				{
					case Playing:
						Radio93412.this.refreshPlaybackUi();
						Radio93412.this.updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						Radio93412.this.updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;

					// Stopped resets progress and time to zero and, unless the title already shows
					// no_track, blanks the title.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						Radio93412.this.updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(Radio93412.this.getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					// Preparing shows the pause button straight away and resets progress, so the
					// controls react before audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						Radio93412.this.updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);

						}

						setTimeText("0:00");

						break;

					default:
						break;
				}

				// Every state change redraws the list so row indicators follow the service's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The time text is updated even when no seek bar has been found yet.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes no_track. A non-empty text is blanked when the
				// service is stopped and the title currently shows something other than no_track.
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");

				if (message != null && message.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							message = "";
						}
					}
				}
				else
				{
					message = getString(R.string.no_track);
				}

				Radio93412.this.setTrackTitle(message);

			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the title as it is.
				String message = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");

				if (message != null)
				{
					Radio93412.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Listen for events broadcast by the {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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
	 * Applies playlist manager results: a loaded or expanded list replaces the current one with
	 * the default repeat mode and the chosen shuffle mode, a failed load falls back to expansion,
	 * and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one; it is also true when the service has no list yet.
				boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = AudioRepeatDefault();
				Playlist.ShuffleMode shuffleMode = Radio93412.this.getPlaylistMode();
				// The list is read from the manager's static accessor, not from the broadcast
				// intent.
				Playlist currentPlaylist = Radio93412_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Radio93412.this.syncServicePlaylist(playlist);

					Radio93412.this.refreshPlaylistView();

					// A loaded list is written back at once; the expanded case skips this because
					// the expand request already asks the manager to save after expanding.
					Radio93412.this.savePlaylistFile();

					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					Radio93412.this.refreshPlaybackUi();

					// Resumes blinking when the service is paused on this list, as
					// onServiceConnected also does.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						blinker.start();
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the file is not loaded the list is expanded from the resource arrays
				// instead.
				Radio93412.this.expandPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = AudioRepeatDefault();
				Playlist.ShuffleMode shuffleMode = Radio93412.this.getPlaylistMode();
				Playlist currentPlaylist = Radio93412_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Radio93412.this.syncServicePlaylist(playlist);

					Radio93412.this.refreshPlaylistView();

					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Placed outside the null check, so the spinner stops after any expansion
				// broadcast.
				Radio93412.this.stopRefreshSpinner();
			}
			else if ("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING changes the UI, ending the spinner that expandPlaylist
				// started; valueOf throws if the status string is not a PlaylistStatus name.
				String statusString = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							Radio93412.this.stopRefreshSpinner();

							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track when the
	 * service is already playing a matching list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service list does not match the current field, the new list is handed
				// over only if it is the same list as the service's; otherwise the method returns
				// and the service keeps its own.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Finds the service's current track in the new list: the service index is kept
					// if it still points at the current item, else the item is searched by
					// identity, then by uri. Example: service index 2 while its current item sits
					// at 4 in the new list gives index 4.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							index = newPlaylist.indexOf(current);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's selection alone.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Runs for every non-null service list, so later saves of playbackState reflect
				// the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			// 3 is the same player type value every play intent here carries.
			audioService.playerType = 3;
		}
	}

	/**
	 * Bridges binding to the UI: the binder wraps the service in serviceRef, and on connect the
	 * screen adopts or pushes a playlist and then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder audioBinder = (ServiceBinder) binder;

			// serviceRef is dereferenced with get(), so audioService can still be null and later
			// steps check it.
			audioService = (AudioService) audioBinder.serviceRef.get();

			serviceBound = true;

			Radio93412.this.refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty list that is the same as ours, ours is
				// replaced by the service's instance so both share one object; an empty or missing
				// service list receives ours instead. A different non-empty list stays with the
				// service.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Measured after the swap above, so it is false whenever the two lists were
				// unified.
				boolean changed = !playlist.isSameAs(audioService.getPlaylist());

				// Auto-play also runs in refreshPlaylistView; whichever of the connection or the
				// playlist arrives second finds both ready and fires it, and clearing the flags
				// keeps it to one attempt. It starts only when the service is stopped, or paused
				// on a different list, so ongoing playback is not replaced.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && changed))
					{
						Radio93412.this.playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && changed))
					{
						Radio93412.this.playTrackAt(0);
					}

					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Runs on every cache connect: selects audio_cache.dat, then calls mergeAndDelete with this
	 * screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder cacheBinder = (ServiceBinder) binder;

			cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio93412_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu; each item stores the track position as its item id, which
	 * onContextItemSelected reads back. Items appear only when their permission flag allows, and
	 * the ringtone item also needs isNoCellularPhone to return true.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group Menu.FIRST + 5 opens the info dialog.
				menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isNoCellularPhone())
			{
				menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93412_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * First step when the app may not write system settings: remembers the request and track, then
	 * offers to open the system screen for this package. The answer returns through
	 * onActivityResult with PERMISSIONS_REQUEST_WRITE_SETTINGS, which continues with
	 * requestStorageAndSetRingtone; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsAndSetRingtone(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		// pendingRingtoneType holds the track index here, not a RingtoneManager type.
		pendingRingtoneType = trackIndex;

		int message = R.string.write_settings_permission_request;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					// positive button
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.pridetia.britishradio"));

						startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);

						break;
					}

					// negative button
					case Dialog.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(getString(message), onClickListener, onCancelListener);
	}

	/**
	 * Second step, needing WRITE_EXTERNAL_STORAGE. If missing, it either explains first or asks
	 * directly, and onRequestPermissionsResult finishes the job with the stored track index. If
	 * already granted, the request code picks the ringtone type, the service starts at once and
	 * the pending pair is cleared.
	 */
	private void requestStorageAndSetRingtone(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				int message = R.string.file_save_permission_request;

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// positive button
							case Dialog.BUTTON_POSITIVE:
							{
								// The request code comes back in onRequestPermissionsResult, where
								// it chooses the ringtone type.
								ActivityCompat.requestPermissions(Radio93412.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

								break;
							}

							// negative button
							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;

								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(getString(message), onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Example: NOTIFICATION_REQUEST for track 4 starts SetRingtoneService with
			// TYPE_NOTIFICATION for item 4.
			switch (requestCode)
			{
				case RINGTONE_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_REQUEST:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Only the write-settings return is handled: if writing is now allowed the saved pair
	 * continues to the storage step, otherwise it is cleared. Every code still reaches the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// Skips the storage step when either value has already been reset to -1.
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						requestStorageAndSetRingtone(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches bottom-bar buttons; play, pause and stop go to the service as start-service
	 * intents, while prev and next only move the local selection when the service is not playing
	 * this list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Does nothing until the service is bound.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio93412.this, audioService.getClass());

					// Index 0 is sent when there is no playlist.
					int trackIndex = 0;

					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio93412.this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio93412.this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingCurrentPlaylist also guarantees audioService is non-null before its
				// actions are read.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, Radio93412.this, audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					// Moves only the highlighted row; nothing plays until play is pressed.
					if (playlist != null)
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
						Toast.makeText(Radio93412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio93412.this, audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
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
						Toast.makeText(Radio93412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat mode cycles on from the playlist's current mode.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : AudioRepeatDefault();

				// Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast; the
				// next press returns to OFF.
				switch (mode)
				{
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

	/**
	 * Runs the chosen long-press action. The item id is the track position set in
	 * onCreateContextMenu and the group id picks the action; matched cases report true, and
	 * unknown group ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get track index
		int position = item.getItemId();

		if (position != RecyclerView.NO_POSITION)
		{
			switch (item.getGroupId())
			{
				// Ringtone, notification and alarm share one path: straight to the storage step
				// when settings can be written, else through the write-settings dialog first.
				case Menu.FIRST:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetRingtone(RINGTONE_REQUEST, position);
						}
						else
						{
							requestWriteSettingsAndSetRingtone(RINGTONE_REQUEST, position);
						}
					}
					break;

				case Menu.FIRST + 1:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetRingtone(NOTIFICATION_REQUEST, position);
						}
						else
						{
							requestWriteSettingsAndSetRingtone(NOTIFICATION_REQUEST, position);
						}
					}
					break;

				case Menu.FIRST + 2:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetRingtone(ALARM_REQUEST, position);
						}
						else
						{
							requestWriteSettingsAndSetRingtone(ALARM_REQUEST, position);
						}
					}
					break;

				case Menu.FIRST + 3:
					if (shareAllowed)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								// Same text the share menu builds for a selected track, here for
								// the pressed row.
								String message = buildNowPlayingText(audioItem);

								// Fall back to the station name when there is no text.
								if (message.length() == 0)
								{
									String colorName = ThemeColors.getColorName(this, accentColor);
									message =  this.getString(R.string.listening_to, colorName);
								}

								sendIntent = new Intent(Intent.ACTION_SEND);

								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Radio93412.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Radio93412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// When no intent was built a toast has already explained why, and the case
						// still ends as handled.
						if (sendIntent != null)
						{
							startActivity(sendIntent);
							return true;
						}
					}
					break;

				case Menu.FIRST + 5:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// The progress dialog's onPrepareDialog reads pendingItem and starts
							// the fetch.
							pendingItem = audioItem;
							showDialog(DIALOG_MATCHING_TRACK_INFO);
						}
					}
					break;

				// play after download
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						// Only downloadable, non-live items qualify. A play intent for this track,
						// with playlist id, manager prefix and a PendingIntent that loads the
						// playlist file, is wrapped in a PendingIntent and handed to the cache
						// service with the download request.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so intents that differ only in extras do not
							// replace one another.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93412_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
							}

							Intent loadIntent = Radio93412_PlaylistManager.createLoadIntent(this, "Radio93412_playlist.json");

							playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoplayIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise an intent starts the service with the same uri and
								// autoplay data.
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
									intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoplayIntent);

									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();

								return true;
							}

							// Reached only when PendingIntent.getService returned null.
							Toast.makeText(Radio93412.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
					}
					break;

				// download
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(audioItem.uri);
								return true;
							}
							else
							{
								final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);

								startService(intent);

								return true;
							}
						}
					}
					break;

				// cancel download
				case 13:
					// Cancelling needs the bound cache service; there is no intent path for it.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);

							return true;
						}
					}
					break;

				// delete
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							else
							{
								Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
					}
					break;

				// play
				case 14:
				// Both play codes start the pressed track the same way a tap does.
				case 15:
					playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					return true;

				// pause
				case 16:
					// Pause and stop act only on the track the service is currently playing from
					// this list.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio93412.this, audioService.getClass());

						startService(pauseIntent);

						return true;
					}
					break;

				// stop
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio93412.this, audioService.getClass());

						startService(stopIntent);

						return true;
					}
					break;

				// play from beginning
				case 18:
					// Resets the saved progress of the pressed track to zero; if it is the current
					// track of the service's list, playback is stopped first. The list is redrawn
					// only when something changed, and without an adapter the case falls through
					// to break.
					boolean changed = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUrl(position), 0);
							}

							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUrl(position), 0);
								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();

								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Every matched case that breaks still reports the item as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: inflates the control bar into its stub, wires buttons and the list,
	 * restores dialog and refresh state, then chooses where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio93412_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id declared in the radio_controls layout on the inflated view.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells the list its size does not depend on adapter contents, so row changes skip a full
		// re-measure.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ThemeColors.getAccentColor(Radio93412.this);
		}

		boolean showingInfo;

		if (savedInstanceState != null)
		{
			// showingInfo also turns true when a fetch was in progress, which changes the file age
			// passed to loadPlaylistFile below.
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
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

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			// The auto-play extra is honoured only on a fresh start, not after recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh start that did not come from a notification plays track 0 once both playlist and
		// service are ready, unless autoPlayTrack names another track.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle the list is built now; while it is busy, its pending broadcast
		// delivers the list instead.
		if (!Radio93412_PlaylistManager.isLoadingOrExpanding(Radio93412.this))
		{
			// Compare resources to the current playlist to see if the resources have changed.
			// If so, show a Refresh button and set the playlistExpandable flag so the playlist
			// is saved in onStop().
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio93412_track_types, R.array.Radio93412_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Loading the playlist file causes the PlaylistManagerReceiver to get called back,
				// which sets playlist to the loaded list and updates the playlist view.
				loadPlaylistFile(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else
			{
				// Create the initial playlist from resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Built synchronously from the four resource arrays, so the list is shown without
				// waiting for the manager.
				expander.path = "Radio93412/radio_playlist_461289_504518_93412";

				expander = expander.withResources(this, R.array.Radio93412_track_files, R.array.Radio93412_track_titles, R.array.Radio93412_track_descriptions, R.array.Radio93412_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = AudioRepeatDefault();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else // The playlist manager is loading or expanding, or it completed and sent back an intent that we haven't handled yet.
		{
			// After recreation these flags come from saved state instead.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio93412_track_types, R.array.Radio93412_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows progress for an expansion already under way; the PLAYLIST_EXPANDED or ERROR
			// broadcast stops it.
			if (Radio93412_PlaylistManager.isExpanding(Radio93412.this))
			{
				startRefreshSpinner();
			}
		}

		// Make volume buttons control media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Radio93412.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
		{
			initialRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Creates each managed dialog once; its contents are filled, or the fetch started, in
	 * onPrepareDialog on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_MATCHING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							// removeDialog discards the managed dialog so the next showDialog
							// builds a fresh one.
							Radio93412.this.removeDialog(DIALOG_MATCHING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;

			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(R.drawable.ic_note_dark).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag means the dialog is no longer saved as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu; share is forced into the toolbar when visible, and refresh is
	 * kept only while refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts a spinner that was requested before the menu existed.
			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(Radio93412.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops background work and drops the service and pending-item references; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinker != null)
		{
			blinker.stop();
		}

		super.onDestroy();
	}

	/**
	 * Handles toolbar items; mode changes leave handled false so the superclass also sees the
	 * item, and the repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String message = "";

				// Prefers the service's current track; otherwise the selected track of this
				// playlist is described with buildNowPlayingText.
				if (audioService != null && (audioService.hasCurrentTrack()))
				{
					String nowPlaying = audioService.getNowPlayingText();

					// Prepend the 'Listening to...' message to the song
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = this.getString(R.string.listening_to, nowPlaying);
					}

					// Append a URL if this is a stream.
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}

						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// If a track is selected, get its info.
					AudioItem currentItem = playlist.getCurrentItem();

					message = buildNowPlayingText(currentItem);
				}

				// Fall back to the station name when there is no text.
				if (message.length() == 0)
				{
					String colorName = ThemeColors.getColorName(this, accentColor);
					message = this.getString(R.string.listening_to, colorName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(sendIntent);

				break;
			}

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;

			case R.id.goto_current_track:
				Toast.makeText(Radio93412.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Radio93412.this, audioService.getClass()));
				}

				break;

			case R.id.refresh:
				// The list position is saved first so the rebuilt list scrolls back to it in
				// refreshPlaylistView.
				savePlaybackPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Each pause persists the list scroll position and the selected track.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();

		retainedForConfigChange = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the
	 * matching fetch; the fetch result later reaches showTrackInfo, which opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headingView;
		TextView detailText;

		if (id == DIALOG_TRACK_INFO)
		{
			// Each of artist, album, year, stream status and description shows its heading, rule
			// and text only when the value is non-empty; the title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);

				View lineView = trackInfoView.findViewById(R.id.artist_line);

				detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailText != null)
					{
						detailText.setText(trackInfoArtist);
						detailText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (detailText != null)
					{
						detailText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);

				lineView = trackInfoView.findViewById(R.id.album_line);

				detailText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailText != null)
					{
						detailText.setText(trackInfoAlbum);
						detailText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (detailText != null)
					{
						detailText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);

				lineView = trackInfoView.findViewById(R.id.year_line);

				detailText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailText != null)
					{
						detailText.setText(trackInfoYear);
						detailText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (detailText != null)
					{
						detailText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);

				lineView = trackInfoView.findViewById(R.id.shoutcast_line);

				detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailText != null)
					{
						detailText.setText(trackInfoShoutcast);
						detailText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (detailText != null)
					{
						detailText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);

				lineView = trackInfoView.findViewById(R.id.description_line);

				detailText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (detailText != null)
					{
						detailText.setText(trackInfoDescription);
						detailText.setVisibility(View.VISIBLE);

						// The saved scroll is applied through post, after the new text has been
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (detailText != null)
					{
						detailText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_MATCHING_TRACK_INFO)
		{
			// Live streams ask for stream status and files ask for tags; assets are read from the
			// app package and everything else goes through StreamInfoTask.
			final AudioItem info = pendingItem;

			if (info != null)
			{
				if (info.type.isLiveStream())
				{
					// A stream whose address last reported a url back skips the request and shows
					// empty status.
					if (hasChangedHtml(info.uri))
					{
						pendingItem = info;

						StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(ShoutcastInfo audioInfo, String url)
							{
								if (pendingItem != null)
								{
									ShoutcastInfo shoutcastInfo = null;

									// A null url means the lookup produced status; a non-null url
									// is remembered and the info is shown without status.
									if (url == null)
									{
										shoutcastInfo = audioInfo;
									}
									else
									{
										// Remember the address so its status page isn't requested again.
										lastFailedUrl = url;
									}

									showTrackInfo(info, shoutcastInfo);
								}
							}
						});

						infoTask = metadataTask;

						metadataTask.execute(new String[]{info.uri});
					}
					else
					{
						showTrackInfo(info, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = info;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfoLoaded(AudioItem audioInfo)
						{
							if (pendingItem != null)
							{
								// The item's own texts are shown with the file's tags.
								AudioItem tagged = info;

								// A null result shows the item unchanged; otherwise a copy carries
								// the loaded artist, album and year.
								if (audioInfo != null)
								{
									tagged = new AudioItem(info.title, info.description, info.uri, info.type);
									tagged.artist = audioInfo.artist;
									tagged.album = audioInfo.album;
									tagged.year = audioInfo.year;
								}

								showTrackInfo(tagged, null);
							}
						}
					};

					if (info.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						infoTask = assetTask;

						try
						{
							String assetPath = info.uri;
							// Assets live under the playlist's folder when it has one, e.g. folder
							// radio and uri a.mp3 give radio/a.mp3.
							String folderName = (playlist != null) ? playlist.folder : null;

							if (folderName != null && !"".equals(folderName))
							{
								assetPath = folderName + "/" + assetPath;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

							assetTask.execute(new AssetFileDescriptor[]{descriptor});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							// Dialog removal and the toast are posted, so they run after the
							// current showDialog call returns.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Radio93412.this.removeDialog(DIALOG_MATCHING_TRACK_INFO);

										Toast.makeText(Radio93412.this, getString(R.string.error_track_information_not_available_description, info.uri), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);

						infoTask = streamTask;

						streamTask.execute(new String[]{info.uri});
					}
				}
			}
			else
			{
				// With nothing to fetch, the progress dialog is removed on the next main-thread
				// turn.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Radio93412.this.removeDialog(DIALOG_MATCHING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * True for a non-null address other than the last one that reported a url back; a null address
	 * gives false, so its stream shows empty status.
	 */
	private boolean hasChangedHtml(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Clears the fetch state at once, then on the main thread replaces the progress dialog with
	 * the info dialog built from the item and the optional stream status.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio93412.this.removeDialog(DIALOG_MATCHING_TRACK_INFO);

					String newline = System.getProperty("line.separator");

					if (info != null && info != ShoutcastInfo.empty())
					{
						// Example: title Station and song Tune give "Station", a blank line, then
						// "Tune". The status line reads online when status is non-zero.
						trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title);
						trackInfoShoutcast = (Radio93412.this.getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline + Radio93412.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Radio93412.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Radio93412.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Radio93412.this.getString(R.string.metadata_bitrate, info.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					Radio93412.this.showDialog(DIALOG_TRACK_INFO);
					Radio93412.this.hasChangedHtml(item.uri);

				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes the storage step. Only the first grant result is checked because one permission
	 * was asked for; the pending pair is cleared afterwards whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Back from another screen, an expandable list picks up manager work that finished meanwhile.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio93412_PlaylistManager.getStatus(Radio93412.this);

			if (status == PlaylistStatus.EXPANDED)
			{
				// Playlist manager has an expanded playlist but hasn't posted yet.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload from file.
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration-change retain; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog and refresh state under the keys onCreate reads back; the scroll offset is
	 * taken from the live dialog view only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);

			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player mode, binds both services and registers the three local receivers, each
	 * only if not already registered; onStop undoes all of it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Skips binding while already bound or while an earlier bind is still waiting.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Listen for broadcasts from audio services
		if (audioReceiver== null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");

			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Listen for broadcasts from the ringtone service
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

		// Listen for broadcasts from the playlist manager
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93412.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Catches the UI up with the service, since no broadcasts were received while stopped.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache task, unbinds, unregisters the receivers and stops the progress updater.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio93412_PlaylistManager.isSavingOrExpanding(Radio93412.this))
		{
			savePlaylistFile();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{

			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// The updater starts again with refreshPlaybackUi on the next start.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Nulling these makes the next lookup find current views and lets refreshPlaybackUi
		// rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A dark color of -1 leaves the bar as it is; a light color of -1 makes applyThemeColor fall
	 * back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor)
	{
		if (darkMutedColor != -1)
		{
			// Use the swatch color for the bottom control bar.
			themeColor = darkMutedColor;

			LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);

			if (bottomBar != null)
			{
				bottomBar.setBackgroundColor(themeColor);
			}
		}

		applyThemeColor(lightVibrantColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it; the expander
	 * carries only path and modes, while the resource ids travel as extras. The list is set as the
	 * manager's current playlist before the request, and PLAYLIST_EXPANDED or ERROR later stops
	 * the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93412_PlaylistManager.class);

		// Create a playlist object with the info we need to expand the playlist, then pass it to
		// the service.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio93412.this);

		expander.path = "Radio93412/radio_playlist_461289_504518_93412";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = AudioRepeatDefault();
		expander.ownerClassName = getClass().getName();

		Playlist playlistToExpand = expander.build();

		Radio93412_PlaylistManager.setCurrentPlaylist(playlistToExpand);

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93412_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93412_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93412_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93412_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93412_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		this.startRefreshSpinner();
	}

	/**
	 * Requests a load of the saved JSON file with the given maximum age in milliseconds; onCreate
	 * and onRestart pass 86400000, that is 24 hours. The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMs)
	{
		// Tell the playlist manager to load the current playlist.
		Intent intent = new Intent("com.pridetia.britishradio.Radio93412.PlaylistManager.action.LOAD", null, this, Radio93412_PlaylistManager.class);

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93412_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

		startService(intent);
	}

	/**
	 * A named file holding the shuffle and repeat modes, separate from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// valueOf throws if the stored name is not a ShuffleMode constant; setPlaylistMode stores
		// mode.name(), which always matches.
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getPrefs();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;

		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Creates the adapter once and afterwards swaps its playlist, restores the saved scroll
	 * position, then tries pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93412));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean changed = !playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && changed))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean changed = !playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && changed))
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
	}

	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible; 0 is stored instead.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The list goes to the manager through its static setter before the save intent is sent, so
	 * the service writes this exact list.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93412.PlaylistManager.action.SAVE", null, this, Radio93412_PlaylistManager.class);

		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93412_playlist.json");

		Radio93412_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Selects the index, then plays it only when the adapter has an item there and the service is
	 * known. If not yet bound, the same play intent is also used to bind.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (null!=item && audioService!=null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio93412.this, audioService.getClass());

			playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", index);

			startService(playIntent);

			// Nulling the title view makes refreshPlaybackUi rewrite the title for the new track.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;

				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Refreshes title, time and buttons from the service, but only while it is playing this list.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService == null || !isPlayingCurrentPlaylist())
		{
			return;
		}

		if (audioService.hasCurrentTrack())
		{
			// The title is written only when the view was reset, so titles set by broadcasts are
			// not overwritten on every refresh.
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

			// Keep checking if we're still playing.
			if (audioService.isPlaying() && currentTimeView != null)
			{
				// Removing first keeps a single pending update, so repeated refreshes do not stack
				// one-second callbacks.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * True only with a bound service whose playlist is the same as this one; most UI updates check
	 * it first.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Also records the text in statusText for saved state and later comparisons.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( text );
	}

	/**
	 * Throws for any value other than the three RingtoneManager types used here.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * One listener serves both buttons and switches on which; back or an outside touch goes to the
	 * cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void startRefreshSpinner()
	{
		// The refresh menu item may be null if we need to show the status before
		// onCreateOptionsMenu has been called.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and for ringtones that isNoCellularPhone is true; each failure shows a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Radio93412.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isNoCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

							ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);

							startService(ringtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Radio93412.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio93412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio93412.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 takes the color from the toolbar theme's primary color; a theme attribute of 0 leaves
	 * textColor unchanged. The color then tints play, pause, stop and the two text views.
	 */
	private void applyThemeColor(int foregroundColor)
	{
		if (foregroundColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));

				textColor = foregroundColor;
			}
		}
		else
		{
			textColor = foregroundColor;
		}

		// Set default accent tint to the text color
		accentTint = textColor;

		// See if the theme has its own accent tint, and use that if it's available
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			accentTint = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeId), textColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(textColor,PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(textColor,PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( textColor );
		}

		imageView = (ImageView) findViewById(R.id.stop);

		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode on this list and on the service's list, persists it as PLAYLIST_MODE,
	 * and shows the message if one is given; menu items pass null and stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and this list, stores it as REPEAT_MODE, and shows
	 * the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Reuse one toast so a new message replaces the previous one immediately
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
	 * Exactly one of play and pause is visible; pause shows only while playing and the service
	 * holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		// Update play/pause button images
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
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
	 * Progress updater for updating {@link #seekBar}.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself every second while the service plays, on the seek bar if one exists, else
		// on the time view; onStop removes it from both.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						// Update the seek bar's progress
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						// Passes -1 on to the seek bar, which clamps it to its minimum.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Keep checking if we're still playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					// Keep checking if we're still playing.
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Below API level M there is no separate grant to check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True when no TelephonyManager is available or the device reports any phone type other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNoCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background: clears cached
	 * flags whose files are gone, marks finished downloads as cached or resets them, starts queued
	 * downloads, and sets playing, streaming, paused or stopped states from the service. It
	 * returns whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; every step reads the screen's state through it.
		 */
		Radio93412 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean modified = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// fileExists below also requires caching to be enabled, so with caching off every
				// cached flag is cleared.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean clearOnExit = CacheSettings.isAutoDownloadEnabled();
				AudioItem current;

				if (activity.audioService != null)
				{
					// When the service plays another list, current becomes AudioItem.empty(), so
					// no row counts as playing.
					boolean matched = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					if (matched)
					{
						current = activity.audioService.getCurrentItem();
					}
					else
					{
						current = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();

					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean playing = item.isSameAs(current);

							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.cached)
								{
									boolean fileExists = cachingEnabled
										&& activity.cacheService != null
										&& cacheItem.filePath != null
										&& cacheItem.filePath.length() > 0
										&& new File(activity.cacheService.getFilePath(url)).exists();
	
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else
								{
									// An uncached DOWNLOADED record becomes cached when its file
									// exists, else it is reset to NONE; either way counts as a
									// change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = cachingEnabled
												&& activity.cacheService != null
												&& cacheItem.filePath != null
												&& cacheItem.filePath.length() > 0
												&& new File(activity.cacheService.getFilePath(url)).exists();
		
										if (fileExists)
										{
											activity.cacheService.setItemFlag(url, true);
										}
										else
										{
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
		
										modified = true;
									}

								}

								CacheItem.CacheState state = cacheItem.state;

								// With the auto-download setting on (clearOnExit), queued
								// downloadable, non-live items are started.
								if (clearOnExit && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A row left marked as playing or streaming is set to STOPPED
									// unless it is the service's current track.
									if (!matched || !playing)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// alone.
							if (matched && playing)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service
					int trackCount = activity.playlist.size();

					// Without a service only the file checks run; play states are left as they
					// are.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.cached)
								{
									boolean fileExists = cachingEnabled
										&& activity.cacheService != null
										&& cacheItem.filePath != null
										&& cacheItem.filePath.length() > 0
										&& new File(activity.cacheService.getFilePath(url)).exists();
	
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										modified = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = cachingEnabled
												&& activity.cacheService != null
												&& cacheItem.filePath != null
												&& cacheItem.filePath.length() > 0
												&& new File(activity.cacheService.getFilePath(url)).exists();
		
										if (fileExists)
										{
											activity.cacheService.setItemFlag(url, true);
										}
										else
										{
											activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
		
										modified = true;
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

			// Boxed because the raw AsyncTask result type is Object.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean success = (Boolean) result;

			if (!isCancelled() && success && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
