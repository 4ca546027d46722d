/*
 * Loads a saved playlist from a file, expands the current playlist from string-array resources,
 * and saves a playlist back to a file. Each job is requested by an intent action and runs one at a
 * time on the IntentService worker thread. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. The current playlist lives in a static field
 * shared by all requests. Each status change is written to shared preferences so other components
 * can poll it through the static status helpers, and a CANCEL action is acted on early in
 * onStartCommand.
 */
package com.pridetia.britishradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93455_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects, while onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL action and never cleared here, so once set, every later LOAD or EXPAND
	 * handled by this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance; EXPAND and
	 * SAVE work on it, and the static accessors below expose it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	public Radio93455_PlaylistManager() {
		super("Radio93455_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so the one-day default
	 * in onHandleIntent does not apply to these intents.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.pridetia.britishradio.Radio93455.PlaylistManager.action.LOAD", null, context,
				Radio93455_PlaylistManager.class);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "com.pridetia.britishradio.Radio93455.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93455.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static String getSharedPrefsName()
	{
		return com.pridetia.britishradio.Radio93455_PlaylistManager.PREFS_NAME;
	}
						
	@Override
	public void onCreate() {
		super.onCreate();

		// Every result and error broadcast below goes through this in-process manager, so
		// receivers must register with LocalBroadcastManager to hear them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running load is marked
		// cancelled, and a pending or running expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) 
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning())) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) 
		{
			if (expander.isPending() || expander.isRunning()) 
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; each branch sets its status first so
		// pollers see the work in progress before it starts.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pridetia.britishradio.Radio93455.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");

				// The default maximum age of a saved playlist is one day.
				long maxAge = intent.getLongExtra("com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} 
				else {
					// Returns null when the file is missing, stale, failed or cancelled; the
					// status set inside loadPlaylist tells these apart and is sent with the
					// not-loaded broadcast.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancel is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist == null) 
					{
						
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else
					{
						if (playlist != null) 
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published to the static field before the broadcast is sent, so
							// receivers that call getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.pridetia.britishradio.Radio93455.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the static playlist, so a setLoadedPlaylist call during the
				// expansion does not change which playlist is expanded.
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistID = oldPlaylist.id;
					Playlist newPlaylist = null;

					int filesResID = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off even when SAVE_AFTER_EXPANDING is true;
					// without the extra, the flag is false.
					boolean saveExpandedPlaylist = ((!"".equals(filename)) && 
							intent.getBooleanExtra("com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Resources resources;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if ((oldPlaylist != null) && 
							   ((resources = getResources()) != null)) {
						// The new playlist keeps the old one's id, name, description, homepage,
						// image and genre; only the track data comes from the four string arrays.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String files[] = resources.getStringArray(filesResID);
							String titles[] = resources.getStringArray(titlesResID);
							String descriptions[] = resources.getStringArray(descriptionsResID);
							String trackTypes[] = resources.getStringArray(trackTypesResID);
							expander.description = oldPlaylist.description;
							expander.homepage = oldPlaylist.homepage;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.genre = oldPlaylist.genre;
							newPlaylist = expander.expand(files, 
													         titles,  
													         descriptions,  
													         trackTypes).build();
						}
					}
					// An early cancel keeps its single report, a cancel seen by the expander
					// during expand is reported here, and a null result without a cancel is an
					// ERROR_EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the new playlist before the broadcast, and saving
						// runs last, after EXPANDED has been reported.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, oldPlaylistID);
					}
				} else {
						// No playlist has been loaded yet, so there is neither a filename nor an
						// id to report.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, (String)null);
				}
			} else if ("com.pridetia.britishradio.Radio93455.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING inside savePlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME"));
			} else if ("com.pridetia.britishradio.Radio93455.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so a CANCEL can stop
		// a load or expansion already running on the worker thread; the intent is then passed on
		// to the queue like any other.
		if ((intent != null) && 
			"com.pridetia.britishradio.Radio93455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Turns the file into a playlist only if the load was neither cancelled nor failed and its
	 * saved timestamp is within maxAgeMilliSecs; a limit of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try 
			{
				// Taken before the read, so the age is measured from the request time, not the
				// finish time.
				final long loadRequestTime = System.currentTimeMillis();
				loader.load(Radio93455_PlaylistManager.this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) 
				{
					// Example: a request at 100000 with a saved timestamp of 40000 gives an age of
					// 60000, which is fresh under the one-day limit of 86400000; a timestamp later
					// than the request gives a negative age, which counts as stale unless there is
					// no limit.
					final long ageMilliSecs = loadRequestTime - loader.timestamp;
					if ((maxAgeMilliSecs <= 0) || 
							((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) 
					{
						playlist = loader.createPlaylist(Radio93455_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} 
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
		    catch (FileNotFoundException nfx)
		    {
		    	// A missing file is reported as NOT_FOUND rather than as a load error; this catch
		    	// must come before IOException, its superclass.
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } 
		    catch (IOException iox) 
			{
		    	iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a loader that wraps the playlist, replacing the loader field. It broadcasts
	 * PLAYLIST_SAVED on success, or an ERROR with ERROR_SAVING on a bad argument or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error report below, which only an IOException reaches.
				return;
			} catch (IOException iox) {
				iox.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status for broadcasts and stores its name for the static getters; commit
	 * writes synchronously, so a poller sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =  Radio93455_PlaylistManager.this.getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status name, and returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(com.pridetia.britishradio.Radio93455_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Each error broadcast carries the current status name; the filename and playlist id are added
	 * only when non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction("com.pridetia.britishradio.Radio93455.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
