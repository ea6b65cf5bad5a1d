package com.MinoVik.SongsAppMusics;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote track and hands them to its listener
 * from the background thread. A file that cannot be read gives all nulls; a cancelled task
 * reports nothing.
 */
public class UrlLoadTask extends MetadataTask<String, Void> {
    private final TagLoadListener listener;

    public UrlLoadTask(TagLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean sourceSet = false;
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            sourceSet = true;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a URL it
            // cannot read.
            e.printStackTrace();
        }
        reportTags(retriever, sourceSet, listener);
        return null;
    }
}
