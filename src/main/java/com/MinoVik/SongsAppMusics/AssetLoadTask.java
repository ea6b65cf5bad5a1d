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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean sourceSet = false;
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            sourceSet = true;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an
            // unreadable file.
            e.printStackTrace();
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reportTags(retriever, sourceSet, listener);
        return null;
    }
}
