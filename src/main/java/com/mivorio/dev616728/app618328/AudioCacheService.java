/*
 * Keeps a per-file map of audio cache items and drives the background services that download,
 * save, load and update it. Their results come back as local broadcasts, and the service re-sends
 * them under its own AudioCache actions. currentFile, loadingFile, savingFile and nextFile are
 * single-slot guards that tie each reply to the request it answers; replies naming any other file
 * are dropped. The static caches map is where a map is stored under its file name before the saver
 * starts, and where the loader path looks it up again. activeDownloads and the queued set keep the
 * foreground download notification alive: download raises the count, and each counted end
 * broadcast lowers it through finishOne.
 */
package com.mivorio.dev616728.app618328;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev616728.app618328.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements IAudioCache {
    /**
     * Created on the first putCache and static, so entries outlive one service instance and stay
     * reachable through the public static getCache.
     */
    private static Map<String, AudioCacheMap> caches;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight. onCreate sets it to "" and it is cleared again
     * when the saver reports, so only one save outcome is accepted at a time.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to; "" means none chosen yet, and downloads
     * started then are tagged with "".
     */
    private String currentFile = "";
    /**
     * Name of the file the loader is working on for a plain (non-merge) load; "" when idle.
     */
    private String loadingFile;
    /**
     * File waiting to be loaded; the saver receiver starts it once the running save ends, whatever
     * its outcome.
     */
    private String nextFile = "";
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of download requests holding the foreground notification. finishOne clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Null whenever empty, because addQueued creates it and removeQueued drops it after the last
     * id, so isQueued has to check for null.
     */
    private Set<String> queued; //files being downloaded

    /**
     * isChangedSinceSave compares these two. Both start at zero, so nothing counts as changed
     * until the first state change.
     */
    private long lastSaveTime; //last time cache was saved to file
    private long lastChangeTime; //last time cache was modified
    /**
     * Receives every state change after the broadcast, when set.
     */
    private StateListener externalListener;

    /**
     * Handed to every map this service adopts, so deletions the map performs become a DELETED
     * broadcast or an ERROR carrying the path in its message.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String pathName, boolean success) {
            if (success) {
                broadcastDeleted(key, pathName);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, pathName));
            }
        }
    };

    /**
     * The map for currentFile. It is built before onCreate without a state listener; onCreate
     * attaches one. onDestroy sets it to null, which is why each interface method checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every change stamps lastChangeTime, which makes isChangedSinceSave true until the next
     * SAVED. It then sends STATUS_CHANGE with the enum name and the item key.
     */
    private StateListener stateListener = new StateListener() {
        @Override
        public final void onStateChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev616728.app618328.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev616728.app618328.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Null or empty names are ignored; a null map removes the entry for the name instead of
     * storing it.
     */
    public static void putCache(String file, AudioCacheMap map) {
        if (!(file == null || file.length() == 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(file, map);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any putCache has run.
     */
    public static AudioCacheMap getCache(String file) {
        if (!(file == null || file.length() == 0) && caches != null) {
            return caches.get(file);
        } else {
            return null;
        }
    }

    /**
     * Handles loader replies. Merge loads come from requestMerge and never set loadingFile; plain
     * loads come from loadFile and are matched against loadingFile or currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.MERGE_AND_DELETE", false);
                    // LOADED is broadcast here only when mergeAndDelete succeeded, that is, a map
                    // was registered under the name and the name is not the current file.
                    if (merge) {
                        if (mergeAndDelete(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // setCurrent adopts the map registered under the name and merges the
                        // entries gathered in memory meanwhile into it. If no map is registered,
                        // its loadFile call is skipped because loadingFile still names this file.
                        setCurrent(file, true);
                        if (file.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Cleared only after setCurrent, so that call cannot restart the loader
                        // for the same file.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //broadcast cancelled only if file cancelled was the current one being loaded!
                String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
                // A cancel for any file other than the one being plainly loaded, including a merge
                // load, is ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //broadcast error only if file not found was the current one being loaded!
                String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is recorded in preferences, so requestMerge
                // will not start the loader for it again.
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //broadcast error only if the failed file was the current one being loaded!
                String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the plain load in flight
                // raises the generic error.
                if (!merge && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each saver outcome counts only when it names savingFile. All three clear savingFile and then
     * start the deferred nextFile load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app618328.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Stamping the save time makes isChangedSinceSave false until the next state
                    // change. The cancel and error branches skip this, so the map still counts as
                    // changed and a later saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev616728.app618328.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(saved);

                    savingFile = "";
                    // The deferred load starts only after the save slot is freed.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves only when a state change came after the last SAVED. With currentFile empty, saveFile
     * does nothing.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            long timestamp = System.currentTimeMillis();
            saveFile(currentFile, cacheMap);
        }
    }

    /**
     * Records loadingFile before starting the loader, so a repeat request for the same name is
     * ignored until the loader replies. For example, two LOAD_CACHE requests for "a" start the
     * loader once.
     */
    final void loadFile(String file) {
        //starts the loader service for the specified file
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev616728.app618328.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            // A file loaded directly no longer needs to wait for the save to end.
            if (file.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616728.app618328.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.mivorio.dev616728.app618328.extra.FILENAME", file);
        broadcastManager.sendBroadcast(cancelled);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev616728.app618328.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences, the same key requestMerge reads. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (!(file == null || file.length() == 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent deleted = new Intent();
        deleted.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", key);
        deleted.putExtra("com.mivorio.dev616728.app618328.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deleted);
    }

    /**
     * Generic error with an empty FILE and no message, used when no specific file or text applies.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev616728.app618328.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Uses the same action as broadcastError; listeners can tell the two apart by the non-empty
     * FILE and the message.
     */
    final void broadcastFileError(String key, String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.mivorio.dev616728.app618328.extra.FILE", key);
        broadcastManager.sendBroadcast(error);
    }

    private void saveCache(String file) {
        saveFile(file, cacheMap);
    }

    /**
     * A request for the name already being saved is ignored. A different name replaces savingFile,
     * so the earlier save's reply is then dropped by the saver receiver. The map is stored in
     * caches under the name before the saver is started in the foreground.
     */
    private void saveFile(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null) {
            if (!file.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                putCache(file, cache);
                intent.putExtra("com.mivorio.dev616728.app618328.extra.FILENAME", file);
                savingFile = file;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A broadcast is handled when it is tagged with the current cache file or its url is already
     * in cacheMap. For example, with currentFile "a", a broadcast for cache "b" whose url is not
     * in the map is ignored, except that DOWNLOADED still goes to startUpdate.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentFileAudioCache = false;
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFile != null && audioCacheFile.equals(currentFile)) {
                currentFileAudioCache = true;
            }
            if ("com.mivorio.dev616728.app618328.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FROM_URI");
                if (!(from == null || from.length() == 0 || (!currentFileAudioCache && !cacheMap.contains(from)))) {
                    String to = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.TO_PATH");
                    // Queuing again is harmless because queued is a set; the count itself was
                    // already raised in download.
                    cacheMap.setState(from, CacheState.DOWNLOADING);
                    addQueued(from);
                    Intent downloading = new Intent();
                    downloading.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", from);
                    downloading.putExtra("com.mivorio.dev616728.app618328.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            // Finishing state is set before autoplay, so the autoplay target sees the item as
            // downloaded.
            if ("com.mivorio.dev616728.app618328.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FROM_URI");
                if (!(from == null || from.length() == 0)) {
                    if (currentFileAudioCache || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setState(from, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped, and the rest of the
                                    // download handling still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        //only a download counted by this service finishes one foreground download
                        boolean done = currentFileAudioCache || isQueued(from);

                        // Removed before broadcasting, so a listener that queues the same url
                        // again starts a new download instead of getting the early true from
                        // download.
                        removeQueued(from);

                        broadcastDownloaded(from, to);
                        if (done) {
                            finishOne();
                        }
                    }
                    // A download tagged with another cache file is handed to the updater so that
                    // file's map records it, even when the url is also in cacheMap. A missing
                    // cache name makes startUpdate return.
                    if (!currentFileAudioCache) {

                        String to = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.TO_PATH");
                        startUpdate(audioCacheFile, from, to, intent);
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FROM_URI");
                if (!(from == null || from.length() == 0 || (!currentFileAudioCache && !cacheMap.contains(from)))) {
                    // Missing sizes default to 0. The casts to int feed the notification progress
                    // bar.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev616728.app618328.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev616728.app618328.extra.TOTAL_BYTES", 0);
                    String to = "";
                    String toPath = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.TO_PATH");
                    if (toPath != null) {
                        // Shows just the file name, for example "/data/files/song.mp3" gives
                        // "song.mp3".
                        to = baseName(toPath);
                    }
                    Notification notification = getNotificationBuilder().setContentText(to)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so this replaces its text and
                    // progress instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev616728.app618328.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FROM_URI");
                if (!(from == null || from.length() == 0 || (!currentFileAudioCache && !cacheMap.contains(from)))) {
                    cacheMap.setState(from, CacheState.CANCELLED);
                    // Only releases the foreground count for a download this service counted, or
                    // one for the current cache file.
                    if (currentFileAudioCache || isQueued(from)) {
                        removeQueued(from);
                        finishOne();
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FROM_URI");
                if (!(from == null || from.length() == 0 || (!currentFileAudioCache && !cacheMap.contains(from)))) {
                    cacheMap.setState(from, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.mivorio.dev616728.app618328.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("com.mivorio.dev616728.app618328.extra.FILE", from);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                    if (currentFileAudioCache || isQueued(from)) {
                        removeQueued(from);
                        finishOne();
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in another cache file. Only keys still
     * in queued release a foreground count, and SAVED is relayed as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev616728.app618328.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.KEY");
                if (!(key == null || key.length() == 0)) {
                    String to = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isQueued(key)) {
                        removeQueued(key);
                        broadcastDownloaded(key, to);
                        finishOne();
                    } else {
                        broadcastDownloaded(key, to);
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.KEY");
                if (!(key == null || key.length() == 0)) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        finishOne();
                    }
                }
            } else if ("com.mivorio.dev616728.app618328.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.KEY");
                if (!(key == null || key.length() == 0)) {
                    if (isQueued(key)) {
                        removeQueued(key);
                        finishOne();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call the IAudioCache methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true;
    }

    /**
     * Order matters: the channel has to exist before any notification is built, and the map's
     * listener must be attached before receivers can start changing item states.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android 8.0 need to set up notification channel, or the notification won't be displayed
        // Note: need to do this before creating the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id that getNotificationBuilder passes, or the notification
            // will not show on these versions.
            String CHANNEL_ID = "audio_cache";
            String CHANNEL_NAME = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel chan = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    importance
            );

            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Replaces a missing map or the shared EMPTY one before the state listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.stateListener = stateListener;

        // The null guard keeps each receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev616728.app618328.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev616728.app618328.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev616728.app618328.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616728.app618328.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting at "" lets the equals checks in the receivers run without a null
                // savingFile.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev616728.app618328.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev616728.app618328.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered before saveCurrent, so the saver's reply to this final save never
     * reaches this instance. The map is still stored in caches by saveFile. Then listeners are
     * detached and cacheMap is cleared, which turns the interface methods into no-ops.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.stateListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM fall through with no work; START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev616728.app618328.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev616728.app618328.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
            // A missing name falls back to currentFile; if both are empty, saveFile ignores the
            // request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean changed = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save runs only after a state change since the last
            // SAVED; without it, the save always runs.
            if (!changed || isChangedSinceSave()) {
                saveCache(file);
            }
        } else if (action.equals("com.mivorio.dev616728.app618328.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadFile(file);
        } else if (action.equals("com.mivorio.dev616728.app618328.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev616728.app618328.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev616728.app618328.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev616728.app618328.extra.FROM_URI");
            delete(from);
        }
        return START_NOT_STICKY;
    }

    /**
     * Either adopts the map registered under the name, or installs a fresh empty map, registers it
     * and starts the loader. With merge on, the entries of the previous cacheMap are folded into
     * the adopted map. currentFile is updated last in both branches.
     */
    private void setCurrent(String file, boolean merge) {
        AudioCacheMap current = getCache(file);
        if (current == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.stateListener = stateListener;
            putCache(file, cacheMap);
            // The loader's LOADED reply comes back through setCurrent with merge on, which folds
            // entries gathered meanwhile into the loaded map when one is registered under the
            // name.
            loadFile(file);
        } else {
            current.deleteListener = deleteListener;
            current.stateListener = stateListener;
            if (merge) {
                // Skips merging a map into itself, which happens when the registered map already
                // is the current one.
                if (cacheMap != null && current != cacheMap) {
                    current.merge(cacheMap);
                }
            }
            cacheMap = current;
        }
        currentFile = file;
    }

    /**
     * True when the last state change is newer than the last SAVED. For example, a save at 1000
     * and a change at 1500 give true.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Folds the current map's entries into the map loaded for another file, adopts the result,
     * registers it under currentFile, deletes the other file's stored copy, and marks that file as
     * not found. Returns false for an empty name, the current name, or a name with no registered
     * map.
     */
    private boolean mergeAndDelete(String file) {
        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
            AudioCacheMap cache = getCache(file);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.stateListener = stateListener;
                    if (cache != cacheMap && cacheMap != null) {
                        cache.merge(cacheMap);
                    }
                    cacheMap = cache;
                    // The merged map is stored under the current name, so the next save of
                    // currentFile writes the combined entries.
                    putCache(currentFile, cacheMap);
                }
            } else {
                return false;
            }
            // Resolves the name inside the app's private files directory, the same place
            // getFileStreamPath uses for file streams.
            File fullPath = getFileStreamPath(file);
            String pathName = fullPath.getAbsolutePath();
            boolean exists = fullPath.exists();
            if (exists) {
                FileDeleteTask deleteTask = new FileDeleteTask(
                        success -> {
                        }
                );
                // The result of the delete is ignored; the file counts as merged once the map is
                // adopted.
                deleteTask.execute(pathName);
            }
            // Marked even when no file existed, so requestMerge will not load this name again.
            markNotFound(this, file);
            if (file != null && file.length() > 0 && caches != null) {
                caches.remove(file);
            }
            return true;
        }
        return false;
    }

    final boolean isQueued(String id) {
        return queued != null && id != null && queued.contains(id);
    }

    /**
     * Built once and reused; callers overwrite the content text and progress each time. Its
     * channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * At zero the count is clamped, the map is saved if it changed, and the foreground
     * notification is removed. For example, with two downloads, the first end goes from 2 to 1 and
     * keeps the notification; the second stops it.
     */
    private void finishOne() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    private void addQueued(String id) {
        if (queued == null) {
            queued = new ArraySet<>();
        }
        queued.add(id);
    }

    private void removeQueued(String id) {
        if (queued != null) {
            queued.remove(id);
            if (queued.isEmpty()) {
                queued = null;
            }
        }
    }

    //asks the updater to mark a file downloaded for another cache file as downloaded in that cache
    private void startUpdate(String audioCacheFile, String key, String path, Intent source) {
        // With no cache name, key or path there is nothing to record, so no updater is started.
        if (audioCacheFile == null || audioCacheFile.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }
        Intent update = new Intent("com.mivorio.dev616728.app618328.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            // Copies every extra of the downloader broadcast, such as AUTOPLAY and its intent,
            // then overrides the three the updater needs.
            update.putExtras(source.getExtras());
        }
        update.putExtra("com.mivorio.dev616728.app618328.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
        update.putExtra("com.mivorio.dev616728.app618328.extra.KEY", key);
        update.putExtra("com.mivorio.dev616728.app618328.extra.PATH", path);
        ContextCompat.startForegroundService(this, update);
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. For
     * example, "a/b/c.mp3" gives "c.mp3", "C:\x\y.ogg" gives "y.ogg", "name" is returned
     * unchanged, and null gives "".
     */
    private static String baseName(String fullPath) {
        if (fullPath == null) {
            return "";
        }

        String separator = "/";
        int index = fullPath.lastIndexOf(separator);

        if (index < 0) {
            separator = "\\";
            index = fullPath.lastIndexOf(separator);
        }

        if (index >= 0)
            return fullPath.substring(index + separator.length());

        return fullPath;
    }

    /**
     * Like the setters below, this forwards to the current map and does nothing after onDestroy.
     */
    @Override
    public final void setExpectedBytes(String key, int expectedBytes) {
        if (cacheMap != null) {
            cacheMap.setExpectedBytes(key, expectedBytes);
        }
    }

    @Override
    public final void setDownloaded(String file, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(file, downloaded);
        }
    }

    @Override
    public final void setState(String file, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(file, state);
        }
    }

    @Override
    public final void setPlaybackPosition(String uri, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, position);
        }
    }

    /**
     * An empty name is ignored. For the same name nothing happens. If another file is current, its
     * map is registered and saved, and then the new file is adopted without merging: with "a"
     * current, asking for "b" saves "a" and adopts the map for "b" or loads it. With no file
     * current yet, the entries collected so far are merged into the adopted map.
     */
    @Override
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                } else if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    setCurrent(file, true);
                    return;
                }
            }
            setCurrent(file, false);
        }
    }

    @Override
    public final void requestMerge(String file) {
        // A name flagged not found by markNotFound is skipped, so a missing merge source is tried
        // only once.
        if (file.length() > 0) {
            //don't start the loader if the file was already found missing or is the current file
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound && !file.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev616728.app618328.extra.FILENAME", file);
                // The merge flag routes the loader's reply to mergeAndDelete and keeps its errors
                // silent.
                intent.putExtra("com.mivorio.dev616728.app618328.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A url already queued returns true without raising the count again. Every other path either
     * hands the url to the downloader or calls finishOne before returning.
     */
    @Override
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(from)) {
            return true;
        } else {
            Notification notification = getNotificationBuilder().setContentText("").setProgress(0, 0, false).build();
            // The count is raised and the foreground started before any of the checks below; a
            // request that queues no download ends both again.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null) {
                if (!(from == null || from.length() == 0)) {
                    // A file already in cache is reported only if it still exists on disk; if it
                    // is gone, the request falls through to download it again.
                    if (!overwrite && cacheMap.isDownloaded(from)) {
                        //File already in cache. Send ACTION_ALREADY_IN_CACHE and return - Don't download
                        String path = cacheMap.getPath(from);
                        File file = new File(path);
                        boolean exists = file.exists();
                        if (exists) {
                            cacheMap.setState(from, CacheState.READY);
                            Intent alreadyInCache = new Intent();
                            alreadyInCache.setAction("com.mivorio.dev616728.app618328.AudioCache.broadcast.ALREADY_IN_CACHE");
                            alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                            alreadyInCache.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", from);
                            alreadyInCache.putExtra("com.mivorio.dev616728.app618328.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(alreadyInCache);
                            finishOne();
                            return true;
                        }
                    }
                    // With file management off, nothing is queued, and the count is released at
                    // the end with a false result.
                    boolean enablePersistence = CachePrefs.manageFiles();

                    if (enablePersistence) {
                        cacheMap.setState(from, CacheState.QUEUED);

                        //Create cache dir
                        File cacheDir = new File(cacheMap.getDirectory());
                        // The mkdirs result is ignored; an existing directory is fine.
                        cacheDir.mkdirs();

                        String extension = cacheMap.getExtension(from);
                        // The extension is stored on the item before the target path is read from
                        // the map.
                        cacheMap.setExtension(from, extension);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", from);
                        intent.putExtra("com.mivorio.dev616728.app618328.extra.TO_PATH", cacheMap.getPath(from));
                        intent.putExtra("com.mivorio.dev616728.app618328.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY", autoplay);
                        // Tags the download with currentFile, so the receiver can tell later
                        // whether the result belongs to the current cache or must go to the
                        // updater.
                        intent.putExtra("com.mivorio.dev616728.app618328.extra.AUDIO_CACHE_FILENAME", currentFile);

                        long timestamp = System.currentTimeMillis();
                        intent.putExtra("com.mivorio.dev616728.app618328.extra.TIMESTAMP", timestamp);
                        if (autoplayIntent != null) {
                            intent.putExtra("com.mivorio.dev616728.app618328.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite argument only affects the already-in-cache check above;
                        // the downloader is always told false.
                        intent.putExtra("com.mivorio.dev616728.app618328.extra.OVERWRITE", false);
                        ArrayList<String> tempList = new ArrayList<>();
                        tempList.add("text/html");
                        // Lists MIME types the downloader is told not to accept, here only HTML.
                        intent.putStringArrayListExtra("com.mivorio.dev616728.app618328.extra.UNACCEPTABLE_MIME_TYPES", tempList);
                        startService(intent);

                        // Queued after the downloader starts; its DOWNLOADING broadcast adds the
                        // same url again, which the set absorbs.
                        addQueued(from);

                        return true;
                    }
                }
            }
            finishOne();
            return false;
        }
    }

    //This will queue file for downloading and return, and broadcast when finished
    @Override
    public final boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    //Cancels a queued or running download
    @Override
    public final void cancelDownload(String from) {
        // Only items in QUEUED or DOWNLOADING get a cancel request. The foreground count is
        // released later, when the downloader reports CANCELLED.
        if (cacheMap != null) {
            if (!(from == null || from.length() == 0)) {
                CacheState state = cacheMap.getState(from);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev616728.app618328.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev616728.app618328.extra.FROM_URI", from);
                    long timestamp = System.currentTimeMillis();
                    intent.putExtra("com.mivorio.dev616728.app618328.extra.TIMESTAMP", timestamp);
                    intent.putExtra("com.mivorio.dev616728.app618328.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    //Delete file from cache and broadcast when finished
    @Override
    public final boolean delete(String uri) {
        if (cacheMap != null) {
            // Returns true whenever the uri is marked downloaded, even before the asynchronous
            // delete finishes. Returns false when the uri is empty, persistence is off, or nothing
            // is downloaded.
            if (!(uri == null || uri.length() == 0) && CachePrefs.manageFiles()) {
                // Uses the downloaded flag, not the file on disk, to decide the result.
                if (cacheMap.isDownloaded(uri)) {
                    String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The map is held here, as onDestroy drops the field while the delete runs.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    success -> {
                                        if (success) {
                                            // Runs after the task ends, so it uses the captured
                                            // map rather than the field.
                                            map.setDownloaded(uri, false);
                                            map.setState(uri, CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                            );
                            deleteTask.execute(path);
                        } else {
                            // When the file is already gone, only the flags are reset, and no
                            // DELETED broadcast is sent.
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setState(uri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String from) {
        // After onDestroy, callers get CacheItem.empty() instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(from);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean contains(String from) {
        if (cacheMap != null) {
            return cacheMap.contains(from);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    @Override
    public final String getPath(String uri) {
        // Returns "" after onDestroy, so callers need not check for null.
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

}
