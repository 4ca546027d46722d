/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader.
 * EXPAND builds a new playlist from the last loaded one plus four string-array resources through
 * Playlist.PlaylistExpander. SAVE writes the last playlist back to a file. The static lastPlaylist
 * links these requests, so EXPAND and SAVE need an earlier successful LOAD or EXPAND, or a call to
 * setLastPlaylist. Each step commits its PlaylistStatus to a private preferences file that the
 * static readStatus checks poll, and a CANCEL request stops whichever loader or expander is
 * running.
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

public class Radio93290_PlaylistManager extends IntentService
{//----------------------------------------------------------------------------------------------
	/**
	 * Common prefix of the action and broadcast names; getActionPrefix returns it for callers that
	 * build or match these names.
	 */
	private static final String PFX = "com.pridetia.britishradio.Radio93290.PlaylistManager.";
	public static String getActionPrefix()
	{return PFX;}
	private static final String ACTION_LOAD = PFX + "action.LOAD";
	private static final String ACTION_EXPAND = PFX + "action.EXPAND";
	private static final String ACTION_SAVE = PFX + "action.SAVE";
	private static final String ACTION_CANCEL = PFX + "action.CANCEL";

	/**
	 * Extra keys use a different prefix from the actions (no Radio93290 part), so they must be
	 * used through these constants rather than built from PFX.
	 */
	private static final String KEY_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
	private static final String KEY_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";

	private static final String KEY_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String KEY_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_ERROR = PFX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = PFX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = PFX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PFX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PFX + "broadcast.PLAYLIST_EXPANDED";

	private static final String STATUS_PREF_FILE = "com.pridetia.britishradio.Radio93290.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Returns the status last committed by setStatus, which can come from another instance or an
	 * earlier run because the preferences file outlives the service; UNKNOWN when nothing has been
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences pref = wrapper.getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
	if((pref != null) && pref.contains(STATUS_PREF_KEY))
	{String statusName = pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
	status = PlaylistStatus.valueOf(statusName);}
	return status;}

	/**
	 * Static, so it is shared by all instances and survives the service being destroyed between
	 * requests. It is set when a LOAD or EXPAND broadcast is sent, and read as the input of EXPAND
	 * and SAVE.
	 */
	private static Playlist lastPlaylist = null;
	static Playlist getLastPlaylist() {return lastPlaylist;}
	static void setLastPlaylist(Playlist playlist) {lastPlaylist = playlist;}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{PlaylistStatus status = readStatus(wrapper);
	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);}
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{PlaylistStatus status = readStatus(wrapper);
	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);}
	static boolean isExpanding(ContextWrapper wrapper)
	{PlaylistStatus status = readStatus(wrapper);
	return status == PlaylistStatus.EXPANDING;}

	/**
	 * Volatile, like loader and expander, because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

//----------------------------------------------------------------------------------------------
	private LocalBroadcastManager localBroadcastManager = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
//----------------------------------------------------------------------------------------------
	public Radio93290_PlaylistManager() {super("Radio93290_PlaylistManager");}
//----------------------------------------------------------------------------------------------
	// Builds a load request without any age limit.
	static Intent createLoadIntent(Context context, String filename)
	{Intent intent = new Intent(ACTION_LOAD, null, context, Radio93290_PlaylistManager.class);
	intent.putExtra(KEY_FILENAME, filename);
	// Zero makes loadPlaylist accept a file of any age; the one-day default in onHandleIntent
	// applies only to intents that lack this extra.
	intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
	return intent;}
//----------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {super.onCreate(); localBroadcastManager = LocalBroadcastManager.getInstance(this);}
//----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Cancel the loader, and cancel the expander too.
		if(status != PlaylistStatus.SAVING)
			if((loader != null) && ((loader.isLoading()) || (loader.isSaving())))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null)
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}
//----------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent takes queued
			// intents one at a time and would reach it only after the running load or expand had
			// finished. Setting the flag and the worker states lets that running call stop early.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}}
		// The intent, CANCEL included, is still passed on so that IntentService queues it;
		// onHandleIntent then ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
//----------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(KEY_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L); // 1 day.
				if((filename != null) && (! "".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel arriving at any point turns the result into CANCELLED_LOADING, even
					// when loadPlaylist returned a playlist that it had already handed to
					// AudioService.
					if((! cancelled) && ((loader == null) || (! loader.isCancelled())) && ((expander == null) || (! expander.isCancelled()))) {
						// A null playlist comes with the status set by loadPlaylist, for example
						// STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast carries
						// that status.
						if(playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
						else
							broadcastPlaylistNotLoaded(filename);}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);}}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);}}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local, so later changes to lastPlaylist do not affect this
				// request.
				Playlist inputPlaylist = lastPlaylist;
				if(inputPlaylist != null) {
					String id = inputPlaylist.id;
					Resources res = null;
					int filesResId = intent.getIntExtra(KEY_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(KEY_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING. An empty filename turns saving off.
					final boolean saveAfterExpanding =
						(! "".equals(filename)) &&
						(intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion began is reported here; the status
					// test below then sends nothing more.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, inputPlaylist.id);}
					else if((inputPlaylist != null) && ((res = getResources()) != null)) {
						// Stored in the field before expand runs so that onStartCommand and
						// onDestroy can cancel it during expansion.
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if(expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = inputPlaylist.description;
							expander.author = inputPlaylist.author;
							expander.category = inputPlaylist.category;
							expander.imageUrl = inputPlaylist.imageUrl;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();}}
					// CANCELLED_EXPANDING here means the error was already broadcast above.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
						;
					else if(expander != null && expander.isCancelled())	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);}
					else if(playlist != null) {
						// AudioService is updated first, then the broadcast replaces lastPlaylist.
						// The optional save then writes the playlist passed in here, not
						// lastPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if(saveAfterExpanding)
							savePlaylist(playlist,filename);}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);}}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, null);}}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static lastPlaylist holds; if nothing has been loaded or
				// expanded yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(getLastPlaylist(), intent.getStringExtra(KEY_FILENAME));}
			else if(ACTION_CANCEL.equals(action)) { // Handled in onStartCommand().
				;}}
	}
//----------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extras of broadcasts. commit writes synchronously, so
		// readStatus in other components sees the new value once this method returns.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(STATUS_PREF_FILE,Context.MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if(prefEditor != null) {
				prefEditor.putString(STATUS_PREF_KEY,status.name());
				prefEditor.commit();}}
	}
//----------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long age, time;
		// Kept in the field so that a CANCEL or onDestroy can set its state while load runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				time = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing status; onHandleIntent then sets
				// CANCELLED_LOADING.
				if(loader.isCancelled()) return(null);
				if(loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING); return(null);}
				// Example: now 1,000,000 ms and a file stamp of 900,000 ms give an age of 100,000,
				// within the one-day limit of 86,400,000, so the result is FRESH. A stamp later
				// than now gives a negative age, which is STALE unless the limit is 0 or less.
				age = time - loader.timestamp;
				if((maxAgeMillisecs <=0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);}
				else {
					setStatus(PlaylistStatus.STALE);
					return(null);}}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);}}
		return(playlist);
	}
//----------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename fails without creating a loader; the error broadcast
		// carries ERROR_SAVING and the filename when there is one.
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader in the field, so a CANCEL now targets this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);}
				catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);}}
	}
//----------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, so receivers can tell which step failed or was
		// cancelled.
		broadcastIntent.putExtra(KEY_STATUS,status.name());
		if(filename != null)
			broadcastIntent.putExtra(KEY_FILENAME,filename);
		if(playlistId != null)
			broadcastIntent.putExtra(KEY_PLAYLIST_ID,playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
//----------------------------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String filename) {
		// Nothing is sent for a null filename.
		if(filename != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(KEY_FILENAME,filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);}
	}
//----------------------------------------------------------------------------------------------
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if((filename != null) && (playlist != null)) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// lastPlaylist is updated before sending, so a receiver that then asks for EXPAND or
			// SAVE finds this playlist.
			lastPlaylist = playlist;
			broadcastIntent.putExtra(KEY_FILENAME,filename);
			broadcastIntent.putExtra(KEY_PLAYLIST_ID,playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);}
	}
//----------------------------------------------------------------------------------------------
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loaded and saved broadcasts, this one is sent even for a null filename.
		broadcastIntent.putExtra(KEY_STATUS,status.name());
		broadcastIntent.putExtra(KEY_FILENAME,filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
//----------------------------------------------------------------------------------------------
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if((playlist != null)) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces lastPlaylist, so a later SAVE writes the expanded
			// form.
			lastPlaylist = playlist;
			broadcastIntent.putExtra(KEY_PLAYLIST_ID,playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);}
	}
//----------------------------------------------------------------------------------------------
} // class Radio93290_PlaylistManager
