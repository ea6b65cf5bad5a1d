package com.MinoVik.SongsAppMusics;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the one AudioCacheService uses:
 * SET_DOWNLOADED marks KEY as downloaded and cached, with the file name taken from PATH, in the
 * map registered for AUDIO_CACHE_FILENAME (or else in that file as read from disk), writes the
 * file back and broadcasts SAVED with the request's extras, or ERROR with KEY. It is started as a
 * foreground service, so from API 26 it shows a small notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    /** Differs from the other cache services' notification ids. */
    private static final int NOTIFICATION_ID = 0xCAC2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.MinoVik.SongsAppMusics.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.KEY");
        String path = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.PATH");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (setDownloaded(filename, key, path)) {
            Intent savedIntent = new Intent("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtras(intent);
            broadcastManager.sendBroadcast(savedIntent);
        } else {
            Intent errorIntent = new Intent("com.MinoVik.SongsAppMusics.AudioCacheUpdater.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.MinoVik.SongsAppMusics.extra.KEY", key);
            broadcastManager.sendBroadcast(errorIntent);
        }
    }

    /**
     * A cache file that does not exist yet is created with this one record.
     */
    private boolean setDownloaded(String filename, String key, String path) {
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            return false;
        }
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
            }
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.write(this, filename);
            return true;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }
}
