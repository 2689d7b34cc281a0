/*
 * Keeps one record per track in a concurrent map keyed by the track uri. A record is created on
 * the first write, and reads of unknown keys return CacheItem.empty() instead. toJson and fromJson
 * move every record field to and from a JSON array, which AudioCacheSaver and AudioCacheLoader
 * write and read. merge lets this map take in tracks it lacks from another map. stateListener
 * hears about real state changes, and file paths are built under a fixed folder in the shared
 * podcasts directory.
 */
package com.mivorio.dev616728.app618328;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of a cache file, by track uri. Downloaded tracks are kept in the shared
 * podcasts folder, under a name made from their uri.
 */
public class AudioCacheMap {

    /** Told when a file the map kept has been deleted, or could not be. */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String pathName, boolean success);
    }

    /** A map that stands for none; the service never writes to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called by setState only when a record's state actually changes. It may be null.
     */
    public StateListener stateListener;
    public FileDeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so contains and getItem check for null, and the setters
     * need a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return (key != null) && items.containsKey(key);
    }

    /** The record of the key, or the empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Readers get the empty item for unknown keys and never see null. Nothing is added to the
        // map by a read.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Finds or creates the record for a key. Every setter and getPath goes through this method, so
     * touching any field of an unknown track adds that track.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key);
            // The name is the key's hashCode in unsigned hex plus its extension. For example, a
            // hash of 255 with .mp3 gives ff.mp3, and a hash of -1 gives ffffffff.mp3.
            // getExtension runs before the put, so it falls back to the uri's own extension.
            item.fileName = Integer.toHexString(key.hashCode()) + getExtension(key);
            items.put(key, item);
        }

        return item;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);

        // Setting the state the record already has does nothing and notifies no one.
        if (item.state != state) {
            item.state = state;

            if (stateListener != null) {
                stateListener.onStateChanged(key, state);
            }
        }
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setExpectedBytes(String key, int expectedBytes) {
        item(key).expectedBytes = expectedBytes;
    }

    public void setPosition(String key, int position) {
        item(key).position = position;
    }

    public String getDirectory() {
        // A fixed subfolder of the shared podcasts directory. The path is worked out again on
        // every call.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "Mivorio").getAbsolutePath();
    }

    /** The extension of the key's address, with its dot, or the one recorded for it. */
    public String getExtension(String key) {
        CacheItem item = items.get(key);

        // A recorded extension wins over the uri's. An empty recorded extension falls back to the
        // uri.
        if ((item != null) && !item.extension.isEmpty()) {
            return item.extension;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // MimeTypeMap returns the extension without a dot, so one is added. A uri ending in
        // track.mp3 gives ".mp3", and a uri with no extension gives "".
        return ((extension != null) && !extension.isEmpty()) ? "." + extension : "";
    }

    public void setExtension(String key, String extension) {
        item(key).extension = extension;
    }

    public String getPath(String key) {
        // This goes through item(), so asking for a path creates a record for an unknown key.
        return new File(getDirectory(), item(key).fileName).getAbsolutePath();
    }

    /** Takes in the other map's records for tracks this map has none for. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Existing records win. The other map's CacheItem objects are put in as they are, so
            // both maps then hold the same objects.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();

        for (CacheItem item : items.values()) {
            // Every field is written so fromJson can rebuild the record. The state is stored by
            // its enum name.
            json.put(new JSONObject().put("key", item.key).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName)
                    .put("extension", item.extension).put("expectedBytes", item.expectedBytes)
                    .put("position", item.position));
        }

        return json;
    }

    static AudioCacheMap fromJson(JSONArray json) throws JSONException {
        // A loaded map starts with no delete listener and no state listener.
        AudioCacheMap map = new AudioCacheMap(null);

        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            CacheItem item = new CacheItem(entry.getString("key"));
            // valueOf throws IllegalArgumentException for a state name the enum lacks, and a
            // missing field throws JSONException, so one bad record fails the whole load.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.extension = entry.getString("extension");
            item.expectedBytes = entry.getInt("expectedBytes");
            item.position = entry.getInt("position");
            // A later record with the same key replaces an earlier one.
            map.items.put(item.key, item);
        }

        return map;
    }
}
