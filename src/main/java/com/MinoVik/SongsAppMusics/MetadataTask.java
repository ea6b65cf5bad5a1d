package com.MinoVik.SongsAppMusics;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the background loads behind the track-info dialog. The screen keeps the running
 * one so that cancelling the progress dialog, or leaving the screen, can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Hands the title, artist, album and year tags to the listener unless the task was cancelled,
     * and releases the retriever. A retriever whose data source could not be set gives nulls.
     */
    protected final void reportTags(MediaMetadataRetriever retriever, boolean sourceSet, TagLoadListener listener) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; sourceSet && i < keys.length; i++) {
            tags[i] = retriever.extractMetadata(keys[i]);
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isCancelled()) {
            listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
