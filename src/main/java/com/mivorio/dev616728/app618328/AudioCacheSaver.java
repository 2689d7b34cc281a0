/*
 * Runs as a foreground IntentService that saves one published AudioCacheMap to the app's private
 * file of the same name. onHandleIntent looks up the map by file name in AudioCacheService, writes
 * it as JSON, and broadcasts the outcome. write and notification are static, package-level helpers
 * that take the Context as an argument. write produces the UTF-8 JSON array that
 * AudioCacheLoader.read parses.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves the map AudioCacheService published under a cache file's name to the app's file of that
 * name, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev616728.app618328.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * The id passed to startForeground, which must not be 0.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it must show itself at once.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // The map must have been published before this request runs. If it is missing, the result
        // is ERROR.
        AudioCacheMap map = AudioCacheService.getCache(file);
        // Starts as ERROR, so both a missing map and a failed write end in that result.
        String result = "ERROR";

        if (map != null) {
            try {
                write(this, file, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // The error is only printed, and the broadcast still goes out with ERROR.
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
        // Files.write with no options creates the file or truncates an existing one, then writes
        // the whole JSON text as UTF-8.
        Files.write(context.getFileStreamPath(file).toPath(), map.toJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The quiet notification the cache's foreground helpers show while they work. */
    static android.app.Notification notification(Context context) {
        // Uses the audio_cache channel, which must already exist on Android 8 and later for the
        // notification to show. setOnlyAlertOnce keeps later updates from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .build();
    }
}
