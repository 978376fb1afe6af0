/*
 * Shows the newest audiobook listings, scraped from a mobile web page, as a paged grid with a sort
 * selector that switches to other list fragments. onCreateView builds the sort spinner, picks the
 * grid column count, creates the adapter with a load-more callback, and starts an AsyncTaskHelper
 * when no rows are held yet. The task fetches HTML through Navigator, parses it with Jsoup into
 * parallel per-field lists, and its onPostExecute turns them into RecyclerItem rows appended to
 * listItems. currentPage, page and onepage are shared by the task and the load-more callback to
 * step through the listing's pages, and the error field carries a message from the background
 * thread to the UI thread.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

/**
 * Keeps its fetched rows in instance fields, so a view rebuilt for the same instance (for example
 * after returning from the back stack) shows them again without a new request.
 */
public class ListNewBooks extends Fragment {
    private FragmentActivity activity;
    private SharedPreferences prefs;
    private Spinner spinner;
    private TextView numberProgressBar;
    private RelativeLayout gifImageView;
    /**
     * Set only by the first page's parse; true when no page count could be read, which stops
     * load-more from requesting further pages.
     */
    private Boolean onepage;
    private RecyclerView listRazdel;
    private RecyclerAdapterBooks adapter;
    private String baseUrl;
    private FragmentManager fragmentManager;
    /**
     * Rows shown by the adapter; a trailing null entry stands for the loading row while a later
     * page is being fetched.
     */
    private final  List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Written by doInBackground and read by onPostExecute; an empty string means there is nothing
     * to show the user.
     */
    private String error = "";
    /**
     * 1-based number of the page last requested; raised by the load-more callback and lowered
     * again when a later page comes back with no titles.
     */
    private int currentPage = 1;
    /**
     * Total page count read from the first page's pager, or 1 when the listing has a single page
     * or the count cannot be read.
     */
    private int page = 1;
    /**
     * Filled once per fragment instance, so a rebuilt view reuses the same four labels instead of
     * appending duplicates.
     */
    private ArrayList<String> arrayListSort = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering for the options menu is what makes onCreateOptionsMenu run for this
        // fragment.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated elsewhere and must already contain the report item; this fragment
        // only makes that item visible.
        MenuItem item = menu.findItem(R.id.report);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_new_books, container, false);
        // The activity may be null if the fragment is detached; prefs then stays null and the
        // column count below falls back to the screen width.
        activity = getActivity();

        if (activity != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            activity.setTitle(activity.getString(R.string.book_new));
        }

        spinner = view.findViewById(R.id.list_raiting_change);

        // On a rebuilt view the label list is already filled, so only a new adapter is attached.
        if (arrayListSort.size() > 0){
            if (activity != null) spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item_speed, arrayListSort));
        } else {
            arrayListSort.add("По дате");
            arrayListSort.add("По рейтингу");
            arrayListSort.add("По популярности");
            arrayListSort.add("Обновляемые");
            if (activity != null) spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item_speed, arrayListSort));
        }

        try {
            // Position 0 is this list's own label; selecting it first means the spinner's initial
            // selection event hits the position guard below and causes no navigation.
            spinner.setSelection(0);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                    // Positions 1 to 3 replace the shared container with another list fragment and
                    // add it to the back stack under its own name, so Back returns here;
                    // commitAllowingStateLoss lets the swap happen even after the activity state
                    // has been saved.
                    if (position > 0) {
                        switch (position) {
                            case 1:
                                ListTopBooks topFragment = new ListTopBooks();
                                Bundle bundle = new Bundle();
                                bundle.putInt("sort", 0);

                                topFragment.setArguments(bundle);
                                fragmentManager.beginTransaction().replace(R.id.fragment_first, topFragment).addToBackStack("spisok_raiting").commitAllowingStateLoss();
                                break;
                            case 2:
                                ListPopularBooks popularFragment = new ListPopularBooks();
                                Bundle bundle2 = new Bundle();
                                bundle2.putInt("sort", 0);

                                popularFragment.setArguments(bundle2);
                                fragmentManager.beginTransaction().replace(R.id.fragment_first, popularFragment).addToBackStack("spisok_popular").commitAllowingStateLoss();
                                break;
                            case 3:
                                ListUpdateBooks updateFragment = new ListUpdateBooks();
                                fragmentManager.beginTransaction().replace(R.id.fragment_first, updateFragment).addToBackStack("spisok_update").commitAllowingStateLoss();
                                break;
                        }
                    }
                }
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });

        } catch (Exception e) {
        }

        // Both this text view and the relative layout below are loading indicators hidden once
        // data arrives.
        numberProgressBar = view.findViewById(R.id.progressBarJurnal);

        // First page of the listing; doInBackground appends a page query parameter to it for later
        // pages.
        baseUrl = "https://m.knigavuhe.ru/new/";

        gifImageView = view.findViewById(R.id.animeListnewbook);
        listRazdel = view.findViewById(R.id.detail_razdel_new);

        // The spinner listener above reads fragmentManager only when the user picks an entry, so
        // assigning it here still comes before any use.
        fragmentManager = activity.getSupportFragmentManager();
        int size  = 1;
        if (prefs != null) {
            // The preference is stored as a string, with "-1" meaning unset; automatic detection
            // defaults to on. Example: "3" with automatic detection off gives 3 columns, while
            // automatic detection on ignores the 3 and uses the width-based count.
            size = Integer.parseInt(prefs.getString("grid_columns", "-1"));
            if (size == -1 || prefs.getBoolean("grid_columns_automatic_detection", true)) {
                size = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
        } else {
            size = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }
        listRazdel.setLayoutManager(new GridLayoutManager(getActivity(), size));
        listRazdel.setHasFixedSize(true);

        TextView sort = view.findViewById(R.id.textViewTop3);
        // Tapping the sort caption opens the same spinner dropdown.
        sort.setOnClickListener( (View click) -> {
                    try{
                        spinner.performClick();
                    } catch (Exception e){
                    }

        });

        // The adapter is given the RecyclerView so it can watch scrolling and call the load-more
        // listener set next.
        adapter = new RecyclerAdapterBooks(listRazdel, 2, activity, fragmentManager);
            adapter.setOnLoadMoreListener(() -> {
                if (listItems.size() > 0) {
                    // Fetches the next page only when rows exist and more pages remain. Example:
                    // page 5, currentPage 2 moves to 3 and starts a task; once currentPage reaches
                    // 5 nothing more is requested.
                    if (currentPage < page && page > 1 && !onepage) {
                        currentPage = currentPage + 1;
                        // null acts as the loading placeholder row
                        listItems.add(null);
                        // Passing the list with the null entry lets the adapter show the loading
                        // row before the network call finishes.
                        adapter.setSample(listItems);
                        new AsyncTaskHelper().execute();
                    }
                }
            });

        listRazdel.setAdapter(adapter);

        // An empty list means nothing has been fetched for this instance; otherwise the held rows
        // are shown again and the loading indicators hidden.
        if (listItems.size() == 0) {
            new AsyncTaskHelper().execute();
        } else{
            activity.setTitle(activity.getString(R.string.book_new));
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) gifImageView.setVisibility(View.GONE);
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) numberProgressBar.setVisibility(View.GONE);
            if (listItems.size() > 0)adapter.setSample(listItems);
        }

        return view;
    }

    /**
     * Turns site-relative hrefs into absolute URLs on the site's host. Example: "/book/7" gets the
     * host prefixed; "//x/y" has every "//" replaced by "/" and then the host prefixed; a value
     * starting with "http" or a relative one without a leading slash is returned trimmed and
     * otherwise unchanged.
     */
    private String changeUrl(String href){
        String url = href.trim();
        if (!url.startsWith("http")){
            if (url.startsWith("/") && !url.startsWith("//")){
                url = "https://m.knigavuhe.ru" + url;
            }else {
                if (url.startsWith("//")){
                    url = "https://m.knigavuhe.ru" + url.replace("//", "/");
                }
            }
        }
        return url;
    }

    /**
     * One instance runs one page load; as an inner class it reads and writes the fragment's fields
     * (baseUrl, currentPage, page, onepage, error, listItems) from both its background and
     * UI-thread methods.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Parallel lists indexed by book position on the page: each parse step below adds one
         * entry per book, falling back to an empty string (or "0" for the count), so index j in
         * every list describes the same book.
         */
        private final  ArrayList<String> arrayHref = new ArrayList<>();
        private final  ArrayList<String> arrayTitle = new ArrayList<>();
        private final  ArrayList<String> arrayHrefImage = new ArrayList<>();
        private final  ArrayList<String> arrayAutor = new ArrayList<>();
        private final  ArrayList<String> arrayAutorHref = new ArrayList<>();
        private final  ArrayList<String> arrayAutor2 = new ArrayList<>();
        private final  ArrayList<String> arrayAutor2Href = new ArrayList<>();
        private final  ArrayList<String> arrayDeklamator = new ArrayList<>();
        private final  ArrayList<String> arrayDeklamator2 = new ArrayList<>();
        private final  ArrayList<String> arrayDeklamatorHref = new ArrayList<>();
        private final  ArrayList<String> arrayDeklamator2Href = new ArrayList<>();
        private final  ArrayList<String> arrayId = new ArrayList<>();
        private final  ArrayList<String> arrayTime = new ArrayList<>();
        private final  ArrayList<String> arrayHrefRazdel = new ArrayList<>();
        private final  ArrayList<String> arrayRazdel = new ArrayList<>();
        private final  ArrayList<String> arrayPlus = new ArrayList<>();

        /**
         * Obtained when the task is constructed, which happens on the UI thread before execute.
         */
        private final Navigator nav = Navigator.getInstance(activity);

        /**
         * The page's main content container, kept between the parse steps.
         */
        private Element link = null;
        private String html = null;

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            // Each load reports only its own error.
            error = "";

            // Writes back to the fragment field, so later loads already see the absolute form.
            if (baseUrl.startsWith("/")){
                baseUrl = "https://m.knigavuhe.ru" + baseUrl;
            }

            String baseUrl2 = baseUrl.trim();

            // Only pages after the first get the query. Example: currentPage 3 with page 5
            // requests the base URL plus "?page=3"; the first page uses the bare URL.
            if (currentPage > 1 && page > 1 && currentPage <= page) {
                baseUrl2 = baseUrl2 + "?page=" + currentPage;
            }

            try {

                // Network failures thrown here are caught by the outer handlers and mapped to user
                // messages.
                html = nav.get(baseUrl2);

                if (html != null && !html.isEmpty()) {
                    try {
                        link = Jsoup.parse(html).select("div#index_content").first();
                    } catch (Exception e) {
                    }
                    // A page without the content container is reported like a connection failure,
                    // and the task returns with all lists empty.
                    if (link == null) {
                        error = activity.getResources().getString(R.string.error_inte);
                        return arrayHrefImage;
                    }
                    // The page count is read only on the first load
                    if (currentPage == 1 && page == 1) {
                        String text = null;
                        try {
                            Elements p = null;
                            // The last link in the pager holds the highest page number. Example:
                            // last button text "12" gives page 12 and onepage false; a missing
                            // pager makes first() return null and the resulting
                            // NullPointerException, like non-numeric text, falls to the
                            // single-page case.
                            if (link != null) p = link.select("div.pn_page_buttons").first().select("a");
                            Element avg = null;
                            if (p != null) avg = p.last();
                            if (avg != null) text = avg.text();
                            if (text != null && !text.isEmpty()) {
                                onepage = false;
                                String tt = text.trim();
                                page = Integer.parseInt(tt);
                            } else {
                                onepage = true;
                                page = 1;
                            }
                        } catch (NumberFormatException | NullPointerException err) {
                            onepage = true;
                            page =  1;
                        }
                    }
                    // Records a failure that stopped the book loop; per-field fallbacks to empty
                    // values do not set it.
                    Exception err = null;
                    try {
                        Elements bookItems = null;
                        // Each div.bookitem inside the book list is one book; a missing list makes
                        // first() return null and the exception is caught at the end of this block
                        // as err.
                        if (link != null) bookItems = link.select("div#books_list").first().select("div.bookitem");
                        if (bookItems != null) {
                            for (Element div : bookItems) {
                                try {
                                    arrayId.add(div.attr("id").trim());
                                } catch (Exception ignored) {
                                }
                                try {
                                    // A missing title element gives an empty title so the lists
                                    // stay aligned.
                                    arrayTitle.add(div.select("a.bookitem_name").first().text());
                                } catch (Exception e) {
                                    try {
                                        arrayTitle.add("");
                                    } catch (Exception ee) {
                                        err = ee;
                                        break;
                                    }
                                }
                                try {
                                    String href = "";
                                    try {
                                        // An empty href adds exactly one empty entry here, and the
                                        // check below then skips adding a second one.
                                        href = div.select("a.bookitem_name").first().attr("href");
                                        if (href.isEmpty()) arrayHref.add("");
                                    } catch (Exception e) {
                                        try {
                                            arrayHref.add("");
                                        } catch (Exception ee) {
                                            err = ee;
                                            break;
                                        }
                                    }
                                    if (href != null && !href.isEmpty()) {
                                        arrayHref.add(changeUrl(href));
                                    }
                                } catch (Exception e) {
                                    try {
                                        arrayHref.add("");
                                    } catch (Exception ee) {
                                        err = ee;
                                        break;
                                    }
                                }
                                try {
                                    // The cover source is stored as found, without passing through
                                    // changeUrl.
                                    arrayHrefImage.add(div.select("img.bookitem_cover_img").first().attr("src"));
                                } catch (Exception e) {
                                    try {
                                        arrayHrefImage.add("");
                                    } catch (Exception ee) {
                                        err = ee;
                                        break;
                                    }
                                }
                                try {
                                    String href = "";
                                    try {
                                        // The genre link's href and, in the next step, its text
                                        // fill the section URL and name for the book.
                                        href = div.select("div.bookitem_genre > a").first().attr("href");
                                        if (href.isEmpty()) arrayHrefRazdel.add("");
                                    } catch (Exception e) {
                                        try {
                                            arrayHrefRazdel.add("");
                                        } catch (Exception ee) {
                                            err = ee;
                                            break;
                                        }
                                    }
                                    if (href != null && !href.isEmpty()) {
                                        arrayHrefRazdel.add(changeUrl(href));
                                    }
                                } catch (Exception e) {
                                    try {
                                        arrayHrefRazdel.add("");
                                    } catch (Exception ee) {
                                        err = ee;
                                        break;
                                    }
                                }
                                try {
                                    arrayRazdel.add(div.select("div.bookitem_genre > a").first().text());
                                } catch (Exception e) {
                                    try {
                                        arrayRazdel.add("");
                                    } catch (Exception e4) {
                                        err = e4;
                                        break;
                                    }
                                }
                                try {
                                    // Links in the first meta block are the authors. Zero links
                                    // give empty first and second author; one link adds the empty
                                    // second author before the loop fills the first; with two or
                                    // more only the first two are used, so a third link is
                                    // ignored.
                                    Elements authorLinks = div.select("div.bookitem_meta_block").first().select("a");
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
                                        int i = 0;
                                        for (Element el : authorLinks) {
                                            if (i == 0) {
                                                arrayAutor.add(el.text());
                                                try {
                                                    arrayAutorHref.add(changeUrl(el.attr("href")));
                                                } catch (Exception e) {
                                                    try {
                                                        arrayAutorHref.add("");
                                                    } catch (Exception e5) {
                                                        throw e5;
                                                    }
                                                }
                                            } else {
                                                if (i == 1) {
                                                    String authorName = el.text();
                                                    arrayAutor2.add(authorName);
                                                    try {
                                                        arrayAutor2Href.add(changeUrl(el.attr("href")));
                                                    } catch (Exception e2) {
                                                        try {
                                                            arrayAutor2Href.add("");
                                                        } catch (Exception e5) {
                                                            throw e5;
                                                        }
                                                    }
                                                }
                                            }
                                            i = i + 1;
                                        }
                                    }
                                } catch (Exception e) {
                                    try {
                                        arrayAutor.add("");
                                        arrayAutorHref.add("");
                                        arrayAutor2.add("");
                                        arrayAutor2Href.add("");
                                    } catch (Exception e5) {
                                        err = e5;
                                        break;
                                    }
                                }

                                try {
                                    // The second meta block holds the reader links and follows the
                                    // same zero, one, two-or-more rules as the authors; fewer than
                                    // two blocks makes get(1) throw, and the catch adds empty
                                    // reader entries.
                                    Elements readerLinks = div.select("div.bookitem_meta_block").get(1).select("a");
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
                                        int g = 0;
                                        for (Element elem : readerLinks) {
                                            if (g == 0) {
                                                arrayDeklamator.add(elem.text());
                                                try {
                                                    arrayDeklamatorHref.add(changeUrl(elem.attr("href")));
                                                } catch (Exception e) {
                                                    try {
                                                        arrayDeklamatorHref.add("");
                                                    } catch (Exception e4) {
                                                        throw e4;
                                                    }
                                                }
                                            } else {
                                                if (g ==  1) {
                                                    String result = elem.text();
                                                    arrayDeklamator2.add(result);
                                                    try {
                                                        arrayDeklamator2Href.add(changeUrl(elem.attr("href")));
                                                    } catch (Exception e2) {
                                                        try {
                                                            arrayDeklamator2Href.add("");
                                                        } catch (Exception ee) {
                                                            throw ee;
                                                        }
                                                    }
                                                }
                                            }
                                            g = g + 1;
                                        }
                                    }
                                } catch (Exception e) {
                                    try {
                                        arrayDeklamator2.add("");
                                        arrayDeklamator.add("");
                                        arrayDeklamator2Href.add("");
                                        arrayDeklamatorHref.add("");
                                    } catch (Exception ee) {
                                        err = ee;
                                        break;
                                    }
                                }
                                try {
                                    try {
                                        // The third meta block holds the time text; if the block
                                        // exists but has no time span, Jsoup's text() on the empty
                                        // selection gives an empty string.
                                        arrayTime.add(div.select("div.bookitem_meta_block").get(2).select("span.bookitem_meta_time").text());
                                    } catch (Exception e3) {
                                        try {
                                            arrayTime.add("");
                                        } catch (Exception ee) {
                                            err = ee;
                                            break;
                                        }
                                    }
                                } catch (Exception e2) {
                                    err = e2;
                                    break;
                                }
                                // Stays "0" when the label element is missing, since the inner
                                // catch swallows that failure.
                                String numberPlus = "0";
                                try {
                                    try {
                                        numberPlus = div.select("span.bookitem_meta_label_comments").first().text();
                                    } catch (Exception ignored) {}
                                } catch (Exception e5) {
                                    err = e5;
                                    break;
                                }

                                try {
                                    try {
                                        // A label containing the checked word is treated as having
                                        // no number and becomes "0"; otherwise a "k" suffix is
                                        // expanded, for example "3k" becomes "3000".
                                        if (numberPlus != null && !numberPlus.isEmpty() && !numberPlus.contains("ком")) {
                                            numberPlus = numberPlus.replace("k", "000");
                                        } else {
                                            numberPlus = "0";
                                        }
                                        arrayPlus.add(numberPlus);
                                    } catch (Exception e4) {
                                        try {
                                            arrayPlus.add("0");
                                        } catch (Exception ee) {
                                            err = ee;
                                            break;
                                        }
                                    }
                                } catch (Exception e5) {
                                    err = e5;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        err = e;
                    }
                    // Only a failure while reading the book list is reported
                    if (err != null) {
                        try {
                            // The failure is logged with the listing URL attached under the TITLE
                            // key, and the user sees the no-new-books message.
                            error = activity.getResources().getString(R.string.no_new_book);
                            Crashlytics.logException(err);
                            Crashlytics.setString("TITLE", baseUrl);
                        } catch (Exception e6) {
                            Crashlytics.logException(e6);
                            Crashlytics.setString("TITLE", baseUrl);
                            error = activity.getResources().getString(R.string.error_crach);
                        }
                    }
                } else {
                    // An empty or null response body is shown as a connection error.
                    error = activity.getResources().getString(R.string.error_inte);
                }
            } catch (SocketTimeoutException | HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException nointernet) {
                Crashlytics.logException(nointernet);
                Crashlytics.setString("TITLE", baseUrl);
                error = activity.getResources().getString(R.string.error_inte);
            } catch (Exception ein) {
                Crashlytics.logException(ein);
                Crashlytics.setString("TITLE", baseUrl);
                error = activity.getResources().getString(R.string.error_crach);
            }
            // onPostExecute ignores this value and reads the task's own lists directly.
            return arrayHrefImage;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> result) {
            // Runs on the UI thread after the background parse; the title and indicators are reset
            // first whatever the outcome.
            activity.setTitle(activity.getString(R.string.book_new));
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) gifImageView.setVisibility(View.GONE);
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) numberProgressBar.setVisibility(View.GONE);
            // The red message text is set inside a try because the toast's view or its message
            // view may be unavailable, in which case the plain toast is still shown.
            if (error != null && !error.isEmpty()){
                Toast toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setTextColor(Color.RED);
                } catch (Exception e) {
                }
                toast.show();
            }

            // Later pages are appended to the existing rows; a later page with no titles is asked
            // for again on the next scroll. The first page takes the else branch.
            if (currentPage > 1){
                // Example: a scroll raised currentPage to 3 and page 3 returned no titles;
                // currentPage goes back to 2, so the next scroll asks for page 3 again.
                if (arrayTitle.size() == 0) currentPage--;
                // Drop the loading placeholder row
                if (listItems.size() > 0) listItems.remove(listItems.size() - 1);
                // The removed placeholder sat at the index equal to the new size. Example: 20 rows
                // plus the null make 21; after removal the size is 20 and position 20 is reported
                // removed.
                adapter.notifyItemRemoved(listItems.size());
                for (int j = 0; j < arrayTitle.size(); j++) {
                    try {
                        // Books with these narrators or author are not listed
                        if (arrayDeklamator.get(j).contains("Гринцевич") || arrayDeklamator.get(j).contains("Оргин") || arrayAutor.get(j).contains("Кароль")) {
                            continue;
                        }
                        // If the parallel lists differ in length, get throws, and the catch logs
                        // it and skips just that book; the empty string fills one RecyclerItem
                        // slot that this listing does not provide.
                        listItems.add(new RecyclerItem(arrayPlus.get(j), arrayTime.get(j), arrayAutorHref.get(j), arrayAutor2Href.get(j), arrayDeklamatorHref.get(j), arrayDeklamator2Href.get(j), arrayId.get(j), arrayRazdel.get(j), arrayHrefRazdel.get(j), arrayAutor.get(j), arrayAutor2.get(j), "", arrayDeklamator.get(j), arrayDeklamator2.get(j), arrayHrefImage.get(j), arrayHref.get(j), arrayTitle.get(j)));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try {
                        // Each kept book is reported at the last index right after it is appended.
                        adapter.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception ignored) {}
                }
                // Called after every later-page result, including an empty one, so the adapter's
                // state is updated whether or not rows were added.
                adapter.setLoaded();
            } else {
                // First page: rows are added with the same filter as later pages, then the adapter
                // is given the whole list and reattached.
                if (arrayTitle.size() > 0) {
                    for (int j = 0; j < arrayTitle.size(); j++) {
                        try {
                            if (arrayDeklamator.get(j).contains("Гринцевич") || arrayDeklamator.get(j).contains("Оргин") || arrayAutor.get(j).contains("Кароль")) {
                                continue;
                            }
                            listItems.add(new RecyclerItem(arrayPlus.get(j), arrayTime.get(j), arrayAutorHref.get(j), arrayAutor2Href.get(j), arrayDeklamatorHref.get(j), arrayDeklamator2Href.get(j), arrayId.get(j), arrayRazdel.get(j), arrayHrefRazdel.get(j), arrayAutor.get(j), arrayAutor2.get(j), "", arrayDeklamator.get(j), arrayDeklamator2.get(j), arrayHrefImage.get(j), arrayHref.get(j), arrayTitle.get(j)));
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            continue;
                        }
                        try {
                            adapter.notifyItemInserted(listItems.size() - 1);
                        } catch (Exception ignored) {}
                    }
                    adapter.setSample(listItems);
                    // Reattaching rebinds every row at once, after the per-row insert
                    // notifications above.
                    listRazdel.setAdapter(adapter);
                } else if (error == null || error.isEmpty()) {
                    // A first load with no titles and no message from the background shows the
                    // connection error text.
                    error = activity.getResources().getString(R.string.error_inte);
                    // Shown with the same red-text styling as the error toast at the top of this
                    // method.
                    Toast toast = Toast.makeText(activity, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = toast.getView().findViewById(android.R.id.message);
                        if (v != null) v.setTextColor(Color.RED);
                    } catch (Exception e) {
                    }
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Returning here via Back resets the spinner to this list's own label; position 0 triggers
        // no navigation.
        super.onResume();

        if (spinner != null) spinner.setSelection(0);
        activity.setTitle(activity.getString(R.string.book_new));

        // The host is expected to be MainActivity; a null result skips only the bar coloring.
        final  MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.setColorToBars();
        // When the stored dark-theme preference no longer matches the flag the app started with,
        // the app is restarted so the theme is applied.
        if (prefs != null && (MainActivity.darkTheme != prefs.getBoolean("dark_theme", false))) Util.getInstance().restartApp(getContext());
    }
}
