/*
 * Fixed cache settings: both methods always return true, so kept files are always managed and
 * queued downloads always go ahead.
 */
package com.mivorio.dev616728.app618328;

/**
 * The offline cache settings: whether downloaded files are kept and managed, and whether queued
 * downloads go ahead. The app offers no switch for them, so both are on.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean manageFiles() {
        return true;
    }

    public static boolean queueFiles() {
        return true;
    }
}
