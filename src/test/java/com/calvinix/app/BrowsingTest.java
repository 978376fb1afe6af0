/*
 * Robolectric tests of the app's browsing screens against the local site server: genres, a genre's
 * books, the new, top, popular and in-progress lists, toolbar search, author and reader lists, and
 * a book card opening the player. Each test starts the app through AppTestSupport, drives views
 * and menus directly, and waits with Device.waitUntil for each screen or list state. Most list
 * checks go through two helpers. loadAllPages scrolls until the item count stops growing and
 * returns it. failedPageLoadsOnNextScroll stops the server in the middle of a list and checks that
 * the failed page leaves the list as it was and loads on a later scroll.
 */
package com.calvinix.app;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvinix.app.fragment.AudioPlayerTestNew;
import com.calvinix.app.fragment.ListPopularBooks;
import com.calvinix.app.fragment.ListTopBooks;
import com.calvinix.app.fragment.ListUpdateBooks;
import com.calvinix.app.fragment.detailFragment;
import com.calvinix.app.fragment.mainFragment;
import com.calvinix.app.fragment.searchFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.device.Device;
import standin.site.SiteServer;

import static com.calvinix.app.AppTestSupport.shown;
import static com.calvinix.app.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * The server is started once for the class, so any test that stops it must start it again
     * before it ends.
     */
    @BeforeClass
    public static void site() throws Exception {
        AppTestSupport.startSite();
    }

    /**
     * Runs the navigation item's action as if it were chosen from the drawer, without opening the
     * drawer.
     */
    private static void drawer(Device device, int item) {
        NavigationView nav = device.current().findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Looked up in the current activity on each call, so after a screen change this finds the new
     * view, or null.
     */
    private static RecyclerView list(Device device, int id) {
        return device.current().findViewById(id);
    }

    /** Scrolls the list to its end until no further page comes; returns the number of books. */
    private static int loadAllPages(Device device, int id) throws Exception {
        waitUntil(device, "the list", () -> list(device, id) != null);
        RecyclerView list = list(device, id);
        waitUntil(device, "the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Starting at -1 makes the loop run at least once, and it ends when a round adds no items.
        // For example, 10 items, then 13, then 13 again returns 13.
        int count = -1;
        while (count != list.getAdapter().getItemCount()) {
            count = list.getAdapter().getItemCount();
            list.scrollToPosition(count - 1);
            // The pause gives the list's scroll handling time to ask for a page before the wait
            // checks whether the last row is a book row, view type 0.
            device.waitFor(java.time.Duration.ofSeconds(1));
            waitUntil(device, "the page", () -> list.getAdapter().getItemCount() > 0
                    && list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) == null
                    || list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 0);
        }
        return count;
    }

    /**
     * With a page shown and more to come, the next page fails while the site is down: its loading
     * row goes, and once the site is back, scrolling loads that page with no old error shown.
     */
    private static void failedPageLoadsOnNextScroll(Device device, int id) throws Exception {
        waitUntil(device, "the list", () -> list(device, id) != null);
        RecyclerView list = list(device, id);
        waitUntil(device, "the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The pause lets any page that the first layout asked for finish. After that, the last row
        // must be a book row, which means no load is pending.
        device.waitFor(java.time.Duration.ofSeconds(1));
        int count = list.getAdapter().getItemCount();
        assertEquals(0, list.getAdapter().getItemViewType(count - 1));
        // A one-element array, so the anonymous observer can change the count.
        int[] removed = {0};
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0]++;
            }
        };
        // The observer is registered before the server stops, so the removal of the loading row is
        // counted.
        list.getAdapter().registerAdapterDataObserver(observer);
        SiteServer.stop();
        try {
            list.scrollToPosition(count - 1);
            waitUntil(device, "the failed page's loading row to go", () -> removed[0] > 0);
            // It is not asked for again until the list is scrolled.
            device.waitFor(java.time.Duration.ofSeconds(1));
            // The loading row was removed exactly once and nothing else was added, so the list is
            // back to its count from before the failure.
            assertEquals(1, removed[0]);
            assertEquals(count, list.getAdapter().getItemCount());
        } finally {
            list.getAdapter().unregisterAdapterDataObserver(observer);
            AppTestSupport.startSite();
        }
        // Toasts are cleared so that only toasts from the retry are counted below.
        ShadowToast.reset();
        // Scrolling to the top and back to the end makes the list see a new scroll to its end,
        // which is what asks for the page again.
        list.scrollToPosition(0);
        device.waitFor(java.time.Duration.ofMillis(300));
        list.scrollToPosition(count - 1);
        waitUntil(device, "the next page", () -> list.getAdapter().getItemCount() > count
                && list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 0);
        // No toast during the retry means the earlier failure is not shown again.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void genresAreCachedAndReloadAfterAFailure() throws Exception {
        // With the server down at launch, the genres fail to load and the reload button appears.
        SiteServer.stop();
        Device device = AppTestSupport.startApp();
        View reload = device.current().findViewById(R.id.buttonReload);
        waitUntil(device, "the reload button", () -> reload.getVisibility() == View.VISIBLE);
        AppTestSupport.startSite();
        // A second tap while the first load is still on its way lists each genre once.
        reload.performClick();
        reload.performClick();
        RecyclerView genres = list(device, R.id.new_razdel);
        // Six genres after two taps shows that the second tap added no duplicates; the count is
        // also saved in the default preferences.
        waitUntil(device, "genres", () -> genres.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(device.current()).getInt("arrayTitle_size", 0));

        SiteServer.stop();
        try {
            // The app is started again while the server is down, so the six genres can only come
            // from the cache.
            device.current().recreate();
            Device again = AppTestSupport.startApp();
            RecyclerView cached = list(again, R.id.new_razdel);
            waitUntil(again, "cached genres", () -> cached.getAdapter() != null && cached.getAdapter().getItemCount() == 6);
        } finally {
            AppTestSupport.startSite();
        }
    }

    @Test
    public void genreOpensItsBooksPagedToTheLastPage() throws Exception {
        Device device = AppTestSupport.startApp();
        RecyclerView genres = list(device, R.id.new_razdel);
        // Waits for six child views, not just the adapter count, so the first genre can be tapped.
        waitUntil(device, "genres", () -> genres.getChildCount() == 6);
        genres.getChildAt(0).performClick();
        waitUntil(device, "the genre", () -> shown(device) instanceof detailFragment);
        assertEquals("Фантастика, фэнтези", device.current().getTitle().toString());
        failedPageLoadsOnNextScroll(device, R.id.detail_razdel);
        // After the failure check, paging to the end gives 13 books for this genre.
        assertEquals(13, loadAllPages(device, R.id.detail_razdel));
    }

    @Test
    public void newBooksPageToTheEndWithoutHiddenNames() throws Exception {
        Device device = AppTestSupport.startApp();
        drawer(device, R.id.new_book);
        failedPageLoadsOnNextScroll(device, R.id.detail_razdel_new);
        // 38 books on the site, less one read by a hidden reader and one by a hidden author.
        assertEquals(36, loadAllPages(device, R.id.detail_razdel_new));
    }

    @Test
    public void sortSpinnerOpensTopPopularAndInProgress() throws Exception {
        Device device = AppTestSupport.startApp();
        drawer(device, R.id.new_book);
        // Spinner positions and expected screens are matched by index. Each round reopens the
        // new-books screen first, so the spinner is always chosen from that screen.
        int[] positions = {1, 2, 3};
        Class<?>[] screens = {ListTopBooks.class, ListPopularBooks.class, ListUpdateBooks.class};
        for (int i = 0; i < positions.length; i++) {
            final Class<?> screen = screens[i];
            // The pauses let the previous fragment change settle before the drawer and the spinner
            // are used.
            device.waitFor(java.time.Duration.ofSeconds(1));
            drawer(device, R.id.new_book);
            device.waitFor(java.time.Duration.ofSeconds(1));
            ((Spinner) device.current().findViewById(R.id.list_raiting_change)).setSelection(positions[i]);
            waitUntil(device, screen.getSimpleName(), () -> screen.isInstance(shown(device)));
        }
    }

    @Test
    public void periodSpinnerReloadsPopularForThePeriod() throws Exception {
        Device device = AppTestSupport.startApp();
        drawer(device, R.id.all_top);
        waitUntil(device, "top", () -> shown(device) instanceof ListTopBooks);
        ((Spinner) device.current().findViewById(R.id.list_raiting_change)).setSelection(1);
        waitUntil(device, "the week", () -> device.current().getTitle().toString().equals("Лучшие за неделю"));
        failedPageLoadsOnNextScroll(device, R.id.detail_razdel_new);
        // The popular list is put in place directly with a sort argument of 3.
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        Fragment popular = new ListPopularBooks();
        Bundle args = new Bundle();
        args.putInt("sort", 3);
        popular.setArguments(args);
        ((MainActivity) device.current()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_first, popular).commitAllowingStateLoss();
        waitUntil(device, "all time", () -> device.current().getTitle().toString().equals("Популярные за все время"));
        failedPageLoadsOnNextScroll(device, R.id.detail_razdel_new);
        // 38 books of all time, less the one read by the reader this list hides.
        assertEquals(37, loadAllPages(device, R.id.detail_razdel_new));
    }

    @Test
    public void inProgressShowsProgressOnEveryPage() throws Exception {
        Device device = AppTestSupport.startApp();
        drawer(device, R.id.new_book);
        device.waitFor(java.time.Duration.ofSeconds(1));
        ((Spinner) device.current().findViewById(R.id.list_raiting_change)).setSelection(3);
        waitUntil(device, "in progress", () -> shown(device) instanceof ListUpdateBooks);
        failedPageLoadsOnNextScroll(device, R.id.detail_razdel_new);
        // Ten books in progress in all. The last card shown after paging must show a progress
        // value ending in a percent sign.
        assertEquals(10, loadAllPages(device, R.id.detail_razdel_new));
        RecyclerView list = list(device, R.id.detail_razdel_new);
        assertTrue(text(list.getChildAt(list.getChildCount() - 1), R.id.book_item_progress).endsWith("%"));
    }

    @Test
    public void toolbarSearchFindsBooksOrSaysNothingFound() throws Exception {
        Device device = AppTestSupport.startApp();
        SearchView search = (SearchView) ((android.support.v7.widget.Toolbar) device.current().findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.menu_search).getActionView();
        // A query with results shows the search screen and is paged through the shared helpers,
        // giving 12 books.
        search.setQuery("Анна", true);
        waitUntil(device, "results", () -> shown(device) instanceof searchFragment
                && list(device, R.id.new_razdel10).getAdapter().getItemCount() > 0);
        failedPageLoadsOnNextScroll(device, R.id.new_razdel10);
        assertEquals(12, loadAllPages(device, R.id.new_razdel10));
        search.setQuery("нет такой книги", true);
        waitUntil(device, "nothing found", () -> "Ничего не найдено.".equals(ShadowToast.getTextOfLatestToast()));
        // After Back, a new search again goes back to the genres.
        device.current().onBackPressed();
        waitUntil(device, "the genres", () -> shown(device) instanceof mainFragment);
        // A second search and Back check that Back returns to the genres every time, not only
        // after the first search.
        search.setQuery("Анна", true);
        waitUntil(device, "results", () -> shown(device) instanceof searchFragment);
        device.current().onBackPressed();
        waitUntil(device, "the genres", () -> shown(device) instanceof mainFragment);
    }

    @Test
    public void authorsAndReadersListPagedAndSearchedByName() throws Exception {
        Device device = AppTestSupport.startApp();
        drawer(device, R.id.all_declam);
        // 8 readers on the site, less the hidden one.
        assertEquals(7, loadAllPages(device, R.id.recyclerviewspisok));
        drawer(device, R.id.all_autor);
        device.waitFor(java.time.Duration.ofSeconds(1));
        failedPageLoadsOnNextScroll(device, R.id.recyclerviewspisok);
        assertEquals(10, loadAllPages(device, R.id.recyclerviewspisok));
        SearchView names = device.current().findViewById(R.id.search_list);
        // A one-letter name query is refused with a toast and does not search.
        names.setQuery("а", true);
        device.waitFor(java.time.Duration.ofSeconds(1));
        assertEquals("Необходимо минимум две буквы для поиска.", ShadowToast.getTextOfLatestToast());
        names.setQuery("Марина", true);
        RecyclerView list = list(device, R.id.recyclerviewspisok);
        // A full name finds a single author and shows the button for going back to the whole list.
        waitUntil(device, "the found author", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        View all = device.current().findViewById(R.id.buttonAllList);
        assertEquals(View.VISIBLE, all.getVisibility());
        // Tapping the row opens the author's books, titled with her name, six in all.
        list.getChildAt(0).findViewById(R.id.razdleliner).performClick();
        waitUntil(device, "her books", () -> shown(device) instanceof detailFragment);
        assertEquals("Марина Соколова", device.current().getTitle().toString());
        assertEquals(6, loadAllPages(device, R.id.detail_razdel));
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void readersAndFoundAuthorsPageAgainAfterAFailure() throws Exception {
        // On this short screen a first page of names does not show its end, so no page loads unasked.
        Device device = AppTestSupport.startApp();
        // Readers and then authors found by a name fragment each get the failure-and-retry check
        // on a short screen.
        drawer(device, R.id.all_declam);
        failedPageLoadsOnNextScroll(device, R.id.recyclerviewspisok);
        drawer(device, R.id.all_autor);
        device.waitFor(java.time.Duration.ofSeconds(1));
        ((SearchView) device.current().findViewById(R.id.search_list)).setQuery("ов", true);
        // The visible whole-list button is the sign that the search results are shown.
        waitUntil(device, "the found authors", () -> device.current().findViewById(R.id.buttonAllList).getVisibility() == View.VISIBLE);
        failedPageLoadsOnNextScroll(device, R.id.recyclerviewspisok);
    }

    @Test
    public void bookCardOpensPlayerAndItsLabelsOpenLists() throws Exception {
        Device device = AppTestSupport.startApp();
        drawer(device, R.id.new_book);
        waitUntil(device, "books", () -> list(device, R.id.detail_razdel_new) != null
                && list(device, R.id.detail_razdel_new).getChildCount() > 3);
        // The fourth card is used for the label checks and has a known comment count.
        View card = list(device, R.id.detail_razdel_new).getChildAt(3);
        // The site shows 3200 comments as "3k".
        assertEquals("3000", text(card, R.id.book_item_plus));
        String reader = text(card, R.id.book_item_deklamator1);
        card.findViewById(R.id.book_item_deklamator1).performClick();
        waitUntil(device, "the reader's books", () -> shown(device) instanceof detailFragment);
        // Tapping the reader label opens that reader's books, with the reader's name as the title.
        assertEquals(reader, device.current().getTitle().toString());
        waitUntil(device, "books", () -> list(device, R.id.detail_razdel).getChildCount() > 0);
        list(device, R.id.detail_razdel).getChildAt(0).performClick();
        waitUntil(device, "the player", () -> shown(device) instanceof AudioPlayerTestNew);
        // The player gets the book page link, the reader link and an id made of "book" followed by
        // digits as its arguments.
        Bundle args = shown(device).getArguments();
        assertTrue(args.getString("href").matches("https://m\\.knigavuhe\\.ru/book/kniga-\\d+/"));
        assertTrue(args.getString("deklamator1Url").startsWith("https://m.knigavuhe.ru/reader/"));
        assertTrue(args.getString("id").matches("book\\d+"));
    }
}
