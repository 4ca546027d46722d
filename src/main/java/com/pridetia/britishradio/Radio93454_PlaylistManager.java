/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and publishes the result in the static sharedPlaylist that getSharedPlaylist hands out. Every
 * step passes through setStatus, which also writes the status to SharedPreferences, so readStatus
 * and the isExpanding-style helpers can answer for any component without a reference to this
 * service. Outcomes go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED, or LOADING_ERROR with the status attached. A cancel request
 * is acted on in onStartCommand on the main thread, which flags the running loader or expander;
 * the worker then checks those flags once the step returns.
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

// Loads, expands and saves the playlist in the background.
// The playlist is kept in a static field so that AudioService and the activity share it.
public class Radio93454_PlaylistManager extends IntentService {

	/**
	 * Extra keys are built from EXTRA_PREFIX, while action and broadcast names are built from
	 * getPrefix(), so senders and receivers must use these constants rather than retyping the
	 * strings.
	 */
	private static final String EXTRA_PREFIX = "com.pridetia.britishradio.PlaylistManager.";
	private static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String LOADING_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PREFS_NAME = "com.pridetia.britishradio.Radio93454.PlaylistManager";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int before widening; a
	 * load intent without EXTRA_MAX_AGE_MILLISECS gets this limit.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Key inside the PREFS_NAME preferences file under which setStatus stores the enum constant's
	 * name.
	 */
	private static final String STATUS = "STATUS";

	// shared in memory between AudioService and the activity
	private static Playlist sharedPlaylist;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it to
	 * report why a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Broadcaster
	private LocalBroadcastManager broadcaster;

	/**
	 * These three fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio93454_PlaylistManager(){
		super("Radio93454_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, because loadPlaylist only compares ages when
	 * maxAgeMillisecs > 0, so any saved playlist is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio93454_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the playlist from the given file; returns null if it is missing, stale or unreadable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		// try to load the playlist
		if (loader != null) {
			try {
				// The time is taken before loading starts, so the age is measured from the start
				// of the request and not from the end of a slow read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled without failing, neither branch sets a status and
				// null is returned; onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check the age of playlist
					long ageMillisecs = now - loader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit, so the result is STALE and null. A timestamp in the
					// future gives a negative age and is also treated as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// load the entire playlist
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it in
					// sharedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getPrefix() {
		return "com.pridetia.britishradio.Radio93454.PlaylistManager.";
	}


	/**
	 * Set the shared Playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without writing
	 * anything. Otherwise the playlist is wrapped in a PlaylistLoader, which replaces the loader
	 * field, so a cancel or onDestroy now targets this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
		Persist the State
		Set the new status and save to the Preference
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so the new status is on disk before the broadcast that
		// usually follows, and readStatus elsewhere sees it.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is taken from the field at call time, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(LOADING_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return  sharedPlaylist; // just copy reference
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from components
	 * that only hold a Context.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void  onCreate(){
		super.onCreate();
	    // The broadcaster is created here, before any intent reaches onHandleIntent, which relies
	    // on it being set.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// not interrupted by shutdown. A running or pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
	  if(intent != null){
	  	 final String action = intent.getAction();
		 if(ACTION_LOAD.equals(action)){
		 	// LOADING is persisted first so isLoadingOrExpanding returns true for the whole load,
		 	// including the empty-filename check below.
		 	setStatus(PlaylistStatus.LOADING);
		 	final String filenameToBeLoaded = intent.getStringExtra(EXTRA_FILENAME);
		 	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

		 	if(filenameToBeLoaded == null || "".equals(filenameToBeLoaded)){
		 		setStatus(PlaylistStatus.ERROR_LOADING);
		 		broadcastError(filenameToBeLoaded, null);
		 		return;
			}
		 	Playlist playlist = loadPlaylist(filenameToBeLoaded, maxAgeMillisecs);


		 	// Analyze the result
			if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameToBeLoaded, null);
				return;
			}
			if(playlist != null){
				// The shared playlist is replaced only on success; a stale, missing or failed load
				// leaves the previous one in place.
				sharedPlaylist = playlist;

				Intent intentPlaylistLoaded = new Intent();
				intentPlaylistLoaded.setAction(PLAYLIST_LOADED);
				intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filenameToBeLoaded);
				intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(intentPlaylistLoaded);
			}else{
				Intent intentPlaylistNotLoaded = new Intent();
				intentPlaylistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
				intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell the cases apart.
				intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filenameToBeLoaded);
				broadcaster.sendBroadcast(intentPlaylistNotLoaded);
			}

		 }

		  // save
		 else if (ACTION_SAVE.equals(action)) {
		 	setStatus(PlaylistStatus.SAVING);
		 	// Saves whatever sharedPlaylist holds when the request runs; if it is null,
		 	// savePlaylist reports ERROR_SAVING.
		 	savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		 }

		  //  cancel playlist
		 else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		 }

		  // Expand
		else if(ACTION_EXPAND.equals(action)){
		 	setStatus(PlaylistStatus.EXPANDING);
		 	// A local copy of the reference, so the old id and metadata stay consistent even if
		 	// sharedPlaylist is replaced during the expansion.
		 	Playlist oldPlaylist = sharedPlaylist;

			 if(oldPlaylist == null){
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
				 return;
			 }

			 Playlist newPlaylist = null;
		 	 String oldPlaylistId = oldPlaylist.id;
		     // Missing resource ids default to 0, so the caller must supply all four array ids for
		     // getStringArray to find them.
		     int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			 int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			 int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			 int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			 String filenameToBeLoaded = intent.getStringExtra(EXTRA_FILENAME);
			 // Saving needs both the flag and a non-empty filename. A null filename passes this
			 // test, and savePlaylist then reports ERROR_SAVING.
			 boolean savePlaylistAfterExpanding = ! "".equals(filenameToBeLoaded) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


			 // A cancel that arrived before expansion began aborts here with CANCELLED_EXPANDING
			 // and the old playlist's id.
			 if(cancelled){
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null,oldPlaylist.id);
				 return;
			  }else if(oldPlaylist != null){
				 Resources resources = getResources();
				 if(resources != null){
					 expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);


					 if (expander != null) {
						 String[] files = resources.getStringArray(filesResId);
						 String[] titles = resources.getStringArray(titlesResId);
						 String[] descriptions = resources.getStringArray(descriptionsResId);
						 String[] types = resources.getStringArray(trackTypesResId);

						 // The expander starts from the old playlist's id and name, and its other
						 // metadata is copied over so the expanded playlist keeps it.
						 expander.description = oldPlaylist.description;
						 expander.source = oldPlaylist.source;
						 expander.category = oldPlaylist.category;
						 expander.version = oldPlaylist.version;
						 newPlaylist = expander.expand(files, titles, descriptions, types).build();
					  }
				  }
			  }

			 // Checked before the result, so a cancelled expansion is reported as cancelled even
			 // if build() returned a playlist.
			 if(expander != null && expander.isCancelled()){
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null, oldPlaylistId);
				 return;
			 }else if(newPlaylist != null){
				 setStatus(PlaylistStatus.EXPANDED);
				 // AudioService gets the new playlist before sharedPlaylist is replaced and the
				 // broadcast goes out.
				 AudioService.onPlaylistExpanded(newPlaylist);
				 if(newPlaylist != null){
					 Intent playlistExpanded = new Intent();
					 playlistExpanded.setAction(PLAYLIST_EXPANDED);
					 playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					 sharedPlaylist = newPlaylist;
					 playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					 broadcaster.sendBroadcast(playlistExpanded);
				 }
				 // The save runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
				 // followed by PLAYLIST_SAVED or an error.
				 if(savePlaylistAfterExpanding){
					 savePlaylist(newPlaylist,filenameToBeLoaded);
				 }
			 }
			 else{
			 	 // Reached when getResources() returned null or expansion produced no playlist.
			 	 setStatus(PlaylistStatus.ERROR_EXPANDING);
			 	 broadcastError(null, oldPlaylistId);
			 }
		 }
	  }
	}

	/**
	 * Handles cancel requests as soon as they arrive, while a queued request may still be running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// This runs on the main thread when the intent arrives, so a cancel can reach work that is
		// still running on the worker thread. stopSelf leads to onDestroy, which cancels any
		// remaining loader or expander work. super still queues the intent, and onHandleIntent
		// does nothing with a cancel action.
		if(intent !=null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
