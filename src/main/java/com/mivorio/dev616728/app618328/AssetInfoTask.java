package com.mivorio.dev616728.app618328;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads an asset file's metadata from its AssetFileDescriptor.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, Bundle> {
    private final MetadataTaskListener listener;

    public AssetInfoTask(MetadataTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bundle doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteMetadataTask.metadata(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            RemoteMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Bundle metadata) {
        listener.getMetadata_Complete(metadata);
    }
}
