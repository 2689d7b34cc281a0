/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, records each
 * step's PlaylistStatus in shared preferences and reports results as local broadcasts. A load
 * reads a playlist file, rejects it if it is older than the requested age, and stores the result
 * in the static currentPlaylist. Expand and save both start from currentPlaylist, so a load or
 * setCurrentPlaylist must come first. A cancel request is handled as soon as it arrives in
 * onStartCommand, which raises flags that the worker thread checks after each load or expand.
 */
package com.mivorio.dev616728.app618328;

import android.support.v4.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio151838_PlaylistManager extends IntentService {
	/**
	 * PKG prefixes the request actions, the broadcast actions and the preferences file name.
	 */
	protected static final String PKG = "com.mivorio.dev616728.app618328.Audio151838";
	protected static final String BASE_ACTION_PREFIX = PKG + ".PlaylistManager.";
	// extras use a prefix without the audio id
	protected static final String BASE_EXTRA_PREFIX = "com.mivorio.dev616728.app618328.PlaylistManager.";
	/**
	 * The preferences file holds only the STATUS key, which setStatus writes and readStatus reads.
	 */
	protected static final String PREF_FILE = PKG + ".PlaylistManager";
	protected static final String PREF_STATUS_KEY = "STATUS";
	/**
	 * These request actions are handled in onHandleIntent, except CANCEL, which onStartCommand
	 * handles.
	 */
	protected static final String ACTION_LOAD = BASE_ACTION_PREFIX + "action" + ".LOAD";
	protected static final String ACTION_SAVE = BASE_ACTION_PREFIX + "action" + ".SAVE";
	protected static final String ACTION_EXPAND = BASE_ACTION_PREFIX + "action" + ".EXPAND";
	protected static final String ACTION_CANCEL = BASE_ACTION_PREFIX + "action" + ".CANCEL";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in the same
	 * process get them.
	 */
	protected static final String BROADCAST_ACTION_PREFIX = PKG + ".PlaylistManager.broadcast" + ".";
	protected static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	protected static final String EXTRA_STATUS = BASE_EXTRA_PREFIX + "extra" + ".STATUS";
	protected static final String EXTRA_FILENAME = BASE_EXTRA_PREFIX + "extra" + ".FILENAME";
	/**
	 * A max age of 0 or less turns off the staleness check in loadPlaylist; if the extra is
	 * missing, one day (86,400,000 ms) is used.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID = BASE_EXTRA_PREFIX + "extra" + ".FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcaster;
	/**
	 * The field is volatile because the worker thread writes it while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask; // the task for loading/saving playlist from/to files
	private volatile Playlist.PlaylistBuilder expandTask; // the task for expanding the playlist
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set by a CANCEL request; while it is true, later loads on this instance end as
	 * CANCELLED_LOADING and later expands as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio151838_PlaylistManager() {
		super("Audio151838_PlaylistManager");
	}

	/**
	 * Builds an explicit load request whose max age is 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = null;
		result = new Intent(ACTION_LOAD, null, context, Audio151838_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null if the file is stale, missing or unreadable, or if the loader reports finished
	 * or failed after load. For example, with a max age of 86,400,000 and a file modified
	 * 90,000,000 ms ago, delta exceeds the limit, the status becomes STALE and nothing is built.
	 */
	private Playlist loadPlaylist(String filename, long expireAgeMilliSeconds) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is taken before load, so the time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isFinished() && !fileTask.isFailed()) {
					long delta = now - fileTask.lastModified;
					// A negative delta means the file's modification time is in the future, and
					// that is also treated as stale.
					if (expireAgeMilliSeconds > 0 && (delta < 0 || delta > expireAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileTask.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to map to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS_KEY)) {
			// valueOf needs the stored string to be a PlaylistStatus constant name, which is the
			// form setStatus writes.
			result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return BASE_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String f) {
		if (playlist == null || f == null || "".equals(f)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, f);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, f);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(f, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so code reading readStatus from elsewhere sees the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS_KEY, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name, which tells receivers which stage
	 * failed; a filename or id extra is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they need no live service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus.equals(PlaylistStatus.LOADING)
				|| currentStatus.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return currentStatus.equals(PlaylistStatus.SAVING)
				|| currentStatus.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from onHandleIntent depend on this, so it must be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The system calls this to perform work for each
	 * {@link Context#startService Context.startService()} call, after
	 * onStartCommand(). As an {@link IntentService}, the service stops itself as soon as it's done handling
	 * all queued start requests.
	 *
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String f = intent.getStringExtra(EXTRA_FILENAME);
				long expire = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				// LOADING has already been persisted at this point, so an empty filename moves the
				// status straight to ERROR_LOADING.
				if (f == null || "".equals(f)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(f, null);
				} else {
					Playlist playlist = loadPlaylist(f, expire);
					// Cancellation is checked before the null result, so an interrupted load
					// reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED. A loader left in
					// the finished state after load counts as cancelled here.
					if (cancelled || (fileTask != null && fileTask.isFinished()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(f, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, f);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored so that later EXPAND and SAVE requests use this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, f);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.playlistId;
				// Each resource id defaults to 0 when its extra is missing, and 0 is not a valid
				// resource id for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String f = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this test, so save can still be true; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(f))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) { // a cancel request arrived before expanding started
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder takes the base playlist's id, name, sources, description and
						// owner class, and its contents come from the four resource arrays.
						expandTask = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.name);
						if (expandTask != null) {
							String[] theFiles = resources.getStringArray(filesResId);
							String[] theTitles = resources.getStringArray(titlesResId);
							String[] theDescriptions = resources.getStringArray(descriptionsResId);
							String[] theTrackTypes = resources.getStringArray(trackTypesResId);
							expandTask.filesSource = basePlaylist.filesSource;
							expandTask.descriptionsSource = basePlaylist.descriptionsSource;
							expandTask.description = basePlaylist.description;
							expandTask.titlesSource = basePlaylist.titlesSource;
							expandTask.ownerClass = basePlaylist.ownerClass;
							expanded = expandTask.withArrays(theFiles, theTitles, theDescriptions, theTrackTypes).create();
						}
					}
				}
				// A cancel that arrived while create was running takes precedence over any
				// playlist it returned.
				if ((expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expansion before the broadcast is sent. If saving
					// follows, the status moves on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (save) {
						savePlaylist(expanded, f);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING if the playlist
				// or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist toSave = currentPlaylist;
				String f = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, f);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		if (startIntent != null) {
			final String action = startIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null)
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// stopSelf with no start id asks the system to stop the service and leads to
				// onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(startIntent, flags, startId);
	}

	/**
	 * Called by the system when the service is destroyed. Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		// A running or paused load is cancelled, but not while a save is in progress, so an
		// interrupted save does not leave a half-written file.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPaused() || fileTask.isRunning()))
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expandTask != null && (expandTask.isPaused() || expandTask.isRunning()))
			expandTask.cancel();
		// The tasks are cancelled before super.onDestroy runs.
		super.onDestroy();
	}

}
