package com.mivorio.dev616728.app618328;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's metadata by its address.
 */
public class RemoteMetadataTask extends InfoLoadTask<String, Bundle> {
    private final MetadataTaskListener listener;

    public RemoteMetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bundle doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return metadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Bundle metadata) {
        listener.getMetadata_Complete(metadata);
    }

    static Bundle metadata(MediaMetadataRetriever retriever) {
        Bundle metadata = new Bundle();
        metadata.putString("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.putString("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        metadata.putString("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        metadata.putString("year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Nothing is left to free.
        }
    }
}
