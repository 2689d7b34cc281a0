/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a file through a
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. EXPAND rebuilds the
 * current playlist from four string-array resources with a Playlist.PlaylistBuilder and can then
 * save it, and SAVE writes the current playlist to a file. Results go out as local broadcasts, and
 * each status change is persisted to private SharedPreferences for the static getStatus helpers.
 * CANCEL is caught in onStartCommand on the main thread, where it sets a flag and cancels the
 * active loader or builder.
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

public class Audio151628_PlaylistManager extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file that setStatus writes and getStatus reads;
     * KEY_STATUS holds the enum name inside it.
     */
    private static final String PREFS_SCOPE = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand,
     * and its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent through broadcastManager; each one carries CATEGORY_DEFAULT,
     * and BROADCAST_ERROR also carries the status name set just before the failure.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev616728.app618328.Audio151628.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID are used in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so it outlives each service instance; it is read and replaced through
     * getCurrentPlaylist and setCurrentPlaylist and overwritten after each successful load or
     * expand.
     */
    private static Playlist currentPlaylist;


    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; within one instance, cancelled is set to true and never cleared.
     */
    private volatile boolean cancelled;
    /**
     * Holds the object doing the current job so that a cancel can reach it; savePlaylist also
     * reuses this field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read the enum name from
     * here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public Audio151628_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super(Audio151628_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is fetched here rather than in the constructor; every broadcast
        // from this class goes through it and stays inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any loading that is still in progress
        if (status != PlaylistStatus.SAVING)
        {
            if(loader != null &&
                    (
                            loader.isRunning() || loader.isPaused()
                    ))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null &&
                (
                        builder.isRunning() ||
                                builder.isPaused()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent instead of waiting behind it.
        if((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction()))
        {
            // Flag the service as cancelled so further processing does not happen
            cancelled = true;

            // Cancel current activity
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (builder != null)
                builder.cancel();

            // Stopping the service leads to onDestroy, which runs its own cancellation checks on
            // the loader and builder again.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and it reaches the empty CANCEL branch
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Handle intent
        if(intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Status is written before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age is one day; createLoadIntent passes 0, which turns off the age
                // check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips the loader and reports ERROR_LOADING; the
                // filename extra is left out of the error broadcast when it is null.
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A loader in its finished state counts as cancelled here, consistent with
                    // loadPlaylist, which builds only when the loader is neither finished nor
                    // failed. LOAD does not reset the builder field, so a builder cancelled during
                    // an earlier expand also makes this true.
                    boolean fail = cancelled ||
                            ((loader != null) && loader.isFinished()) ||
                            ((builder != null) && builder.isCancelled());

                    // If fail then send a fail broadcast
                    if(fail)
                    {
                        // CANCELLED_LOADING replaces whatever status loadPlaylist set, so the
                        // error broadcast reports the cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        // broadcast intent to indicate the playlist has changed
                        // listening activities should refresh their view of the data

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting so that receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // broadcast intent to indicate the playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // This carries the status loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local shadows the static field, which is why the later assignment qualifies
                // the field with the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;

                if(currentPlaylist != null)
                {
                    playlistId = currentPlaylist.playlistId;

                    // Each resource id defaults to 0 when its extra is missing.
                    int fileNamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so savePlaylist is still called and then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }
                    else
                    {
                        if(currentPlaylist != null)
                        {
                            Resources resources = getResources();

                            if(resources != null)
                            {
                                // The builder keeps the current playlist's id and name; its other
                                // fields are copied from the current playlist before the four
                                // arrays are supplied and create builds a new Playlist.
                                builder = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.name);

                                if (builder != null)
                                {
                                    String[] fileNames = resources.getStringArray(fileNamesArrayId);
                                    String[] titles = resources.getStringArray(titlesArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                    String[] typeNames = resources.getStringArray(trackTypesArrayId);

                                    // populate playlist details from existing attributes
                                    builder.title = currentPlaylist.title;
                                    builder.filesSource = currentPlaylist.filesSource;
                                    builder.description = currentPlaylist.description;
                                    builder.descriptionsSource = currentPlaylist.descriptionsSource;
                                    builder.ownerClass = currentPlaylist.ownerClass;

                                    playlist = builder.withArrays(fileNames, titles, descriptions, typeNames).create();
                                }
                            }
                        }
                    }

                    // check the processing that caused the playlist to be built was not cancelled
                    if(builder != null && builder.isCancelled())
                    {
                        // Reached whenever the builder reports cancelled, even if create returned
                        // a playlist; that result is then neither stored nor broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, so receivers reacting to
                        // BROADCAST_PLAYLIST_EXPANDED find the service already updated.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast intent to indicate the playlist has changed
                        // listening activities should refresh their view of the data
                        if(playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Qualified with the class name to reach the static field past the
                            // local variable of the same name.
                            Audio151628_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this worker thread after the expand broadcast, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(save)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither an id nor a filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; setting it here also covers a null
                // playlist or filename, which go straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled by onStartCommand()
            }
        }
    }


    /**
     * Returns a built Playlist only when the loader ends neither finished nor failed and the file
     * is young enough; otherwise it returns null and leaves a status that explains why. age is in
     * milliseconds, and a value of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(final String filename, long age)
    {
        Playlist playlist = null;
        // Assigned to the field before loading so that onStartCommand and onDestroy can cancel it
        // mid-load.
        loader = new Playlist.PlaylistLoader();

        try
        {
            if(loader != null)
            {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isFinished() && !loader.isFailed())
                {
                    // Example: with lastModified two days before now, elapsed is 172800000, which
                    // is over the 86400000 default, so the status becomes STALE and null is
                    // returned.
                    long elapsed = now - loader.lastModified;

                    // Fail if the playlist is older than the maximum age
                    if(age > 0 && (elapsed < 0 || elapsed > age))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Need to make sure the service is aware of the latest playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND rather than as a general loading error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it and broadcasts BROADCAST_PLAYLIST_SAVED.
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING with an
     * error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, which is why onDestroy skips cancelling the loader
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        else error = true;

        // Something went wrong, broadcast an error
        if(error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously on the calling
     * thread, so a later getStatus call sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_SCOPE, Context.MODE_PRIVATE);

        if(preferences != null)
        {
            SharedPreferences.Editor editors = preferences.edit();

            if(editors != null)
            {
                editors.putString(KEY_STATUS, status.name());
                editors.commit();
            }
        }
    }

    /**
     * Status is read from the field at send time, so callers set the failing status first;
     * filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // broadcast intent to indicate that an error occurred
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the last persisted status without needing a running service and returns UNKNOWN when
     * nothing has been stored yet; the stored name is turned back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_SCOPE, Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains(KEY_STATUS))
        {
            final String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static
    void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read only the persisted status, so they reflect the last setStatus call even
     * after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent for this service with a max age of 0, so the file is accepted whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

}
