/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field shared with other components. Each step records
 * progress through setStatus, which updates the in-memory status and a SharedPreferences entry
 * that readStatus and the isLoading, isExpanding and isSaving checks read back from any context.
 * Results go out as local broadcasts: loaded, not loaded, expanded, saved or error, each with a
 * status name, file name or playlist id. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the worker and the active loader or builder through volatile fields.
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

public class Audio151594_PlaylistManager extends IntentService {

    /**
     * Shared across instances and threads. It is set after a successful load or expand and is read
     * as the source for expand and save, so those two need an earlier load or a setCurrentPlaylist
     * call.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so once set it marks every later load or expand in this instance as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by each load, save or expand, so that cancel and onDestroy reach the one in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Audio151594_PlaylistManager() {
        super("Audio151594_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio151594_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day age limit; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty name fails before any file access, and the error broadcast
                // carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The run counts as cancelled when the flag is set, the loader reports
                    // finished or the builder reports cancelled. This is tested first, so a
                    // cancelled run never broadcasts a result.
                    if (cancelled || (loader != null && loader.isFinished()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (Audio151594_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.playlistId;
                    // Resource ids of the string arrays that form the expanded playlist; each is 0
                    // when its extra is missing.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null name still reads the save flag; savePlaylist then rejects the null
                    // name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.playlistId);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a cancel that arrives during
                            // the build reaches this builder.
                            this.builder = new Playlist.PlaylistBuilder(source.playlistId, source.title);

                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descId);
                                String[] trackTypes = resources.getStringArray(typesId);

                                Playlist.PlaylistBuilder activeBuilder = this.builder;
                                // Carries the loaded playlist's sources and owner class over to
                                // the builder, alongside the new arrays.
                                activeBuilder.filesSource = source.filesSource;
                                activeBuilder.descriptionsSource = source.descriptionsSource;
                                activeBuilder.titlesSource = source.titlesSource;
                                activeBuilder.trackTypesSource = source.trackTypesSource;
                                activeBuilder.ownerClass = source.ownerClass;

                                playlist = activeBuilder.withArrays(files, titles, descriptions, trackTypes).create();
                            }
                        }
                    }

                    // Tested before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so receivers see EXPANDED before the
                        // SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio151594_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the last load or expand stored; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (Audio151594_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isFinished() && !loader.isFailed()) {
                    // Age runs from the loader's lastModified to the start of loading. A file
                    // modified 90,000,000 ms earlier exceeds the 86,400,000 default, so it is
                    // STALE and the result stays null. A negative age, from a modification time
                    // after the start, is stale too.
                    long age = start - loader.lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist only when it is fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // No playlist is returned here, so onHandleIntent reports NOT_FOUND in its
                // not-loaded or cancelled broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here, and isSaving also counts it as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces the field, so a cancel arriving now targets the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // readStatus in another component sees the new value once this returns.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREF_ID, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports whatever setStatus stored last, so callers set the status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; its age of 0 turns the staleness check off.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151594_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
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

                stopSelf();
            }
        }

        // Cancel intents also go to super, so they are queued and later reach onHandleIntent,
        // where they do nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPaused())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isRunning() || builder.isPaused())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(STATUS_PREF_ID, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev616728.app618328.Audio151594.PlaylistManager.";
    }

    /**
     * Built from the shared prefix; intents sent to this service and receivers of its broadcasts
     * must use these exact strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_PREF_ID = "com.mivorio.dev616728.app618328.Audio151594.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

}
