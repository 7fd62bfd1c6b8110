package com.jalsalia.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import station.Station;

/** Starts the stand-in station and RadioService as Android would, with a controller on it. */
abstract class Harness {
    Application app;
    SharedPreferences prefs;
    ServiceController<RadioService> service;
    MediaBrowser browser;

    @Before
    public void startStation() throws Exception {
        Station.control("reset");
        // The app's static state outlives each test's files folder; tests start it anew.
        for (String name : new String[]{"current", "old"}) {
            Field field = DiagLog.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field cache = OnDemandCatalog.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(RadioService.PREFS_NAME, 0);
    }

    @After
    public void stopService() throws Exception {
        if (service != null) {
            service.destroy();
            // A poll still on the network thread posts to main; it lands here, not in the next test.
            Field network = RadioService.class.getDeclaredField("network");
            network.setAccessible(true);
            ((ExecutorService) network.get(service.get())).awaitTermination(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Connects a browser built with the given context, as system UI or a car would. */
    MediaBrowser connect(android.content.Context client) {
        return await(new MediaBrowser.Builder(client,
                new SessionToken(app, new ComponentName(app, RadioService.class))).buildAsync());
    }

    void startService() {
        service = Robolectric.buildService(RadioService.class).create();
        browser = connect(app);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("не дождались");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> T await(ListenableFuture<T> future) {
        waitFor(future::isDone);
        return Futures.getUnchecked(future);
    }

    /** Moves the clock on, so the service's refresh loop polls and checks for stalls. */
    static void later(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    boolean onLive() {
        return browser.getCurrentMediaItem() != null
                && "live".equals(browser.getCurrentMediaItem().mediaId) && browser.isPlaying();
    }

    String artist() {
        return String.valueOf(browser.getMediaMetadata().artist);
    }
}
