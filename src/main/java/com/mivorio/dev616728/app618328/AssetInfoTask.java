/*
 * Reads the tags of a single asset with MediaMetadataRetriever in doInBackground, then reports
 * from onPostExecute. On success the listener gets the Entry that RemoteMetadataTask.metadata
 * builds. On any failure it gets getEntry_Failed with MALFORMED.
 */
package com.mivorio.dev616728.app618328;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's title, artist, album and year from its AssetFileDescriptor.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, Entry> {
    /**
     * Set in doInBackground and read in onPostExecute to name the failed file. It holds the
     * descriptor's toString, not a path.
     */
    private String name;

    public AssetInfoTask(GetRemoteMetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected Entry doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // Only the first descriptor is used, and try-with-resources closes it whether or not
        // reading succeeds.
        try (AssetFileDescriptor file = files[0]) {
            name = String.valueOf(file);
            // The offset and length select the asset's bytes inside the larger file the descriptor
            // points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteMetadataTask.metadata(retriever);
        } catch (IOException | RuntimeException e) {
            // Null is the failure signal that onPostExecute tests for.
            return null;
        } finally {
            // The retriever is released on every path, including the return from inside the try.
            RemoteMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Entry metadata) {
        if (metadata != null) {
            listener.getEntry_Complete(metadata);
        } else {
            listener.getEntry_Failed(name, Listeners.MALFORMED);
        }
    }
}
