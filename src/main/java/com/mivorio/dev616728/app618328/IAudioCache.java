/*
 * Lists the calls the screens make on the offline cache service: recording a track's expected
 * size, download state and playback position, starting, queueing and cancelling downloads, and
 * asking whether a track is cached and where its file is.
 */
package com.mivorio.dev616728.app618328;

import android.app.PendingIntent;

/**
 * What the screens ask of the offline cache service.
 */
public interface IAudioCache {
    void setExpectedBytes(String key, int expectedBytes);

    void setDownloaded(String file, boolean downloaded);

    void setState(String file, CacheItem.CacheState state);

    void setPlaybackPosition(String uri, int position);

    /** Makes the given file the one the cache records are kept in. */
    void setCurrentFile(String file);

    /** Merges the records of another cache file into the current one, then deletes that file. */
    void requestMerge(String file);

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String from);

    void cancelDownload(String from);

    boolean delete(String uri);

    CacheItem getItem(String from);

    boolean contains(String from);

    boolean isDownloaded(String uri);

    String getPath(String uri);
}
