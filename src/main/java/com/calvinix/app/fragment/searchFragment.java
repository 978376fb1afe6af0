/*
 * Shows book search results in a grid, loading them page by page from a website and parsing the
 * returned HTML with Jsoup. onCreateView reads the base URL, title and query from the fragment
 * arguments, sets up the grid and adapter, and starts an AsyncTaskHelper for page 1. The task
 * fetches a page through Navigator, fills parallel string lists (one entry per book) in the
 * background, then turns them into RecyclerItems on the UI thread. Scrolling fires the adapter's
 * load-more listener, which requests the next page until the page count read from page 1 is
 * reached. The page counters, error text and item list are fields shared by the listener and the
 * task.
 */
package com.calvinix.app.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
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
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.http2.ConnectionShutdownException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * State is kept in fields, so when the view is recreated while the fragment instance survives, the
 * already loaded items are shown again without refetching.
 */
@SuppressWarnings("deprecation")
public class searchFragment extends Fragment {

    private RecyclerView listRazdel;
    private RecyclerAdapterBooks mAdapter;
    /**
     * Base search URL from the "href" argument; cleanurl is appended to it to form each request.
     */
    private String http;
    private String cleanurl;
    private String title;
    private RelativeLayout gifImageView;
    private TextView numberProgressBar;
    private SharedPreferences preferences;
    private FragmentActivity content;
    /**
     * Total number of result pages, read once from the pagination buttons of page 1.
     */
    private int page = 1;
    /**
     * Number of the page most recently requested; it is compared with page to decide whether more
     * pages may be loaded.
     */
    private int currentPage = 1;
    /**
     * Stays null until page 1 has been parsed; true only when the last pagination button has empty
     * text.
     */
    private Boolean onepage;
    /**
     * Message from the most recent load, shown as a toast when non-empty.
     */
    private String error = "";
    /**
     * Shared by the load-more listener, the task and the adapter; while a later page loads, its
     * last element is a null placeholder row.
     */
    private final List<RecyclerItem> listItems = new ArrayList<>();

    /**
     * Turns site-relative links into absolute ones on the site's host; anything already starting
     * with "http", or relative without a leading slash, is returned trimmed but otherwise
     * unchanged. "/x/1" becomes host + "/x/1". "//x/1" has every "//" replaced by "/", giving host
     * + "/x/1".
     */
    private String changeUrl(String href) {
        String url = href.trim();
        if (!url.startsWith("http")) {
            if (url.startsWith("/") && !url.startsWith("//")) {
                url = "https://m.knigavuhe.ru" + url;
            } else if (url.startsWith("//")) {
                url = "https://m.knigavuhe.ru" + url.replace("//", "/");
            }
        }
        return url;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, and the report item would
        // stay hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        MenuItem menuItem = menu.findItem(R.id.report);
        // Makes the activity's report menu item visible while this fragment supplies the menu.
        menuItem.setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds the returned view to the
        // container itself.
        final View view = layoutInflater.inflate(R.layout.fragment_search, viewGroup, false);
        content = getActivity();
        if (content != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(content);
        }

        final Bundle bundle = getArguments();
        if (bundle != null) {
            http = bundle.getString("href");
            title = bundle.getString("title");
            cleanurl = bundle.getString("cleanurl");
            if (cleanurl != null && !cleanurl.isEmpty()) {
                // Spaces become '+' for the query string, so "war and peace" is sent as
                // "war+and+peace".
                cleanurl = cleanurl.replace(" ", "+");
            }
            // The window title is the search label followed by the searched title, and onResume
            // sets it again.
            content.setTitle(content.getString(R.string.serchString) + " " + title);
        }

        numberProgressBar = view.findViewById(R.id.progressBarJurnal);
        gifImageView = view.findViewById(R.id.animSearch);
        listRazdel = view.findViewById(R.id.new_razdel10);

        // The column count is the stored "grid_columns" value only when it is set and automatic
        // detection is off. For example "3" with detection off gives 3. With detection on (the
        // default), or without preferences, the count is computed from the screen width.
        int size = 0;
        if (preferences != null) {
            size = Integer.parseInt(preferences.getString("grid_columns", "-1"));
            if (size == -1 || preferences.getBoolean("grid_columns_automatic_detection", true)) {
                size = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
        } else {
            size = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }

        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), size);
        listRazdel.setLayoutManager(mLayoutManager);
        // Item changes do not resize the RecyclerView itself, so layout can skip measuring it
        // again on each insert.
        listRazdel.setHasFixedSize(true);

        FragmentManager fragmentManager = content.getSupportFragmentManager();
        mAdapter = new RecyclerAdapterBooks(listRazdel, 5, content, fragmentManager);
        // A further page is loaded only after a first load that produced items, while more pages
        // remain and the result is not single-page. With page 4 and currentPage 1, currentPage
        // becomes 2, a null placeholder row is appended and shown, and a task fetches page 2. Once
        // currentPage reaches 4 the listener does nothing.
        mAdapter.setOnLoadMoreListener(() -> {
            if (listItems.size() > 0 &&
                    currentPage < page &&
                    page > 1 &&
                    !onepage) {
                currentPage++;
                listItems.add(null);
                mAdapter.setSample(listItems);
                new AsyncTaskHelper().execute();
            }
        });

        listRazdel.setAdapter(mAdapter);
        // An empty list means this is the first creation, so page 1 is fetched. Otherwise the
        // loading indicators are hidden and the kept items are handed to the new adapter.
        if (listItems.size() == 0) {
            new AsyncTaskHelper().execute();
        } else {
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (listItems.size() > 0) {
                mAdapter.setSample(listItems);
            }
        }
        return view;
    }

    /**
     * Non-static inner class, so it reads and writes the fragment's fields directly. Each parse
     * step adds exactly one entry per book to every list, using "" when a value is missing. Index
     * i therefore describes the same book in all lists, and onPostExecute relies on that
     * alignment.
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
        private final Navigator nav = Navigator.getInstance(content);

        /**
         * First div.page_content of the fetched page; it stays null when the page has no such
         * block or parsing failed.
         */
        private Element link = null;
        private String html = null;

        private AsyncTaskHelper() {
        }

        /**
         * Returns arrayTitle, whose size is the number of books parsed from this page;
         * onPostExecute uses that size to tell an empty page from a filled one.
         */
        @SuppressWarnings("NullableProblems")
        @Override
        protected ArrayList<String> doInBackground(String... arg0) {
            // Each load reports only its own error.
            error = "";
            String url = http;

            // Page 1 is requested as base plus query. A later page adds "&page=N": with page 4 and
            // currentPage 2, the URL is http + cleanurl + "&page=2".
            if (currentPage > 1 && page > 1 && currentPage <= page) {
                url = (url + cleanurl + "&page=" + currentPage).trim();
            } else {
                url = (url + cleanurl).trim();
            }

            try {
                // Network failures thrown here are caught at the end of the method and turned into
                // one of two error messages.
                html = nav.get(url);
                if (html == null || html.isEmpty()) {
                    error = content.getResources().getString(R.string.no_new_book);
                    return arrayTitle;
                }
                try {
                    // Parse failures are swallowed so that they take the same "no books" path as a
                    // page without the content block.
                    link = Jsoup.parse(html).select("div.page_content").first();
                } catch (Exception ignored) {
                }

                if (link == null) {
                    error = content.getResources().getString(R.string.no_new_book);
                    return arrayTitle;
                } else {
                    // The page count is read only from the first page of results
                    if (page == 1 && currentPage == 1) {
                        try {
                            // The last pagination link holds the highest page number, so its text
                            // "12" sets page to 12. Empty text marks a single page. No buttons at
                            // all leaves page at 1, which also blocks load-more, since the
                            // listener needs page > 1. Non-numeric text is logged and treated as
                            // page 1.
                            Element last = link.select("div.pn_page_buttons > a").last();
                            if (null != last) {
                                String lastPageText = last.text();
                                if (lastPageText != null && !lastPageText.isEmpty()) {
                                    onepage = false;
                                    page = Integer.parseInt(lastPageText.trim());
                                } else {
                                    page = 1;
                                    onepage = true;
                                }
                            } else {
                                onepage = false;
                                page = 1;
                            }
                        } catch (NullPointerException | NumberFormatException e) {
                            Crashlytics.logException(e);
                            Crashlytics.setString("TITLE", http);
                            onepage = false;
                            page = 1;
                        }
                    }

                    try {
                        // A missing books_list makes booksList null, and the resulting exception
                        // is caught below as "no books".
                        Element booksList = link.select("div.books_list").first();
                        Elements bookItems = booksList.select("div.bookitem");
                        for (Element element : bookItems) {
                            try {
                                arrayId.add(element.attr("id").trim());
                            } catch (Exception ignored) {
                            }

                            try {
                                arrayTitle.add(element.select("a.bookitem_name").first().text());
                            } catch (Exception e) {
                                arrayTitle.add("");
                            }

                            try {
                                String bookHref = element.select("a.bookitem_name").first().attr("href");
                                if (bookHref == null || bookHref.isEmpty()) {
                                    arrayHref.add("");
                                } else {
                                    // Book links are made absolute; the cover src on the next step
                                    // is stored as it appears in the page.
                                    arrayHref.add(changeUrl(bookHref));
                                }
                            } catch (Exception e) {
                                arrayHref.add("");
                            }

                            try {
                                arrayHrefImage.add(element.select("img.bookitem_cover_img").first().attr("src"));
                            } catch (Exception e) {
                                arrayHrefImage.add("");
                            }

                            try {
                                String razdelHref = element.select("div.bookitem_genre > a").first().attr("href");
                                if (razdelHref == null || razdelHref.isEmpty()) {
                                    arrayHrefRazdel.add("");
                                } else {
                                    arrayHrefRazdel.add(changeUrl(razdelHref));
                                }
                            } catch (Exception e) {
                                arrayHrefRazdel.add("");
                            }

                            try {
                                arrayRazdel.add(element.select("div.bookitem_genre > a").first().text());
                            } catch (Exception e) {
                                arrayRazdel.add("");
                            }

                            try {
                                // First meta block: its first link is the main author and its
                                // second the co-author, while further links are ignored. With
                                // exactly one link, the co-author is padded with "" before the
                                // loop so the co-author lists still grow by one.
                                Elements authorLinks = element.select("div.bookitem_meta_block").first().select("a");

                                if (authorLinks.size() == 1) {
                                    arrayAutor2.add("");
                                    arrayAutor2Href.add("");
                                }

                                if (authorLinks.size() == 0) {
                                    arrayAutor.add("");
                                    arrayAutorHref.add("");
                                    arrayAutor2.add("");
                                    arrayAutor2Href.add("");
                                } else {
                                    int count1 = 0;
                                    for (Element author : authorLinks) {
                                        if (count1 == 0) {
                                            arrayAutor.add(author.text());
                                            try {
                                                arrayAutorHref.add(changeUrl(author.attr("href")));
                                            } catch (Exception e) {
                                                arrayAutorHref.add("");
                                            }
                                        } else if (count1 == 1) {
                                            String autorAll = author.text();
                                            arrayAutor2.add(autorAll);
                                            try {
                                                arrayAutor2Href.add(changeUrl(author.attr("href")));
                                            } catch (Exception e) {
                                                arrayAutor2Href.add("");
                                            }
                                        }
                                        count1++;
                                    }
                                }
                            } catch (Exception e) {
                                arrayAutor.add("");
                                arrayAutorHref.add("");
                                arrayAutor2.add("");
                                arrayAutor2Href.add("");
                            }

                            try {
                                // Second meta block, handled like the authors: first link is the
                                // reader, second the co-reader. get(1) throws when the block is
                                // missing, and the catch then adds "" to all four reader lists.
                                Elements readerLinks = element.select("div.bookitem_meta_block").get(1).select("a");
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
                                    int count2 = 0;
                                    for (Element reader : readerLinks) {
                                        if (count2 == 0) {
                                            arrayDeklamator.add(reader.text());
                                            try {
                                                arrayDeklamatorHref.add(changeUrl(reader.attr("href")));
                                            } catch (Exception e) {
                                                arrayDeklamatorHref.add("");
                                            }
                                        } else if (count2 == 1) {
                                            String deklamatorAll = reader.text();
                                            arrayDeklamator2.add(deklamatorAll);
                                            try {
                                                arrayDeklamator2Href.add(changeUrl(reader.attr("href")));
                                            } catch (Exception e) {
                                                arrayDeklamator2Href.add("");
                                            }
                                        }
                                        count2++;
                                    }
                                }
                            } catch (Exception e) {
                                arrayDeklamator2.add("");
                                arrayDeklamator.add("");
                                arrayDeklamator2Href.add("");
                                arrayDeklamatorHref.add("");
                            }

                            try {
                                // The duration comes from the third meta block; a missing block
                                // gives "".
                                arrayTime.add(element.select("div.bookitem_meta_block").get(2).select("span.bookitem_meta_time").text());
                            } catch (Exception e) {
                                arrayTime.add("");
                            }

                            // Books without a comments label count as 0.
                            String likeString = "0";
                            try {
                                likeString = element.select("span.bookitem_meta_label_comments").first().text();
                            } catch (Exception ignored) {
                            }

                            try {
                                // Labels that are empty or contain the tested text fragment become
                                // "0". A trailing k is expanded, so "5k" is stored as "5000".
                                if (likeString == null || likeString.isEmpty() || likeString.contains("ком")) {
                                    likeString = "0";
                                }
                                likeString = likeString.replace("k", "000");
                                arrayPlus.add(likeString);
                            } catch (Exception e) {
                                arrayPlus.add("0");
                            }
                        }
                    } catch (Exception e) {
                        error = content.getResources().getString(R.string.no_new_book);
                    }
                }
            } catch (HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_inte);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_crach);
            }

            return arrayTitle;
        }

        /**
         * Runs on the UI thread. It hides the loading views, shows any error, then either appends
         * a later page to the list or fills it with page 1.
         */
        @SuppressWarnings({"NullableProblems", "ConstantConditions"})
        @Override
        protected void onPostExecute(ArrayList<String> result) {

            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }

            if (numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }

            if (error != null && !error.isEmpty()) {
                try {
                    // The error toast is centred with red text; failures while tinting or showing
                    // it are ignored so they cannot break the list update below.
                    final Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        final TextView messageTextView = toast.getView().findViewById(android.R.id.message);
                        if (messageTextView != null) {
                            messageTextView.setTextColor(Color.RED);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                } catch (Exception ignored) {
                }
            }

            // A later page: the loading row is removed and the new books are appended after the
            // existing ones. A later page with no books is asked for again on the next scroll.
            if (currentPage > 1) {
                // Undoing the increment lets the next load-more call request the same page number
                // again.
                if (arrayTitle.size() == 0) currentPage--;

                // Drop the loading placeholder appended by the load-more listener
                if (listItems.size() > 0) {
                    // The placeholder is the last element because the listener appended it just
                    // before starting this task.
                    listItems.remove(listItems.size() - 1);
                }

                // After removal the size equals the placeholder's former index. For example, 20
                // books plus the placeholder leaves 20 items, and position 20 is reported as
                // removed.
                mAdapter.notifyItemRemoved(listItems.size());

                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // Skip books by excluded narrators and authors
                        if (arrayDeklamator.get(i).contains("Ладыгин") || arrayDeklamator.get(i).contains("Вершков") || arrayAutor.get(i).contains("Стожар")) {
                            continue;
                        }
                        // Values are taken from the same index of every list. An index error,
                        // which means the lists fell out of step, is logged and skips only that
                        // book.
                        listItems.add(new RecyclerItem(arrayPlus.get(i), arrayTime.get(i), arrayAutorHref.get(i), arrayAutor2Href.get(i), arrayDeklamatorHref.get(i), arrayDeklamator2Href.get(i), arrayId.get(i), arrayRazdel.get(i), arrayHrefRazdel.get(i), arrayAutor.get(i), arrayAutor2.get(i), "", arrayDeklamator.get(i), arrayDeklamator2.get(i), arrayHrefImage.get(i), arrayHref.get(i), arrayTitle.get(i)));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try {
                        // The new item is at the last position, so only that row is reported as
                        // inserted.
                        mAdapter.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception ignored) {
                    }
                }
                // Called after every later-page load, whether or not any books were added.
                mAdapter.setLoaded();
            } else if (arrayTitle.size() > 0) {

                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // Skip books by excluded narrators and authors
                        if (arrayDeklamator.get(i).contains("Ладыгин") || arrayDeklamator.get(i).contains("Вершков") || arrayAutor.get(i).contains("Стожар")) {
                            continue;
                        }
                        listItems.add(new RecyclerItem(arrayPlus.get(i), arrayTime.get(i), arrayAutorHref.get(i), arrayAutor2Href.get(i), arrayDeklamatorHref.get(i), arrayDeklamator2Href.get(i), arrayId.get(i), arrayRazdel.get(i), arrayHrefRazdel.get(i), arrayAutor.get(i), arrayAutor2.get(i), "", arrayDeklamator.get(i), arrayDeklamator2.get(i), arrayHrefImage.get(i), arrayHref.get(i), arrayTitle.get(i)));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try {
                        mAdapter.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception ignored) {
                    }
                }

                // Page 1: the collected items are handed to the adapter, and the adapter is set
                // again on the list.
                mAdapter.setSample(listItems);
                listRazdel.setAdapter(mAdapter);
            } else if (error == null || error.isEmpty()) {
                // No parsed books, with no error toast shown above, ends in this message.
                error = content.getResources().getString(R.string.no_new_book);

                final Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    final TextView messageTextView = toast.getView().findViewById(android.R.id.message);
                    if (messageTextView != null) {
                        messageTextView.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every return to this fragment.
        content.setTitle(content.getString(R.string.serchString) + " " + title);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }
        // If the stored dark-theme preference no longer matches the theme the activity started
        // with, for example after it was changed in settings, the app restarts so the new theme
        // takes effect.
        if (preferences != null && MainActivity.darkTheme != preferences.getBoolean("dark_theme", false)) {
            Util.getInstance().restartApp(getContext());
        }
    }
}
