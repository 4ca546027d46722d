/*
 * Runs a radio screen that lists a playlist's stations in a RecyclerView, drives a separately
 * bound AudioService through startService intents, and keeps its buttons, title and elapsed time
 * in step through local broadcasts from that service. The playlist is either built at once from
 * resource arrays or, when those arrays are expandable, loaded and expanded by the
 * Radio93380_PlaylistManager service, whose results arrive through PlaylistManagerReceiver and
 * replace the shown list. onStart binds the audio and cache services and registers the receivers,
 * and onStop undoes those steps, so the service fields can be null outside that window. A
 * per-track context menu offers sharing, a track-info dialog filled by background tasks, cache
 * downloads, and setting a track as a system sound after a write-settings and storage-permission
 * sequence; shuffle and repeat modes are kept in shared preferences.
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

/**
 * The activity is its own click listener for the transport buttons and the item-click and
 * context-menu listener for AudioListAdapter; bindPlaylistView passes the activity to the adapter
 * three times, together with the playlist.
 */
public class Radio93380 extends AndromoActivity implements View.OnClickListener,
AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener 
{
	@Override
	public void onItemClick(int track_index) 
	{
		// A negative index is dropped here, before playTrack, which would otherwise write it into
		// the playlist's current index.
		if (track_index < 0) return;
		this.playTrack(track_index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the track index as its item id and
	 * a ContextMenuGroups value as its group id, because onContextItemSelected reads the action
	 * from the group and the row from the id. With no playlist or an index outside the playlist,
	 * the menu is left empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int track_index)
	{
		if (this.playlist == null)
			return;
		
		if (!this.playlist.isValidIndex(track_index))
			return;

		// An index that passes isValidIndex can still yield a null item; the menu then gets the
		// generic title and no track-info entry.
		AudioItem audio_item = this.playlist.getItem(track_index);
		if (audio_item != null)
		{
			menu.setHeaderTitle(audio_item.title);
			menu.add(ContextMenuGroups.TRACK_INFO, track_index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also needs hasPhoneHardware, which counts a missing TelephonyManager
		// as a phone; each sound and share entry appears only while its matching can… flag is
		// true.
		if (this.canSetRingtone && hasPhoneHardware())
			menu.add(ContextMenuGroups.SET_RINGTONE, track_index, 0, R.string.audio_context_menu_ringtone);
		if (this.canSetNotificationSound)
			menu.add(ContextMenuGroups.SET_NOTIFICATION_SOUND, track_index, 0, R.string.audio_context_menu_notification_sound);
		if (this.canSetAlarmSound)
			menu.add(ContextMenuGroups.SET_ALARM_SOUND, track_index, 0, R.string.audio_context_menu_alarm_sound);
		if (this.canShare)
			menu.add(ContextMenuGroups.SHARE, track_index, 0, R.string.audio_context_menu_share);
	}

	
    /**
     * Group ids for the context-menu actions. The values must stay distinct from each other, since
     * onContextItemSelected switches on the group id alone and passes any group it does not know
     * to the superclass.
     */
    private static final class ContextMenuGroups
    {
    	static final int TRACK_INFO = 6;
    	static final int SET_RINGTONE = 1;
    	static final int SET_NOTIFICATION_SOUND = 2;
    	static final int SET_ALARM_SOUND = 3;
    	static final int SHARE = 4;
    	static final int DOWNLOAD_AND_PLAY = 11;
    	static final int DOWNLOAD = 12;
    	static final int CANCEL_DOWNLOAD = 13;
    	static final int PLAY = 14;
    	static final int RESUME = 15;
    	static final int PAUSE = 16;
    	static final int STOP = 17;
    	static final int RESET_POSITION = 18;
    	static final int REMOVE_FROM_CACHE = 19;
    }
    
    // permission request codes for setting a track as a sound
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult matches only this code,
     * and it stays apart from the sound codes 1 to 3, which serve both as permission request codes
     * and as the pendingRequestCode replayed after that screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Ids for the managed-dialog calls: showDialog(DIALOG_GETTING_TRACK_INFO) shows a spinner
     * whose onPrepareDialog starts the fetch, and showTrackInfo later swaps it for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the MAX_AGE_MILLISECS
     * extra when loading the saved playlist; onCreate sends 0 instead while a track-info dialog is
     * showing or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Stays -1 until onCreate fills it from ThemeColors.getAccentColor; both share actions pass it
     * to ThemeColors.getColorName for their fallback text.
     */
    int themeIndex = -1;
    private int toolbarColor;
    
    private static boolean enabled = true;
    /**
     * Shared by every instance of the class; isParentReachable asks it with this activity and the
     * string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, "material");
    }
    
	@Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }    
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio93380_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * The text last put in the title, kept even when the title view is missing; it survives
	 * recreation under "StatusText", and the receivers compare it with the no_track string before
	 * blanking the title.
	 */
	private String statusText;
	/**
	 * Set by playerConnection once bound and cleared in onDestroy, so it is null until the first
	 * connection; the transport intents in onClick and playTrack take their action names and
	 * target class from it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Bound from onStart to onStop through cacheConnection; when it is null, the download and
	 * delete actions fall back to starting AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService cacheService;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop, so a sync still running in the background stops checking
	 * the list once the screen is no longer visible.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * The view inflated for DIALOG_TRACK_INFO; onPrepareDialog writes the stored fields into it
	 * and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text for the info dialog, written by showTrackInfo, saved and restored across recreation and
	 * read by onPrepareDialog; a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;	
	/**
	 * The item whose details are being fetched; set before the spinner is shown, parcelled under
	 * "GettingTrackInfo" on save, and cleared once showTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so that cancelling the spinner and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the badHtml value a live-stream metadata fetch reported; isNewFailure compares a
	 * stream URI with it to decide whether to fetch again. Being volatile, a write is seen by
	 * other threads at once.
	 */
	volatile String lastFailedUrl;    
	        
	/**
	 * True when the track arrays are expanded by the playlist manager instead of being built in
	 * place; it decides whether onStop saves, whether onRestart reloads, and, through
	 * needRefreshAction, whether the menu offers refresh.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not started from the notification; the first time a bound service and
	 * the playlist are both present, track 0 is played if the service is idle, and the flag is
	 * cleared.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set when the instance is retained across a configuration change and cleared in every
	 * onPause.
	 */
	private boolean configChanging;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh menu item, or null while the menu has not been created or has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * refreshSpinning records a spinner request made before refreshItem existed, so
	 * onCreateOptionsMenu can apply it; needRefreshAction keeps the refresh item in the menu.
	 */
	private boolean refreshSpinning, needRefreshAction;
	boolean showingTrackInfo;
	
	private Playlist playlist;
	private CacheSession cacheSession;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * The sound action and row waiting for permission, -1 meaning none. They must outlive the trip
	 * to the write-settings screen, since onActivityResult replays the action from these fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private Toast toast = null; // this activity only
    
    /**
     * Tint for the controls; applyThemeColors replaces this starting value with a swatch color or
     * the toolbar theme's primary color.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
	private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick gives the time text; it flips on each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Track to play once the service is bound, taken from the launching intent's "AutoPlayTrack"
     * extra on a fresh start only; -1 means none, and it returns to -1 after the first attempt.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    	
	
	/**
	 * Builds the share line for one item: title, then artist, album and year in parentheses, then
	 * the URI for remote items, all passed into the listening_to string. For title "Song", artist
	 * "A" and year "1999" it makes "Song (A, 1999)"; an item with no title gives only its URI, and
	 * a null item gives listening_to with an empty argument.
	 */
	private String describeNowPlaying(AudioItem audioItem)
	{
		String nowPlaying = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			
			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
					
				// Parentheses are added only when at least one of the three fields has text; a
				// title alone stays bare, as in "Song".
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying = title;
					
					nowPlaying += " (";

					// The separators depend on which part leads: with an artist, album and year
					// each follow ", "; without one, the album leads and only the year gets ", ";
					// a year alone sits straight inside the parentheses, as in "Song (1999)".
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
					else if (hasAlbum)
					{
						nowPlaying += album;
						
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}
				
				// A remote item's URI follows after a single space, so "Song (A)" becomes "Song
				// (A) " followed by the URI.
				if (audioItem.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			}
			else
			{
				// An untitled item falls back to its URI; with neither, the result is listening_to
				// wrapped around an empty string.
				String uri = audioItem.uri;
				
				if ((uri != null) && (uri.length() > 0))
				{
					nowPlaying = audioItem.uri;
				}
			}
		}

		nowPlaying = this.getString(R.string.listening_to, nowPlaying);		
		
		return nowPlaying;
	}

    /**
     * Handles the transport buttons. Prev and next move the service's playback when it is playing
     * this playlist; otherwise they only move the activity's own current index and redraw the
     * rows, without starting anything. Play hands the playlist to the service first, pause and
     * stop just send their action, and the shuffle and repeat indicators change modes with a
     * toast.
     */
    @Override 
	public void onClick(View v)
	{
		if (v == null) return;
		
		int id = v.getId();
		
    	if (id == R.id.prev) 
		{
	        // isPlaylistActive implies audioService is non-null here, so its action names can be
	        // read without a further check.
	        if (this.isPlaylistActive())
	        {
	    		this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
	        }
	        else
	        {
	        	if (this.playlist != null)
	        	{
	            	this.playlist.previous();
	            	RecyclerView.Adapter adapter = this.playlistView.getAdapter();
	            	if (adapter != null)
	            		adapter.notifyDataSetChanged();
	        	}
	        	else
	        	{
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        }
		} 
    	else if (id == R.id.next) 
		{
	        if (this.isPlaylistActive())
	        {
	    		this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
	        }
	        else
	        {
	        	if (this.playlist != null)
	        	{
	        		this.playlist.advance(Playlist.AdvanceReason.MANUAL);
	            	RecyclerView.Adapter adapter = this.playlistView.getAdapter();
	            	if (adapter != null)
	            		adapter.notifyDataSetChanged();
	        	}
	        	else
	        	{
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        }
		} 
    	else if (id == R.id.play) 
		{
	        if (this.audioService != null)
	        {
	        	// The playlist is handed over before the play intent so the service resolves the
	        	// TRACK_INDEX extra against this list; without a playlist the index sent is 0.
	        	this.audioService.setPlaylist(this.playlist);
	        	this.audioService.playerType = 3;
		        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
		        this.startService(intent);
		        
		        getEventName();
		        this.getActivityTitleForAnalytics();
	        }
		} 
    	else if (id == R.id.pause) 
		{
	        if (this.audioService != null)
	            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} 
    	else if (id == R.id.stop) 
		{
	        if (this.audioService != null)
	            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}         
    	else if (id == R.id.indicator_shuffle) 
    	{
    		// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
    		Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
    		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
    		else
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
    	}
    	else if (id == R.id.indicator_repeat) 
    	{
    		// The next repeat mode follows the playlist's current one, or OFF without a playlist.
    		Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    		
    		// The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step storing the new
    		// mode and toasting its message.
    		switch (repeatMode)
    		{
    		case OFF:
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
    			break;
    		case ONE_TRACK:
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
    			setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
    			break;
    		}
		} 
	}
    
	/**
	 * Inflates the options menu and trims it: share becomes an always-visible action with its
	 * icon, or is removed when showShareAction is false, and refresh is kept only when
	 * needRefreshAction is set.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {    	
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (this.showShareAction)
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
		
		// A spinner asked for before the menu existed is applied now through updateRefreshItem,
		// which also clears refreshSpinning; without a refresh action refreshItem is cleared, so
		// later spinner requests are only recorded.
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning)
				this.updateRefreshItem();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
	/**
	 * Handles the options menu. Refresh stores the list position and re-expands the playlist, stop
	 * sends the service's stop action, and the repeat entries act only with a playlist. Items left
	 * unhandled, including both shuffle entries, which change the mode without setting handled,
	 * return whatever the superclass returns.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean handled = false;
    	Playlist.ShuffleMode shuffleMode;
    	Playlist.RepeatMode repeatMode;
    	
        switch (item.getItemId()) 
        {
        case R.id.refresh:
        	this.savePlaybackPosition();
            this.refreshPlaylist();
            
            getEventName();
            this.getActivityTitleForAnalytics();
            
        	handled = true;
            break;
            
        case R.id.share:
        {
			// The share text comes from the first source that has one: the service's now-playing
			// text when it has a current track, skipping the no_track placeholder, with a remote
			// item's URI appended; else the activity's current item through describeNowPlaying;
			// else listening_to with the theme color's name.
			String shareText = "";

			if ((this.audioService != null) && this.audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();

				if ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track)))
				{
					shareText = this.getString(R.string.listening_to, title);
				}
				
	        	AudioItem audioItem = audioService.getCurrentItem();
	        	if ((audioItem != null) && audioItem.isRemote())
	        	{
		        	String playlistInfo = audioItem.uri;
		        	
		        	if (shareText.length() > 0)
		        		shareText += " ";
		        	shareText += playlistInfo;
	        	}
			}
			else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
			{
				shareText = this.describeNowPlaying(this.playlist.getCurrentItem());
			}
            
    		if (shareText.length() == 0)
    			shareText = this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.themeIndex));
    		    
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            
        	handled = true;
            break;
        }
        case R.id.goto_current_track:
        {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        }
        case R.id.stop:
        	if (this.audioService != null)
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        	handled = true;
        	break;
        case R.id.shuffle_mode_on:
        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    		this.setShuffleMode(shuffleMode, null);
        	break;
        case R.id.shuffle_mode_off:
        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		this.setShuffleMode(shuffleMode, null);
        	break;
        case R.id.repeat_mode_off:
        	if (this.playlist != null)
        	{
        		repeatMode = Playlist.RepeatMode.OFF;
        		this.setRepeatMode(repeatMode, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (this.playlist != null)
        	{
        		repeatMode = Playlist.RepeatMode.ONE_TRACK;
        		this.setRepeatMode(repeatMode, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (this.playlist != null)
        	{
        		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        		this.setRepeatMode(repeatMode, null);
            	handled = true;
        	}
        	break;

        default:
            handled = false;
            break;
        }
        
        if (!handled)
        {
        	if (super.onOptionsItemSelected(item))
        		return true;
        	else
        		return false;
        }
        
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{	
        return super.onPrepareOptionsMenu(menu);
	}
    
	/**
	 * Runs a context-menu action. The row comes from the item id and the action from the group id,
	 * matching how onCreateContextMenu built the entries; an id of -1 marks an item that did not
	 * come from that menu, so it goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int track_index = item.getItemId(); 
    	if (track_index == -1)
    		return super.onContextItemSelected(item);
    	
    	int id = item.getGroupId();
    	switch(id)
    	{
    	case ContextMenuGroups.SET_RINGTONE:
    	{
    		if (this.canSetRingtone)
    		{
    			// Setting a system sound needs write-settings access first; with it the storage
    			// permission is requested next, without it the settings request runs and
    			// onActivityResult later resumes with the same request code and row.
    			if (this.canWriteSettings())    		
    				this.requestSoundPermission(REQUEST_SET_RINGTONE, track_index);
    			else
    				this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, track_index);
	    		return true;
    		}
    		break;
    	}    	
    	case ContextMenuGroups.SET_NOTIFICATION_SOUND:
    	{
    		if (this.canSetNotificationSound)
    		{
    			if (this.canWriteSettings())    		
    				this.requestSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, track_index);
    			else
    				this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, track_index);
	    		return true;
    		}
    		break;
    	}    	
    	case ContextMenuGroups.SET_ALARM_SOUND:
    	{
    		if (this.canSetAlarmSound)
    		{
    			if (this.canWriteSettings())    		
    				this.requestSoundPermission(REQUEST_SET_ALARM_SOUND, track_index);
    			else
    				this.requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, track_index);
	    		return true;
    		}
    		break;
    	}    	
    	case ContextMenuGroups.SHARE:
    	{
    		if (this.canShare)
    		{
        		// toast_message_id stays 0 unless a lookup fails, so one check afterwards decides
        		// whether an error is shown; the share intent is sent only when the item was
        		// found.
        		int toast_message_id = 0;
        		
	    		Intent intent = null;
	    		String track_info = "";
	    		
	    		if (this.playlist != null)
	    		{
	    			AudioItem audioItem = this.playlist.getItem(track_index);
	    			if (audioItem != null)
	    			{
	    				track_info = this.describeNowPlaying(audioItem);
	    				
	    				if (track_info.length() == 0)
	    	    			track_info = this.getString(R.string.listening_to, ThemeColors.getColorName(this, this.themeIndex));
	    	    		
	    	            intent = new Intent(Intent.ACTION_SEND);
	    	            intent.setType("text/plain");
	    	            intent.putExtra(Intent.EXTRA_TEXT, track_info);
	    			}
	    			else
	    			{
	                	toast_message_id = R.string.error_could_not_get_selected_item;
	    			}
	    		}
	    		else
	    		{
	            	toast_message_id = R.string.error_no_playlist;
	    		}
	    		
	    		if (toast_message_id != 0)
	    			Toast.makeText(this, toast_message_id, Toast.LENGTH_LONG).show();
	    		
	    		if (intent != null)
	    		{
	    			this.startActivity(intent);
	    			return true;
	    		}
    		}
        	
    		break;
    	}
    	// Downloads a non-live track and then plays it. The play request is wrapped in a
    	// PendingIntent carrying the track index, playlist id, manager prefix, title and a second
    	// PendingIntent that loads the playlist from its JSON file, so the service receives both
    	// the playlist's identity and a way to load it.
    	case ContextMenuGroups.DOWNLOAD_AND_PLAY:
    	{
    		PendingIntent pendingIntent = null;     		
    		
        	if (this.playlist != null)
        	{
        		AudioItem audioItem = this.playlist.getItem(track_index);
    			
    			if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
    			{
					// Each PendingIntent gets its own code from RequestCodes.next, because
					// PendingIntents matched as equal apart from their extras would resolve to the
					// earlier one with its old extras.
					int request_id = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					
			        Intent intent = new Intent("com.pridetia.britishradio.audio.action.PLAY", null, this, AudioService.class);
			        intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", track_index);
			        intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);    				        
					
					if (playlist != null)
    			        	intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_ID", playlist.id);
				    intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_MANAGER_PREFIX", Radio93380_PlaylistManager.getActionPrefix());
				    
				    if (title != null && !title.isEmpty())
				    	intent.putExtra("com.pridetia.britishradio.extra.TITLE", title);
				    
				    Intent getPlaylistIntent = Radio93380_PlaylistManager.createLoadIntent(this, "Radio93380_playlist.json");
				    PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), getPlaylistIntent, 0);
				    intent.putExtra("com.pridetia.britishradio.extra.PLAYLIST_LOAD_INTENT", loadIntent);

				    pendingIntent = PendingIntent.getService(this, request_id, intent, 0);
				    if (pendingIntent != null)
				    {
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true and the play PendingIntent starts
						// AudioCacheService to do the same.
						if (this.cacheService != null)
						{
							this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(downloadIntent);
						}
						
						getEventName();
						this.getActivityTitleForAnalytics();
				    }
				    else
				    {
				    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				    }
	    		}
        	}
        	break;
    	}
    	// A plain download uses the same eligibility checks as download-and-play, but sends
    	// AUTOPLAY false and no play request.
    	case ContextMenuGroups.DOWNLOAD:
    	{
    		if (this.playlist != null)
        	{
        		AudioItem audioItem = this.playlist.getItem(track_index);
    			if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
    			{
					if (this.cacheService != null)
					{
						this.cacheService.downloadFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pridetia.britishradio.extra.AUTOPLAY", false);
						this.startService(intent);
					}
    			}
        	}
        	break;
    	}
    	// Cancelling needs the bound cache service; without it this action does nothing.
    	case ContextMenuGroups.CANCEL_DOWNLOAD:
    	{
    		if ((this.playlist != null) && (this.cacheService != null))
    		{
    			AudioItem audioItem = this.playlist.getItem(track_index);
    			if (audioItem != null)
    				this.cacheService.cancelDownload(audioItem.uri);
    		}
    		break;
    	}
    	// The item is stored in pendingItem before the spinner is shown because onPrepareDialog
    	// reads it from there to start the fetch.
    	case ContextMenuGroups.TRACK_INFO:
    	{
    		if (this.playlist != null)
        	{
        		AudioItem audioItem = this.playlist.getItem(track_index);
    			if (audioItem != null)
    			{
    				audioItem.type.isLiveStream();
				    this.pendingItem = audioItem;	        		
    				this.showDialog(DIALOG_GETTING_TRACK_INFO);	
	    		}
        	}
    		
        	break;
    	}
    	case ContextMenuGroups.PLAY:
    	case ContextMenuGroups.RESUME:
    	{
    		this.playTrack(track_index);
    		getEventName();
    		this.getActivityTitleForAnalytics();
    		break;
    	}
    	// Pause, stop and reset act only on the row that is the current track of the playlist the
    	// service is playing; on any other row pause and stop do nothing.
    	case ContextMenuGroups.PAUSE:
    	{    		
	        if (this.audioService != null && this.playlist != null)
	        {
	        	if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track_index))
	        	{
        			this.audioService.playerType = 3;
        			this.audioService.setAutoPlay(false);
        			Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        			this.startService(intent);		
	        	}
	        }
    		break;
    	}
    	case ContextMenuGroups.STOP:
    	{    		
	        if (this.audioService != null && this.playlist != null)
	        {
	        	if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track_index))
	        	{
        			this.audioService.playerType = 3;
        			this.audioService.setAutoPlay(false);
        			Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        			this.startService(intent);		
	        	}
	        }
    		break;
    	}
    	// Resetting the current track stops playback and zeroes its stored progress; for another
    	// row only the progress in the cache service is zeroed, which needs that service bound.
    	// The rows are then redrawn so the shown progress follows.
    	case ContextMenuGroups.RESET_POSITION:
    	{    		
    		boolean handled = false;
    		
	        if (this.audioService != null && this.playlist != null)
	        {
        		if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track_index))
        		{	
        			this.audioService.playerType = 3;
        			this.audioService.setAutoPlay(false);
        			this.audioService.stopPlayback();
        			if (this.cacheService != null)
        				this.cacheService.setItemProgress(this.playlist.getUrl(track_index), 0);	        			
        			handled = true;
        		}
        		else if (this.cacheService != null)
        		{
        			this.cacheService.setItemProgress(this.playlist.getUrl(track_index), 0);
        			handled = true;
        		}
        		
	        	if (handled)
	        	{
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null)
					{
	        			adapter.notifyDataSetChanged();
	        			return true;
					}
	        	}
	        }
    		
    		break;
    	}
    	case ContextMenuGroups.REMOVE_FROM_CACHE:
    	{
        	if (this.playlist != null)
        	{
        		AudioItem audioItem = this.playlist.getItem(track_index);
    			if (audioItem != null)
    			{
    				if (this.cacheService != null)
    				{
    					this.cacheService.deleteCachedFile(audioItem.uri);
    				}
    				else
    				{
    					Intent intent = new Intent("com.pridetia.britishradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.pridetia.britishradio.extra.FROM_URI", audioItem.uri);
    					this.startService(intent);
    				}
    			}
        	}
        	break;
    	}
    	default:
    		return super.onContextItemSelected(item);
    	}

    	return true;
	}
	
	/**
	 * Stores the list position each time the screen leaves the foreground, so bindPlaylistView can
	 * scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		this.savePlaybackPosition();
		this.configChanging = false;
	}
	
	@Override
    protected void onResume()
    {
    	super.onResume();
    }
	 
	/**
	 * Binds the cache service on every start, as onStop unbinds it each time. The player is bound
	 * only when it is neither bound nor already requested, so repeated starts do not stack
	 * bindings. Receivers are created and registered only when missing, and the controls are
	 * refreshed from any service that is already connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;
		    Intent intent = new Intent("com.pridetia.britishradio.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (this.audioReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.pridetia.britishradio.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.pridetia.britishradio.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.pridetia.britishradio.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
    		this.audioReceiver = new AudioServiceReceiver();
    		if (this.audioReceiver != null)
    			this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
		}
		
		if (this.ringtoneReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.pridetia.britishradio.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
    		this.ringtoneReceiver = new SetRingtoneReceiver();
    		if (this.ringtoneReceiver != null)
    			this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
		}
		
		if (this.playlistReceiver == null)
		{
	        IntentFilter intentFilter = new IntentFilter("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
    		this.playlistReceiver = new PlaylistManagerReceiver();
    		if (this.playlistReceiver != null)
    			this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
		}
		
		this.updatePlaybackUi();
	}
	 
	@Override
	protected void onStop()
	{
		super.onStop();
		unbindService(cacheConnection);
		cacheBound = false;

		// The local list is handed to the manager for saving only when the playlist is expandable
		// and no save or expansion is already in progress there.
		if (this.playlistExpandable &&
				!Radio93380_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}
		
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// bindRequested is cleared together with serviceBound so the next onStart binds the player
		// again.
		if (this.serviceBound)
		{
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// The progress updates and the paused blink stop with the screen; onStart's refresh and
		// the next service connection start them again.
		if (this.currentTimeView != null)
		{
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		if (this.titleBlinker != null)
		{
			this.titleBlinker.stop();
		}

		// Clearing the cached views makes setTrackTitle and resetProgress look them up afresh; a
		// null trackTitleView is also what lets updatePlaybackUi rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;
		
		// The spinner is collapsed and refreshSpinning cleared, so a spinner request does not
		// carry over into the next start.
		this.hideRefreshProgress();
	}
	
	/**
	 * Cancels a running info fetch, so its listener does not open a dialog on a destroyed
	 * activity, and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		  if (this.trackInfoTask != null)
		  {
			  this.trackInfoTask.cancel(true);
			  this.trackInfoTask = null;
		  }
		  
		  this.pendingItem = null;  
		  this.audioService = null;
		  
		  super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleColor)
	{
		// A background color of -1 means no swatch: the controls bar keeps its color, and
		// applyThemeColors falls back to the toolbar theme when the title color is -1 as well.
		if (swatchBackgroundColor != -1)
		{
	        this.toolbarColor = swatchBackgroundColor;

	        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	    	if (layout != null)
	        {
	    		layout.setBackgroundColor(this.toolbarColor);
	        }
		}
		
		applyThemeColors(swatchTitleColor);		
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Sets up the screen, restores the track-info and refresh state, then obtains the playlist. If
	 * the playlist manager is idle, an expandable playlist is loaded from its saved JSON and
	 * arrives later through PlaylistManagerReceiver, while a plain one is built from the resource
	 * arrays and bound at once; if the manager is busy, this instance waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setToolbarTitle(R.string.Radio93380_activity_title);
		
		// included layout is not instantiated until accessed
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls row is a ViewStub replaced by radio_controls; when inflation returns
		// nothing the stub is hidden.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(0xFFFFFFFF);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// get button controls
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		if (this.stopButton == null)
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);
		
		// setHasFixedSize tells the list its own size does not change with its contents; the
		// layout manager is kept in a field because savePlaybackPosition and bindPlaylistView read
		// and restore the first visible row through it.
		this.playlistView = (RecyclerView)findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(layoutManager);
		
		if (this.themeIndex == -1)
			this.themeIndex = ThemeColors.getAccentColor(this);
		
		boolean restoringTrackInfo = false;
		
		// A restored instance brings back the info dialog state; a parcelled pendingItem counts as
		// restoring too, which makes the playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			// Restore track info dialog and task
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem  = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");			
			if (this.pendingItem != null)
				restoringTrackInfo = true;
		    this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);
			
			// Restore Activity state
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The auto-play index is taken only on a fresh start, so recreating the activity, as
			// after a rotation, does not start the track again.
			this.autoPlayTrackIndex = savedInstanceState == null ?
					intent.getIntExtra("AutoPlayTrack", -1) : -1;
		    fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// A recreated activity, or one opened from the notification, leaves the current playback
		// alone instead of playing the first track.
		this.playFirstOnConnect = (savedInstanceState == null) && !fromNotification;
		
		if (!Radio93380_PlaylistManager.isLoadingOrExpanding(this))
		{
			Playlist.PlaylistExpander expander;
			
			// Recomputed from the track types and files, replacing any restored value.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93380_track_types, R.array.Radio93380_track_files);
			
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				
				// The max age is one day normally and 0 while a track-info dialog is showing or
				// being restored.
				this.startPlaylistLoad((!this.showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0);
			}
			else
			{
				// A non-expandable playlist is built here directly: the expander takes files,
				// titles, descriptions and types from resource arrays, uses the stored shuffle
				// mode and repeat OFF, and records this class as owner.
				expander = new Playlist.PlaylistExpander(this);
				
				expander.path = "Radio93380/" + "radio_playlist_461289_504518_93380";
				
				expander = expander.withResources(
					this, 
					R.array.Radio93380_track_files, 
					R.array.Radio93380_track_titles, 
					R.array.Radio93380_track_descriptions, 
					R.array.Radio93380_track_types);
					
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
			
				this.bindPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the expandable flag is set only on a fresh start, and a
			// recreated instance keeps its restored flags. A running expansion shows the spinner,
			// or records the request until the menu exists.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio93380_track_types, R.array.Radio93380_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			if (Radio93380_PlaylistManager.isExpanding(this))
				this.updateRefreshItem();
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		
		// Passing -1 makes applyThemeColors take its colors from the toolbar theme.
		this.applyThemeColors(-1);
	}
	
    /**
     * Sets the shuffle mode on the activity's playlist and separately on the service's playlist,
     * which can be a different object, then stores its name under PLAYLIST_MODE, where
     * getShuffleMode looks first. A null or empty message means no toast, which is how the menu
     * entries call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistShuffleMode, String message) 
    {
		if (this.playlist != null)
			this.playlist.shuffleMode = playlistShuffleMode;
		
		Playlist audioServicePlaylist = null;
		if (this.audioService != null)
			audioServicePlaylist = this.audioService.getPlaylist();
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = playlistShuffleMode;
		
		// save it for later
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistShuffleMode.name()); 
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
			this.showToast(message);	
	}	
    
    /**
     * Passes the repeat mode to the service and to the activity's playlist, then stores its name
     * under REPEAT_MODE; the toast follows the same rule as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistRepeatMode, String message) 
    {
		if (this.audioService != null)
			this.audioService.setRepeatMode(playlistRepeatMode);
		
		if (this.playlist != null)
			this.playlist.repeatMode = playlistRepeatMode;		

		// save it for later
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", playlistRepeatMode.name()); 
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
			this.showToast(message);	
	}	
    
	/**
	 * Finishes a storage-permission request for a sound action. The request code picks the
	 * RingtoneManager type, and the sound is set on pendingTrackIndex only when the first result
	 * is a grant; an empty result array, as after an interrupted request, does nothing. The
	 * pending state is cleared for every code, including those passed to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		int type = 0;
		
        switch (requestCode) 
        {
        case REQUEST_SET_RINGTONE:
        {
			type |= RingtoneManager.TYPE_RINGTONE;
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(this.pendingTrackIndex, type);
			}
        	break;
        }
            
        case REQUEST_SET_NOTIFICATION_SOUND:
        {
			type |= RingtoneManager.TYPE_NOTIFICATION;
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(this.pendingTrackIndex, type);
			}
        	break;
        }
            
        case REQUEST_SET_ALARM_SOUND:
        {
			type |= RingtoneManager.TYPE_ALARM;
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				this.setAsSound(this.pendingTrackIndex, type);
			}
        	break;
        }
            
        default: 
        {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        }
        
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

	/**
	 * When the write-settings screen returns, the result code is not consulted; canWriteSettings
	 * is asked again. With access and a pending action the storage step follows, without access
	 * the pending action is forgotten.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings()) 
			{
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
				{
					this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
		        this.pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Saves the info dialog's state. The scroll offset is read from the live dialog view only
	 * while it is showing, and the pendingItem is parcelled so onCreate can put it back for a
	 * fetch that was under way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
    /**
     * Reacts to the audio service's broadcasts, but only while the service is playing this
     * activity's playlist; broadcasts during playback of another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistActive())
	        	return;
			
			if ("com.pridetia.britishradio.broadcast.STATE_CHANGED".equals(action))
			{
	            String message = intent.getStringExtra("com.pridetia.britishradio.extra.STATE");
	            intent.getIntExtra("com.pridetia.britishradio.extra.PLAYER_TYPE", 0);
	            
	            // The STATE extra must name a PlaybackState constant, since valueOf throws for any
	            // other name and for null. Preparing and Playing show pause, Stopped and Paused
	            // show play, and only Paused starts the blinking time.
	            switch (AudioService.PlaybackState.valueOf(message)) 
	            {
	            case Preparing:
	            {
	            	if (Radio93380.this.audioService != null)
	            		setTrackTitle(Radio93380.this.audioService.getNowPlayingText());
	            	
	            	updateControlButtons(true);
	            	stopTitleBlink();
					
					if (Radio93380.this.seekBar != null)
						Radio93380.this.seekBar.setProgress(0);
					
					setTimeText("0:00");
	            	break;
	            }
	            case Stopped:
	            {
	            	resetProgress();
	            	
	            	updateControlButtons(false);
	            	stopTitleBlink();
					
					// On stop the title is blanked unless it already shows the no_track
					// placeholder, which is kept.
					if (Radio93380.this.statusText != null)
					{
						if (!Radio93380.this.statusText.equals(Radio93380.this.getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					
	            	break;
	            }
	            case Playing:
	            {
	            	updatePlaybackUi();
	            	updateControlButtons(true);
	            	stopTitleBlink();
	            	break;
	            }
	            case Paused:
	            {
	            	updateControlButtons(false);
	            	startTitleBlink();
	            	break;
	            }
	            default:
	            	break;
	            }	
	            
				// Every state change redraws the rows so they reflect the service's new state.
				RecyclerView.Adapter adapter = Radio93380.this.playlistView.getAdapter();
				if (adapter != null)
        			adapter.notifyDataSetChanged();
			}
			else if ("com.pridetia.britishradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position updates the seek bar when one is cached, and the time text in both
				// cases.
				if (Radio93380.this.seekBar != null)
				{
			        int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
			        Radio93380.this.seekBar.setProgress(seekPosition);
			        
			        String progress_string = TimeFormatter.format(seekPosition);
			        setTimeText(progress_string);
				}
				else
				{
			        int seekPosition = intent.getIntExtra("com.pridetia.britishradio.extra.SEEK_POSITION", 0);
					String progress_string = TimeFormatter.format(seekPosition);
					setTimeText(progress_string);
				}
			}          
			else if ("com.pridetia.britishradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
				// Missing or empty text shows no_track; while the service is stopped, any other
				// text blanks the title unless the title currently shows no_track.
				String metadata_string = intent.getStringExtra("com.pridetia.britishradio.extra.NOW_PLAYING_TEXT");
				if ((metadata_string == null) || (metadata_string.length() == 0))
					metadata_string = Radio93380.this.getString(R.string.no_track);
				else
				{				
					if ((Radio93380.this.audioService != null)
							&& (Radio93380.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
		            	if (Radio93380.this.statusText != null)
						{
							if (!Radio93380.this.statusText.equals(Radio93380.this.getString(R.string.no_track)))
							{
								metadata_string = "";
							}
						}
					}
				}
				
				setTrackTitle(metadata_string);
	        }          
			else if ("com.pridetia.britishradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }          
			else if ("com.pridetia.britishradio.broadcast.ERROR".equals(action))
            {
				String error_string = intent.getStringExtra("com.pridetia.britishradio.extra.ERROR_MESSAGE");
				if (error_string != null)
				{
					setTrackTitle(error_string);
				}
            }          
		}
    	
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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's own, gets repeat OFF and the stored shuffle mode, takes over the service's
     * current track and is bound to the list. A saved playlist that could not be loaded triggers a
     * fresh expansion, and the spinner stops after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
    	@Override
  		public void onReceive(Context context, Intent intent)
  		{
			String action = intent.getAction();
	        
	        if ("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
	        	// useExternal is decided before this.playlist is replaced: true when the service
	        	// has no playlist or is playing the old local one, in which case the new list is
	        	// handed to the service too; false without a service.
	        	boolean useExternal;
	        	if (Radio93380.this.audioService != null)
	        	{
	        		if (Radio93380.this.audioService.getPlaylist() == null)
	        			useExternal = true;
	        		else
	        		{
	        			Playlist servicePlaylist = Radio93380.this.audioService.getPlaylist();
	        			useExternal = servicePlaylist.isSameAs(Radio93380.this.playlist);
	        		}
	        	}
	        	else
	        		useExternal = false;

	            Playlist.RepeatMode externalRepeatMode = Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode externalShuffleMode = Radio93380.this.getShuffleMode(); 
	            
	            Playlist loadedPlaylist = Radio93380_PlaylistManager.getCurrentPlaylist();
	            if (loadedPlaylist != null)
	            {
	            	Radio93380.this.playlist = loadedPlaylist;
	                Radio93380.this.playlist.repeatMode = externalRepeatMode;
	                Radio93380.this.playlist.shuffleMode = externalShuffleMode;

	                // syncServicePlaylist runs before bindPlaylistView so the new list already
	                // carries the service's current index and state when the rows are drawn.
	                Radio93380.this.syncServicePlaylist(Radio93380.this.playlist);
					
					Radio93380.this.bindPlaylistView();
					// The loaded list is saved back at once; after an expansion no save is sent
					// here because refreshPlaylist already set SAVE_AFTER_EXPANDING.
					Radio93380.this.savePlaylist();
			
		            if (useExternal && (Radio93380.this.audioService != null))
		            {
		                Radio93380.this.audioService.setPlaylist(Radio93380.this.playlist);
		                Radio93380.this.audioService.playerType = 3;
		            }

	            	Radio93380.this.updatePlaybackUi();

	            	if (Radio93380.this.audioService != null)
	                {
	                    if (Radio93380.this.isPlaylistActive())
	                    {
	                        if (Radio93380.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	                        {
	                        	Radio93380.this.startTitleBlink();
	                        }
	                    }
	                }
	            }
			}
	        else if ("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	            // The saved playlist could not be used, so the track arrays are expanded afresh.
	            Radio93380.this.refreshPlaylist();
	        }
	        else if ("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
	        	boolean useExternal;
	        	if (Radio93380.this.audioService != null)
	        	{
	        		if (Radio93380.this.audioService.getPlaylist() == null)
	        			useExternal = true;
	        		else
	        		{
	        			Playlist servicePlaylist = Radio93380.this.audioService.getPlaylist();
	        			useExternal = servicePlaylist.isSameAs(Radio93380.this.playlist);
	        		}
	        	}
	        	else
	        		useExternal = false;

	            Playlist.RepeatMode externalRepeatMode = Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode externalShuffleMode = Radio93380.this.getShuffleMode(); 
	            
	            Playlist expandedPlaylist = Radio93380_PlaylistManager.getCurrentPlaylist();
	            if (expandedPlaylist != null)
	            {
	            	Radio93380.this.playlist = expandedPlaylist;
	                Radio93380.this.playlist.repeatMode = externalRepeatMode;
	                Radio93380.this.playlist.shuffleMode = externalShuffleMode;

	                Radio93380.this.syncServicePlaylist(Radio93380.this.playlist);
					
					Radio93380.this.bindPlaylistView();
			
		            if (useExternal && (Radio93380.this.audioService != null))
		            {
		                Radio93380.this.audioService.setPlaylist(Radio93380.this.playlist);
		                Radio93380.this.audioService.playerType = 3;
		            }
				}

				// The spinner stops even when the manager has no playlist to give.
				Radio93380.this.hideRefreshProgress();
			}
	        else if ("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
	        }
	        else if ("com.pridetia.britishradio.Radio93380.PlaylistManager.broadcast.ERROR".equals(action))
			{
	           	String error_status_string = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS");
	           	if (error_status_string != null)
	           	{
	           		// valueOf throws on a STATUS name that PlaylistStatus lacks; of the error
	           		// kinds, only an expansion error changes the UI, by stopping the spinner.
	           		PlaylistStatus error_status = PlaylistStatus.valueOf(error_status_string);
	           		switch (error_status)
	           		{
	           		case ERROR_SAVING:
	           			break;
	           			
	           		case ERROR_LOADING:
	           			break;
	           			
	           		case ERROR_EXPANDING:
		           		Radio93380.this.hideRefreshProgress();
	           			break;
	           			
	           		default:
	           			break;
	           		}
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

    /**
     * Takes the bound AudioService and reconciles playlists. A service with no or an empty
     * playlist gets the activity's list with auto-play off; a service on the same list has its
     * instance adopted, so the activity sees the service's current index and state and the adapter
     * is pointed at it; a service on another list is left alone. A pending auto-play or
     * first-track play is tried afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() 
    {
    	@Override
        public final void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The binder exposes the service through serviceRef; a binder of any other type fails
            // the cast.
            Radio93380.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio93380.this.serviceBound = true;
            
			Radio93380.this.updatePlaybackUi();
						
	        // Reconnecting to a service already paused on this list restarts the blinking time.
	        if ((Radio93380.this.audioService != null) && Radio93380.this.isPlaylistActive())
	        {
	            if (Radio93380.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	            {
	            	Radio93380.this.startTitleBlink();
	            }
	        }
	        
			if (Radio93380.this.playlist != null)
			{
				if (Radio93380.this.audioService != null)
				{
					Playlist servicePlaylist = Radio93380.this.audioService.getPlaylist();
					
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
	            	{
						Radio93380.this.audioService.setPlaylist(Radio93380.this.playlist);
						Radio93380.this.audioService.playerType = 3;
		    			Radio93380.this.audioService.setAutoPlay(false);
	            	}
					else
					{
						if (Radio93380.this.playlist.isSameAs(servicePlaylist))
						{
							Radio93380.this.playlist = servicePlaylist;
							Radio93380.this.audioService.playerType = 3;
			    			Radio93380.this.audioService.setAutoPlay(false);
			    			
							AudioListAdapter adapter = (AudioListAdapter)Radio93380.this.playlistView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}

	    			// An explicit track from the launching intent wins over playing the first
	    			// track; both flags are cleared so a later reconnect does not start playback
	    			// again. As in the list refresh, only a stopped service, or one paused on
	    			// another playlist, is started.
	    			boolean idle = Radio93380.this.audioService.isStopped() ||
	    					(Radio93380.this.audioService.isPaused() && !Radio93380.this.playlist.isSameAs(Radio93380.this.audioService.getPlaylist()));
	    			if (Radio93380.this.autoPlayTrackIndex >= 0)
					{
	    				if (idle)
	    					Radio93380.this.playTrack(Radio93380.this.autoPlayTrackIndex);
	    				
	    				Radio93380.this.autoPlayTrackIndex = -1;
						Radio93380.this.playFirstOnConnect = false;
	    			}
	    			else if (Radio93380.this.playFirstOnConnect)
	    			{
	    				if (idle)
	    					Radio93380.this.playTrack(0);
		        		Radio93380.this.playFirstOnConnect = false;
	    			}
				}
			}
        }

    	@Override
        public final void onServiceDisconnected(ComponentName className) 
        {
            Radio93380.this.serviceBound = false;
        }
    };

    /**
     * The cache service is bound from onStart to onStop; on connect it selects "audio_cache.dat"
     * and then merges "Radio93380_cache.dat", and callers that find cacheService null fall back to
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio93380_cache.dat");
        }

    	@Override
        public final void onServiceDisconnected(ComponentName className) 
        {
            cacheBound = false;
            cacheSession = null;
        }
    };
    
	/**
	 * True only when the service holds a playlist that isSameAs this activity's; the audio
	 * receiver, prev and next, and the button state all depend on it.
	 */
	private boolean isPlaylistActive() 
	{
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	/**
	 * Blinks the elapsed-time text while paused by flipping its visibility on each BlinkTimer
	 * tick; stopTitleBlink stops it and makes the text visible again, since a tick may have left
	 * it hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() 
		{
			if (Radio93380.this.currentTimeView == null)
				return;
			
			Radio93380.this.currentTimeView.setVisibility(Radio93380.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);	                
			Radio93380.this.blinkVisible = !Radio93380.this.blinkVisible;
		}
	});
	
	/**
	 * Updates the seek bar and time text from the service and reposts itself 1000 ms later while
	 * the service is playing, so the loop ends by itself once playback stops. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (Radio93380.this.audioService != null) 
			{
				if (Radio93380.this.seekBar != null)
				{
					int position = Radio93380.this.audioService.getPosition();
					
					if (position != -1)
					{
						Radio93380.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						Radio93380.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if (Radio93380.this.audioService.isPlaying()) 
						Radio93380.this.seekBar.postDelayed(this, 1000);				
				}
				else
				{
					int position = Radio93380.this.audioService.getPosition();
					
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
						setTimeText("0:00");
					
					if (Radio93380.this.audioService.isPlaying()) 
						Radio93380.this.currentTimeView.postDelayed(this, 1000);				
				}
			}
		}
	};

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog, and OK and cancel both clear showingTrackInfo so it is not restored.
	 * Cancelling the spinner while a fetch runs cancels it and removes the dialog, so the next
	 * showDialog builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    switch (id)
	    {
	    case DIALOG_TRACK_INFO:
	    {
		    this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	return new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.ic_note_dark)
	    		.setView(this.trackInfoView)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	    			{
						@Override public void onClick(DialogInterface dialog, int which) 
						{
							Radio93380.this.showingTrackInfo = false;
						}
	    			})
				.setOnCancelListener(new DialogInterface.OnCancelListener() 
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							Radio93380.this.showingTrackInfo = false;
						}
					})
	    		.create();
	    }
	    case DIALOG_GETTING_TRACK_INFO:
	    {
		    ProgressDialog progress_dialog = new ProgressDialog(this);
		    progress_dialog.setMessage(this.getString(R.string.getting_track_info));
		    progress_dialog.setIndeterminate(true);
		    progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
				@Override public void onCancel(DialogInterface dialog)
				{
					if (Radio93380.this.trackInfoTask != null)
					{
						Radio93380.this.trackInfoTask.cancel(true);
						Radio93380.this.trackInfoTask = null;
						Radio93380.this.pendingItem = null;
						Radio93380.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
		    });    
		    
		    return progress_dialog;
	    }
		default:
	    	return super.onCreateDialog(id);
	    }
	  }
    
  /**
   * Fills a managed dialog each time it is shown: for the spinner it starts the fetch for
   * pendingItem, for the info dialog it writes the stored fields into the view.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) 
  {
	  super.onPrepareDialog(id, dialog);
	  
	  switch (id)
	  {
	  case DIALOG_GETTING_TRACK_INFO:
	  {
		  final AudioItem audioItem = this.pendingItem;
		  if (audioItem != null)
		  {
			  // A live stream asks for stream metadata unless its URI equals lastFailedUrl, in
			  // which case the info opens straight away with empty metadata. A badHtml value from
			  // the listener is stored as lastFailedUrl before the dialog opens.
			  if (audioItem.type.isLiveStream())
			  {
	              if (this.isNewFailure(audioItem.uri))
	              {
					  this.pendingItem = audioItem;	        		
	                  StreamMetadataTask stream_metadata_task = new StreamMetadataTask(new StreamMetadataTask.Listener()
	                  {
	  						@Override
	  						public void onMetadataLoaded(ShoutcastInfo shoutcast_info, String badHtml)
	  						{
	  							if (badHtml != null)
	  							{
	  								Radio93380.this.lastFailedUrl = badHtml;
	  							}
	  							Radio93380.this.showTrackInfo(audioItem, shoutcast_info);
	  						}    		
	                  });
	                  this.trackInfoTask = stream_metadata_task;
	                  stream_metadata_task.execute(audioItem.uri);
	              }
	              else
	              {
	                  this.showTrackInfo(audioItem, ShoutcastInfo.empty());
	              }
			  }
			  else
			  {
				  this.pendingItem = audioItem;	        		
				  TrackInfoTask.Listener trackInfoTaskListener = new TrackInfoTask.Listener() 
				    {
						@Override
						public void onTrackInfoLoaded(AudioItem details)
						{
							// A file shows its tags, with the item's description, and its title
							// when the tags hold none.
							if (details != null)
							{
								if ((details.title == null) || (details.title.length() == 0))
									details.title = audioItem.title;
								details.description = audioItem.description;
							}
							Radio93380.this.showTrackInfo((details != null) ? details : audioItem, ShoutcastInfo.empty());
						}
				    };
		        	
		        // An asset track is read through a file descriptor at the playlist folder plus its
		        // URI, so folder "a" and URI "b.mp3" give "a/b.mp3"; other tracks are fetched by
		        // URI with StreamInfoTask. Both report to the same listener.
		        if (audioItem.isAsset())
		        {
		            AssetInfoTask asset_info_task = new AssetInfoTask(trackInfoTaskListener);	        	
		            this.trackInfoTask = asset_info_task;
		            try
		            {
		                String audio_path = audioItem.uri;
		                String audio_folder_path = (this.playlist != null) ? this.playlist.folder : null;
		                
		                if ((audio_folder_path != null) && !"".equals(audio_folder_path))
		                {
		                	audio_path = audio_folder_path + "/" + audio_path;
		                }
		                
		                asset_info_task.execute(this.getAssets().openFd(audio_path));
		            }
		            catch (IOException e)
		            {
		            	// When the asset cannot be opened, the task is dropped and the dialog
		            	// opens with null metadata, in a step posted to run after this prepare
		            	// call returns.
		            	e.printStackTrace();
		            	
		  		        this.trackInfoTask = null;
		  		        this.pendingItem = null;
		  		        
		    			if (this.handler != null) 
		    			{
		    				this.handler.post(new Runnable() 
		    				{
		    					@Override public void run() 
		    					{
		    						Radio93380.this.showTrackInfo(audioItem, null);
		    					}
		    				});    				
		    			}
		            }
		        }
		        else
		        {
		            StreamInfoTask track_info_task = new StreamInfoTask(trackInfoTaskListener);	        	

		            this.trackInfoTask = track_info_task;
		            track_info_task.execute(audioItem.uri);
		        }	        	

			  }
          }
		  else
		  {
			  // With no pending item the spinner is removed in a step posted to run after prepare
			  // returns.
			  if (this.handler != null) 
				{
					this.handler.post(new Runnable() 
					{
						@Override public void run() 
						{						  
							Radio93380.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
		  }
	  
		  break;		  
	  }
	  case DIALOG_TRACK_INFO:
	  {
		  // Nothing is written unless showingTrackInfo is set and the view exists. The title falls
		  // back to track_has_no_title; artist, album, year, stream info and description each show
		  // heading, line and text only for a non-empty value and hide all three otherwise.
		  if (this.showingTrackInfo && (this.trackInfoView != null))
		  {
			  TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			  if (textView != null)
				  textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			  
			  View heading = this.trackInfoView.findViewById(R.id.artist_heading);
			  View line = this.trackInfoView.findViewById(R.id.artist_line);
			  textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			  if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
			  {
				  if (heading != null)
					  heading.setVisibility(View.VISIBLE);
				  if (line != null)
					  line.setVisibility(View.VISIBLE);
				  if (textView != null)
				  {
					  textView.setText(this.trackInfoArtist);					  
					  textView.setVisibility(View.VISIBLE);
				  }
			  }
			  else
			  {
				  if (heading != null)
					  heading.setVisibility(View.GONE);
				  if (line != null)
					  line.setVisibility(View.GONE);
				  if (textView != null)
					  textView.setVisibility(View.GONE);
			  }
			  
			  heading = this.trackInfoView.findViewById(R.id.album_heading);
			  line = this.trackInfoView.findViewById(R.id.album_line);
			  textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			  if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
			  {
				  if (heading != null)
					  heading.setVisibility(View.VISIBLE);
				  if (line != null)
					  line.setVisibility(View.VISIBLE);
				  if (textView != null)
				  {
					  textView.setText(this.trackInfoAlbum);					  
					  textView.setVisibility(View.VISIBLE);
				  }
			  }
			  else
			  {
				  if (heading != null)
					  heading.setVisibility(View.GONE);
				  if (line != null)
					  line.setVisibility(View.GONE);
				  if (textView != null)
					  textView.setVisibility(View.GONE);
			  }
			  
			  heading = this.trackInfoView.findViewById(R.id.year_heading);
			  line = this.trackInfoView.findViewById(R.id.year_line);
			  textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			  if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
			  {
				  if (heading != null)
					  heading.setVisibility(View.VISIBLE);
				  if (line != null)
					  line.setVisibility(View.VISIBLE);
				  if (textView != null)
				  {
					  textView.setText(this.trackInfoYear);					  
					  textView.setVisibility(View.VISIBLE);
				  }
			  }
			  else
			  {
				  if (heading != null)
					  heading.setVisibility(View.GONE);
				  if (line != null)
					  line.setVisibility(View.GONE);
				  if (textView != null)
					  textView.setVisibility(View.GONE);
			  }
			  
			  heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			  line = this.trackInfoView.findViewById(R.id.shoutcast_line);
			  textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			  if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
			  {
				  if (heading != null)
					  heading.setVisibility(View.VISIBLE);
				  if (line != null)
					  line.setVisibility(View.VISIBLE);
				  if (textView != null)
				  {
					  textView.setText(this.trackInfoShoutcast);					  
					  textView.setVisibility(View.VISIBLE);
				  }
			  }
			  else
			  {
				  if (heading != null)
					  heading.setVisibility(View.GONE);
				  if (line != null)
					  line.setVisibility(View.GONE);
				  if (textView != null)
					  textView.setVisibility(View.GONE);
			  }
			  
			  heading = this.trackInfoView.findViewById(R.id.description_heading);
			  line = this.trackInfoView.findViewById(R.id.description_line);
			  textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			  if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
			  {
				  if (heading != null)
					  heading.setVisibility(View.VISIBLE);
				  if (line != null)
					  line.setVisibility(View.VISIBLE);
				  if (textView != null)
				  {
					  
					  textView.setText(this.trackInfoDescription);					  
					  textView.setVisibility(View.VISIBLE);
					  // The saved scroll offset is applied in a posted step so the description
					  // text is laid out before scrolling.
					  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					  if (scrollView != null)
					  {
						  scrollView.post(new Runnable() 
						  {
						      @Override
						      public void run() { scrollView.scrollTo(0, Radio93380.this.trackInfoScrollY); }          	      
						  });
					  }
					  
				  }
			  }
			  else
			  {
				  if (heading != null)
					  heading.setVisibility(View.GONE);
				  if (line != null)
					  line.setVisibility(View.GONE);
				  if (textView != null)
					  textView.setVisibility(View.GONE);
			  }
		  }
		  
		  break;
	  }
	  default:
		  break;
	  }
  }
    
    /**
     * Clears the fetch state, then in a posted step removes the spinner, fills the dialog fields
     * and shows the info dialog. Metadata other than the shared empty instance adds the song title
     * under the item title plus lines for status, listeners, peak, maximum and bitrate; for title
     * "Station" and song "Tune" the title becomes "Station", two line breaks, then "Tune".
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata)
    {
        this.trackInfoTask = null;
        this.pendingItem = null;
        
		if (this.handler != null) 
		{
			this.handler.post(new Runnable() 
			{
				@SuppressWarnings("deprecation") @Override public void run() 
				{
				    Radio93380.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
				    
				    String shoutcastText;
				    
			        // The comparison is by identity with ShoutcastInfo.empty(), so only that
			        // instance and null count as no metadata.
			        if ((metadata != null) && (metadata != ShoutcastInfo.empty()))
			        {
			        	String newLine = System.getProperty("line.separator");
			        	
		        		Radio93380.this.trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title);
		        		
		        		// A non-zero status reads as online, zero as offline.
		        		shoutcastText = ((metadata.status != 0) ?
		                		Radio93380.this.getString(R.string.metadata_status_online) :				                			
		                		Radio93380.this.getString(R.string.metadata_status_offline)) + newLine;				        		
		        		
		        		shoutcastText += Radio93380.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
		                
		        		shoutcastText += Radio93380.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
		        		
		        		shoutcastText += Radio93380.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
		        		
		        		shoutcastText += Radio93380.this.getString(R.string.metadata_bitrate, metadata.bitrate);
			        }
			        else
			        {
		        		Radio93380.this.trackInfoTitle = audioItem.title;
		        		shoutcastText = "";
			        }
			        
			        Radio93380.this.trackInfoShoutcast = shoutcastText;
			        // Artist, album and year are the item's own: a file's tags, none for a stream.
			        Radio93380.this.trackInfoArtist = audioItem.artist;
        			Radio93380.this.trackInfoAlbum = audioItem.album;
        			Radio93380.this.trackInfoYear = audioItem.year;
        			Radio93380.this.trackInfoDescription = audioItem.description;
        			// The scroll offset starts at 0 for each newly fetched item; only a restored
        			// dialog reuses a saved offset.
        			Radio93380.this.trackInfoScrollY = 0;
        			Radio93380.this.showingTrackInfo = true;
        			Radio93380.this.showDialog(DIALOG_TRACK_INFO);
        			Radio93380.this.isNewFailure(audioItem.uri);
				}
			});
		}
    }    
    
    /**
     * True for a non-null string that differs from lastFailedUrl; null gives false, so a null URI
     * never starts a metadata fetch.
     */
    private boolean isNewFailure(String html)
    {
    	return ((html != null) && !html.equals(this.lastFailedUrl));
    }
    
    // Applies the current item and playback state of the service playlist to the given playlist, then hands it to the service
    private void syncServicePlaylist(Playlist activePlaylist)
    {
    	// Does nothing without a service or playlist. If the service's old list matches
    	// this.playlist, only the playback state is copied; if it is not the same list as the
    	// active one, the service is left untouched. Otherwise the current track is carried over:
    	// the old index when its item is still the service's current item, else the service's item
    	// looked up in the new list by item, then by URI.
    	if ((this.audioService != null) && (activePlaylist != null))
    	{
    		Playlist oldServicePlaylist = this.audioService.getPlaylist();
    		
    		if (oldServicePlaylist != null)
    		{
    			Playlist.prepare();
    			
    			if (!oldServicePlaylist.matches(this.playlist))
    			{
    				if (!oldServicePlaylist.isSameAs(activePlaylist))
    					return;
    				
    				int newCurrentTrack = oldServicePlaylist.getCurrentIndex();
    				
    				// Example: the old index is 2 but the service now plays an item found at index
    				// 5 of the new list, so index 5 is set; when no match is found the new list
    				// keeps its own index.
    				if ((newCurrentTrack == -1) ||
    						!AudioItem.areSame(oldServicePlaylist.getItem(newCurrentTrack), this.audioService.getCurrentItem()))
    				{
    					AudioItem audioItem = this.audioService.getCurrentItem();
    					if (audioItem != null)
    					{
    						newCurrentTrack = activePlaylist.indexOf(audioItem);
    						if (newCurrentTrack == -1)
    							newCurrentTrack = activePlaylist.indexOfUri(audioItem.uri);
    					}
    					else
    						newCurrentTrack = -1;
    				}
    				
    				if (activePlaylist.isValidIndex(newCurrentTrack))
    					activePlaylist.setCurrentIndex(newCurrentTrack);
    			}
    			
    			// The service's playback state is copied into the list, where savePlaybackPosition
    			// later stores it, and the list is handed to the service.
    			activePlaylist.playbackState = this.audioService.getPlaybackState();
    		}
    		
    		this.audioService.setPlaylist(activePlaylist);
    		this.audioService.playerType = 3;
    	}
    }
    
	/**
	 * Gets storage permission for a sound action, storing the request first because the dialog
	 * callbacks and onRequestPermissionsResult read it from fields. When permission is already
	 * granted the sound is set at once and the pending state cleared; otherwise the action waits
	 * for the rationale dialog or the system prompt.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex)
    {
		this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
		
        // Check for permission to write
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
        {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
        		int message_id = R.string.file_save_permission_request;
        		this.showPermissionDialog(this.getString(message_id),
        			new DialogInterface.OnClickListener() 
                	{
    	    			@Override
    	    			public void onClick(DialogInterface dialog, int which) 
    	    			{
    	    				switch (which)
    	    				{
    	    				case DialogInterface.BUTTON_POSITIVE:
    	    		            ActivityCompat.requestPermissions(Radio93380.this,
    	    		                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	    		                    	Radio93380.this.pendingRequestCode);
    	    		            break;
    	    				case DialogInterface.BUTTON_NEGATIVE:
    	    				default:
    	    					// Cancel or any other button forgets the pending action, so a
    	    					// later result cannot replay it.
    	    					Radio93380.this.pendingRequestCode = -1;
    	    					Radio93380.this.pendingTrackIndex = -1;
    	    					break;
    	    				}
    	    			}
                	},
                	new DialogInterface.OnCancelListener() 
                	{
                		@Override
	        			public void onCancel(DialogInterface dialog) 
						{
        					Radio93380.this.pendingRequestCode = -1;
        					Radio93380.this.pendingTrackIndex = -1;
						}
                	});
            } 
            else 
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } 
        else 
        {
            // Permission has already been granted
        	switch (requestCode)
        	{
        	case REQUEST_SET_RINGTONE:
        		this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case REQUEST_SET_NOTIFICATION_SOUND:
        		this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case REQUEST_SET_ALARM_SOUND:
        		this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	}
        	this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
	
	/**
	 * Asks the user to allow write-settings access; OK opens the system screen for this package,
	 * whose result comes back to onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or
	 * dismissal forgets the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
		this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
		
		int message_id = R.string.write_settings_permission_request;
		this.showPermissionDialog(this.getString(message_id),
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
		                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
    					break;
    				case DialogInterface.BUTTON_NEGATIVE:
    				default:
    					Radio93380.this.pendingRequestCode = -1;
    					Radio93380.this.pendingTrackIndex = -1;
    					break;
    				}
    			}
        	},
        	new DialogInterface.OnCancelListener() 
        	{
        		@Override
    			public void onCancel(DialogInterface dialog) 
				{
					Radio93380.this.pendingRequestCode = -1;			
					Radio93380.this.pendingTrackIndex = -1;
				}
        	});
    }

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
		// Shows a message with OK and Cancel wired to the same listener, which tells them apart by
		// the button id it receives.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
    }
	
	/**
	 * Below API 23 (M) there is no runtime check for writing settings, so true is returned; from M
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
            return Settings.System.canWrite(this);
        else
        	return true;
    }
	
	/**
	 * Ignores empty text; the single reused toast shows the latest message.
	 */
	private void showToast(String message) 
	{
		if ((message != null) && (message.length() > 0))
		{
    		if (this.toast == null)
    			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if (this.toast != null)
    		{
    			this.toast.setText(message);
    			this.toast.show();
    		}
		}
	}

	/**
	 * Picks the control tint and applies it to play, pause, stop, the title and the time. A
	 * foregroundColor of -1 means none given: the toolbar theme's primary color is used when that
	 * style resolves, else the earlier themeColor stays. The accent color is then derived from the
	 * theme, starting from the tint.
	 */
	private void applyThemeColors(int foregroundColor) 
	{
        if (foregroundColor == -1)
        {
	        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, styleId));
				
				this.themeColor = foregroundColor;
			}
        }
        else
        	this.themeColor = foregroundColor;
        
        this.accentColor = this.themeColor;
    	
    	int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, styleId), this.themeColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play); 
		if (imageView != null)
		{
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
    	imageView = (ImageView)findViewById(R.id.pause); 
		if (imageView != null)
		{
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title); 
		if (textView != null)
		{
			textView.setTextColor(this.themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current); 
		if (textView != null)
		{
			textView.setTextColor(this.themeColor);
		}
    	imageView = (ImageView)findViewById(R.id.stop); 
		if (imageView != null)
		{
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		
	}
	
	private boolean hasPhoneHardware()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
		// no phone.
		boolean hasPhoneHardware = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhoneHardware;
	}

	/**
	 * Marks that this instance is being replaced by a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * On returning to the screen, an expandable playlist follows the manager's stored status:
	 * after an expansion it is expanded again, after a save it is reloaded with the one-day limit,
	 * and other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Radio93380_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.refreshPlaylist();				
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				this.startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON, passing cutoffAge as the maximum age; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long cutoffAge)
	{
        Intent intent = new Intent("com.pridetia.britishradio.Radio93380.PlaylistManager.action.LOAD", null, this, Radio93380_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93380_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffAge);
        startService(intent);	
	}
	
	/**
	 * Re-expands the track arrays in the manager. The manager's current playlist is first set to
	 * one built by an expander with this path, modes and owner but no resource arrays, then the
	 * EXPAND intent names the arrays and asks for a save afterwards; the spinner runs until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93380.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio93380_PlaylistManager.class);
		
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio93380/" + "radio_playlist_461289_504518_93380";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio93380_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93380_track_files);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93380_track_titles);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93380_track_descriptions);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93380_track_types);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93380_playlist.json");
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        this.updateRefreshItem();
	}
	
	/**
	 * Connects the current playlist to the list: the adapter is created once and afterwards only
	 * given the new playlist, and the saved "listIndex" row, 0 by default, is scrolled to. With
	 * the service already bound, the pending auto-play or first-track play is tried here, as
	 * playerConnection does when the service binds later; both clear the flags, so only one of
	 * them starts playback.
	 */
	private void bindPlaylistView()
	{
		if (this.playlistView == null)
			return;
		
        if (this.playlistView.getAdapter() == null)
        {
        	this.playlistView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
    			R.layout.audio_list_row_radio93380));
        }
        else
        {
			AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
        }
        
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null)
            {
            	layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null)
        {
        	if (this.audioService != null)
        	{
	            if (this.autoPlayTrackIndex >= 0)
	            {
	                boolean haveExternal = this.playlist.isSameAs(this.audioService.getPlaylist());
					// A track starts only when the service is stopped or paused on another list; a
					// service paused on this same list is left paused.
					if (this.audioService.isStopped() || 
		            		(this.audioService.isPaused() && !haveExternal))
		            {
	    			    this.playTrack(this.autoPlayTrackIndex);
	    			}
	    			
	    	        this.autoPlayTrackIndex = -1;
	    	        this.playFirstOnConnect = false;
	            }
	            else if (this.playFirstOnConnect)
	            {
	                boolean haveExternal = this.playlist.isSameAs(this.audioService.getPlaylist());
	            	if (this.audioService.isStopped() || 
		            		(this.audioService.isPaused() && !haveExternal))
		            {
	    			    this.playTrack(0);
		            }
		    		        
		    	    this.playFirstOnConnect = false;
	            }
	        }
        }
	}
	
	/**
	 * True when the cache service is bound and a file exists at the path it maps the URI to; a
	 * null or empty URI gives false.
	 */
	private boolean hasCachedFile(String filePath)
	{
		return (this.cacheService != null) && (filePath != null) && (filePath.length() > 0) &&
				(new File(this.cacheService.getFilePath(filePath))).exists();
	}
    
	// reconciles the cache item states with the playlist and the player in the background
    final class CacheSyncTask extends AsyncTask
    {
		/**
		 * The activity whose playlist and services are read; it must be set before execute, as
		 * doInBackground reads its fields on the background thread.
		 */
		Radio93380 owner;
		
		@Override
		protected void onCancelled()
		{
			
		}

		/**
		 * Walks the playlist items until done or cancelled, aligning each cache record with the
		 * files on disk and with the player, and returns whether any record changed. With a
		 * service, records that claim to play but are not the current item become STOPPED, the
		 * current item becomes PLAYING, STREAMING or PAUSED, and queued items are downloaded when
		 * preloading is on. Without a service only the cached flag and DOWNLOADED state are
		 * checked against the files.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
	        boolean cacheChanged = false;
	        
            String audioUri;
            CacheItem cacheItem;
	
	        if ((this.owner.playlist != null) && this.owner.cacheService != null)
	        {
	            boolean storePlaylist = CacheSettings.isCacheEnabled();
	            boolean shouldPreload = CacheSettings.isAutoDownloadEnabled();
	            
	            if (this.owner.audioService != null)
	            {
	            	boolean haveExternal = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
		            
			    	// When the service plays another list, the current item is AudioItem.empty(),
			    	// which the loop compares each item against.
			    	AudioItem currentAudioItem = haveExternal ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
	
			        for (int sourceIndex = 0; (sourceIndex < count) && !this.isCancelled(); sourceIndex++) 
			        {
			        	AudioItem playlistItem = this.owner.playlist.getItem(sourceIndex);
			        	if (playlistItem != null)
			            {
			        	    audioUri = playlistItem.uri;
	
			        	    boolean isCurrentPlaylist = playlistItem.isSameAs(currentAudioItem);
			        	    
			                if (this.owner.cacheService.hasItem(audioUri)) 
			                {
			                    cacheItem = this.owner.cacheService.getItem(audioUri);
			
			                    // a pinned or downloaded item without a cached file is reset
			                    if (cacheItem.cached) 
			                    {
			                        // A cached flag is cleared when caching is off or the file is
			                        // gone; a DOWNLOADED record becomes cached when caching is on
			                        // and the file exists, and returns to NONE otherwise.
			                        if (!storePlaylist || !this.owner.hasCachedFile(audioUri)) 
			                        {
			                            this.owner.cacheService.setItemFlag(audioUri, false);
			                            cacheChanged = true;
			                        }
			                    }
			                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			                    {
			                        if (storePlaylist && this.owner.hasCachedFile(audioUri)) 
			                        {
			                            this.owner.cacheService.setItemFlag(audioUri, true);
			                        }			                    
			                        else
			                        {
			                            this.owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
			                        }
			                        
			                        cacheChanged = true;
			                    }
			
			                    CacheItem.CacheState state = cacheItem.state;
				                if (shouldPreload && state == CacheItem.CacheState.QUEUED) 
				                {
				                	if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
				                    	this.owner.cacheService.downloadFile(playlistItem.uri);
				                }
				                else if ((state == CacheItem.CacheState.PLAYING) ||
				            		(state == CacheItem.CacheState.STREAMING))
			                    {
			                        // A record still marked PLAYING or STREAMING is set to STOPPED
			                        // unless it is the item the service is on.
			                        if (!haveExternal || !isCurrentPlaylist) 
			                        {
			                            this.owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
			                            cacheChanged = true;
			                        }
							    }
			                }
			
			                // The service's current item takes its state from the player:
			                // STREAMING or PLAYING while playing, PAUSED while paused, and no
			                // change when stopped.
			                if (haveExternal && isCurrentPlaylist) 
				            {
				                if (this.owner.audioService.isPlaying()) 
				                {
									CacheItem.CacheState state;
								    if (this.owner.audioService.isStreaming())
									    state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
				                    this.owner.cacheService.setItemStatus(audioUri, state);
				                    cacheChanged = true;				
				                } 
				                else if (this.owner.audioService.isPaused()) 
				                {
				                    this.owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
				                    cacheChanged = true;				
				                }
				            }
			            }
			        }
	            }
	            else
	            {
	            	int count = this.owner.playlist.size();
	            	
	            	for (int sourceIndex = 0; (sourceIndex < count) && !this.isCancelled(); sourceIndex++) 
	            	{
	            		AudioItem playlistItem = this.owner.playlist.getItem(sourceIndex);
	            		if (playlistItem != null)
	            		{
	            			audioUri = playlistItem.uri;
	            			
	            			if (this.owner.cacheService.hasItem(audioUri))
	            			{
	            				cacheItem = this.owner.cacheService.getItem(audioUri);
	            				
	            				// The same file checks as above; continue skips items that need no
	            				// change, so cacheChanged is set only when a record was written.
	            				if (cacheItem.cached)
	            				{
	            					if (storePlaylist && this.owner.hasCachedFile(audioUri))
	            						continue;
	            					
	            					this.owner.cacheService.setItemFlag(audioUri, false);
	            				}
	            				else
	            				{
	            					if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
	            						continue;
	            					
	            					if (storePlaylist && this.owner.hasCachedFile(audioUri))
	            						this.owner.cacheService.setItemFlag(audioUri, true);
	            					else
	            						this.owner.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
	            				}
	            				
	            				cacheChanged = true;
	            			}
	            		}
	            	}
	            }
	        } 
			
			// The Boolean result tells onPostExecute whether the rows need redrawing.
			return new Boolean(cacheChanged);
		}
		
		/**
		 * Redraws the rows only if something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean displayNeedsUpdate = (Boolean)result;
			
			if (!this.isCancelled() && displayNeedsUpdate)
			{
				if (this.owner.playlistView != null)
				{
					RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getSoundTypeName(int soundType)
    {
		int resId;
		
		switch (soundType)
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		String result = this.getString(resId);		
		return result;
    }
    
    /**
     * Sends one track to SetRingtoneService after checks in this order: external storage mounted,
     * playlist present, index valid with an item, not a live stream, and phone hardware for a
     * ringtone. The first failing check shows a toast and stops.
     */
    private void setAsSound(int track_index, int type) 
    {    
        String message_text;
        
        // Is external storage available?
        String state = Environment.getExternalStorageState();
		// Any storage state other than MEDIA_MOUNTED, including read-only, stops the action with a
		// message naming the sound type.
		if (!Environment.MEDIA_MOUNTED.equals(state)) 
		{
    		message_text = getString(R.string.unable_to_set_no_external_storage, 
    				this.getSoundTypeName(type));
            Toast.makeText(this, message_text, Toast.LENGTH_LONG).show();
            return;
		}
        
        if (this.playlist != null)
        {
	        AudioItem audioItem = null;
			if (this.playlist.isValidIndex(track_index))
				audioItem = this.playlist.getItem(track_index);
	        if (audioItem == null)
	        {
	            message_text = getString(R.string.error_could_not_get_selected_item);
	            Toast.makeText(this, message_text, Toast.LENGTH_LONG).show();
	            return;
	        }
	        
	        if (audioItem.type.isLiveStream())
	        {
	        	message_text = getString(R.string.unable_to_set_live_stream, 
	    				this.getSoundTypeName(type));
	            Toast.makeText(this, message_text, Toast.LENGTH_LONG).show();
	            return;
	        }
	        
	        // ringtone requires phone hardware
	        if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE))
	        {
	            message_text = getString(R.string.unable_to_set_ringtone_on_wifi);
	            Toast.makeText(this, message_text, Toast.LENGTH_LONG).show();
	            return;
	        }
	
	        Intent intent = new Intent(this, SetRingtoneService.class);
	            
	        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_ITEM", audioItem);
	        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
	        intent.putExtra("com.pridetia.britishradio.SetRingtoneService.RINGTONE_TYPE", type);	        
	        this.startService(intent);
        }
        else
        {
            message_text = getString(R.string.error_no_playlist);
            Toast.makeText(this, message_text, Toast.LENGTH_LONG).show();
            return;
        }
    }

	
	/**
	 * Saving hands the playlist over through setCurrentPlaylist, so it is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.britishradio.Radio93380.PlaylistManager.action.SAVE", null, this, Radio93380_PlaylistManager.class);
        intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", "Radio93380_playlist.json");
        Radio93380_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);	
	}
	
	/**
	 * Collapses the spinner action view when the menu exists and cancels any spinner request still
	 * waiting for the menu.
	 */
	private void hideRefreshProgress()
	{
		if (this.refreshItem != null)
		{ 
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshSpinning = false;
	}
	
	/**
	 * Shows the spinner by expanding the refresh action view; before the menu exists the request
	 * is recorded in refreshSpinning for onCreateOptionsMenu.
	 */
	private void updateRefreshItem()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshSpinning = false;
		}
		else
			this.refreshSpinning = true;
	}
	
	private void startTitleBlink()
	{
		if (this.titleBlinker != null)
			this.titleBlinker.start();
	}
	
	/**
	 * Stops only when the time view is known, and makes it visible since a blink tick may have
	 * hidden it.
	 */
	private void stopTitleBlink()
	{
		if ((this.titleBlinker != null) && (this.currentTimeView != null))
		{
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Zeroes the seek bar and time, looking the seek bar up again after onStop cleared it.
	 */
	private void resetProgress()
	{
        if (this.seekBar == null) 
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (this.seekBar != null)
    		this.seekBar.setProgress(0);
    	
    	this.setTimeText("0:00");
	}

	/**
	 * Refreshes the controls from the service, only while it plays this playlist. The title is
	 * rewritten only when trackTitleView is null, which playTrack and onStop arrange; while
	 * playing, the progress loop is restarted with any pending run removed first, so repeated
	 * calls do not start a second loop.
	 */
	private void updatePlaybackUi()
	{
		if ((this.audioService != null) && this.isPlaylistActive())
		{
			if (this.audioService.hasCurrentTrack())
			{
				if (this.trackTitleView == null)
				{
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				
				int currentTime = this.audioService.getPosition();
				String progress_string = (currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00";
				
				this.setTimeText(progress_string);					
				if (this.audioService.isPlaying() && (this.currentTimeView != null))
				{
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000);
				}
			}
			else
			{
				this.setTimeText("0:00");						                    	
			}
			
			this.updateControlButtons(this.audioService.isPlaying());
		}
	}

    /**
     * Makes the given row current and plays it through the service. The index is set on the
     * playlist in any case, but playback needs an adapter item at that index and a service. The
     * title view is dropped so updatePlaybackUi writes the new title; an unbound service is bound
     * with the same play intent, while a bound one refreshes the controls at once.
     */
    private void playTrack(int trackIndex)
	{
    	AudioItem audio_item = null;
    	
        if (this.playlist != null)
        	this.playlist.setCurrentIndex(trackIndex);
        
		AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
		if (adapter != null)
		{
			audio_item = (AudioItem)adapter.getItem(trackIndex);
		}        
        
        if (audio_item != null)
        {
            if (this.audioService != null)
            {
            	this.audioService.setPlaylist(this.playlist);
            	this.audioService.playerType = 3; 
	        	this.audioService.setAutoPlay(false);
	            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	            intent.putExtra("com.pridetia.britishradio.extra.TRACK_INDEX", trackIndex);
	            this.startService(intent);
    
	            // force reload
				this.trackTitleView = null;
					
				if (!this.serviceBound)
				{
					this.bindRequested = true;
					this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					this.updatePlaybackUi();
            }
        }
	}
    
    /**
     * Returns "radio_event".
     */
    private static String getEventName()
	{
    	return "Radio".toLowerCase() + "_" + "event";
	}
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback-state name and current index; bindPlaylistView reads "listIndex" back to
     * restore the scroll.
     */
    private void savePlaybackPosition()
    {
		LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
				firstVisibleItemPosition = 0;
			
			// record current list state
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition); 
				    
					if (this.playlist != null)
					{
				        editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex()); 
					}
			        
					editor.commit();
				}
			}
		}
    }
    
	private void setTrackTitle(String metadata) 
	{
    	// statusText is updated even when the view cannot be found, so the saved instance state
    	// still holds it.
    	this.statusText = metadata;
		
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(metadata);
	}
	
	/**
	 * Looks up the time view on first use and keeps it; the text is dropped when the layout has no
	 * such view.
	 */
	private void setTimeText(String timeText)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(timeText);
	}
	
	/**
	 * The mode settings live in a named shared file, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() 
    {
		return this.getSharedPreferences("com.pridetia.britishradio.AudioActivity", Context.MODE_PRIVATE);
    }
	
	/**
	 * The saved mode is used when one is stored; otherwise the playlist's mode, then the
	 * service's, and SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null)
				result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		
		if (result == null)
		{
			if (this.playlist != null)
				return this.playlist.shuffleMode;
			if (this.audioService != null)
				return this.audioService.getShuffleMode();
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	/**
	 * Shows pause and hides play only while playing and the service is on this playlist; otherwise
	 * play shows. For example, playing true while the service plays another list still shows play.
	 */
	private void updateControlButtons(boolean playing) 
    {
		boolean showPlayButtons = playing && this.isPlaylistActive();
            
        if (this.playButton == null)
    		this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null)
        {
	        if (showPlayButtons) 
	        	this.playButton.setVisibility(View.GONE);
	        else
	        	this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
    		this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
	        if (showPlayButtons) 
	        	this.pauseButton.setVisibility(View.VISIBLE);
	        else
	        	this.pauseButton.setVisibility(View.GONE);
        }
    }

}
