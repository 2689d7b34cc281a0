/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each request's action picks a branch in onHandleIntent: load reads a
 * file through a PlaylistLoader and checks its age, expand rebuilds the current playlist from
 * string-array resources with a PlaylistBuilder and can then save it, and save writes the current
 * playlist. Progress is recorded by setStatus in a field and in shared preferences, so the static
 * getStatus helpers can read it from other components. Cancel requests are handled in
 * onStartCommand on the calling thread, so they can reach a loader or builder while the worker is
 * busy.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151602_PlaylistManager extends IntentService {

	private static final String PREF_NAME = "com.mivorio.dev616728.app618328.Audio151602.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_BASE = "com.mivorio.dev616728.app618328.Audio151602.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}
	
	public static final String BROADCAST_BASE = "com.mivorio.dev616728.app618328.Audio151602.PlaylistManager";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_BASE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BASE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BASE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_BASE + ".broadcast.ERROR";

	private static final String EXTRA_BASE = "com.mivorio.dev616728.app618328.PlaylistManager";
	public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so the playlist outlives each service instance in the process; every successful load
	 * or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by the worker
	 * thread in onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN until setStatus has stored a value; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				com.mivorio.dev616728.app618328.Audio151602_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return com.mivorio.dev616728.app618328.Audio151602_PlaylistManager.
				getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = com.mivorio.dev616728.app618328.Audio151602_PlaylistManager.
				getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here because an expand can finish by saving its result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = com.mivorio.dev616728.app618328.Audio151602_PlaylistManager.
				getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio151602_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(com.mivorio.dev616728.app618328.Audio151602_PlaylistManager.class.getSimpleName());
	}

	// Builds an intent that loads the given playlist file regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio151602_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age disables the staleness check, because loadPlaylist only applies it when the
		// limit is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once; with a null name the error broadcast
				// carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after the load returns, because a cancel may arrive while it runs;
					// the builder tested here is whatever the last expand in this instance left.
					if (cancelled ||
							(loader != null && loader.isFinished()) ||
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio151602_PlaylistManager.
									setCurrentPlaylist(p);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = Audio151602_PlaylistManager.getCurrentPlaylist();
				if (base != null) {
					String playlistId = base.playlistId;
					Playlist current = null;
					// A missing extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException, so each of the four ids must be supplied.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAsPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// runs and ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveAsPlaylistFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.playlistId);
						return;
					} else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand or onDestroy can cancel it during
							// create.
							builder = new Playlist.PlaylistBuilder(base.playlistId, base.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// The expanded playlist keeps the base playlist's source settings
								// while its contents come from the resource arrays.
								builder.filesSource = base.filesSource;
								builder.descriptionsSource = base.descriptionsSource;
								builder.titlesSource = base.titlesSource;
								builder.trackTypesSource = base.trackTypesSource;
								current = builder.withArrays(files, titles, descriptions, trackTypes).create();
							}
						}
					}
					// Cancellation wins over a result: a builder cancelled mid-build reports
					// CANCELLED_EXPANDING even if create returned something.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (current != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded list.
						AudioService.onPlaylistExpanded(current);
						if (current != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio151602_PlaylistManager.
									setCurrentPlaylist(current);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, current.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so the status moves on from EXPANDED
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(current, saveAsPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a playlist from an earlier load or expand in this process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or empty filename makes savePlaylist
				// report ERROR_SAVING.
				Playlist current = Audio151602_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The actual cancellation is done in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Stored in a field so a cancel can set its state while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus failureStatus;
			try {
				// Age is measured from the request time. Example: lastModified two days earlier
				// with the default one-day limit gives 172,800,000 > 86,400,000, so the result is
				// STALE; a negative age from a future timestamp is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that ends finished or failed builds nothing; null is returned and the
				// status is left as it was.
				if (!loader.isFinished() && !loader.isFailed()) {
					long age = (now - loader.lastModified);
					if (maxAgeMilliseconds > 0 &&
							(age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it and sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a loader to write it; success sends the saved broadcast and returns
	 * early, while every other path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				com.mivorio.dev616728.app618328.Audio151602_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field as the reason, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running loader is left alone during a save so the write is not marked cancelled; the
		// builder is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPaused())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null &&
				(builder.isPaused() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

}
