/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. A load reads a saved playlist through
 * Playlist.PlaylistLoader and checks its age. An expand rebuilds the shared playlist from four
 * string-array resources with Playlist.PlaylistExpander and can save the result, and a save writes
 * the shared playlist to a file. The static sharedPlaylist carries the playlist between requests,
 * so an expand or save only has something to work on after a successful load or expand or a call
 * to setSharedPlaylist. Each step records its PlaylistStatus in shared preferences for the static
 * readStatus helpers, and outcomes go out as local broadcasts, while a cancel intent is caught in
 * onStartCommand on the main thread so it can flag the running loader or expander without waiting
 * in the worker queue.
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

public class Radio93392_PlaylistManager extends IntentService{
	//Actions handled by this service
		public static final String ACTION_LOAD = "com.pridetia.britishradio.Radio93392.PlaylistManager.action.LOAD";
		/**
		 * Saves whatever sharedPlaylist currently holds to the file named in EXTRA_FILENAME.
		 */
		public static final String ACTION_SAVE = "com.pridetia.britishradio.Radio93392.PlaylistManager.action.SAVE";
		/**
		 * Works only once sharedPlaylist is set; it reads the four resource-id extras and,
		 * optionally, EXTRA_SAVE_AFTER_EXPANDING.
		 */
		public static final String ACTION_EXPAND = "com.pridetia.britishradio.Radio93392.PlaylistManager.action.EXPAND";
		/**
		 * Takes effect in onStartCommand; the onHandleIntent branch for it does nothing.
		 */
		public static final String ACTION_CANCEL = "com.pridetia.britishradio.Radio93392.PlaylistManager.action.CANCEL";
		
		//Actions broadcast by this service
		private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_ERROR = "com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.ERROR"; 
		/**
		 * Unlike the other broadcast names this one has package access, so other classes in the
		 * package can refer to it.
		 */
		static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.britishradio.Radio93392.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
		//Extras
		private static final String EXTRA_STATUS = "com.pridetia.britishradio.PlaylistManager.extra.STATUS";
		private static final String EXTRA_FILENAME = "com.pridetia.britishradio.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_PLAYLIST_ID = "com.pridetia.britishradio.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * The four resource-id extras name string arrays read with Resources.getStringArray during
		 * an expand; a missing extra reads as 0.
		 */
		private static final String EXTRA_FILES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.britishradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/**
		 * Honored only when EXTRA_FILENAME is not the empty string; a null filename passes that
		 * test, but savePlaylist then fails with ERROR_SAVING.
		 */
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.britishradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		//Maximum age, in milliseconds, of a saved playlist that may still be loaded
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.britishradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		/**
		 * Preferences file where setStatus stores the status, so readStatus can read it from any
		 * ContextWrapper without a reference to the service instance.
		 */
		private static final String PREFS_NAME  = "com.pridetia.britishradio.Radio93392.PlaylistManager";
		private static final String 
		PREF_STATUS = "STATUS";
		
		private LocalBroadcastManager broadcastManager;
		/**
		 * These fields are volatile because onStartCommand and onDestroy run on the main thread
		 * while onHandleIntent reads and writes them on the worker thread.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		/**
		 * Set by a cancel intent, then checked after a load finishes and before an expand starts.
		 */
		private volatile boolean cancelled;
		/**
		 * Static so the playlist outlives each request and each service instance; it is replaced
		 * just before the LOADED or EXPANDED broadcast goes out.
		 */
		private static Playlist sharedPlaylist;
		
		public Radio93392_PlaylistManager() {
			super("Radio93392_PlaylistManager");
		}
		
		
		/**
		 * Returns the prefix that every ACTION_ and BROADCAST_ constant above begins with.
		 */
		public static String getActionPrefix() {
			return "com.pridetia.britishradio.Radio93392.PlaylistManager.";
		}
		
		
		
		
		@Override
		public void onCreate() {
			
			super.onCreate();
			broadcastManager = LocalBroadcastManager.getInstance(this);
			
		}
		   @Override
		   public void onDestroy() {
			   
			   // During a save, loader holds the loader that savePlaylist created for writing, so
			   // the SAVING check keeps onDestroy from marking that write as cancelled.
			   if ((status != PlaylistStatus.SAVING) && ((loader != null) && (loader.isPending() || loader.isRunning()))) {
				   loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			   }
			   if ((expander != null) && (expander.isPending() || expander.isRunning())) {
				   expander.cancel();
			   }
			   super.onDestroy();
			   
		   }
		   @Override
		    protected void onHandleIntent(Intent intent) {
				String action, filename;
				String originalPlaylistId;
				long maxAge;
				boolean saveAfter;
				// A null intent is ignored.
				if (intent != null) {
					action = intent.getAction();
					
					
					if (ACTION_LOAD.equals(action)) {

						
						// LOADING is stored first so isLoading reports true while the file is
						// read.
						setStatus(PlaylistStatus.LOADING);
						

						filename = intent.getStringExtra(EXTRA_FILENAME);
						
						// Defaults to one day.
						maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (3600L * 24L * 1000L));
						
						// An absent or empty filename fails at once with ERROR_LOADING, before any
						// loader is created.
						if ((filename == null) || "".equals(filename)) {
							setStatus(PlaylistStatus.ERROR_LOADING);
							broadcastError(filename, null);
						}
						else {
							// Returns null when the file is missing, stale, unreadable or the load
							// was cancelled; the status set inside loadPlaylist tells these cases
							// apart.
							Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
							
							// Cancellation is checked before the result is used because a cancel
							// intent may arrive while the load runs; in that case even a loaded
							// playlist is dropped and CANCELLED_LOADING is reported.
							if (cancelled || ((loader != null) && loader.isCancelled())
								|| ((expander != null) && expander.isCancelled())) {

								
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
							else {
								
								if (loadedPlaylist != null) {
									
									 Intent playlistLoadedIntent = new Intent();
								        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									    // sharedPlaylist is replaced before sendBroadcast, so a
									    // receiver that calls getSharedPlaylist sees the new
									    // playlist.
									    sharedPlaylist = loadedPlaylist;

									    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
									    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
									    broadcastManager.sendBroadcast(playlistLoadedIntent);
									
								}
								
								//PLAYLIST NOT LOADED
								else {

										
										 Intent playlistNotLoadedIntent = new Intent();
										 playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
										 playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										
											// The status extra carries the reason loadPlaylist
											// stored, such as NOT_FOUND, STALE or ERROR_LOADING.
											playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
										
										playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
										broadcastManager.sendBroadcast(playlistNotLoadedIntent);
										
										
									
									//No need to do anything further.
									
								}
							}

						}
					}
					
					else if (ACTION_EXPAND.equals(action)) {
						

						setStatus(PlaylistStatus.EXPANDING);

						// The expand works on whatever sharedPlaylist holds at this moment,
						// normally the playlist from an earlier load.
						Playlist originalPlaylist = sharedPlaylist;
						Playlist expandedPlaylist = null;
						
						if (originalPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, (String)null);
						}
						else {
							// Kept so every error broadcast below can name the playlist being
							// expanded.
							originalPlaylistId = originalPlaylist.id;
							
							final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							
							filename = intent.getStringExtra(EXTRA_FILENAME);
							saveAfter = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
							
							// A cancel that arrived before this point stops the expand before any
							// resources are read.
							if (cancelled) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError((String)null, originalPlaylist.id);
								return;
							}
							else if (originalPlaylist != null) {
								final Resources resources = this.getResources();
								
								if (resources != null) {
									expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
									
									if (expander != null) {
										String[] realfiles = resources.getStringArray(filesResId);
										String[] realtitles = resources.getStringArray(titlesResId);
										String[] realdescriptions = resources.getStringArray(descriptionsResId);
										String[] realtrackTypes = resources.getStringArray(trackTypesResId);
										
										// The expander is constructed from only the id and name,
										// so the rest of the metadata is copied across before
										// build.
										expander.description = originalPlaylist.description;
										
									    expander.genre = originalPlaylist.genre;
										expander.author = originalPlaylist.author;
										expander.artwork = originalPlaylist.artwork;
										expandedPlaylist = expander.expand(realfiles, realtitles, realdescriptions, realtrackTypes).build();
									}
								}
							}
							
							// A cancel during the expand takes precedence over any playlist it
							// produced.
							if ((expander != null) && expander.isCancelled()) {
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError((String)null, originalPlaylistId);
							}
							else if (expandedPlaylist != null) {
							
								// EXPANDED is stored before AudioService is told, and before
								// sharedPlaylist is replaced and the broadcast is sent.
								setStatus(PlaylistStatus.EXPANDED);
								
								// This is passed the expanded playlist.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								
								if (expandedPlaylist != null) {
									
									Intent expandedPlaylistIntent = new Intent();
								    expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								    expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
										sharedPlaylist = expandedPlaylist;
								    expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								    broadcastManager.sendBroadcast(expandedPlaylistIntent);
								}
								// Saving afterwards moves the stored status on from EXPANDED to
								// SAVING and then to SAVED or ERROR_SAVING.
								if (saveAfter) {
									savePlaylist(expandedPlaylist, filename);
								}
							}
							else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError((String)null, originalPlaylistId);
							}
						}
					}
					
					else if (ACTION_SAVE.equals(action)) {
						
						
						setStatus(PlaylistStatus.SAVING);
						// Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
						// ERROR_SAVING.
						Playlist Playlist = sharedPlaylist;
						filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(Playlist, filename);
					}
					
					else if (ACTION_CANCEL.equals(action)) {
						

						//Cancellation is handled in onStartCommand.
						
					}
				}
			}
			
			
			
			
		   @Override
			public int onStartCommand(Intent intent, int flags, int startId) {
				String action;
				if (intent != null) {
					action = intent.getAction();
					// Handled here rather than in onHandleIntent because this method runs on the
					// main thread as soon as the intent arrives, while the worker may still be
					// busy with an earlier load or expand.
					if (ACTION_CANCEL.equals(action)) {						
						
						cancelled = true;
						
						if (loader != null) {
							//Cancel any ongoing load
							loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
						}
						if (expander != null) {
							expander.cancel();
						}
						stopSelf();
					}

				}

				// The intent, a cancel included, is still passed to IntentService, which queues it
				// for onHandleIntent.
				return super.onStartCommand(intent, flags, startId);
			}
		   
		/**
		 * Builds a load request with a max age of 0, which turns off the age check in
		 * loadPlaylist, so a saved playlist of any age is accepted.
		 */
		static Intent createLoadIntent(Context context, String filename) {
			final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93392_PlaylistManager.class);
			    
			    intent.putExtra(EXTRA_FILENAME, filename);
			    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			    return intent;
		}
		/**
		 * Loads through a new PlaylistLoader, stores a status for each outcome, and returns a
		 * playlist only when it is FRESH, in which case it is also handed to
		 * AudioService.onPlaylistLoaded.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
			long now, loaded;
			long age = 0L;
			Playlist loadedPlaylist = null;
			
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				try {
					// now is taken before the load, so the age measures from the start of the
					// request to the file's timestamp.
					now = System.currentTimeMillis();
					loader.load(this, filename);
					// A cancelled loader leaves the status at LOADING; only a failed one sets
					// ERROR_LOADING.
					if (loader.isCancelled() || loader.hasFailed()) {
						//Cancelled or failed.
						if (loader.hasFailed()) {
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
					}
					else {
						loaded = loader.timestamp;
						age = now - loaded;
	
						// A positive max age is enforced on both sides: a timestamp in the future
						// gives a negative age and also counts as stale. Example: with the one-day
						// default of 86,400,000 ms, a playlist saved 90,000,000 ms ago is STALE
						// and null is returned.
						if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							//Create the playlist.
							loadedPlaylist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							
							
								AudioService.onPlaylistLoaded(loadedPlaylist);
							
							
						}
					}
				}
				catch (FileNotFoundException e) {
					// FileNotFoundException is a subclass of IOException, so this catch must come
					// first for a missing file to be reported as NOT_FOUND.
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			return loadedPlaylist;
		}
		/**
		 * Reads the status last stored by setStatus; when none is stored it returns UNKNOWN.
		 */
		static PlaylistStatus readStatus(ContextWrapper preferenceContext) {
			PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
			SharedPreferences prefsRead = preferenceContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			
			if ((prefsRead != null) && prefsRead.contains(PREF_STATUS)) {
				currentStatus = PlaylistStatus.valueOf(prefsRead.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			return currentStatus;
		}
		
		/**
		 * Updates the in-memory status and writes its name with commit, which writes synchronously
		 * on the calling thread, so readers in other components see each step as it happens.
		 */
		private void setStatus(PlaylistStatus newStatus) {
			status = newStatus;
			
			SharedPreferences prefsWrite = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			
			if (prefsWrite != null) {
				SharedPreferences.Editor editor = prefsWrite.edit();
				if (editor != null) {
					editor.putString(PREF_STATUS, status.name());
					editor.commit();
				}
			}
		
			
			
		}
		/**
		 * Sends BROADCAST_ERROR with the current status name, so receivers can tell a load,
		 * expand, save or cancel failure apart; filename and id are added only when not null.
		 */
		private void broadcastError(String playlistFilename, String playlistId) {
			Intent errorIntent = new Intent();
			errorIntent.setAction(BROADCAST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    errorIntent.putExtra(EXTRA_STATUS, status.name());
			    if (playlistFilename != null) {
			    	errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			    }
			    if (playlistId != null) {
			    	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			    }
			    broadcastManager.sendBroadcast(errorIntent);
			

			
		}
		/**
		 * Writes through a PlaylistLoader wrapping the given playlist; this replaces the loader
		 * field, which is why onDestroy leaves the loader alone while the status is SAVING.
		 */
		private void savePlaylist(Playlist Playlist, String playlistFilename) {
			// A null playlist or a null or empty filename fails without writing anything.
			if ((Playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
			else {
				setStatus(PlaylistStatus.SAVING);

				
				loader = new Playlist.PlaylistLoader(Playlist);
				if (loader == null) {
					return;
				}
				else {
					try {
						loader.save(this, playlistFilename);
						setStatus(PlaylistStatus.SAVED);
						
						Intent playlistSavedIntent = new Intent();
					    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					    broadcastManager.sendBroadcast(playlistSavedIntent);
					}
					catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(playlistFilename, null);
					}
				}
			}
			
		
		}
		
		/**
		 * These three helpers read the stored status rather than the live field, so they work from
		 * any ContextWrapper; isLoading and isSaving both also count EXPANDING.
		 */
		static boolean isLoading(ContextWrapper preferenceContext) {
			PlaylistStatus currentStatus = readStatus(preferenceContext);
			return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
		}
		static boolean isSaving(ContextWrapper preferenceContext) {
			PlaylistStatus currentStatus = readStatus(preferenceContext);
			return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));	
		}
		static boolean isExpanding(ContextWrapper preferenceContext) {
			return (readStatus(preferenceContext) == PlaylistStatus.EXPANDING);
			
		}
		static Playlist getSharedPlaylist() {
			return sharedPlaylist;
		}
		/**
		 * Lets other classes supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will
		 * use.
		 */
		static void setSharedPlaylist(Playlist Playlist) {
			sharedPlaylist = Playlist;
		}
		

	}
