/*
 * Receives the outcome of a track info lookup on the main thread; an implementer that overrides
 * only getEntry_Complete gets Entry.empty() there when the lookup fails.
 */
package com.mivorio.dev616728.app618328;

/**
 * Told what a track info lookup found: a live stream's statistics, or a file's metadata.
 */
public interface GetRemoteMetadataTaskListener {
    void getEntry_Complete(Entry entry);

    /**
     * The lookup failed: -1 the server has no /7.html page, -2 it could not be reached, -3 the
     * page or file is unreadable. Unless told otherwise, the track is shown without information.
     */
    default void getEntry_Failed(String url, int code) {
        getEntry_Complete(Entry.empty());
    }

    /** The lookup was cancelled, as when its progress dialog is; it delivers nothing else. */
    default void onTrackInfoCancelled() {
    }
}
