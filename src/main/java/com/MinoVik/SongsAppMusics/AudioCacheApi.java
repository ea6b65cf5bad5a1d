package com.MinoVik.SongsAppMusics;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache service: downloads, deletion, the records of
 * the current cache file, and the cache file in use.
 */
public interface AudioCacheApi {
    boolean download(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    boolean contains(String uri);

    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    String getCacheFilePath(String fileName);

    void setPosition(String uri, int position);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setCached(String uri, boolean cached);

    void changeFile(String filename);

    void mergeFile(String filename);
}
