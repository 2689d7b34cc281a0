/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a file
 * through a PlaylistLoader and stores the result in a static field only when it is young enough
 * and not cancelled. EXPAND rebuilds that static playlist from four string-array resources and can
 * then save it, and SAVE writes the static playlist to a file. Each handler records a
 * PlaylistStatus in a field and in shared preferences, so static helpers such as isLoading can
 * read progress from any context. A CANCEL intent is handled earlier, in onStartCommand on the
 * main thread, where it sets the cancelled flag and cancels the current loader or builder.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151626_PlaylistManager extends IntentService {
	
	/**
	 * Shared root of the action strings. Broadcast actions add "broadcast." to it, and
	 * getActionPrefix returns it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev616728.app618328.Audio151626.PlaylistManager.";

	public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX+"broadcast.";
	
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND"; 
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	public static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	
	static final String EXTRA_PREFIX = "com.mivorio.dev616728.app618328.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, or one day. A LOAD intent that has no
	 * EXTRA_MAX_AGE_MILLISECS uses this limit.
	 */
	public static final long DEFAULT_MAX_LOAD_AGE_MILLISECONDS = 1000L * 60L * 60L * 24L;
	
	private static final String PREFS_NAME = "com.mivorio.dev616728.app618328.Audio151626.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Reads the status that setStatus stored, and returns UNKNOWN when the preferences or the key
	 * are absent. valueOf throws IllegalArgumentException if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ( prefs != null ) {
			if ( prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public Audio151626_PlaylistManager() {
		super("Audio151626_PlaylistManager");
	}
	
	// JAVADOC:START[METHOD_LOAD_INTENT]
	/**
	 * Gets a LOAD intent used to initiate loading of the playlist from a file
	 * 
	 * @param context - Any context
	 * @param filename - Name of the file to load from
	 * @return A configured Intent that can be used with startService
	 */
	// JAVADOC:END[METHOD_LOAD_INTENT]
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio151626_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age, unlike intents
		// without this extra, which fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader store;	
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns a playlist only when the loader is neither finished nor failed after load and the
	 * file's age fits maxAge. Otherwise it returns null, and the status (STALE, NOT_FOUND or
	 * ERROR_LOADING) says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		if ( store != null ) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if ( ! store.isFinished() && ! store.isFailed() ) {
					// Example: with maxAge 86,400,000 and lastModified two hours before now, age
					// is 7,200,000, so the status is FRESH. A negative age, from a timestamp after
					// now, gives STALE unless maxAge is 0 or less.
					long age = now - store.lastModified;
					
					// A max age of zero or less accepts a playlist of any age
					if ( maxAge <= 0 || ( age >= 0 && age <= maxAge)) {
						playlist = store.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it
						// statically and broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Static, so a later EXPAND or SAVE intent and getLoadedPlaylist see what LOAD or EXPAND
	 * stored here, even in another instance of the service.
	 */
	private static Playlist loadedPlaylist = null;
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			
			if (store == null ) {
				return;
			}
			
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_BROADCAST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				// On success this returns before the error path. An IOException falls through to
				// ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field, which goes into error broadcasts, and the stored preference, which
	 * getStatus reads, in step. commit writes synchronously, so the value is stored before any
	 * broadcast that follows.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;

		// Save status for UI
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null ) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The EXTRA_STATUS extra comes from the current status field, so callers call setStatus before
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	// JAVADOC:START[METHOD_GET_LOADED_PLAYLIST]
	/**
	 * Allows direct access to the playlist
	 * 
	 * Provides direct (static) access to the loaded playlist without having to access using a broadcast event.
	 * 
	 * @return Reference to the current playlist
	 */
	// JAVADOC:END[METHOD_GET_LOADED_PLAYLIST]
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
		
	// Broadcast events
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent sends broadcasts through this manager, and IntentService runs onCreate
		// before it handles any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	};
	
	@Override
	public void onDestroy() {
		
		// Stop a running load unless a save is in progress
		if ( status != PlaylistStatus.SAVING && store != null ) {
			if ( store.isPaused() || store.isRunning() ) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPaused() || expander.isRunning())) {
			expander.cancel(); 
		}
		
		super.onDestroy();
	};

	// JAVADOC:START[METHOD_ON_HANDLE_INTENT]
	/**
	 * Service intent handler
	 * 
	 * Handles the intents listed below:
	 * 
	 *  - ACTION_LOAD Loads the playlist specified by the extra EXTRA_FILENAME
	 *  - ACTION_EXPAND Expands the loaded playlist using the extras EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID and saves it to EXTRA_FILENAME if EXTRA_SAVE_AFTER_EXPANDING is set
	 *  - ACTION_SAVE Saves the loaded playlist to the file specified by the extra EXTRA_FILENAME
	 * 
	 * @param intent - The intent to be handled
	 */
	// JAVADOC:END[METHOD_ON_HANDLE_INTENT]
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Uses one day when the extra is absent. createLoadIntent passes 0, which means no
				// age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LOAD_AGE_MILLISECONDS);
				
				if (fileName != null && !"".equals(fileName)) {
					// This creates a fresh playlist - loading from scratch
					final Playlist playlist = loadPlaylist(fileName, maxAge); 
					
					// This is checked before the playlist result, so a cancellation is reported
					// even when the load also produced nothing. A loader that reports finished is
					// treated as cancelled.
					if ( cancelled || (store != null && store.isFinished()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if ( playlist != null ) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a stale or
							// failed load keeps the previous one.
							Audio151626_PlaylistManager.loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(loadedIntent);
					}		
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ( ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				
				if (playlist != null) {
					String playlistId = playlist.playlistId;
					
					// An absent extra becomes 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers supply
					// all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null fileName still passes the empty-string test, because "".equals(null)
					// is false. savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null; // Set to null before we start
					
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if ( resources != null ) {
							// The builder takes the loaded playlist's id and title. The lines
							// below copy its other metadata and add the four resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
							if ( expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.ownerClass = playlist.ownerClass;
								expander.filesSource = playlist.filesSource;
								expander.descriptionsSource = playlist.descriptionsSource;
								expander.titlesSource = playlist.titlesSource;
								expandedPlaylist = expander.withArrays(files, titles, descriptions, trackTypes).create();
							}
						}
					}
					
					// A cancel from onStartCommand during create() is checked first, so it wins
					// over a built result.
					if ( expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						
						// Flag as expanded
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the service that the playlist was expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if ( expandedPlaylist != null ) {
							// Order: AudioService is notified first, then the static playlist is
							// replaced and EXPANDED is broadcast, and only then does the optional
							// save run.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio151626_PlaylistManager.loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if ( saveAfterExpanding ) {
							savePlaylist(expandedPlaylist, fileName);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ( ACTION_SAVE.equals(action)) {
				// Saves the static playlist. If nothing has been loaded or expanded, savePlaylist
				// finds null and broadcasts ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ( ACTION_CANCEL.equals(action)) {
				// Nothing to do here because of onStartCommand override
			}
		}
	}
	
	/**
	 * Cancel a loading/saving/expanding thread. 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as the intent arrives, so it can reach a worker that is still
		// busy with an earlier intent. stopSelf leads to onDestroy, which also cancels an active
		// builder.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if ( store != null ) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			this.stopSelf();
		}

		// The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}
