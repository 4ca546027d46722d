/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback by
 * sending intents to AudioService while it stays bound to AudioService and AudioCacheService. The
 * playlist comes either straight from resource arrays or from Radio93410_PlaylistManager, which
 * loads, expands and saves it in the background and reports back through local broadcasts. The
 * activity, the bound service and the manager's static slot can all hold the current Playlist, so
 * syncPlaylist, updateAdapter and the service connection keep them aligned. onStart binds the
 * services and registers receivers, and onStop saves, unbinds and unregisters them in turn. A
 * context menu adds ringtone, share, cache and track info actions, and CacheSyncTask matches cache
 * states against files on disk.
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
 * Activity that lists the playlist rows, reacts to row taps and long-press menus through
 * AudioListAdapter callbacks, and routes the play, pause and stop buttons through onClick.
 */
@SuppressWarnings("all")
public class Radio93410 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean loggingEnabled = true;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * under "StatusText" and checked against the no_track string when playback stops.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so the null check registers each one once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private View trackInfoView;
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and share falls back to its
	 * color name when there is no track text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Action of a ringtone request in progress (1 ringtone, 2 notification sound, 3 alarm sound);
	 * it survives the settings screen and permission dialogs, and -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position that goes with pendingRequestCode; onActivityResult and
	 * onRequestPermissionsResult read it back to know which item to use, and -1 means none.
	 */
	private int pendingRequestMode = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already showing
	 * instead of stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and text until applyToolbarColors resolves it from the toolbar
	 * theme or swatch.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Accent taken from the toolbar theme, with textColor as the fallback when no toolbar theme is
	 * set.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Scroll offset of the track info dialog, read in onSaveInstanceState and restored in
	 * onPrepareDialog; showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 shows; they are saved and restored with the instance
	 * so the dialog can be shown again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up; saved under
	 * "GettingTrackInfo" so a fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Fetch in progress; cancelled from the progress dialog's cancel listener and in onDestroy,
	 * and cleared by every result path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because the metadata callbacks can write it off the main thread while the main
	 * thread reads it in isNewBadHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService so onStart and playTrack don't bind twice while a connection is
	 * pending; onStop clears it along with serviceBound.
	 */
	private boolean serviceBindingRequested = false;
	/**
	 * These flags gate both the menu entries and their handlers; with the values set here, the
	 * only one of the ringtone, notification, alarm and share entries that gets added is share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility phase of the time text for blinkUpdater; flips on each tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private CacheSession cacheConnectionHandle;
	/**
	 * True when the playlist comes through Radio93410_PlaylistManager rather than straight from
	 * resources; this decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; the first of the service
	 * connection or updateAdapter that finds the playlist ready uses it to start track 0, then
	 * clears it.
	 */
	private boolean autoPlayPending;
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on first creation; -1 means
	 * none, and it takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the refresh progress is waiting for the menu item to exist; onCreateOptionsMenu
	 * shows it then.
	 */
	private boolean refreshProgressShown;
	/**
	 * Whether the refresh action stays in the options menu; set when the playlist is expandable
	 * and saved across recreation.
	 */
	private boolean refreshEnabled;
	/**
	 * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
	 * it, and onCreate uses it to load with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows; loaded playlists and, on connect, the service's own instance
	 * can replace it when isSameAs says they are the same.
	 */
	private Playlist playlist;
	/**
	 * Set in cacheServiceConnection and null until the bind completes; many cache actions fall
	 * back to intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop so its background loop stops checking items.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Maps a RingtoneManager type to the user-facing name used in error messages; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type)
	{
		int stringResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(stringResId);
	}

	/**
	 * From API 23 (M), changing the system ringtone needs the special write-settings grant that
	 * Settings.System.canWrite reports; earlier versions need no such grant.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE makes this false, which
	 * hides and refuses the ringtone option on devices without a phone radio.
	 */
	private boolean isPhoneVoiceCapable()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Null or empty messages are dropped. The Toast is built once with empty text and then
	 * re-texted for each message.
	 */
	private void showToast(final String message)
	{
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Passing -1 takes the primary color of the theme named by the toolbar_theme attribute; any
	 * other value is used as is. Each view is looked up and tinted only if it exists in the
	 * inflated controls.
	 */
	private void applyToolbarColors(final int color)
	{
		if (color == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		}
		else
			textColor = color;
		// Start from textColor so secondaryColor has a value even when no toolbar theme resolves.
		secondaryColor = textColor;
		{
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				secondaryColor =
					ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
			}
		}
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id
			.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(textColor);
		}
		final TextView timeView = (TextView) findViewById(R.id
			.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(textColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * First stage of the ringtone flow when the write-settings grant is missing: it remembers the
	 * action and position, asks the user, and on OK opens the system screen for this package with
	 * request code 50. onActivityResult picks that code up and continues with
	 * setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(final int action, final int mode)
	{
		pendingRequestCode = action;
		pendingRequestMode = mode;
		final String message =
			getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// One listener serves both buttons, so `which` tells OK from Cancel; anything but
				// OK drops the pending request.
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						final Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.britishradio"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingRequestMode = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Back or an outside tap cancels the request the same way as the Cancel button.
				pendingRequestCode = -1;
				pendingRequestMode = -1;
			}
		});
	}

	/**
	 * Second stage of the ringtone flow: it needs storage write permission before handing the file
	 * to SetRingtoneService. The pending fields are set first because the permission result only
	 * brings back the request code, which is the action, and the position is read from
	 * pendingRequestMode.
	 */
	private void setRingtoneWithPermission(final int action, final int mode)
	{
		pendingRequestCode = action;
		pendingRequestMode = mode;
		if (ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE") !=
			PackageManager.PERMISSION_GRANTED)
		{
			// The rationale path asks the user first and only requests the permission after OK.
			if (ActivityCompat
				.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				final String message =
					getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio93410.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingRequestMode = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestMode = -1;
						}
					});
			}
			else
			{
				// Without a rationale the system dialog opens at once, with the action as the
				// request code.
				ActivityCompat.requestPermissions(this, new
					String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
			}
		}
		else
		{
			// Permission already held: map action 1, 2 or 3 to a RingtoneManager type and set it
			// now; any other action does nothing but clear the pending state.
			int type = 0;
			switch (action)
			{
				case 1:
				{
					type = RingtoneManager.TYPE_RINGTONE;
					setRingtone(mode, type);
					break;
				}
				case 2:
				{
					type = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(mode, type);
					break;
				}
				case 3:
				{
					type = RingtoneManager.TYPE_ALARM;
					setRingtone(mode, type);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestMode = -1;
		}
	}

	/**
	 * `position` is the list index. The checks run in order: external storage must be mounted, a
	 * playlist and a valid item must exist, live streams are refused, and a phone ringtone needs a
	 * voice-capable device. The work then goes to SetRingtoneService with the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(final int position, final int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			final String message = getString
				(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null)
		{
			// An out-of-range index leaves audioItem null, which falls through to the
			// could-not-get-item toast.
			if (playlist.isValidIndex(position))
				audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					final String message = getString
						(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				else if (!isPhoneVoiceCapable() &&
					type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				// The service does the copy and the setting; its outcome comes back as
				// RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK and Cancel share clickListener, so callers branch on the button id; dismissing by back or
	 * an outside tap goes only to cancelListener.
	 */
	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		final android.support.v7.app.AlertDialog.Builder
			builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		final android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds the string "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() +
			"" + "_event";
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAge as
	 * MAX_AGE_MILLISECS; onCreate passes 86400000 (24 hours) or 0. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge)
	{
		final Intent intent = new Intent(
			"com.pridetia.britishradio.Radio93410.PlaylistManager.action.LOAD",
			null, this, Radio93410_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93410_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays: it describes a fresh playlist, hands it to
	 * the manager, and asks for EXPAND with saving afterwards. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, and PlaylistManagerReceiver then adopts the result and hides the
	 * progress shown here.
	 */
	private void refreshPlaylist()
	{
		final Intent intent = new Intent(
			"com.pridetia.britishradio.Radio93410.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio93410_PlaylistManager.class);
		final Playlist.PlaylistExpander
			builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio93410/radio_playlist_461289_504518_93410";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Shuffle comes from the stored preference, while repeat always starts OFF for a rebuilt
		// playlist.
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The manager reads the playlist from its static slot, so it has to be set before
		// startService delivers the intent.
		Radio93410_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio93410_track_files);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio93410_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio93410_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio93410_track_types);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93410_playlist.json");
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Called from task callbacks that may run off the main thread, so the dialog work is posted to
	 * the handler. The fetch state is cleared first so the progress dialog's cancel listener finds
	 * no task, and dialog 3 is removed before dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					applyTrackInfo(item, info);
					// New content always opens at the top; a restored scroll offset applies only
					// on recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the trackInfo fields for dialog 2. With metadata, the song title goes under the item
	 * title after two line separators; for example "Station" and song "Tune" give "Station", a
	 * blank line, then "Tune". The stream block lists online status, listeners, peak, maximum and
	 * bitrate on separate lines.
	 */
	private void applyTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The empty sentinel is compared by identity, so only ShoutcastInfo.empty() itself counts
		// as no metadata.
		if (info == null || info == ShoutcastInfo.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			final String terminator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				(item.title + terminator + terminator + info.getSongTitle()) : item.title;
			trackInfoShoutcast =
				getString(info.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + terminator +
					getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners) + terminator +
					getString(R.string.metadata_peak_listeners,
					info.peakListeners) + terminator +
					getString(R.string.metadata_max_listeners,
					info.maxListeners) + terminator +
					getString(R.string.metadata_bitrate,
					info.bitrate);
		}
		// Artist, album and year are the item's own, which carries a file's tags once they are read.
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the share text from the item: the title, then whichever of artist, album and year are
	 * non-empty in parentheses, then the URI for remote items. For example title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)". With no title, the URI stands alone,
	 * and the result is always passed through the listening_to format.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			final String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				String title = itemTitle;
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveYear)
						title += year;
					title += ")";
				}
				// Remote items carry their address, so shared text points at the stream or file.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				nowPlayingText = title;
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * If the menu item exists, expanding its action view shows progress now and nothing is
	 * deferred. Otherwise the flag stays true so onCreateOptionsMenu can show it once the item is
	 * created.
	 */
	private void showRefreshProgress()
	{
		boolean showProgress = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}
		refreshProgressShown = showProgress;
	}

	/**
	 * Moves the service over to a newly loaded playlist without losing its place. When the
	 * service's playlist differs from this screen's but is the same list as newPlaylist, the
	 * current track is found again: first by the old index if it still points at the item being
	 * played, otherwise by searching newPlaylist for that item and then for its URI. The playback
	 * state is copied over before the service takes newPlaylist.
	 */
	private void syncPlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist))
				{
					// The service is playing some other list, so it is left untouched.
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;
					int trackIndex = oldPlaylist.getCurrentIndex();
					AudioItem oldItem = null;
					boolean invalid = false;
					// -1 means the old playlist had no current track, so it has to be found
					// through the service's current item.
					if (trackIndex == -1)
						invalid = true;
					else
					{
						oldItem = oldPlaylist.getItem(trackIndex);
						if (!AudioItem.areSame(oldItem, audioService.getCurrentItem()))
						{
							invalid = true;
						}
					}
					if (invalid)
					{
						trackIndex = -1;
						oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							trackIndex = newPlaylist.indexOf(oldItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(oldItem.uri);
						}
					}
					// A failed search leaves -1, which isValidIndex rejects, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is published before the SAVE
	 * intent is sent; the file name matches the one used for LOAD.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(
			"com.pridetia.britishradio.Radio93410.PlaylistManager.action.SAVE",
			null, this, Radio93410_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93410_playlist.json");
		Radio93410_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A named preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences,
	 * which holds the list position and playback state.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences
			("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: a stored preference, then the current playlist's mode, then the service's, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences sharedPreferences = getPlayerPreferences();
		final String modeName = sharedPreferences != null ?
			sharedPreferences.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null)
			mode = Playlist.ShuffleMode.valueOf(modeName);
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, which can be different
	 * objects, then stores it so getPlaylistMode and later loads reuse it; commit writes
	 * synchronously.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = mode;
		final SharedPreferences sharedPreferences = getPlayerPreferences();
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor
				editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stores the first fully visible row (0 when none is, e.g. an empty list) plus the playback
	 * state and current index. updateAdapter scrolls back to listIndex after the next adapter
	 * refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstPosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;
			final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				final SharedPreferences.Editor
					editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					if (playlist != null)
					{
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds this same playlist; most control and broadcast
	 * updates are skipped otherwise, so another screen's playback doesn't change these controls.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Pause shows and play hides only when media is ready and this playlist is active; otherwise
	 * play shows. The buttons are looked up once and cached.
	 */
	private void updatePlayButtons(final boolean mediaIsReady)
	{
		final boolean enablePlay = mediaIsReady && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (enablePlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (enablePlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressShown = false;
	}

	/**
	 * Does nothing unless this playlist is active. The title is re-read only when trackTitleView
	 * is null, which playTrack and onStop force. While playing, any queued timeUpdater is removed
	 * before one is posted a second ahead, so only one update loop runs.
	 */
	private void updateControls()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				final int currentTime = audioService.getPosition();
				final String currentTimeString = currentTime !=
					-1 ? TimeFormatter.format(currentTime) : "0:00";
				setCurrentTimeText(currentTimeString);
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(timeUpdater);
						timeCurrentView.postDelayed(timeUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			final boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}

	private void setCurrentTimeText(final String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText is recorded even if the view is missing, so onSaveInstanceState and the Stopped
	 * handling still see the latest title.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Nothing happens unless the adapter has an item at trackIndex and the service is bound. The
	 * service gets this playlist with auto-play off, then a play intent with TRACK_INDEX.
	 * trackTitleView is cleared so the next updateControls reads the new title. Without a binding,
	 * the same intent is used to bind, and controls update from onServiceConnected.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (selectedItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBindingRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * False for null or for the value stored in lastBadHtml, in which case onPrepareDialog shows
	 * the item with empty metadata instead of fetching again.
	 */
	private boolean isNewBadHtml(final String html)
	{
		boolean badHtmlIsNew = true;
		if (html == null)
			badHtmlIsNew = false;
		else if (html.equals(lastBadHtml))
			badHtmlIsNew = false;
		return badHtmlIsNew;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved listIndex. Auto-play then runs once: autoPlayTrack goes before autoPlayPending, and a
	 * track starts only if the service is stopped, or paused on a different playlist, so playback
	 * the user already has going is not cut off.
	 */
	private void updateAdapter()
	{
		final RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			final AudioListAdapter adapter = new AudioListAdapter(this,
				this, this, playlist,
				R.layout.audio_list_row_radio93410);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final int listIndex =
				sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean mismatchedPlaylist =
					!playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && mismatchedPlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				final boolean mismatchPlaylist =
					!playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && mismatchPlaylist)
					playTrack(0);
			}
			else
			{
				// With nothing pending there is no flag to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Sets the mode on the service and on this playlist and stores REPEAT_MODE; an empty or null
	 * message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		final SharedPreferences sharedPreferences = getPlayerPreferences();
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor
				editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93410_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Each tick toggles the time text between visible and invisible. BlinkTimer runs it while
	 * paused, and the other playback states stop the timer and force the text visible again.
	 */
	private final Runnable blinkUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkState)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	};
	private BlinkTimer blinkTimer = new BlinkTimer(blinkUpdater);
	/**
	 * Polls the service once a second while playing and moves the seek bar and time text. It
	 * reposts itself only while isPlaying is true, so the loop ends by itself after pause or stop.
	 * A position of -1 shows "0:00".
	 */
	private Runnable timeUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(timeUpdater, 1000);
				}
				else
				{
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getEventName(); getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the list position, which
	 * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound and 4 share. An item that can't be fetched gets the generic header and no info
	 * entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A phone ringtone is offered only where the device can take calls.
			if (ringtoneEnabled && isPhoneVoiceCapable())
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				contextMenu.add(2, position, 0, R.string
					.audio_context_menu_notification_sound);
			if (alarmEnabled)
				contextMenu.add(3, position, 0, R.string
					.audio_context_menu_alarm_sound);
			if (shareEnabled)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the list position and the group id chooses the action; an id of -1 or an
	 * unknown group goes to the superclass. Ringtone groups start with the write-settings grant
	 * when it is missing, share builds a text intent, cache groups act on the item's URI, and
	 * playback groups send intents to AudioService.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();
		// Groups that are known but not handled still count as consumed.
		switch (groupId)
		{
			// Without the write-settings grant the flow first goes to system settings;
			// onActivityResult then runs setRingtoneWithPermission with the stored action and
			// position.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
					return true;
				}
				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
					return true;
				}
				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
					return true;
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Same text rules as buildNowPlayingText, with the accent color's name
							// as a fallback if the text is empty.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to,
									ThemeColors.getColorName(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
					return true;
				}
				break;
			}
			// Queues a download into the cache. Items that can't be downloaded and live streams
			// are skipped; the bound service is called directly, otherwise a DOWNLOAD intent with
			// AUTOPLAY false starts the service.
			case 12:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
						break;
					if (audioCacheService != null)
						audioCacheService.downloadFile(audioItem.uri);
					else
					{
						final Intent cacheIntent = new Intent
							("com.pridetia.britishradio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra
							("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra
							("com.pridetia.britishradio.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
				return true;
			}
			case 13:
			{
				// Cancelling needs the bound service, since no intent fallback exists here.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE intent when not
			// bound.
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null)
						break;
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(audioItem.uri);
					else
					{
						final Intent removeIntent = new Intent
							("com.pridetia.britishradio.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						removeIntent.putExtra
							("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						startService(removeIntent);
					}
				}
				return true;
			}
			case 14:
			case 15:
			{
				playTrack(position);
				getEventName(); getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop apply only when this item is the current track of the playlist the
			// service is playing.
			case 16:
			{
				if (audioService != null)
				{
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null)
				{
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Resets the item's saved progress to 0. If it is the track now playing, playback
			// stops first; otherwise only the cache record changes. The list is redrawn so the row
			// shows the reset.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					final boolean needUpdate;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						needUpdate = true;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
					}
					else if (audioCacheService != null)
					{
						needUpdate = true;
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
					}
					else
						needUpdate = false;
					if (needUpdate)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Records the item and shows the progress dialog; onPrepareDialog for id 3 starts the
			// actual fetch.
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Download, then play: it builds a PLAY intent for AudioService with this position,
			// playlist id and a PendingIntent that reloads the saved playlist, and hands it to the
			// cache so playback can start when the file arrives. Each PendingIntent gets its own
			// code from RequestCodes.next(), so they don't replace one another.
			case 11:
			{
				if (playlist == null)
					break;
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				final int startPlaybackIntentRequestCode = RequestCodes.next();
				final Playlist audioServicePlaylist = playlist;
				final String uri = audioItem.uri;
				final String title = audioItem.title;
				final Intent playIntent = new Intent("com.pridetia.britishradio.audio.action.PLAY",
					null, this, AudioService.class);
				playIntent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				if (audioServicePlaylist != null)
					playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", audioServicePlaylist.id);
				playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93410_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
				final Intent loadPlaylistIntent = Radio93410_PlaylistManager.createLoadIntent(this, "Radio93410_playlist.json");
				playIntent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent
					.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
				final PendingIntent autoPlayIntent = PendingIntent.getService(this, startPlaybackIntentRequestCode, playIntent, 0);
				if (autoPlayIntent != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
					}
					else
					{
						final Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", uri);
						intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
						intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					return true;
				}
				getEventName(); getActivityTitleForAnalytics();
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only through a break; such groups still count as handled.
		return true;
	}

	// Reconciles the cache states of the playlist items with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services are read from the background thread; it must be set
		 * before execute.
		 */
		Radio93410 radio;

		/**
		 * Walks the playlist and brings each item's cache record in line with disk and the player,
		 * keyed by item URI. When caching is off, files count as absent, so cached flags are
		 * cleared and DOWNLOADED items go back to NONE. With a bound player, queued items start
		 * downloading when auto-download is on, PLAYING or STREAMING marks on other tracks become
		 * STOPPED, and the active track takes the player's live status. The result says whether
		 * anything changed.
		 */
		protected Object doInBackground(final Object... params)
		{
			boolean needUpdateContents = false;
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				final AudioCacheService audioCacheService = radio.audioCacheService;
				final boolean cacheOnWifiEnabled =
					CacheSettings.isCacheEnabled();
				final boolean autoCacheEnabled =
					CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null)
				{
					final AudioItem activeTrackItem;
					// Items are matched against the player's current item only when the player
					// holds this playlist; otherwise the empty item matches nothing.
					final boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					if (isCurrentPlaylist)
						activeTrackItem = radio.audioService.getCurrentItem();
					else
						activeTrackItem = AudioItem.empty();
					final int trackCount = radio.playlist.size();
					// isCancelled is checked for each item, so onStop's cancel stops the loop at
					// the next item.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						final AudioItem item = radio.playlist.getItem(trackIndex);
						if (item != null)
						{
							final String tuneHash = item.uri;
							boolean isActiveTrack =
								item.isSameAs(activeTrackItem);
							if (audioCacheService.hasItem(tuneHash))
							{
								final CacheItem cacheItem =
									audioCacheService.getItem(tuneHash);
								if (cacheItem.cached)
								{
									// Starts as a miss, so the flag is cleared unless the file is
									// found on disk.
									boolean cacheMiss = true;
									if (cacheOnWifiEnabled)
									{
										boolean isAudioFileCached;
										if (audioCacheService != null && cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0)
										{
											final String filePath = audioCacheService.getFilePath(tuneHash);
											final File file = new File(filePath);
											isAudioFileCached = file.exists();
										}
										else
											isAudioFileCached = false;
										if (isAudioFileCached)
											cacheMiss = false;
									}
									if (cacheMiss)
									{
										audioCacheService.setItemFlag(tuneHash, false);
										needUpdateContents = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheHit = false;
									if (cacheOnWifiEnabled)
									{
										boolean isAudioFileCached;
										if (audioCacheService != null && cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0)
										{
											final String filePath = audioCacheService.getFilePath(tuneHash);
											final File file = new File(filePath);
											isAudioFileCached = file.exists();
										}
										else
											isAudioFileCached = false;
										if (isAudioFileCached)
											cacheHit = true;
									}
									if (cacheHit)
										audioCacheService.setItemFlag(tuneHash, true);
									else
										audioCacheService.setItemStatus(tuneHash, CacheItem.CacheState.NONE);
									needUpdateContents = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (autoCacheEnabled &&
									cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isActiveTrack))
								{
									audioCacheService.setItemStatus(tuneHash, CacheItem.CacheState.STOPPED);
									needUpdateContents = true;
								}
							}
							// Runs after the cache checks, so the active track ends with the
							// player's live status.
							if (isCurrentPlaylist && isActiveTrack)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
										audioCacheService.setItemStatus
											(tuneHash, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setItemStatus
											(tuneHash, CacheItem.CacheState.PLAYING);
									needUpdateContents = true;
								}
								else if (radio.audioService.isPaused())
								{
									audioCacheService.setItemStatus
										(tuneHash, CacheItem.CacheState.PAUSED);
									needUpdateContents = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player only the file checks run, and items whose cached file
					// still exists are skipped without counting as a change.
					final int trackCount = radio.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						final AudioItem item = radio.playlist.getItem(trackIndex);
						if (item != null)
						{
							final String tuneHash = item.uri;
							if (audioCacheService.hasItem(tuneHash))
							{
								final CacheItem cacheItem =
									audioCacheService.getItem(tuneHash);
								if (cacheItem.cached)
								{
									boolean cacheHit = false;
									if (cacheOnWifiEnabled)
									{
										boolean isAudioFileCached;
										if (audioCacheService != null && cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0)
										{
											final String filePath = audioCacheService.getFilePath(tuneHash);
											final File file = new File(filePath);
											isAudioFileCached = file.exists();
										}
										else
											isAudioFileCached = false;
										if (isAudioFileCached)
											cacheHit = true;
									}
									if (cacheHit)
										continue;
									else
										audioCacheService.setItemFlag(tuneHash, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheHit = false;
									if (cacheOnWifiEnabled)
									{
										boolean isAudioFileCached;
										if (audioCacheService != null && cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0)
										{
											final String filePath = audioCacheService.getFilePath(tuneHash);
											final File file = new File(filePath);
											isAudioFileCached = file.exists();
										}
										else
											isAudioFileCached = false;
										if (isAudioFileCached)
											cacheHit = true;
									}
									if (cacheHit)
										audioCacheService.setItemFlag(tuneHash, true);
									else
										audioCacheService.setItemStatus(tuneHash, CacheItem.CacheState.NONE);
								}
								else
									continue;
								needUpdateContents = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				final AudioCacheService audioCacheService = radio.audioCacheService;
			}
			return new Boolean(needUpdateContents);
		}

		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the list redraws only when something changed and the task
		 * wasn't cancelled.
		 */
		protected void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons and list, restores saved dialog
	 * and refresh state, decides on auto-play, then gets the playlist. An expandable playlist is
	 * loaded through the manager unless it is already busy; otherwise it is built from resources
	 * and shown at once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio93410_activity_title);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// A showing dialog or a pending fetch both count, so the later load uses a zero max
			// age.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Auto-play of a specific track applies only on first creation, so rotation doesn't
			// restart it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// If the manager is already loading or expanding, no second request is made; its broadcast
		// will deliver the playlist.
		if (!Radio93410_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this,
				R.array.Radio93410_track_types,
				R.array.Radio93410_track_files);
			if (playlistExpandable)
			{
				refreshEnabled = true;
				// Passes 0 instead of one day when track info is being shown or fetched.
				loadPlaylist(!showingTrackInfo &&
					!trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built straight from the resource arrays and shown at once
				// without the manager.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio93410/radio_playlist_461289_504518_93410";
				final Playlist.PlaylistExpander resBuilder = builder.withResources(this,
					R.array.Radio93410_track_files,
					R.array.Radio93410_track_titles,
					R.array.Radio93410_track_descriptions,
					R.array.Radio93410_track_types);
				resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resBuilder.shuffleMode = getPlaylistMode();
				resBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resBuilder.ownerClassName = getClass().getName();
				playlist = resBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Recomputed only on first creation; after recreation the saved values stand.
				refreshEnabled = playlistExpandable =
					Playlist.isExpandable(this,
					R.array.Radio93410_track_types,
					R.array.Radio93410_track_files);
			}
			// An expansion still running gets its progress shown again.
			if (Radio93410_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// Uses theme colors for now; onToolbarSwatchReady may recolor later.
		applyToolbarColors(-1);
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
	 * Managed dialogs: id 2 is the track info view and id 3 the fetch progress. The info view is
	 * kept in trackInfoView so onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
			{
				final LayoutInflater inflater =
					LayoutInflater.from(this);
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_note_dark)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag stops the dialog from being reopened after
								// recreation.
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
						});
				final android.support.v7.app.AlertDialog dialog = builder.create();
				return dialog;
			}
			case 3:
			{
				final ProgressDialog dialog =
					new ProgressDialog(this);
				final String message =
					getString(R.string.getting_track_info);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and drops the dialog so the next request
						// builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The framework calls this before each showDialog, so dialog 2 is refilled from the trackInfo
	 * fields and dialog 3 starts a fetch for pendingTrackItem. Each info section hides when its
	 * text is null or empty.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleTextView =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title shows the track_has_no_title text instead of a blank line.
				if (titleTextView != null)
					titleTextView.setText(trackInfoTitle != null &&
						trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
				final View artistHeadingView =
					trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView =
					trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				final View albumHeadingView =
					trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView =
					trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView =
					(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				final View yearHeadingView =
					trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView =
					trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView =
					(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				final View shoutcastHeadingView =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView =
					trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				final View descriptionHeadingView =
					trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView =
					trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
					trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						{
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after layout, when the content
								// height is known.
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
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				// Live streams get stream metadata; anything else gets file tags from an asset or
				// a stream task.
				if (audioItem.type.isLiveStream())
				{
					// A value already stored in lastBadHtml skips the network fetch and shows the
					// item with empty metadata.
					if (isNewBadHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						final StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener()
						{
							@Override
							public void onMetadataLoaded(ShoutcastInfo shoutcastInfo, String badHtml)
							{
								// Non-null badHtml means the response could not be parsed as
								// metadata.
								if (badHtml != null)
									onBadHtml(badHtml);
								else
									onTrackInfoTaskComplete(shoutcastInfo);
							}

							
							public void onTrackInfoTaskError()
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											final String message =
												getString(R.string.error_failed_to_get_track_info);
											showToast(message);
										}
									});
								}
							}

							
							public void onBadHtml(final String htmlText)
							{
								trackInfoTask = null;
								pendingTrackItem = null;
								if (htmlText != null && handler != null)
								{
									// Stored for later isNewBadHtml checks and saved with the
									// instance state.
									lastBadHtml = htmlText;
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											final String message =
												getString(R.string.error_failed_to_parse_shoutcast_metadata);
											showToast(message);
										}
									});
								}
							}

							
							public void onTrackInfoTaskComplete(final ShoutcastInfo metadata)
							{
								// The empty sentinel means nothing usable came back, so a toast
								// replaces the dialog.
								if (metadata == ShoutcastInfo.empty())
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);
												final String message =
													getString(R.string.error_failed_to_get_metadata);
												showToast(message);
											}
										});
									}
								}
								else
								{
									showTrackInfo(audioItem, metadata);
									return;
								}
							}
						};
						// Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
						// stop it.
						final StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
					return;
				}
				pendingTrackItem = audioItem;
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoLoaded(AudioItem details)
					{
						// The item's own info is shown with the file's tags, and no tags is a failure.
						if (details == null)
							onTrackInfoTaskError();
						else
						{
							final AudioItem tagged =
								new AudioItem(audioItem.title, audioItem.description, audioItem.uri, audioItem.type);
							tagged.artist = details.artist;
							tagged.album = details.album;
							tagged.year = details.year;
							showTrackInfo(tagged, ShoutcastInfo.empty());
						}
					}

					
					public void onTrackInfoTaskError()
					{
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									final String message =
										getString(R.string.error_failed_to_get_track_info);
									showToast(message);
								}
							});
						}
					}

					
					public void onBadHtml(final String html)
					{
					}

					
					public void onTrackInfoTaskComplete(final ShoutcastInfo metadata)
					{
						showTrackInfo(audioItem, metadata);
					}
				};
				// Asset paths are relative to the playlist folder when it is set; for example
				// folder "music" and URI "a.mp3" open "music/a.mp3".
				if (audioItem.isAsset())
				{
					final AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						final String assetPath = audioItem.uri;
						final String audioFolder = (playlist != null) ? playlist.folder : null;
						final String fullPath;
						if (audioFolder != null && !"".equals(audioFolder))
							fullPath =
								audioFolder + "/" + assetPath;
						else
							fullPath =
								assetPath;
						final AssetFileDescriptor afd = getAssets().openFd(fullPath);
						assetTask.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException ex)
					{
						// A missing asset clears the fetch state and reports the URI in a toast.
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									final String message = getString
										(R.string.error_no_asset, audioItem.uri);
									showToast(message);
								}
							});
						}
					}
				}
				else
				{
					final StreamInfoTask fileTask = new StreamInfoTask(callback);
					trackInfoTask = fileTask;
					fileTask.execute(new String[]{audioItem.uri});
				}
			}
			else
			{
				// No item to fetch, for example after recreation without a saved one, so the
				// progress dialog is dropped.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							final String message =
								getString(R.string.error_no_track_selected);
							showToast(message);
						}
					});
				}
			}
		}
	}

	/**
	 * Share is shown as an action when enabled. Refresh stays only for expandable playlists, and a
	 * progress request made before the menu existed is shown now that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshEnabled)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
				showRefreshProgress();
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for the shuffle items, so the superclass sees them too. The repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();
		switch (id)
		{
			case R.id.shuffle_mode_on:
			{
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// Reports no current track, whatever the playback state.
				final String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			}
			// Prefers the service's now-playing text unless it is the no_track placeholder, adding
			// the URI for remote items. Otherwise it uses the playlist's current item, and the
			// accent color's name when no text results.
			case R.id.share:
			{
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					final AudioItem activeAudioItem = audioService.getCurrentItem();
					if (activeAudioItem != null && activeAudioItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += activeAudioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					final AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to,
						ThemeColors.getColorName(this, accentColor));
				final Intent shareIntent =
					new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Saving first lets updateAdapter restore the scroll position after the expanded
				// playlist arrives.
				savePlaybackState();
				refreshPlaylist();
				handled = true;
				getEventName(); getActivityTitleForAnalytics();
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause for updateAdapter to restore.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any fetch so its callbacks don't post dialog work for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Play sends the playlist's current index with the request. With this playlist not active,
	 * prev and next only move the local cursor and redraw the list, so a later play starts from
	 * there.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null)
			return;
		final int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName(); getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistActive())
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				final Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.SHUFFLE;
				final String message = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(shuffleMode, message);
			}
			else
			{
				final Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.SEQUENTIAL;
				final String message = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(shuffleMode, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
			// each.
			Playlist.RepeatMode nextRepeatMode = playlist != null ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (nextRepeatMode)
			{
				case OFF:
				{
					final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.ONE_TRACK;
					final String message =
						getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				}
				case ONE_TRACK:
				{
					final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.ALL_TRACKS;
					final String message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				}
				case ALL_TRACKS:
				{
					final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
					final String message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				}
			}
		}
	}

	/**
	 * Request 50 comes back from the system write-settings screen. The result code is ignored and
	 * the grant is checked again; if now granted, the stored action and position go on to the
	 * storage permission stage, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
		final Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestMode != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingRequestMode);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestMode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the ringtone action and the position comes from pendingRequestMode. The
	 * pending state is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestMode, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestMode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestMode, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestMode = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys mirror the ones onCreate reads. The dialog's scroll offset is read from the live view
	 * only while the dialog is showing; otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the audio service once with a START intent, and binds the cache service on every
	 * start, matching the unbind in onStop. It then registers the service, ringtone and
	 * playlist-manager receivers and brings the controls up to date.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindingRequested)
		{
			serviceBindingRequested = true;
			final Intent intent = new Intent("com.pridetia.britishradio.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Unconditional, and matched by the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter =
				new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.britishradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			final IntentFilter intentFilter =
				new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter =
				new IntentFilter("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, stops the
	 * cache sync, and undoes onStart's bindings and receivers. The cached views are dropped so the
	 * next start looks them up and re-reads the title.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio93410_PlaylistManager.isSavingOrExpanding(this))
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
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingRequested = false;
		}

		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The timer starts again with updateControls on the next start.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(timeUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(timeUpdater);
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Picks up the manager's last status on return: after an expansion the playlist is expanded
	 * again, and after a save it is reloaded with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status =
				Radio93410_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000);
		}
	}

	/**
	 * A background of -1 leaves the control bar color alone; a foreground of -1 falls back to the
	 * theme color in applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			final LinearLayout bottomContainerView = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomContainerView != null)
			{
				bottomContainerView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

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
	 * Applies manager results. A loaded or expanded playlist replaces this one with repeat OFF and
	 * the stored shuffle mode, is synced to the service and shown, and a loaded one is saved
	 * again. PLAYLIST_NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING hides
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, in which case it is handed the new one.
				final boolean playing = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode =
					getPlaylistMode();
				final Playlist managerPlaylist =
					Radio93410_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();
					// A paused active playlist restarts the blinking time display.
					if (audioService != null && isPlaylistActive() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean playing = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode =
					getPlaylistMode();
				final Playlist expandedPlaylist =
					Radio93410_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateAdapter();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.Radio93410.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status =
					intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// A status that is not a PlaylistStatus constant makes valueOf throw.
					final PlaylistStatus errorCode =
						PlaylistStatus.valueOf(status);
					switch (errorCode)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores everything unless this playlist is the one in the service, then updates title,
	 * buttons, time and blinking for each playback broadcast.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlaylistActive())
				return;
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName =
					intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
				intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				final AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it is null or already the no_track
						// text.
						if (statusText == null ||
							statusText.equals(getString(R.string.no_track)))
							break;
						setTrackTitle("");
						break;
					}
					case Playing:
					{
						// updateControls restarts the once-a-second time updates.
						updateControls();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					default:
						break;
				}
				// Rows show per-item playback state, so the list is redrawn after any state
				// change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int currentPosition =
						intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					final int currentPosition =
						intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
					intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; while stopped, other text blanks
				// the title unless the no_track placeholder is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
				{
					final AudioService.PlaybackState state =
						audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped)
						if (statusText != null)
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
			{
				final String errorMessage =
					intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes controls and resumes blinking if
	 * paused. It then aligns playlists: the service's instance is adopted when it is the same
	 * list, or this one is handed over when the service has none or an empty one. Pending
	 * auto-play runs with the same rule as in updateAdapter, and both flags are cleared.
	 */
	private final ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className,
										   IBinder service)
			{
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				updateControls();
				if (audioService != null && isPlaylistActive())
				{
					final AudioService.PlaybackState mediaState =
						audioService.getPlaybackState();
					if (mediaState == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
				if (playlist != null && audioService != null)
				{
					final Playlist audioServicePlaylist =
						audioService.getPlaylist();
					// A different non-empty playlist in the service is left alone and not
					// replaced.
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
					{
						if (playlist.isSameAs(audioServicePlaylist))
						{
							playlist = audioServicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(audioServicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					if (autoPlayTrack >= 0)
					{
						if (audioService.isStopped() ||
							audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						if (audioService.isStopped() ||
							audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
							playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its last reference.
				serviceBound = false;
			}
		};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * On connect it points the cache service at "audio_cache.dat", then calls mergeAndDelete with
	 * this screen's own cache file name.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className,
										   IBinder service)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheServiceBound = true;
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Radio93410_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheServiceBound = false;
				// The handle is dropped along with the binding.
				cacheConnectionHandle = null;
			}
		};

	/**
	 * Tracks the cache binding; set on connect and cleared in onStop and on disconnect.
	 */
	private boolean cacheServiceBound;
}
