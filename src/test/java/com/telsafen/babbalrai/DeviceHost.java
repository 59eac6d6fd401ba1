/*
 * Stands in for the device's service handling under Robolectric, which only records service starts
 * and binds. The constructor sets the length of every decoded sound and registers binders for the
 * audio services' bind intents. Tests therefore create it before building the activity. `service`
 * keeps one instance per class, so bound calls and started intents reach the same object. `run`
 * drains the main looper and then delivers each queued started intent to its instance, draining
 * again after each one until the queue is empty. The static `idle` and `await` helpers move or
 * poll the main looper.
 */
package com.telsafen.babbalrai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app's services under Robolectric, which records startService
 * and bindService but runs no service: it creates each service once, hands its binder to
 * bindService, and delivers started intents to it.
 */
final class DeviceHost {

    /** Length of every sound that ShadowMediaPlayer decodes. */
    static final int MEDIA_MILLIS = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by `bindable`, `service` and `run`.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts deliveries across all services, so the first started intent gets id 1.
     */
    private int startId;

    DeviceHost() {
        // Every data source reports MEDIA_MILLIS as its duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(MEDIA_MILLIS, 0));
        bindable(AudioService.class, "com.telsafen.babbalrai.audio.action.START");
        bindable(AudioService.class, "com.telsafen.babbalrai.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.telsafen.babbalrai.AudioCache.action.START");
    }

    /**
     * Bind intents matching this action and component get the binder from `onBind` of the cached
     * instance, so a service bound here and later started is one object.
     */
    private void bindable(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The service is built and `onCreate` runs only the first time a class is asked for; after
        // that the cached instance is returned.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Delivers every started intent, as the device would, until none is left. */
    void run() {
        // Runs messages already posted on the main looper first, so services they start are queued
        // before the queue is read.
        idle();
        // The update step drains the main looper after each delivery, so intents started by that
        // delivery are also picked up before the loop sees an empty queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type;
            try {
                // A component naming a class that can't be loaded fails the test.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = service(type);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService only queues the intent on its own worker looper, read here by
                // reflection; idling that looper runs the work before the next intent.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper on through ms of its clock. */
    static void idle(int ms) {
        // Advances the clock and runs every task due in that span, so idle(2000) moves a playing
        // sound's position by 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms against a 10 second wall-clock deadline, draining the main looper each
        // round so results posted from other threads get handled.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }
}
