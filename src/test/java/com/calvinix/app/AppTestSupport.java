package com.calvinix.app;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import com.calvinix.app.fragment.AudioPlayerTestNew;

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

    /** Searches the book from the toolbar and taps its only card. */
    public static void tapFoundBook(Device device, String title) throws Exception {
        SearchView search = (SearchView) ((Toolbar) device.current().findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery(title, true);
        waitUntil(device, "the card", () -> device.current().findViewById(R.id.new_razdel10) != null
                && ((RecyclerView) device.current().findViewById(R.id.new_razdel10)).getChildCount() == 1);
        ((RecyclerView) device.current().findViewById(R.id.new_razdel10)).getChildAt(0).performClick();
    }

    /** Opens the book in the player from the search and waits for its tracks. */
    public static void openBook(Device device, String title, int tracks) throws Exception {
        tapFoundBook(device, title);
        waitUntil(device, "the tracks", () -> shown(device) instanceof AudioPlayerTestNew
                && ((Spinner) device.current().findViewById(R.id.spinnerPlaylist)).getCount() == tracks);
    }

    /** The fragment shown in the main screen's container. */
    public static Fragment shown(Device device) {
        return ((MainActivity) device.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_first);
    }
}
