package com.calvinix.app;

import android.support.v4.app.Fragment;

import java.util.concurrent.Callable;

import standin.device.Device;
import standin.site.SiteServer;

import static org.junit.Assert.assertTrue;

/**
 * Shared set-up of the app's tests: the site stand-in on loopback, and the app started from its
 * launcher with the device's part done by {@link Device}.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void startSite() throws Exception {
        SiteServer.start();
    }

    /** Starts the app from its splash and waits for the main screen. */
    public static Device startApp() throws Exception {
        Device device = new Device(null, false);
        device.launch(SplashActivity.class);
        waitUntil(device, "the main screen", () -> device.current() instanceof MainActivity);
        return device;
    }

    public static void waitUntil(Device device, String what, Callable<Boolean> condition) throws Exception {
        assertTrue("Timed out waiting for " + what, device.waitUntil(condition));
    }

    /** The fragment shown in the main screen's container. */
    public static Fragment shown(Device device) {
        return ((MainActivity) device.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_first);
    }
}
