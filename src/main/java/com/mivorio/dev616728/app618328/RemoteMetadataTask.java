/*
 * Runs a MediaMetadataRetriever against a url in the background and turns its title, artist, album
 * and year tags into an Entry. On completion it hands the listener either that Entry or the url
 * with MALFORMED. The url is kept in a field so the failure callback, which gets only the result,
 * can still name the source.
 */
package com.mivorio.dev616728.app618328;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's title, artist, album and year by its address.
 */
public class RemoteMetadataTask extends InfoLoadTask<String, Entry> {
    /**
     * Set in doInBackground and read in onPostExecute; it stays null until the task has run.
     */
    private String url;

    public RemoteMetadataTask(GetRemoteMetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected Entry doInBackground(String... urls) {
        // Only the first url is used; any further arguments are ignored.
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return metadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Entry metadata) {
        if (metadata != null) {
            listener.getEntry_Complete(metadata);
        } else {
            listener.getEntry_Failed(url, Listeners.MALFORMED);
        }
    }

    /** A file's metadata; what the file does not say stays empty. */
    static Entry metadata(MediaMetadataRetriever retriever) {
        // Package-visible and static, so a caller holding its own open retriever can reuse it.
        Entry entry = new Entry();
        entry.title = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        entry.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        entry.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        entry.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return entry;
    }

    private static String valueOf(String value) {
        // Turns a null tag into "" so every Entry field is non-null.
        return (value != null) ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Nothing is left to free.
        }
    }
}
