package com.MinoVik.SongsAppMusics;

/**
 * One record of the audio cache: whether a downloaded file is held for a track, the file's name
 * inside the cache directory, the track's cache/playback status and its stored playback position.
 */
public class CacheItem {
    /**
     * The states a cached track goes through: download states and playback states.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public int position;

    /**
     * The shared record returned for a track with no record. Callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
