package com.mivorio.dev616728.app618328;

import android.os.Bundle;

/**
 * Told of a file's metadata: its title, artist, album and year under those keys; null when the
 * file could not be read.
 */
public interface MetadataTaskListener {
    void getMetadata_Complete(Bundle metadata);
}
