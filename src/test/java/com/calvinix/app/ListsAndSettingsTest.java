/*
 * Robolectric tests of the navigation drawer's book lists, the theme colours, the keep-screen-on
 * and grid-column settings, and the download-folder chooser in the settings screen. keepBooks
 * writes four books into a named Realm file. The list test then sets per-book preference keys
 * built from the same ids, and reads the titles of each list's rows. The settings tests commit
 * preferences before startApp or change them through the PreferencesFragment, then check windows,
 * layout managers, dialogs and toasts. The site is started once for the class.
 */
package com.calvinix.app;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinix.app.fragment.AudioPlayerTestNew;
import com.calvinix.app.fragment.PreferencesFragment;
import com.calvinix.app.fragment.listBook;
import com.calvinix.app.helper.ThemeColors;
import com.calvinix.app.model.book;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import standin.device.Device;

import static com.calvinix.app.AppTestSupport.shown;
import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListsAndSettingsTest {
    private SharedPreferences prefs;
    private Device device;

    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    @Before
    public void preferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Books as the player keeps them in Realm, oldest first; the last one is read by a hidden reader. */
    private void keepBooks() throws Exception {
        // Each row holds an id and a title. The id becomes the Realm id "book" + id, which matches
        // preference keys such as book201_favorite.
        String[][] books = {{"201", "Первая"}, {"202", "Вторая"}, {"203", "Третья"}, {"204", "Скрытая"}};
        // The books are written to the Realm file named read_list_news.realm, so the app's lists
        // must open that same name for the test below to see them.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name("read_list_news.realm").build());
        // A one-element array, because a lambda can only change state it reaches through an
        // effectively final variable.
        boolean[] done = {false};
        // The transaction runs off the calling thread. Its success callback sets the flag, and no
        // error callback is given.
        realm.executeTransactionAsync(r -> {
            for (String[] b : books) {
                book kept = r.createObject(book.class);
                kept.setId("book" + b[0]);
                kept.setTitleBook(b[1]);
                kept.setUrlBook("https://m.knigavuhe.ru/book/kniga-" + b[0] + "/");
                kept.setUrlCategoryBook("https://m.knigavuhe.ru/genre/klassika/");
                kept.setCategoryBook("Классика");
                kept.setAutor1("Автор " + b[1]);
                // Only book 204 gets a reader name outside the per-title pattern. The read list
                // below shows three of the four books, so this one is expected to be left out.
                kept.setDeklamator1(b[0].equals("204") ? "Пётр Гринцевич" : "Чтец " + b[1]);
            }
        }, () -> done[0] = true, null);
        // keepBooks runs before any app is started, so a new Device, built with null and false, is
        // made just for waitUntil to poll with.
        Device waiting = new Device(null, false);
        waitUntil(waiting, "the books kept", () -> done[0]);
    }

    /**
     * Reads only the rows the RecyclerView has attached as children, in on-screen order.
     */
    private List<String> titles() {
        RecyclerView list = device.current().findViewById(R.id.list_book_read);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.book_item_title)).getText().toString());
        }
        return titles;
    }

    private List<String> open(int drawerItem, int expected) throws Exception {
        ((NavigationView) device.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // Waits for the exact row count as well as the fragment type. Without the count, titles
        // could be read from a list that is still filling or from the previous list's rows.
        waitUntil(device, "the list", () -> shown(device) instanceof listBook
                && device.current().findViewById(R.id.list_book_read) != null
                && ((RecyclerView) device.current().findViewById(R.id.list_book_read)).getChildCount() == expected);
        return titles();
    }

    @Test
    public void favouritePlayedAndReadListsFromRealm() throws Exception {
        keepBooks();
        // Book 201 is marked favourite and books 202 and 203 have saved positions of 5000 and 3000
        // ms. The last-read title and URL point at book 202.
        prefs.edit().putInt("book201_favorite", 1).putInt("book202_songPosit", 5000).putInt("book203_songPosit", 3000)
                .putString("lastreadingtitle", "Вторая").putString("lastreadinghttp", "https://m.knigavuhe.ru/book/kniga-202/").commit();
        device = AppTestSupport.startApp();
        // The app is expected to open on a listBook screen without any drawer choice.
        waitUntil(device, "the played list at start", () -> shown(device) instanceof listBook);
        // Only book 201 has a favourite key, so the favourites list holds just its title.
        assertEquals("[Первая]", open(R.id.nav_gallery, 1).toString());
        // Only 202 and 203 have saved positions, so the played list holds those two, in the order
        // asserted.
        assertEquals("[Вторая, Третья]", open(R.id.play_book, 2).toString());
        // The read list shows the books newest first: kept as 201, 202, 203, they appear as 203,
        // 202, 201. Book 204 does not appear.
        assertEquals("[Третья, Вторая, Первая]", open(R.id.read_book, 3).toString());
        ((RecyclerView) device.current().findViewById(R.id.list_book_read)).getChildAt(0).performClick();
        waitUntil(device, "the player", () -> shown(device) instanceof AudioPlayerTestNew);
        // Tapping the first row, book 203, opens the player with the book's category URL in the
        // "urlrazdel" argument.
        assertEquals("https://m.knigavuhe.ru/genre/klassika/", shown(device).getArguments().getString("urlrazdel"));
    }

    @Test
    public void darkThemeAfterRestartAndThemeColours() throws Exception {
        device = AppTestSupport.startApp();
        // Index 0 of the colour array is expected on the toolbar and the navigation bar, index 4
        // on the status bar, and index 1 on each genre row's divider.
        int[] light = ThemeColors.getColors(prefs);
        MainActivity main = (MainActivity) device.current();
        assertEquals(light[0], ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(light[0], main.getWindow().getNavigationBarColor());
        assertEquals(light[4], main.getWindow().getStatusBarColor());
        RecyclerView genres = main.findViewById(R.id.new_razdel);
        waitUntil(device, "genres", () -> genres.getChildCount() > 0);
        assertEquals(light[1], ((ColorDrawable) genres.getChildAt(0).findViewById(R.id.razdleliner).getBackground()).getColor());

        // Calls the options handler directly with a Robolectric menu item, instead of opening the
        // toolbar menu.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        waitUntil(device, "the settings", () -> shown(device) instanceof PreferencesFragment);
        ((PreferencesFragment) shown(device)).findPreference("dark_theme").performClick();
        // A single click on the preference is expected to commit dark_theme as true.
        assertTrue(prefs.getBoolean("dark_theme", false));
        main.onBackPressed();
        // Leaving settings is expected to recreate the activity. The wait therefore needs a
        // MainActivity that is a different instance from the one held in main.
        waitUntil(device, "the restart", () -> device.current() instanceof MainActivity && device.current() != main);
        // Reads the activity's static flag after the restart.
        assertTrue(MainActivity.darkTheme);
        int[] dark = ThemeColors.getColors(prefs);
        assertEquals(dark[4], device.current().getWindow().getStatusBarColor());
        // The dark colours are read again from the same preferences, now that dark_theme is set,
        // and must differ from the light ones at index 0.
        assertTrue(light[0] != dark[0]);
    }

    @Test
    public void screenOnAndGridColumnsFromSettings() throws Exception {
        // Automatic column detection is turned off so the stored "3" is used. The value is a
        // string and is expected to be parsed into the span count.
        prefs.edit().putBoolean("disable_sleep", true).putBoolean("grid_columns_automatic_detection", false)
                .putString("grid_columns", "3").commit();
        device = AppTestSupport.startApp();
        // With disable_sleep set, the main window is expected to carry the keep-screen-on flag as
        // soon as the app starts.
        assertTrue((device.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((NavigationView) device.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.new_book, 0);
        waitUntil(device, "the list", () -> device.current().findViewById(R.id.detail_razdel_new) != null);
        RecyclerView list = device.current().findViewById(R.id.detail_razdel_new);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void folderChooserBrowsesSavesAndRefusesUnwritableFolders() throws Exception {
        device = AppTestSupport.startApp();
        // The chooser starts at the app's download directory. A "books" subfolder is created so
        // the list has an entry to open.
        File start = ((MainApp) RuntimeEnvironment.getApplication()).getDownloadDirectory();
        new File(start, "books").mkdirs();
        ((MainActivity) device.current()).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        waitUntil(device, "the settings", () -> shown(device) instanceof PreferencesFragment);
        PreferencesFragment settings = (PreferencesFragment) shown(device);
        // Opens the folder dialog for the "directorio" preference directly, instead of through a
        // click.
        settings.onDisplayPreferenceDialog(settings.findPreference("directorio"));
        device.waitFor(Duration.ofMillis(500));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView dirs = dialog.findViewById(R.id.dirList);
        TextView path = dialog.findViewById(R.id.dirBreadcrumb);
        // The breadcrumb shows the current path with a trailing slash.
        assertEquals(start.getAbsolutePath() + "/", path.getText().toString());
        int books = ((android.widget.ArrayAdapter<String>) dirs.getAdapter()).getPosition("books");
        // The item is clicked by its adapter position, looked up by name, with no row view.
        dirs.performItemClick(null, books, 0);
        assertEquals(start.getAbsolutePath() + "/books/", path.getText().toString());
        // Item 0 is expected to lead back up to the start folder, since "books" is then looked up
        // again in the list it shows.
        dirs.performItemClick(null, 0, 0);
        dirs.performItemClick(null, ((android.widget.ArrayAdapter<String>) dirs.getAdapter()).getPosition("books"), 0);
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor(Duration.ofMillis(300));
        // Confirming saves the chosen path, with its trailing slash, under "directorio".
        assertEquals(start.getAbsolutePath() + "/books/", prefs.getString("directorio", ""));

        // Points the preference at a folder that cannot be written, so confirming the dialog is
        // expected to be refused with a toast.
        prefs.edit().putString("directorio", "/proc/no-such-folder/").commit();
        settings.onDisplayPreferenceDialog(settings.findPreference("directorio"));
        device.waitFor(Duration.ofMillis(500));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor(Duration.ofMillis(300));
        assertEquals("В эту папку нельзя записывать", ShadowToast.getTextOfLatestToast());
    }
}
