package com.MinoVik.SongsAppMusics;

import android.os.Environment;

/**
 * The audio cache settings. The app has no settings screen for them, so they are plain static
 * fields: caching on, automatic download of queued tracks off.
 */
public final class CacheSettings {
    public static boolean cachingEnabled = true;
    public static boolean autoDownloadEnabled = false;

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    /**
     * The cache lives on external storage, so it can be written only while that is mounted.
     */
    public static boolean canWriteCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.MinoVik.SongsAppMusics/cache/audio";
    }
}
