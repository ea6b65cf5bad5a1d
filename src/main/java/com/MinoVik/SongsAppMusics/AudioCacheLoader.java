package com.MinoVik.SongsAppMusics;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads an audio cache file from the app's files into a new {@link AudioCacheMap}, registers it
 * with {@link AudioCacheService} under the file's name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR. The FILENAME and MERGE_AND_DELETE extras of the request go back in the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.MinoVik.SongsAppMusics.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0) {
            sendResult("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }
        if (!getFileStreamPath(filename).exists()) {
            sendResult("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
            return;
        }
        try {
            AudioCacheService.register(filename, AudioCacheMap.read(this, filename));
            sendResult("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.LOADED", filename, merge);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            sendResult("com.MinoVik.SongsAppMusics.AudioCacheLoader.broadcast.ERROR", filename, merge);
        }
    }

    private void sendResult(String action, String filename, boolean merge) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
