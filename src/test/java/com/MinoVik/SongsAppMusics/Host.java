package com.MinoVik.SongsAppMusics;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for Android's part under Robolectric: it creates the app's services, hands the
 * screen their binders and passes every intent the app starts to its service. IntentServices get
 * their intents on the calling thread, and AsyncTasks run on it too, so a test sees each step in
 * order.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    final AudioService audioService;
    final AudioCacheService cacheService;

    Host() {
        // LocalBroadcastManager is process-wide: screens of earlier tests would still receive
        // this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The player binds the cache as it is created
        cacheService = (AudioCacheService) service(AudioCacheService.class);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        audioService = (AudioService) service(AudioService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.MinoVik.SongsAppMusics.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<Service> serviceClass = (Class<Service>) type;
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Runs the main looper and delivers started intents until nothing is left to do. */
    Host pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            deliver(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type);
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else if (intent.getAction() != null) {
                // Robolectric lists bindService intents among the started ones; those carry no action
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
