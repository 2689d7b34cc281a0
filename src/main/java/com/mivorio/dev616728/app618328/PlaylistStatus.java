/*
 * Lists the states of three playlist jobs (loading, expanding and saving), each with running,
 * finished and error values, and cancelled values for the first two.
 */
package com.mivorio.dev616728.app618328;

/**
 * What a PlaylistManager is doing or last did; kept in its shared preferences so screens can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
