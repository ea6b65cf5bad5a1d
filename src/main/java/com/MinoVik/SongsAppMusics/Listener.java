package com.MinoVik.SongsAppMusics;

/**
 * Told when the status of an audio cache record changes.
 */
public interface Listener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
