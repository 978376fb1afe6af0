/*
 * Robolectric tests of which screen the app opens to, chosen from stored preferences. The site is
 * started once before all tests. Each test then writes its preferences, starts the app and waits
 * for the expected fragment, because the screen may only settle after start.
 */
package com.calvinix.app;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calvinix.app.fragment.ListNewBooks;
import com.calvinix.app.fragment.listBook;
import com.calvinix.app.fragment.mainFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Device;

import static com.calvinix.app.AppTestSupport.shown;
import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    /**
     * The default preferences of the Robolectric application, which is the store each test fills
     * before startApp.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsToGenresFromSite() throws Exception {
        Device device = AppTestSupport.startApp();
        assertTrue(shown(device) instanceof mainFragment);
        RecyclerView genres = device.current().findViewById(R.id.new_razdel);
        // The genre list may still be empty right after start, so wait until it holds exactly six
        // rows before reading the first.
        waitUntil(device, "genres", () -> genres.getAdapter() != null && genres.getAdapter().getItemCount() == 6);
        assertEquals("Фантастика, фэнтези",
                ((TextView) genres.getChildAt(0).findViewById(R.id.razdel_item_title)).getText().toString());
    }

    @Test
    public void startsToNewBooksWhenPushesCountedBooks() throws Exception {
        // Both a new-book count and a last-read book are stored, so this checks that the new books
        // take priority over the played list. commit writes the values before the app starts.
        prefs().edit().putInt("Book_count", 2).putString("NewBooks", "A\nB")
                .putString("lastreadingtitle", "T").putString("lastreadinghttp", "https://m.knigavuhe.ru/book/kniga-101/").commit();
        Device device = AppTestSupport.startApp();
        waitUntil(device, "the new books", () -> shown(device) instanceof ListNewBooks);
    }

    @Test
    public void startsToPlayedListWhenALastBookIsStored() throws Exception {
        prefs().edit().putString("lastreadingtitle", "T").putString("lastreadinghttp", "https://m.knigavuhe.ru/book/kniga-101/").commit();
        Device device = AppTestSupport.startApp();
        waitUntil(device, "the played list", () -> shown(device) instanceof listBook);
    }
}
