package com.MinoVik.SongsAppMusics;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} registered with {@link AudioCacheService} under FILENAME to
 * the app file of that name and broadcasts SAVED or ERROR with FILENAME. It is started as a
 * foreground service, so from API 26 it shows a small notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    /** Differs from the other cache services' notification ids. */
    private static final int NOTIFICATION_ID = 0xCAC1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of a cache service run in the foreground, in the "audio_cache" channel
     * that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.MinoVik.SongsAppMusics.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                action = "com.MinoVik.SongsAppMusics.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MinoVik.SongsAppMusics.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
