/*
 * Fetches a paged list of books from a web page and shows them in a grid that loads more pages as
 * the user scrolls. onCreateView builds the grid and its adapter and starts an AsyncTaskHelper for
 * the first page. The task downloads the HTML through Navigator, parses each book block with Jsoup
 * into parallel string lists, and onPostExecute turns them into RecyclerItem rows. The fields
 * page, currentPage, onepage, error and listItems are shared by the fragment, the load-more
 * listener and the task. The first load learns how many pages there are; each later scroll adds a
 * null placeholder, raises currentPage and starts a task that replaces the placeholder with that
 * page's books.
 */
package com.calvinix.app.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.MainActivity;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RecyclerAdapterBooks;
import com.calvinix.app.adapter.RecyclerItem;
import com.calvinix.app.helper.Navigator;
import com.calvinix.app.helper.Util;
import com.crashlytics.android.Crashlytics;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.http2.ConnectionShutdownException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ListUpdateBooks extends Fragment {

    /**
     * Message from the latest load, set by doInBackground and read by onPostExecute; empty means
     * no message is shown.
     */
    private String error;
    /**
     * Host activity, captured in onCreateView; the task uses it for strings, the title, toasts and
     * Navigator, so it must be set before any task runs.
     */
    private FragmentActivity content;
    private RecyclerView listRazdel;
    private RecyclerAdapterBooks mAdapter2;
    /**
     * Rows given to the adapter; kept across view recreation so an existing list is shown again
     * without a new download.
     */
    private final List<RecyclerItem> listItems;
    private RelativeLayout gifImageView;
    /**
     * Base address of the listing, set in onCreateView; later pages add a page query to it.
     */
    private String http;
    /**
     * True when the first load found no page buttons or could not read a number from them; the
     * load-more listener then never requests another page.
     */
    private Boolean onepage;
    /**
     * Total page count read from the first page's last page button; starts at 1.
     */
    private int page;
    /**
     * Last page requested; starts at 1 so the first load is treated as the first page and reads
     * the page count.
     */
    private int currentPage;
    private TextView numberProgressBar;
    private Spinner spinner;
    private SharedPreferences pm;

    /**
     * Both counters start at 1, which is the state doInBackground checks before it reads the page
     * count.
     */
    public ListUpdateBooks() {
        error = "";
        listItems = new ArrayList<>();
        page = 1;
        currentPage = 1;

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Expects the activity's menu to already contain the report item, because findItem is called
     * on it without a null check.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_list_new_books, container, false);
        content = this.getActivity();
        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.book_update));
        }
        spinner = view.findViewById(R.id.list_raiting_change);
        spinner.setVisibility(View.GONE);
        numberProgressBar = view.findViewById(R.id.progressBarJurnal);
        http = "https://m.knigavuhe.ru/in_progress/";
        gifImageView = view.findViewById(R.id.animeListnewbook);
        listRazdel = view.findViewById(R.id.detail_razdel_new);
        // Reads content without a null check, so this line relies on the fragment being attached
        // to an activity.
        final FragmentManager fm = content.getSupportFragmentManager();
        int columns;
        // The column count comes from the stored "grid_columns" string unless it is missing
        // (default "-1") or automatic detection is on, which is the default. Example: a stored "3"
        // with automatic detection off gives 3 columns; with it on, the count comes from the
        // screen width.
        if (pm != null) {
            columns = Integer.parseInt(pm.getString("grid_columns", "-1"));
            if (columns == -1 || pm.getBoolean("grid_columns_automatic_detection", true)) {
                columns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
        } else {
            columns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }
        listRazdel.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        listRazdel.setHasFixedSize(true);
        final TextView t = view.findViewById(R.id.textViewTop3);
        t.setVisibility(View.GONE);
        mAdapter2 = new RecyclerAdapterBooks(listRazdel, 12, content, fm);
        // Requests the next page only while one remains. Example: page 5 and currentPage 4 load
        // page 5; with currentPage 5, nothing happens. The null entry is a placeholder row that
        // onPostExecute removes before adding the new books.
        mAdapter2.setOnLoadMoreListener(() -> {
            if ((currentPage < page) && !onepage) {
                currentPage++;
                listItems.add(null);
                mAdapter2.setSample(listItems);
                new AsyncTaskHelper().execute();
            }
        });
        listRazdel.setAdapter(mAdapter2);
        // An empty list means nothing has been loaded yet, so the first page is fetched. Otherwise
        // the view is being rebuilt for a fragment that still holds its books: the loading
        // indicators are hidden and the kept rows are handed back to the adapter.
        if (listItems.size() == 0) {
            new AsyncTaskHelper().execute();
        } else {
            content.setTitle(content.getString(R.string.book_update));
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (listItems.size() > 0) {
                mAdapter2.setSample(listItems);
            }
        }
        return view;
    }

    /**
     * Restarts the app when the stored dark-theme preference no longer matches the theme
     * MainActivity was started with.
     */
    @Override
    public void onResume() {
        super.onResume();
        content.setTitle(content.getString(R.string.book_update));
        final MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setColorToBars();
        }
        if (pm != null && MainActivity.darkTheme != pm.getBoolean("dark_theme", false)) {
            Util.getInstance().restartApp(getContext());
        }
    }

    /**
     * Downloads and parses one page of the listing off the main thread, then updates the shared
     * list on the main thread. Each book found appends to the lists below in the same order, so
     * index i in every list describes the same book. A list that ends up short makes get(i) throw
     * in onPostExecute, and that book is skipped.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {
        private final ArrayList<String> arrayHref = new ArrayList<>();
        private final ArrayList<String> arrayTitle = new ArrayList<>();
        private final ArrayList<String> arrayHrefImage = new ArrayList<>();
        private final ArrayList<String> arrayAutor = new ArrayList<>();
        private final ArrayList<String> arrayAutorHref = new ArrayList<>();
        private final ArrayList<String> arrayAutor2 = new ArrayList<>();
        private final ArrayList<String> arrayAutor2Href = new ArrayList<>();
        private final ArrayList<String> arrayDeklamator = new ArrayList<>();
        private final ArrayList<String> arrayDeklamator2 = new ArrayList<>();
        private final ArrayList<String> arrayDeklamatorHref = new ArrayList<>();
        private final ArrayList<String> arrayDeklamator2Href = new ArrayList<>();
        private final ArrayList<String> arrayId = new ArrayList<>();
        private final ArrayList<String> arrayTime = new ArrayList<>();
        private final ArrayList<String> arrayHrefRazdel = new ArrayList<>();
        private final ArrayList<String> arrayRazdel = new ArrayList<>();
        private final ArrayList<String> arrayPlus = new ArrayList<>();
        private final ArrayList<String> arrayLoadproc = new ArrayList<>();
        /**
         * Navigator obtained for the host activity; it performs the HTTP fetch.
         */
        private final Navigator nav;
        private Element link;
        private String html;

        private AsyncTaskHelper() {
            link = null;
            html = null;
            nav = Navigator.getInstance(content);
        }

        @Override
        protected ArrayList<String> doInBackground(final String... params) {
            // Each load reports only its own error.
            error = "";
            final String url;
            String pageUrl = http.trim();
            // Adds the page query only for a page beyond the first that lies within the known
            // count. Example: base address with currentPage 3 and page 5 gives base + "?page=3";
            // the first page uses the bare address.
            if (currentPage > 1 && page > 1 && (currentPage <= page)) {
                url = pageUrl + "?page=" + currentPage;
            } else {
                url = pageUrl;
            }
            try {
                html = nav.get(url);
                // An empty or missing response, or a page without the main content block, ends the
                // load with the connection message and no books.
                if (html == null || html.isEmpty()) {
                    error = content.getResources().getString(R.string.error_inte);
                    return arrayHrefImage;
                }
                try {
                    link = Jsoup.parse(html).select("div#index_content").first();
                } catch (Exception ignore) {
                }
                if (link == null) {
                    error = content.getResources().getString(R.string.error_inte);
                    return arrayHrefImage;
                }
                // The page count is read only on the very first load. The text of the last link in
                // the page buttons becomes the total, for example "12" gives page 12 and onepage
                // false. A missing block, missing link, empty text or a non-numeric value all fall
                // back to a single page.
                if (page == 1 && currentPage == 1) {
                    try {
                        final Element category = link.select("div#books_list__pn").first().select("div.pn_page_buttons > a").last();
                        if (category != null) {
                            final String s = category.text();
                            if (s == null || s.isEmpty()) {
                                onepage = true;
                                page = 1;
                            } else {
                                onepage = false;
                                page = Integer.parseInt(s.trim());
                            }
                        } else {
                            onepage = true;
                            page = 1;
                        }
                    } catch (NumberFormatException | NullPointerException ignore) {
                        onepage = true;
                        page = 1;
                    }
                }
                try {
                    // Each div.bookitem inside div#books_list is one book. Fields that can't be
                    // found are stored as empty strings, so one malformed book does not stop the
                    // others from being read.
                    final Elements categoryList = link.select("div#books_list").first().select("div.bookitem");
                    for (final Element aCategoryList : categoryList) {
                        try {
                            arrayId.add(aCategoryList.attr("id").trim());
                        } catch (Exception ignore) {
                        }
                        try {
                            arrayTitle.add(aCategoryList.select("a.bookitem_name").first().text());
                        } catch (Exception ignore) {
                            arrayTitle.add("");
                        }
                        try {
                            arrayLoadproc.add(aCategoryList.select("div.bookitem_progress").first().text().trim());
                        } catch (Exception ignore) {
                            arrayLoadproc.add("");
                        }
                        try {
                            final String href = aCategoryList.select("a.bookitem_name").first().attr("href");
                            if (href != null && !href.isEmpty()) {
                                // Relative links are turned into absolute ones with changeUrl so
                                // they can be opened directly.
                                arrayHref.add(changeUrl(href));
                            } else {
                                arrayHref.add("");
                            }
                        } catch (Exception ignore) {
                            arrayHref.add("");
                        }
                        try {
                            arrayHrefImage.add(aCategoryList.select("img.bookitem_cover_img").first().attr("src"));
                        } catch (Exception ignore) {
                            arrayHrefImage.add("");
                        }
                        try {
                            final String href = aCategoryList.select("div.bookitem_genre > a").first().attr("href");
                            if (href != null && !href.isEmpty()) {
                                arrayHrefRazdel.add(changeUrl(href));
                            } else {
                                arrayHrefRazdel.add("");
                            }
                        } catch (Exception ignore) {
                            arrayHrefRazdel.add("");
                        }
                        try {
                            arrayRazdel.add(aCategoryList.select("div.bookitem_genre > a").first().text());
                        } catch (Exception ignore) {
                            arrayRazdel.add("");
                        }
                        try {
                            // The first meta block holds the author links. With exactly one link,
                            // the empty second author is added first and the loop then fills the
                            // first author. With none, both authors are blank.
                            final Elements authors = aCategoryList.select("div.bookitem_meta_block").first().select("a");
                            if (authors.size() == 1) {
                                arrayAutor2.add("");
                                arrayAutor2Href.add("");
                            }
                            if (authors.size() == 0) {
                                arrayAutor.add("");
                                arrayAutorHref.add("");
                                arrayAutor2.add("");
                                arrayAutor2Href.add("");
                            } else {
                                // only the first two links are used
                                int index = 0;
                                for (final Element author : authors) {
                                    if (index == 0) {
                                        arrayAutor.add(author.text());
                                        try {
                                            arrayAutorHref.add(changeUrl(author.attr("href")));
                                        } catch (Exception ignore) {
                                            arrayAutorHref.add("");
                                        }
                                    } else if (index == 1) {
                                        final String T = author.text();
                                        arrayAutor2.add(T);
                                        try {
                                            arrayAutor2Href.add(changeUrl(author.attr("href")));
                                        } catch (Exception ignore) {
                                            arrayAutor2Href.add("");
                                        }
                                    }
                                    index++;
                                }
                            }
                        } catch (Exception ignore) {
                            arrayAutor.add("");
                            arrayAutorHref.add("");
                            arrayAutor2.add("");
                            arrayAutor2Href.add("");
                        }
                        try {
                            // The second meta block holds the narrator links and follows the same
                            // pattern as the authors. A book with fewer than two meta blocks
                            // throws at get(1), and the catch leaves both narrators blank.
                            final Elements readerLinks = aCategoryList.select("div.bookitem_meta_block").get(1).select("a");
                            if (readerLinks.size() == 1) {
                                arrayDeklamator2.add("");
                                arrayDeklamator2Href.add("");
                            }
                            if (readerLinks.size() == 0) {
                                arrayDeklamator2.add("");
                                arrayDeklamator2Href.add("");
                                arrayDeklamator.add("");
                                arrayDeklamatorHref.add("");
                            } else {
                                // only the first two links are used
                                int index = 0;
                                for (final Element deklamator : readerLinks) {
                                    if (index == 0) {
                                        arrayDeklamator.add(deklamator.text());
                                        try {
                                            arrayDeklamatorHref.add(changeUrl(deklamator.attr("href")));
                                        } catch (Exception ignore) {
                                            arrayDeklamatorHref.add("");
                                        }
                                    } else if (index == 1) {
                                        arrayDeklamator2.add(deklamator.text());
                                        try {
                                            arrayDeklamator2Href.add(changeUrl(deklamator.attr("href")));
                                        } catch (Exception ignore) {
                                            arrayDeklamator2Href.add("");
                                        }
                                    }
                                    index++;
                                }
                            }
                        } catch (Exception ignore) {
                            arrayDeklamator2.add("");
                            arrayDeklamator.add("");
                            arrayDeklamator2Href.add("");
                            arrayDeklamatorHref.add("");
                        }
                        // Time text prefers the chapter-progress label and falls back to the time
                        // span in the third meta block; when neither exists, an empty string is
                        // stored.
                        String progressText;
                        try {
                            progressText = aCategoryList.select("div.bookitem_progress_text_chapters").first().text();
                        } catch (Exception ignore) {
                            progressText = "";
                        }
                        if (progressText == null || progressText.isEmpty()) {
                            try {
                                progressText = aCategoryList.select("div.bookitem_meta_block").get(2).select("span.bookitem_meta_time").text();
                            } catch (Exception ignore) {
                                progressText = "";
                            }
                        }
                        if (progressText == null || progressText.isEmpty()) {
                            arrayTime.add("");
                        } else {
                            arrayTime.add(progressText);
                        }
                        String count;
                        try {
                            count = aCategoryList.select("span.bookitem_meta_label_comments").first().text();
                        } catch (Exception ignore) {
                            count = "0";
                        }
                        // a label with text instead of a number means there are no comments
                        count = count == null || count.isEmpty() || count.contains("\u043a\u043e\u043c") ? "0" : count.replace("k", "000");
                        arrayPlus.add(count);
                    }
                } catch (Exception ignore) {
                    error = content.getResources().getString(R.string.no_new_book);
                    Crashlytics.logException(ignore);
                    Crashlytics.setString("TITLE", http);
                }
            } catch (SocketTimeoutException | HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_inte);
            } catch (Exception ignore) {
                Crashlytics.logException(ignore);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_crach);
            }
            return arrayHrefImage;
        }

        /**
         * Runs on the main thread after doInBackground. It hides the loading indicators, shows any
         * error as a centred long toast, then merges the parsed books into listItems.
         */
        @Override
        protected void onPostExecute(final ArrayList<String> feedadd) {
            content.setTitle(content.getString(R.string.book_update));
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (error != null && !error.isEmpty()) {
                final Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // The red text colour is applied inside a try because the toast's view may be
                // unavailable; the toast is then shown in the default colour.
                try {
                    final TextView message = toast.getView().findViewById(android.R.id.message);
                    if (message != null) {
                        message.setTextColor(Color.RED);
                    }
                } catch (Exception ignore) {
                }
                toast.show();
            }
            // A later page: its books are appended to the existing list. A later page with no
            // books is asked for again on the next scroll.
            if (currentPage > 1) {
                if (arrayTitle.size() == 0) currentPage--;
                if (listItems.size() > 0) {
                    // Removes the null placeholder added by the load-more listener. Example: 25
                    // rows with the placeholder at index 24 leave 24 rows, and index 24 is
                    // reported as removed.
                    listItems.remove(listItems.size() - 1);
                }
                mAdapter2.notifyItemRemoved(listItems.size());
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // books of these narrators and authors are not shown
                        if (arrayDeklamator.get(i).contains("\u0413\u0440\u0438\u043d\u0446\u0435\u0432\u0438\u0447") || arrayDeklamator.get(i).contains("\u041e\u0440\u0433\u0438\u043d") || arrayAutor.get(i).contains("\u041a\u0430\u0440\u043e\u043b\u044c")) {
                            continue;
                        }
                        // Argument order must match the RecyclerItem constructor; the empty string
                        // fills the slot between the second author and the first narrator.
                        listItems.add(new RecyclerItem(arrayLoadproc.get(i),
                                arrayPlus.get(i), arrayTime.get(i), arrayAutorHref.get(i), arrayAutor2Href.get(i), arrayDeklamatorHref.get(i),
                                arrayDeklamator2Href.get(i), arrayId.get(i), arrayRazdel.get(i), arrayHrefRazdel.get(i), arrayAutor.get(i),
                                arrayAutor2.get(i), "", arrayDeklamator.get(i),
                                arrayDeklamator2.get(i), arrayHrefImage.get(i), arrayHref.get(i), arrayTitle.get(i)));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try {
                        mAdapter2.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception ignore) {
                    }
                }
                // Tells the adapter this load has finished, so the next scroll to the end can fire
                // the load-more listener again.
                mAdapter2.setLoaded();
            } else {
                // First page.
                if (arrayTitle.size() > 0) {
                    for (int i = 0; i < arrayTitle.size(); i++) {
                        try {
                            // books of these narrators and authors are not shown
                            if (arrayDeklamator.get(i).contains("\u0413\u0440\u0438\u043d\u0446\u0435\u0432\u0438\u0447") || arrayDeklamator.get(i).contains("\u041e\u0440\u0433\u0438\u043d") || arrayAutor.get(i).contains("\u041a\u0430\u0440\u043e\u043b\u044c")) {
                                continue;
                            }
                            listItems.add(new RecyclerItem(arrayLoadproc.get(i),
                                    arrayPlus.get(i), arrayTime.get(i), arrayAutorHref.get(i), arrayAutor2Href.get(i), arrayDeklamatorHref.get(i),
                                    arrayDeklamator2Href.get(i), arrayId.get(i), arrayRazdel.get(i), arrayHrefRazdel.get(i), arrayAutor.get(i),
                                    arrayAutor2.get(i), "", arrayDeklamator.get(i),
                                    arrayDeklamator2.get(i), arrayHrefImage.get(i), arrayHref.get(i), arrayTitle.get(i)));
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            continue;
                        }
                        try {
                            mAdapter2.notifyItemInserted(listItems.size() - 1);
                        } catch (Exception ignore) {
                        }
                    }
                    // After the first page's rows are inserted, the whole list is handed to the
                    // adapter and the adapter is attached again.
                    mAdapter2.setSample(listItems);
                    listRazdel.setAdapter(mAdapter2);
                } else if (error == null || error.isEmpty()) {
                    // No books on the first page, with no other error message shown, is reported
                    // as a connection error.
                    if (content != null) {
                        error = content.getResources().getString(R.string.error_inte);
                    }
                    final Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        final TextView message = toast.getView().findViewById(android.R.id.message);
                        if (message != null) {
                            message.setTextColor(Color.RED);
                        }
                    } catch (Exception ignore) {
                    }
                    toast.show();
                }
            }
        }
    }

    /**
     * Turns a site link into an absolute address and trims it first. A link starting with "http"
     * is returned unchanged. "/book/1" gets the site's host put in front of it. A
     * protocol-relative link such as "//img/a" has every "//" replaced by "/", giving "/img/a",
     * and then the host is prepended. Any other link is only trimmed.
     */
    private String changeUrl(final String url) {
        String newurl = url.trim();
        if (!newurl.startsWith("http")) {
            if (newurl.startsWith("/") && !newurl.startsWith("//")) {
                newurl = "https://m.knigavuhe.ru" + newurl;
            } else if (newurl.startsWith("//")) {
                newurl = newurl.replace("//", "/");
                newurl = "https://m.knigavuhe.ru" + newurl;
            }
        }
        return newurl;
    }
}
