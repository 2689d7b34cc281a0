/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. Callers start it with action intents, and onHandleIntent sends
 * each one to the load, expand or save path. A cancel intent is caught earlier, in onStartCommand
 * on the main thread, so it can flag the loader or builder that is in use. The last playlist
 * loaded or expanded is kept in a static field that every instance shares, and a save writes that
 * playlist. Each status change goes both to a volatile field and to SharedPreferences, so the
 * static isLoading/isSaving/isExpanding checks work without a service instance.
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

public class Audio151822_PlaylistManager extends IntentService {

	/* Package prefix for intent actions, etc
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev616728.app618328.Audio151822.PlaylistManager.";
	// Intent extras use a prefix without the "Audio151822" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev616728.app618328.PlaylistManager.";
	/**
	 * Preferences file holding the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev616728.app618328.Audio151822.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = PACKAGE_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/* The current playlist - this is set after a playlist
	 * has been loaded or expanded. When saving, callers
	 * don't need to specify the playlist, because it's
	 * this playlist that gets saved.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent in onStartCommand, and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

	public Audio151822_PlaylistManager() {
		super("Audio151822_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 * @param context The calling context
	 * @param filename the file to load
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio151822_PlaylistManager.class);

		// A max age of 0 millisecs means the playlist's
		// age is not checked at all
		intent.putExtra(EXTRA_FILENAME, filename);
		// Intents built here always pass 0, so the one-day default in onHandleIntent applies only
		// to load intents sent without this extra.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file and records the resulting status.
	 * @param filename the file to load
	 * @param maxAgeMillisecs the maximum age, or 0 for no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// The time is taken before loading, so a slow load does not count towards the
				// playlist's age.
				loader.load(this, filename);

				/* If loading was cancelled or failed we just return
				 * the playlist, this will be null, and our
				 * caller should deal with that.
				 */
				if (loader.isFinished() || loader.isFailed()) {
					return playlist;
				} else if (maxAgeMillisecs > 0) {
					// For example, with maxAge 86400000 (one day) and a file modified two days
					// earlier, age is 172800000, which is over the limit, so STALE is stored and
					// null returned. A modification time in the future gives a negative age and is
					// also treated as stale.
					long age = now - loader.lastModified;

					/* If we have a maxAge then we use it to determine
					 * whether this is a stale playlist (and if so we
					 * return null)
					 */
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// FRESH is stored and AudioService is told about the playlist before the caller
				// sends any broadcast.
				playlist = loader.build(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Reached only after an exception; the status stored here is what onHandleIntent later
			// puts in the NOT_LOADED broadcast.
			setStatus(newStatus);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Should not throw - can only read what we write
				status  = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		// EXPANDING counts as both loading and saving, because an expand request can end with a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// We can't cancel a save
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPaused()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, the builder is cancelled whatever the current status is.
		if (expander != null) {
			if (expander.isPaused() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Called when we have requested this service to do something
	 * (load, expand, save).
	 * @param intent the intent to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When a load intent has no max-age extra, the default is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel request takes priority over any result. A finished loader, which
					// loadPlaylist treats like a failure, or a builder left cancelled by an
					// earlier expand also counts as not loaded.
					boolean notLoaded = cancelled || (loader != null && loader.isFinished()) || (expander != null && expander.isCancelled());

					if (notLoaded) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist stored, for example STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a local copy of the shared static field.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String oldId = oldPlaylist.playlistId;
					// Each ID defaults to 0, so the intent must name an existing string array for
					// each; otherwise getStringArray throws Resources.NotFoundException.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCS_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
					String filepath = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra flag and a non-empty path. A null path passes this
					// check and then ends in ERROR_SAVING inside savePlaylist.
					boolean save = !"".equals(filepath) && intent.getBooleanExtra(EXTRA_SAVE, false);
					Playlist newPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The new builder keeps the old playlist's ID and title, and it
							// replaces any builder left from an earlier request.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.playlistId, oldPlaylist.title);

							if (expander != null) {
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titleResId);
								final String[] descs = resources.getStringArray(descResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The source fields are copied from the old playlist, so the
								// expanded playlist keeps its origin.
								expander.filesSource = oldPlaylist.filesSource;
								expander.descriptionsSource = oldPlaylist.descriptionsSource;
								expander.titlesSource = oldPlaylist.titlesSource;
								expander.trackTypesSource = oldPlaylist.trackTypesSource;
								newPlaylist = expander.withArrays(files, titles, descs, trackTypes).create();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist built after a
					// cancel is thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Runs with the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// Saving runs after the EXPANDED broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filepath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filepath = intent.getStringExtra(EXTRA_FILENAME);
				// Always saves the shared current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				savePlaylist(playlist, filepath);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Saves a playlist to storage. Broadcasts "playlist saved" or "error".
	 * @param playlist the playlist to save
	 * @param filepath the filepath to save it at
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		boolean success = false;

		// An empty path is rejected here as well as a null one.
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader is created from the playlist to be saved
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filepath);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
					broadcastManager.sendBroadcast(broadcastIntent);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Every failure ends here: a null playlist, a null or empty path, or an IOException from
		// save. Each gives ERROR_SAVING and an error broadcast carrying the path.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so it can reach the load
			// or expansion that the worker thread is running.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued, but it does nothing once onHandleIntent reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new status.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filepath, String oldPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the status stored just before, so receivers can tell which step failed or was
		// cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filepath != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
		}
		if (oldPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
