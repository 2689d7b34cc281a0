/*
 * Implementers receive the record's key together with its new CacheState.
 */
package com.mivorio.dev616728.app618328;

/**
 * Told of every change of a cache record's state.
 */
public interface StateListener {
    void onStateChanged(String key, CacheItem.CacheState state);
}
