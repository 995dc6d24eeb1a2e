package com.renvolor.djharusnyaaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, which only records startService(): each
 * started intent goes to the real service (one instance a class, created on first use), bound
 * clients of AudioCacheService get its binder, and the loopers are idled.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    Host() {
        // The app's static state outlives a test in Robolectric's class loader.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        Audioplayer_1607045932_77366af85c_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1607047090_db260a5714_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1607048001_5db8ccac5b_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1607049041_3559b68e5d_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1607049958_1da1e6e948_PlaylistManager.setLoadedPlaylist(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = org.robolectric.Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Hands on the started intents and idles the main looper, while the services' threads run on. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // Robolectric records binds as starts too; AudioCacheService is started only with an action.
                if (type != AudioCacheService.class || intent.getAction() != null) {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers and waits for the intent services' queues until nothing is left to do. */
    void settle() {
        do {
            deliver();
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Delivers until done holds, for work on the app's own worker threads. */
    void settleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        for (deliver(); !done.getAsBoolean(); deliver()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
