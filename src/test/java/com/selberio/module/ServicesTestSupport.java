package com.selberio.module;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts each test with an empty singleton registry, and waits for work done on worker threads
 * (jobs, HTTP, file writes) while running the main looper, where results are delivered.
 */
public class ServicesTestSupport {
    /**
     * Drops what earlier tests left registered against their own, finished application, without
     * releasing it there.
     */
    public static void freshSingletons() {
        ReflectionHelpers.setStaticField(SingletonManager.class, "sInstance", null);
    }

    /**
     * Polls the condition for up to 10 seconds, 20 ms apart, running the main looper before each
     * check so results posted from worker threads are delivered.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                // Runs the looper once more so whatever the satisfying delivery posted has also
                // run before the caller asserts.
                ShadowLooper.idleMainLooper();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
