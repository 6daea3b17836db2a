/*
 * Gives each test a fresh ContentServer and, at the end, drains the app's background thread pool,
 * so work from one test cannot land in the next. waitFor and pump are the polling loop the tests
 * use. Each round sleeps to let worker threads run, then advances the Robolectric main looper by
 * the same time so their posted results are applied.
 */
package com.lorririo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorririo.application.App;
import com.lorririo.common.BackgroundTask;
import com.lorririo.stubserver.ContentServer;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the content server stand-in in-process on a free loopback port and points the app's
 * server-address setting at it; waits for the app's background work while running the main looper.
 */
public class StandIn extends ExternalResource {
    /**
     * Public so a test can stop it midway and make the app's requests fail, as the feedback test
     * does.
     */
    public ContentServer server;

    @Override
    protected void before() {
        // Port 0 lets the system pick a free port, and getAddress then carries the port that was
        // chosen.
        server = ContentServer.start(0);
        App.getSettings().setServerAddress(server.getAddress());
    }

    @Override
    protected void after() {
        server.stop();
        // The app's loads still running end here, not in the next test's set-up.
        try {
            // The pool is a private static field of BackgroundTask, read by reflection; if the
            // field is renamed, after() fails with an AssertionError.
            Field field = BackgroundTask.class.getDeclaredField("threadPool");
            field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
            waitFor(() -> pool.getActiveCount() == 0);
            // One more pump after the pool is idle lets results posted by the last tasks run on
            // the main looper.
            pump(50);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and delayed posts) until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            pump(50);
        }
    }

    /** Lets background threads run for the given time while the main looper runs its posts. */
    public static void pump(long millis) {
        try {
            // An interrupt ends the sleep early and sets the thread's interrupt flag again, and
            // the looper still advances afterwards.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
