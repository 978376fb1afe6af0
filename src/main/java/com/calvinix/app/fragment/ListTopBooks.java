/*
 * Shows a paged grid of top-rated audiobooks for one of four rating periods, scraped from the
 * mobile pages of the rating site. onCreateView maps the "sort" argument to a rating URL and a
 * title suffix, builds the period spinner and the grid, and starts an AsyncTaskHelper when
 * listItems is still empty. The task fetches one page of HTML through Navigator, parses every book
 * item with Jsoup into parallel lists, and onPostExecute turns them into RecyclerItem rows in
 * listItems. The fields page, currentPage and onepage are shared by the load-more listener and the
 * task: the first load reads the page count, and each later scroll asks for the next page. Picking
 * another period in the spinner replaces this fragment with a new instance.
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

public class ListTopBooks extends Fragment {

    /**
     * Taken from the host activity in onCreateView. The spinner listener uses it to swap
     * fragments, and the adapter receives it too.
     */
    private FragmentManager fragmentManager;
    private RecyclerAdapterBooks mAdapter2;
    private RecyclerView listRazdel;
    private TextView numberProgressBar;
    /**
     * Loading overlay. It is hidden once a load finishes, or straight away when cached rows are
     * shown again.
     */
    private RelativeLayout gifImageView;
    /**
     * Base rating URL for the chosen period. doInBackground appends the page query to a copy of
     * it, so this value itself never changes.
     */
    private String http;
    private FragmentActivity content;
    private Spinner spinner;
    /**
     * Message set by the background task and shown as a toast in onPostExecute. An empty string
     * means the load succeeded.
     */
    private String error = "";
    /**
     * Stays null until the first load parses the pager. The load-more check only reaches it after
     * page > 1, and page only becomes greater than 1 in the same step that sets this to false.
     */
    private Boolean onepage;
    /**
     * Rows shown in the grid. A trailing null entry marks the progress row while a later page
     * loads. Because the field outlives the view, onCreateView reuses it when the view is rebuilt
     * instead of fetching again.
     */
    private final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Total page count, read from the last pager button on the first load. It is 1 when there is
     * no pager or its text is not a number.
     */
    private int page = 1;
    /**
     * Page being loaded, or the last one loaded. The load-more listener increments it before the
     * fetch starts.
     */
    private int currentPage = 1;
    /**
     * Period index from 0 to 3, in the same order as the spinner labels and the URL switch below.
     */
    private int sort = 0;
    private String title = "";
    private SharedPreferences prefs;
    /**
     * Spinner labels, with positions matching the sort indices.
     */
    private ArrayList<String> arrayListSort = new ArrayList<>();

    /**
     * Turns a site-relative href into an absolute URL on the mobile host; any value that starts
     * with "http" is only trimmed. For example, "/book/x/" becomes the host plus "/book/x/". A
     * value starting with "//" first has every "//" replaced by "/", so "//a/b" becomes the host
     * plus "/a/b". Any other value, such as "book/x", comes back trimmed and otherwise unchanged.
     */
    private String changeUrl(String http_url) {
        http_url = http_url.trim();

        if (!http_url.startsWith("http")) {
            if (http_url.startsWith("/") && !http_url.startsWith("//")) {
                http_url = "https://m.knigavuhe.ru" + http_url;
            } else if (http_url.startsWith("//")) {
                http_url=http_url.replace("//", "/");
                http_url = "https://m.knigavuhe.ru" + http_url;
            }
        }
        return http_url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only makes visible an item already present in the menu the activity inflated.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_new_books, container, false);

        Bundle arguments = getArguments();

        // Each case sets both the URL and the title suffix that onCreateView, onResume and
        // onPostExecute append to the screen title.
        if (arguments != null) {
            sort = arguments.getInt("sort", 0);
            switch (sort) {
                case 0:
                    http = "https://m.knigavuhe.ru/rating/?w=today";
                    title = " за сутки";
                    break;
                case 1:
                    http = "https://m.knigavuhe.ru/rating/?w=week";
                    title = " за неделю";
                    break;
                case 2:
                    http = "https://m.knigavuhe.ru/rating/?w=month";
                    title = " за месяц";
                    break;
                case 3:
                    http = "https://m.knigavuhe.ru/rating/?w=alltime";
                    title = " за все время";
                    break;
            }
        } else {
            // With no arguments the daily list is loaded and the title gets no suffix.
            http = "https://m.knigavuhe.ru/rating/?w=today";
        }

        content = getActivity();
        if (content != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.book_raiting) + title);
        }

        spinner = view.findViewById(R.id.list_raiting_change);
        // The labels are added only once per instance. When the view is rebuilt the existing list
        // is reused, so the spinner never shows each period twice.
        if (arrayListSort.size() > 0) {
            if (content != null) {
                spinner.setAdapter(new ArrayAdapter<>(content,
                        R.layout.spinner_item_speed, arrayListSort));
            }
        } else {
            arrayListSort.add("За сутки");
            arrayListSort.add("За неделю");
            arrayListSort.add("За месяц");
            arrayListSort.add("За все время");

            if (content != null) {
                spinner.setAdapter(new ArrayAdapter<>(content,
                        R.layout.spinner_item_speed, arrayListSort));
            }
        }

        try {
            // The selection is set before the listener is attached. If the spinner then reports
            // its initial position, the check below sees the current sort and does nothing.
            spinner.setSelection(sort);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0,
                                           View arg1, int arg2, long arg3) {
                    // For example, on the weekly list (sort 1), picking position 2 opens a new
                    // fragment with sort 2, while picking position 1 again does nothing.
                    if (arg2 != sort) {
                        Bundle args = new Bundle();
                        args.putInt("sort", arg2);

                        ListTopBooks myFragment = new ListTopBooks();
                        myFragment.setArguments(args);
                        // fragmentManager is only assigned further down, but the listener reads it
                        // when it fires, after onCreateView has returned. commitAllowingStateLoss
                        // lets the swap go ahead even after the activity state has been saved.
                        fragmentManager.beginTransaction()
                                .replace(R.id.fragment_first, myFragment).commitAllowingStateLoss();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } catch (Exception ignored) {
        }

        numberProgressBar = view.findViewById(R.id.progressBarJurnal);
        gifImageView = view.findViewById(R.id.animeListnewbook);
        listRazdel = view.findViewById(R.id.detail_razdel_new);

        fragmentManager = content.getSupportFragmentManager();

        int gridColumns;

        // The stored preference is a string. If it is -1, or automatic detection is on (the
        // default), the column count comes from the screen width. For example, a stored "3" with
        // detection off gives three columns.
        if (prefs != null) {
            gridColumns = Integer.parseInt(prefs.getString("grid_columns", "-1"));
            if (gridColumns == -1 || prefs.getBoolean("grid_columns_automatic_detection", true)) {
                gridColumns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
        } else {
            gridColumns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }

        listRazdel.setLayoutManager(new GridLayoutManager(getActivity(), gridColumns));
        listRazdel.setHasFixedSize(true);

        TextView textView1 = view.findViewById(R.id.textViewTop3);
        // Tapping the label opens the period dropdown.
        textView1.setOnClickListener(v -> {
            try {
                spinner.performClick();
            } catch (Exception ignored) {
            }
        });

        mAdapter2 = new RecyclerAdapterBooks(listRazdel, 2, content, fragmentManager);
        // Fetches the next page only when rows exist, more pages remain and the list has more than
        // one page. For example, with page 5 and currentPage 2, currentPage becomes 3, a null
        // progress row is appended, and the task requests "&page=3". Once currentPage reaches
        // page, further scrolls do nothing.
        mAdapter2.setOnLoadMoreListener(() -> {
            if (listItems.size() > 0
                    && currentPage < page
                    && page > 1 && !onepage) {
                currentPage = currentPage + 1;

                //add progress item
                listItems.add(null);
                mAdapter2.setSample(listItems);

                new AsyncTaskHelper().execute();
            }
        });

        listRazdel.setAdapter(mAdapter2);

        // An empty list means this is the first view for the instance, so page 1 is fetched.
        // Otherwise the kept rows are shown again without a network call, and the loading views
        // are hidden by hand because no task will hide them.
        if (listItems.size() == 0) {
            new AsyncTaskHelper().execute();
        } else {
            if (content != null) {
                content.setTitle(content.getString(R.string.book_raiting)+title);
            }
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

    @Override
    public void onResume() {
        super.onResume();
        if (content != null) {
            content.setTitle(
                    content.getString(R.string.book_raiting) + title);
        }

        // Re-applies the bar colours every time the fragment comes back into view.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }

        // If the dark-theme preference differs from the theme the app started with, the app is
        // restarted so the new theme takes effect.
        if (prefs != null && MainActivity.darkTheme != prefs.getBoolean("dark_theme", false)) {
            Util.getInstance().restartApp(getContext());
        }
    }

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

        /**
         * Page HTML is fetched through nav.get. The instance is looked up once, with the host
         * activity, when the task is created.
         */
        private final Navigator nav = Navigator.getInstance(content);
        private Element link = null;
        private String html = null;

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // Each load reports only its own error.
            error = "";
            String pageUrl = http.trim();

            // The page query is added only for later pages within the known count. For example,
            // with the weekly URL, currentPage 3 and page 5, the request ends in "?w=week&page=3".
            // The "&" works because every base URL already carries "?w=".
            if (currentPage > 1 && page > 1 && currentPage <= page) {
                pageUrl = pageUrl + "&page=" + currentPage;
            }

            try {
                html = nav.get(pageUrl);

                // A null or empty response is reported as a connection error.
                if (html != null && !html.isEmpty()) {
                    try {
                        // The whole page body sits in index_content. If parsing fails, link stays
                        // null and the else branch below reports a connection error.
                        link = Jsoup.parse(html).select("div#index_content").first();
                    } catch (Exception ignored) {
                    }

                    if (link != null) {
                        // The page count is read only on the very first load, while both counters
                        // are still 1. The last pager button holds the highest page number. For
                        // example, text " 12 " gives page 12 and onepage false. A missing pager
                        // block makes first() return null and throws, while non-numeric text fails
                        // to parse; either way the list is treated as a single page.
                        if (page == 1 && currentPage == 1) {
                            try {
                                Element lastPageButton = link.select("div#books_list__pn")
                                        .first().select("div.pn_page_buttons > a").last();

                                if (lastPageButton != null) {
                                    String temp = lastPageButton.text();

                                    if (temp != null && !temp.isEmpty()) {
                                        onepage = false;
                                        temp = temp.trim();
                                        page = Integer.parseInt(temp);
                                    } else {
                                        onepage = true;
                                        page = 1;
                                    }
                                } else {
                                    onepage = true;
                                    page = 1;
                                }
                            } catch (NumberFormatException | NullPointerException e) {
                                onepage = true;
                                page = 1;
                            }
                        }

                        try {
                            // Walks each book item in books_list. If the list container is
                            // missing, the outer catch below reports that no books were found.
                            for (Element element : link.select("div#books_list").first().select("div.bookitem")) {
                                try {
                                    arrayId.add(element.attr("id").trim());
                                } catch (Exception ignored) {
                                }
                                try {
                                    arrayTitle.add(element.select("a.bookitem_name").first().text());
                                } catch (Exception e) {
                                    arrayTitle.add("");
                                }
                                // Appends exactly one href: "" if the link is missing or empty,
                                // otherwise the absolute form from changeUrl.
                                try {
                                    String temp = "";
                                    try {
                                        temp = element.select("a.bookitem_name").first().attr("href");
                                        if (temp.isEmpty()) arrayHref.add("");
                                    } catch (Exception e) {
                                        arrayHref.add("");
                                    }
                                    if (temp != null && !temp.isEmpty()) {
                                        arrayHref.add(changeUrl(temp));
                                    }
                                } catch (Exception e) {
                                    arrayHref.add("");
                                }
                                try {
                                    // Cover URLs are stored exactly as found; they are not passed
                                    // through changeUrl.
                                    arrayHrefImage.add(element.select("img.bookitem_cover_img").first().attr("src"));
                                } catch (Exception e) {
                                    arrayHrefImage.add("");
                                }

                                try {
                                    String temp = "";
                                    try {
                                        // Genre link, handled the same way as the title link
                                        // above.
                                        temp = element.select("div.bookitem_genre > a").first().attr("href");
                                        if (temp.isEmpty()) arrayHrefRazdel.add("");
                                    } catch (Exception e) {
                                        arrayHrefRazdel.add("");
                                    }
                                    if (temp != null && !temp.isEmpty()) {
                                        arrayHrefRazdel.add(changeUrl(temp));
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
                                    // The first meta block lists authors. The first two links
                                    // become author and second author; any further links are
                                    // ignored. With one link, the second-author slots get "" here
                                    // and the loop fills only the first.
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
                                        int i = 0;
                                        for (Element t : authorLinks) {
                                            if (i == 0) {
                                                arrayAutor.add(t.text());
                                                try {
                                                    arrayAutorHref.add(changeUrl(t.attr("href")));
                                                } catch (Exception e) {
                                                    arrayAutorHref.add("");
                                                }
                                            } else if (i == 1) {
                                                arrayAutor2.add(t.text());
                                                try {
                                                    arrayAutor2Href.add(changeUrl(t.attr("href")));
                                                } catch (Exception e) {
                                                    arrayAutor2Href.add("");
                                                }
                                            }
                                            i++;
                                        }
                                    }
                                } catch (Exception e) {
                                    arrayAutor.add("");
                                    arrayAutorHref.add("");
                                    arrayAutor2.add("");
                                    arrayAutor2Href.add("");
                                }
                                try {
                                    // The second meta block lists readers, using the same
                                    // one-or-two pattern as the authors. If there is no second
                                    // block, get(1) throws and the catch fills all four reader
                                    // lists with "".
                                    Elements readerLinks = element
                                            .select("div.bookitem_meta_block").get(1).select("a");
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
                                        int i = 0;
                                        for (Element t : readerLinks) {
                                            if (i == 0) {
                                                arrayDeklamator.add(t.text());
                                                try {
                                                    arrayDeklamatorHref.add(changeUrl(t.attr("href")));
                                                } catch (Exception e) {
                                                    arrayDeklamatorHref.add("");
                                                }
                                            } else if (i == 1) {
                                                arrayDeklamator2.add(t.text());
                                                try {
                                                    arrayDeklamator2Href.add(changeUrl(t.attr("href")));
                                                } catch (Exception e) {
                                                    arrayDeklamator2Href.add("");
                                                }
                                            }
                                            i++;
                                        }
                                    }
                                } catch (Exception e) {
                                    arrayDeklamator2.add("");
                                    arrayDeklamator.add("");
                                    arrayDeklamator2Href.add("");
                                    arrayDeklamatorHref.add("");
                                }
                                try {
                                    // Duration text comes from the third meta block; if that block
                                    // is absent, "" is stored.
                                    arrayTime.add(element.select("div.bookitem_meta_block").get(2)
                                            .select("span.bookitem_meta_time").text());
                                } catch (Exception e) {
                                    arrayTime.add("");
                                }

                                // Rating count taken from the label text. An empty label, or one
                                // containing "ком", counts as "0". Otherwise the period words are
                                // removed and "k" is expanded, so "3k за неделю" becomes "3000".
                                String temp = "0";
                                try {
                                    try {
                                        temp = element.select("span.bookitem_meta_label_comments").first().text();
                                    } catch (Exception ignored) {
                                    }
                                    if (temp == null || temp.isEmpty() || temp.contains("ком")) {
                                        temp = "0";
                                    } else {
                                        temp = temp.replace("за сутки", "").trim();
                                        temp = temp.replace("за неделю", "").trim();
                                        temp = temp.replace("за месяц", "").trim();
                                        temp = temp.replace("k", "000");
                                    }

                                    arrayPlus.add(temp);
                                } catch (Exception e) {
                                    arrayPlus.add("0");
                                }
                            }
                        } catch (Exception e) {
                            // Any failure to reach the list container is logged to Crashlytics,
                            // with the rating URL as a key, and shown as the no-books message.
                            error = content.getResources().getString(R.string.no_new_book);
                            Crashlytics.logException(e);
                            Crashlytics.setString("TITLE", http);
                        }
                    } else {
                        error = content.getResources().getString(R.string.error_inte);
                    }

                } else {
                    error = content.getResources().getString(R.string.error_inte);
                }
            } catch (SocketTimeoutException | HttpStatusException | UnknownHostException
                    | ConnectException | ConnectionShutdownException e) {
                // Network and HTTP failures get the connection message; any other exception gets
                // the generic error message below.
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_inte);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_crach);
            }
            // The return value is not the only output. onPostExecute reads all of this task's
            // lists directly.
            return arrayHrefImage;
        }

        @Override
        protected void onPostExecute(ArrayList<String> arrayBooks) {
            // Runs on the UI thread after every load, whether it is the first page or a later one,
            // and whether it succeeded or failed.
            if (content != null) {
                content.setTitle(content.getString(R.string.book_raiting) + title);
            }
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }
            if (error != null && !error.isEmpty()) {
                // The text is recoloured red through the toast's default view. The catch covers
                // platforms where getView returns null or has no message view.
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                } catch (Exception ignored) {
                }
                toast.show();
            }
            // This path is a later page. The trailing progress row is removed first, so the new
            // items land where it was. For example, 20 books plus the null row gives 21 entries;
            // after removal the size is 20, and position 20 is reported as removed. A later page
            // with no books is asked for again on the next scroll.
            if (currentPage > 1) {
                // The decrement undoes the increment done by the load-more listener, so the same
                // page number is fetched again next time.
                if (arrayTitle.size() == 0) currentPage--;
                if (listItems.size() > 0) {
                    listItems.remove(listItems.size() - 1);
                }
                int scrollPosition = listItems.size();
                // Tells the adapter that the progress row, which sat at the new list size, is
                // gone.
                mAdapter2.notifyItemRemoved(scrollPosition);
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // skip books by excluded narrators and authors
                        if (arrayDeklamator.get(i).contains("Лесной")
                                || arrayDeklamator.get(i).contains("Озёрный")
                                || arrayAutor.get(i).contains("Речной")) {
                            continue;
                        }
                        listItems.add(new RecyclerItem(
                                arrayPlus.get(i),
                                arrayTime.get(i),
                                arrayAutorHref.get(i),
                                arrayAutor2Href.get(i),
                                arrayDeklamatorHref.get(i),
                                arrayDeklamator2Href.get(i),
                                arrayId.get(i),
                                arrayRazdel.get(i),
                                arrayHrefRazdel.get(i),
                                arrayAutor.get(i),
                                arrayAutor2.get(i),
                                "",
                                arrayDeklamator.get(i),
                                arrayDeklamator2.get(i),
                                arrayHrefImage.get(i),
                                arrayHref.get(i),
                                arrayTitle.get(i)
                        ));
                    } catch (Exception e) {
                        // A missing index in one of the lists throws here. That book is logged and
                        // skipped, and the loop continues with the next one.
                        Crashlytics.logException(e);

                        continue;
                    }

                    try {
                        // Each row is announced at its own position, so a page of 20 books added
                        // after 40 existing rows reports positions 40 to 59.
                        mAdapter2.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception ignored) {
                    }
                }
                // Tells the adapter that this page load has finished.
                mAdapter2.setLoaded();
            } else {
                // First page: rows are appended with the same filter, then the full list is handed
                // to the adapter and the adapter is set on the grid again.
                if (arrayTitle.size() > 0) {
                    for (int i = 0; i < arrayTitle.size(); i++) {
                        try {
                            // skip books by excluded narrators and authors
                            if (arrayDeklamator.get(i).contains("Лесной")
                                    || arrayDeklamator.get(i).contains("Озёрный")
                                    || arrayAutor.get(i).contains("Речной")) {
                                continue;
                            }

                            listItems.add(new RecyclerItem(
                                    arrayPlus.get(i),
                                    arrayTime.get(i),
                                    arrayAutorHref.get(i),
                                    arrayAutor2Href.get(i),
                                    arrayDeklamatorHref.get(i),
                                    arrayDeklamator2Href.get(i),
                                    arrayId.get(i),
                                    arrayRazdel.get(i),
                                    arrayHrefRazdel.get(i),
                                    arrayAutor.get(i),
                                    arrayAutor2.get(i),
                                    "",
                                    arrayDeklamator.get(i),
                                    arrayDeklamator2.get(i),
                                    arrayHrefImage.get(i),
                                    arrayHref.get(i),
                                    arrayTitle.get(i)
                            ));
                        } catch (Exception e) {
                            Crashlytics.logException(e);

                            continue;
                        }

                        try {
                            mAdapter2.notifyItemInserted(listItems.size() - 1);
                        } catch (Exception ignored) {
                        }
                    }
                    mAdapter2.setSample(listItems);
                    listRazdel.setAdapter(mAdapter2);
                } else if (error == null || error.isEmpty()) {
                    // Shown only when no error toast was shown above.
                    if (content != null) {
                        // No books and no earlier error means the page loaded but held nothing
                        // usable, so the connection message is shown.
                        error = content.getResources().getString(R.string.error_inte);
                    }

                    Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    try {
                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (v != null) {
                            v.setTextColor(Color.RED);
                        }
                    } catch (Exception ignored) {
                    }
                    toast.show();
                }
            }
        }
    }
}
