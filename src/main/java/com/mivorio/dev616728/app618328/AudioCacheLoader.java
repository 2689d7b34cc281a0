/*
 * Handles each request on the IntentService worker thread, one request at a time. It reads the
 * named cache file from the app's private storage, parses it into an AudioCacheMap, and publishes
 * the map through AudioCacheService.putCache. Every request ends with a local broadcast, whether
 * the load worked or not. The broadcast carries back the file name and the merge-and-delete flag
 * from the request, so the receiver knows which load it answers and what was asked.
 */
package com.mivorio.dev616728.app618328;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Loads a cache file of the app into an AudioCacheMap, publishes it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Extra and action names share this prefix, so senders and receivers must build exactly the
     * same strings.
     */
    private static final String PREFIX = "com.mivorio.dev616728.app618328.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        try {
            // putCache is reached only when read returns, so nothing is published after a failure.
            AudioCacheService.putCache(file, read(this, file));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        // For example, a successful load sends the action PREFIX +
        // "AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        // The flag is echoed unchanged, and it is false when the request did not carry it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map saved in the app's file of that name; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File path = context.getFileStreamPath(file);

        // Checked first, so both a missing path and a directory raise FileNotFoundException
        // instead of a read error.
        if (!path.isFile()) {
            throw new FileNotFoundException(path.getPath());
        }

        // The whole file is read as UTF-8 and must be a JSON array. A malformed document throws
        // JSONException.
        return AudioCacheMap.fromJson(new JSONArray(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8)));
    }
}
