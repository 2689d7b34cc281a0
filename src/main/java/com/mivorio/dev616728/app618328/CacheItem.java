/*
 * A mutable record of one track's offline state, kept in a cache map under the track's uri. The
 * list rows and the cache services read and update its public fields in place. A shared empty
 * record stands for tracks with no entry.
 */
package com.mivorio.dev616728.app618328;

/**
 * The cache record of one track, keyed by the track's uri: its download and playback state and
 * the name of its file in the cache folder.
 */
public class CacheItem {

    public enum CacheState {
        /**
         * The list adapter indexes its label array by ordinal, so adding or reordering states
         * changes which label is shown.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR
    }

    /**
     * Its state is NONE and it is not downloaded, so a track without a record reads as never
     * downloaded.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;
    public CacheState state = CacheState.NONE;
    /** True while the track's file is kept in the cache folder. */
    public boolean downloaded;
    public String fileName = "";
    public String extension = "";
    public int expectedBytes;
    /** Where playback of the kept file resumes, in milliseconds. */
    public int position;

    public CacheItem(String key) {
        this.key = key;
    }

    /** Stands for a track without a record. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
