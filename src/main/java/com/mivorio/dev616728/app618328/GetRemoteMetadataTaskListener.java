package com.mivorio.dev616728.app618328;

/**
 * Told what a live stream's server said of the stream.
 */
public interface GetRemoteMetadataTaskListener {
    void getEntry_Complete(Entry entry);

    /**
     * The lookup failed: -1 the server has no /7.html page, -2 it could not be reached, -3 the
     * page is malformed. Unless told otherwise, the track is shown without stream information.
     */
    default void getEntry_Failed(String url, int code) {
        getEntry_Complete(Entry.empty());
    }
}
