package com.MinoVik.SongsAppMusics;

/**
 * Receives the tags read from a track file by {@link AssetLoadTask} or {@link UrlLoadTask}. It is
 * called on the task's background thread; each value is null when the file has no such tag or
 * could not be read.
 */
interface TagLoadListener {
    void onTagsLoaded(String title, String artist, String album, String year);
}
