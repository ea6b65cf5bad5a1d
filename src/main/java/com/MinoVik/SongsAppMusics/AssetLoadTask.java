package com.MinoVik.SongsAppMusics;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset track and hands them to its listener
 * from the background thread. A file that cannot be read gives all nulls; a cancelled task
 * reports nothing. The descriptor is closed when done.
 */
public class AssetLoadTask extends MetadataTask<AssetFileDescriptor, Void> {
    private final TagLoadListener listener;

    public AssetLoadTask(TagLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an
            // unreadable file.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
