/*
 * Records a finished download in a named cache file, one request at a time on the service's worker
 * thread. The file's map comes from AudioCacheService's shared store when that store already holds
 * it. Otherwise it is read from storage, or started empty when no file exists yet, and then put in
 * the store so later readers share it. The keyed track is marked downloaded, the whole map is
 * written back, and a local broadcast reports the outcome with the request's extras.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track downloaded in a cache file other than the service's current one, and saves that
 * file. It answers SAVED, with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev616728.app618328.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service runs in the foreground, with AudioCacheSaver's notification under ID 3, from
        // creation until the work ends.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }

        String file = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCache(file);

            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error; the track becomes the first entry of a new,
                    // empty map.
                    map = new AudioCacheMap(null);
                }

                AudioCacheService.putCache(file, map);
            }

            // Both the downloaded flag and the DOWNLOADED state are set, since the list rows and
            // menus check either one.
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The original extras, such as the file name and key, are copied so receivers can tell
        // which request finished.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
