package com.MinoVik.SongsAppMusics;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a URL it
            // cannot read.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!isCancelled()) {
            listener.onTagsLoaded(title, artist, album, year);
        }
        return null;
    }
}
