package com.calvinix.app;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import standin.site.SiteServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the site stand-in on loopback, and waiting for the app's
 * background work while the main looper runs.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void startSite() throws Exception {
        SiteServer.start();
    }

    /** Runs the main looper (its clock advancing) until the condition holds, for up to 20 s of real time. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            main.idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
