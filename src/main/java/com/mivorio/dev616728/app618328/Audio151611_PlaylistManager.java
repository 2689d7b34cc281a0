/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, while cancel requests act at once in onStartCommand on the main thread. Each step writes
 * a PlaylistStatus both to the status field and to private SharedPreferences under the key STATUS,
 * so the static helpers can report progress from any context. Results go out as local broadcasts
 * carrying the file name, playlist id or status as extras. A loaded or expanded playlist is kept
 * in the static currentPlaylist and passed to AudioService, and expand and save work on that
 * shared playlist, so something must set it first.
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
public class Audio151611_PlaylistManager extends IntentService  {
    /**
     * The loader for the current load or save; it is volatile so onStartCommand and onDestroy, on
     * the main thread, can mark it CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder for the current expansion, shared across threads in the same way as loader so a
     * cancel can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Holds the last status written; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it
     * for their STATUS extra, and onDestroy uses it to leave a save running.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and an expand or save request can
     * use what an earlier load left.
     */
    private static Playlist currentPlaylist;

    public Audio151611_PlaylistManager() {
        super("Audio151611_PlaylistManager");
    }

    /**
     * Creates an intent to launch this service and load the specified playlist
     * @param context a context (used to create the Intent)
     * @param filename name of the file from which to load the playlist
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string is the one onHandleIntent matches for a load.
        Intent intent=new Intent(
            "com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.action.LOAD", null, context, Audio151611_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the staleness check off, because loadPlaylist applies it only when
        // maxAgeMillis is above zero; the one-day default applies only when this extra is absent.
        intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist and writes FRESH, or returns null after writing STALE, NOT_FOUND
     * or ERROR_LOADING; the caller reads status afterwards to say why nothing was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist=null;
        loader=new Playlist.PlaylistLoader();
        if (loader==null) return null;
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long now=System.currentTimeMillis();
            loader.load(this,filename);
            // A loader already finished or failed yields null with no new status, so LOADING stays
            // stored; onHandleIntent then reports a finished loader as a cancelled load.
            if (loader.isFinished() || loader.isFailed()) return null;
            long age=now-loader.lastModified;
            // With the default max age of 86,400,000 ms, a file changed 90,000,000 ms ago gives
            // age 90,000,000 and is STALE. A negative age, meaning a modification time after now,
            // is also STALE.
            if ((maxAgeMillis>0) && ((age<0) || (age>maxAgeMillis))) {
                writeStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist=loader.build(this);
            writeStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that writeStatus committed, so any component with a context can poll
     * progress. It returns UNKNOWN when no status was stored, and Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
            =context.getSharedPreferences("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager",MODE_PRIVATE);
        if (preferences!=null && preferences.contains("STATUS")) {
            result=PlaylistStatus.valueOf(preferences.getString(
                "STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the start of the action, broadcast and preference names used here; the extra keys
     * use a shorter prefix without the Audio151611 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * A null playlist or a null or empty name goes straight to ERROR_SAVING and an error
     * broadcast. Success writes SAVED and broadcasts PLAYLIST_SAVED with the file name. An
     * IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!((playlist==null) || (filename==null) || ("".equals(filename)))) {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees the save in progress, and its SAVING
            // check keeps it from cancelling that save.
            loader=new Playlist.PlaylistLoader(playlist);
            if (loader==null) return;
            try {
                loader.save(this,filename);
                writeStatus(PlaylistStatus.SAVED);
                // Broadcast PLAYLIST_SAVED
                Intent intent=new Intent();
                intent.setAction("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void writeStatus(PlaylistStatus newStatus) {
        // The field is set first, so the STATUS extra of a following broadcast matches even if the
        // preferences cannot be opened.
        status=newStatus;
        SharedPreferences preferences
            =getSharedPreferences("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager",MODE_PRIVATE);
        if (preferences==null) return;
        SharedPreferences.Editor editor=preferences.edit();
        if (editor==null) return;
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
    }

    /**
     * The STATUS extra is always sent; the file name and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast ERROR
        Intent intent=new Intent();
        intent.setAction("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers test for either busy state with one preference read.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps broadcasts inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled here, so a file is not left half written when the
        // service stops.
        if ((status!=PlaylistStatus.SAVING) && (loader!=null)
            && (loader.isPaused() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander!=null) && (expander.isPaused() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action=intent.getAction();
            if ("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age is 24*60*60*1000 = 86,400,000 ms, one
                // day.
                long maxAgeMillis=intent.getLongExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);
                if ((filename==null) || ("".equals(filename))) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist=loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrives during
                // loading produces CANCELLED_LOADING even when a playlist was built.
                if (cancelled
                    || ((loader!=null) && loader.isFinished())
                    || ((expander!=null) && expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist!=null) {
                    // Broadcast loaded, since we haven't been cancelled
                    if (playlist!=null) {
                        // broadcast PLAYLIST_LOADED
                        Intent intent2=new Intent();
                        intent2.setAction("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers can call
                        // getCurrentPlaylist straight away.
                        currentPlaylist=playlist;
                        intent2.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME", filename);
                        intent2.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                } else {
                    // broadcast PLAYLIST_NOT_LOADED
                    Intent intent3=new Intent();
                    intent3.setAction("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra carries what loadPlaylist wrote, such as STALE or
                    // NOT_FOUND, so receivers can tell why nothing was loaded.
                    intent3.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.STATUS", status.name());
                    intent3.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(intent3);
                }
            } else if ("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Copies the static reference once, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                Playlist loadedPlaylist=currentPlaylist;
                if (loadedPlaylist==null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String loadedPlaylistId=loadedPlaylist.playlistId;
                // These extras must hold string-array resource ids; getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId=intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId=intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TITLES_RES_ID",0);
                int descriptionsResId
                    =intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                int trackTypesResId
                    =intent.getIntExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                String filename=intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off even when SAVE_AFTER_EXPANDING is true.
                boolean saveIt=(!"".equals(filename))
                    && intent.getBooleanExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist=null;
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.playlistId);
                    return;
                } else if (loadedPlaylist!=null) {
                    Resources resources=getResources();
                    if (resources!=null) {
                        expander=new Playlist.PlaylistBuilder(
                            loadedPlaylist.playlistId, loadedPlaylist.title);
                        if (expander!=null) {
                            String[] files=resources.getStringArray(filesResId);
                            String[] titles=resources.getStringArray(titlesResId);
                            String[] descriptions=resources.getStringArray(descriptionsResId);
                            String[] trackTypes=resources.getStringArray(trackTypesResId);

                            // The new builder takes the loaded playlist's source fields, so the
                            // expanded playlist keeps the same sources.
                            expander.trackTypesSource = loadedPlaylist.trackTypesSource;
                            expander.filesSource = loadedPlaylist.filesSource;
                            expander.descriptionsSource = loadedPlaylist.descriptionsSource;
                            expander.titlesSource = loadedPlaylist.titlesSource;
                            expandedPlaylist=expander.withArrays(
                                files, titles, descriptions, trackTypes).create();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancel during create reports
                // CANCELLED_EXPANDING even if a playlist came back.
                if ((expander!=null) && expander.isCancelled()) {
                    // broadcast CANCELLED_EXPANDING
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (expandedPlaylist!=null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist!=null) {
                        // broadcast PLAYLIST_EXPANDED
                        Intent intent2=new Intent();
                        intent2.setAction("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers read the new version.
                        currentPlaylist=expandedPlaylist;
                        intent2.putExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    if (saveIt) {
                        // The save runs after the EXPANDED broadcast and writes its own SAVING,
                        // SAVED or ERROR_SAVING status.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if ("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist=currentPlaylist;
                String filename=intent.getStringExtra("com.mivorio.dev616728.app618328.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist writes ERROR_SAVING and sends an error
                // broadcast.
                savePlaylist(loadedPlaylist,filename);
            } else if ("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. super still queues the CANCEL intent, and onHandleIntent then ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            if ("com.mivorio.dev616728.app618328.Audio151611.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled=true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then checks the loader and expander again before
                // the worker shuts down.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
