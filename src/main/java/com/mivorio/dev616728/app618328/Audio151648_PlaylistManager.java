/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a cached playlist file through
 * PlaylistLoader and rejects it when it is older than a given age. An expand rebuilds the loaded
 * playlist from four string-array resources through PlaylistBuilder and can save the result
 * afterwards, while a save writes the loaded playlist to a file. The playlist in use sits in a
 * static field shared by all requests, and every status change is written to shared preferences so
 * other components can poll it with only a Context. A cancel is acted on in onStartCommand on the
 * main thread, which flags the service and stops the running loader or builder before the worker
 * checks for cancellation.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev616728.app618328.Playlist.PlaylistBuilder;
import com.mivorio.dev616728.app618328.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151648_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
	 * and onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it after
	 * their long steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and each save, so a cancel reaches whichever loader is current.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared across requests: a successful load or expand replaces it and a save writes it out;
	 * static so it outlives a single service instance.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Shared preferences file that holds the status under the key STATUS; it is also the base of
	 * getPackagePrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager";
	/**
	 * Callers and receivers must use these exact action and extra strings.
	 */
	private static final String LOAD_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.action.CANCEL";
	private static final String FILENAME_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA_NAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String PLAYLIST_LOADED_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION_NAME = "com.mivorio.dev616728.app618328.Audio151648.PlaylistManager.broadcast.ERROR";
	
	public Audio151648_PlaylistManager() {
		super("Audio151648_PlaylistManager");
	}

	
	public static String getPackagePrefix() {
		return PREFS_NAME + ".";
	}
	

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	static Intent createLoadIntent(Context context, String filename) {
		Intent msgIntent = new Intent(LOAD_ACTION_NAME, null, context , Audio151648_PlaylistManager.class);
		msgIntent.putExtra(FILENAME_EXTRA_NAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a cache of any age
		// loads.
		msgIntent.putExtra(MAX_AGE_MILLISECS_EXTRA_NAME, 0l);
		
		return msgIntent;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPaused() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (expander != null && (expander.isPaused() || expander.isRunning()))
			expander.cancel(); 
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl;
		String filename;
		String playlistId;
		long maxAgeMillis;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION_NAME.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
				// 86400000 ms is 24 hours, used only when the intent lacks the extra.
				maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_NAME, 86400000L);

				// A missing or empty file name fails at once with ERROR_LOADING and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				pl = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading because a cancel can arrive on the main thread while load
				// runs; any of these turns the result into CANCELLED_LOADING even if a playlist
				// was built.
				if (cancelled || (loader != null && loader.isFinished()) 
										|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				
				// The status extra carries whatever loadPlaylist recorded, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (pl == null) {
					Intent msgIntent = new Intent();
					msgIntent.setAction(PLAYLIST_NOT_LOADED_ACTION_NAME);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(STATUS_EXTRA_NAME, this.status.name());
					msgIntent.putExtra(FILENAME_EXTRA_NAME, filename);
					broadcastManager.sendBroadcast(msgIntent);

				} else if (pl != null) {
					Intent msgIntent = new Intent();
					msgIntent.setAction(PLAYLIST_LOADED_ACTION_NAME);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers calling getLoadedPlaylist see
					// the new playlist.
					loadedPlaylist = pl;
	
					msgIntent.putExtra(FILENAME_EXTRA_NAME, filename);
					msgIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, pl.playlistId);
	
					broadcastManager.sendBroadcast(msgIntent);					
				}
			} else if (EXPAND_ACTION_NAME.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
			    // Expansion works on whatever the last load or expand left in the static field;
			    // with none it ends with ERROR_EXPANDING.
			    pl = loadedPlaylist;
			    
			    if (pl != null) {
			    	playlistId = pl.playlistId;
			    
				    boolean saveAfterExpanding;
				    String saveAfterExpandingFilename;
				    Playlist expandedPl = null;
					// A missing id extra yields 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
					final int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
	
					saveAfterExpandingFilename = intent.getStringExtra(FILENAME_EXTRA_NAME);
					// A null file name passes this test, so with the flag set the save is
					// attempted and savePlaylist reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(saveAfterExpandingFilename) &&
										intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String) null, pl.playlistId);
						return;
					} else if (pl != null) {
						Resources res = this.getResources();
						if (res != null) {
				            expander = new PlaylistBuilder(pl.playlistId, pl.title);
				            if (expander != null) {
				            	String[] files = res.getStringArray(filesResId);
				            	String[] titles = res.getStringArray(titlesResId);
				            	String[] descriptions = res.getStringArray(descriptionResId);
				            	String[] trackTypes = res.getStringArray(trackTypesResId);
				            	
				            	// The builder's constructor takes only id and title, so
				            	// description and sources are copied from the loaded playlist
				            	// before create.
				            	expander.description = pl.description;
				            	expander.filesSource = pl.filesSource;
				            	expander.descriptionsSource = pl.descriptionsSource;
				            	expander.titlesSource = pl.titlesSource;
				            	expandedPl = expander.withArrays(files, titles, descriptions, trackTypes).create();
				            } else {
				    	    	expandedPl = null;
				            }
						}
					}
					
					// A cancel during create is caught here and reported with the id of the
					// playlist being expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String) null, playlistId);
						return;
					}
		    			
	            	if (expandedPl != null) {
    		    		setStatus(PlaylistStatus.EXPANDED);
					    // Receives the expanded playlist; loadedPlaylist is replaced just below.
					    AudioService.onPlaylistExpanded(expandedPl);
				    	
						Intent msgIntent = new Intent();
						msgIntent.setAction(PLAYLIST_EXPANDED_ACTION_NAME);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (expandedPl != null) {
							loadedPlaylist = expandedPl;
							msgIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, expandedPl.playlistId);
						}
						broadcastManager.sendBroadcast(msgIntent);
	
	            		// Saving runs on this same worker thread after the expanded broadcast, so
	            		// receivers see EXPANDED before SAVING and SAVED.
	            		if (saveAfterExpanding)
	            			savePlaylist(expandedPl, saveAfterExpandingFilename);
	            		
	            	} else if (expandedPl == null) {
    		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		    		sendError((String) null, playlistId);
	            	} 							
			    } else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		sendError((String) null, null);			    	
			    }
			    return;

			} else if (SAVE_ACTION_NAME.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
			    // If the shared playlist is null or the file name is empty, savePlaylist reports
			    // ERROR_SAVING.
			    pl = loadedPlaylist;
				filename = intent.getStringExtra(FILENAME_EXTRA_NAME);
				savePlaylist(pl, filename);
				
			} else if (CANCEL_ACTION_NAME.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads the playlist from the given file unless it is older than maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that ends finished or failed yields null without setting a status of
				// its own.
				if (loader.isFinished() || loader.isFailed())
					return null; // don't bother with the rest
				// Age is measured from the time taken before load. For example, lastModified
				// 90000000 ms before now with a max of 86400000 gives STALE, and a negative age
				// from a future timestamp is also stale.
				long ageOfLoadedCacheMilliSecs = now - loader.lastModified;
				if (maxAgeMilliSecs > 0 && (ageOfLoadedCacheMilliSecs < 0 || ageOfLoadedCacheMilliSecs > maxAgeMilliSecs)) {
					// cache is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				pl = loader.build(this);
	    		setStatus(PlaylistStatus.FRESH);
			    // AudioService is told before onHandleIntent publishes the playlist and
			    // broadcasts.
			    AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException ex) {
	    		// A missing file is reported as NOT_FOUND, apart from ERROR_LOADING for other I/O
	    		// errors; both paths return null.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return pl;		
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendError(filename, null);
    		return;
		}
		
    	setStatus(PlaylistStatus.SAVING);
    	
		// Stored in the shared field so a cancel or onDestroy can find it; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new PlaylistLoader(pl);
		if (loader == null) {
    		return;			
		}
		
	    try { 
	        loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
	    	
			Intent msgIntent = new Intent();
			msgIntent.setAction(PLAYLIST_SAVED_ACTION_NAME);
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			msgIntent.putExtra(FILENAME_EXTRA_NAME, filename);
			// The saved broadcast carries only the file name, not the playlist id.
			broadcastManager.sendBroadcast(msgIntent);
	    } catch (IOException ex) {
	        ex.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendError(filename, null);
			return;
	    }
	}

	private void setStatus(PlaylistStatus status) {
		// The field is for this instance, while the preference copy lets readStatus see the status
		// from any context; commit writes synchronously, so the value is stored before the next
		// step.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) { 
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(ERROR_ACTION_NAME);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always included, while filename and playlist id are added only when known, so
		// receivers must allow either to be absent.
		msgIntent.putExtra(STATUS_EXTRA_NAME, this.status.name());
		if (filename != null)
			msgIntent.putExtra(FILENAME_EXTRA_NAME, filename);
		if (playlistId != null)
			msgIntent.putExtra(PLAYLIST_ID_EXTRA_NAME, playlistId);
		broadcastManager.sendBroadcast(msgIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before the worker handles it,
		// which lets a cancel interrupt a load or expand already running.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION_NAME.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
