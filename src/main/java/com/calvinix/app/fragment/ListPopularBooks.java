/*
 * Shows a grid of popular books for one of four periods, scraped from a mobile book site's HTML
 * and loaded page by page. onCreateView maps the "sort" argument to a period URL and title suffix,
 * sets up the period spinner, the grid column count and the adapter, then starts AsyncTaskHelper
 * if no rows are held yet. The task downloads one page and parses each book block into parallel
 * lists on a background thread. Its onPostExecute turns those lists into RecyclerItem rows in the
 * shared listItems list. Scrolling to the end raises currentPage and starts another task, and
 * choosing another period replaces this fragment with a fresh instance.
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

public class ListPopularBooks extends Fragment {
    /**
     * Set while the first page is parsed: true when no page count could be read, false when one
     * was. The load-more listener asks for later pages only while it is false.
     */
    private Boolean onepage;
    private FragmentActivity content;
    private RelativeLayout gifImageView;
    private TextView numberProgressBar;
    private SharedPreferences pm;
    private RecyclerView listRazdel;
    private RecyclerAdapterBooks mAdapter2;
    private FragmentManager fragmentManager;
    /**
     * error holds the message of the current load and is shown as a toast by onPostExecute when
     * non-empty. http is the period's base URL chosen in onCreateView, and it is also sent to
     * Crashlytics as "TITLE" when a load fails.
     */
    private String error = "", http;
    /**
     * Rows shown by the adapter, kept across view recreation so that a returning fragment shows
     * them without loading again. A null entry at the end stands for the loading row while a later
     * page is being fetched.
     */
    private final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * page is the total page count read from the first page (1 until then, or when none is found),
     * currentPage is the last page requested, and sort is the period index 0 to 3 taken from the
     * arguments.
     */
    private int page = 1, currentPage = 1, sort = 0;
    private Spinner spinner;
    /**
     * Period labels for the spinner, in the same order as the sort index. They are added only when
     * the list is empty, so recreating the view does not add them twice.
     */
    private ArrayList<String> arrayListSort = new ArrayList<>();
    /**
     * Suffix appended to the popular-books title string for the chosen period; it stays empty when
     * the fragment has no arguments.
     */
    private String title = "";

    /**
     * Turns a site-relative link into an absolute one on the mobile host. Links starting with
     * "http" pass through trimmed. "/book/1" becomes host + "/book/1". For "//cdn/a.jpg", every
     * "//" is replaced by "/", giving host + "/cdn/a.jpg". Any other form, such as "book/1", is
     * returned unchanged.
     */
    private String changeUrl(String str){
        String url = str.trim();
        if (!(url.startsWith("http"))) {
            if (url.startsWith("/") && !url.startsWith("//")) {
                url = "https://m.knigavuhe.ru" + url;
            } else if (url.startsWith("//")) {
                url = "https://m.knigavuhe.ru" + url.replace("//", "/");
            }
        }
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The report item comes from the menu already built by the activity; this fragment only
        // makes it visible.
        menu.findItem(R.id.report).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_new_books, container, false);
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            sort = bundle.getInt("sort", 0);
            // Each case sets both the page URL and the title suffix for one period, matching the
            // label order in arrayListSort.
            switch (sort) {
                case 0:
                    http = "https://m.knigavuhe.ru/popular/?w=today";
                    title = " за сутки";
                    break;
                case 1:
                    http = "https://m.knigavuhe.ru/popular/?w=week";
                    title = " за неделю";
                    break;
                case 2:
                    http = "https://m.knigavuhe.ru/popular/?w=month";
                    title = " за месяц";
                    break;
                case 3:
                    http = "https://m.knigavuhe.ru/popular/?w=alltime";
                    title = " за все время";
                    break;
            }
        } else {
            // Without arguments the daily list is loaded and the title keeps no suffix.
            http = "https://m.knigavuhe.ru/popular/?w=today";
        }

        content = getActivity();

        if(content!=null){
            // Preferences are read only when the fragment is attached to an activity. Otherwise pm
            // stays null and the grid falls back to a width-based column count.
            pm = PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.book_popular)+title);
        }

        spinner = view.findViewById(R.id.list_raiting_change);
        int columns;

        // When the labels survive from an earlier view, only a new adapter is built over them.
        if (arrayListSort.size()>0) {
            if(content!=null){
                spinner.setAdapter(new ArrayAdapter<>(content, R.layout.spinner_item_speed, arrayListSort));
            }
        } else {
            arrayListSort.add("За сутки");
            arrayListSort.add("За неделю");
            arrayListSort.add("За месяц");
            arrayListSort.add("За все время");

            if(content!=null){
                spinner.setAdapter(new ArrayAdapter<>(content, R.layout.spinner_item_speed, arrayListSort));
            }
        }

        // определяем слушателя выбора в списке
        try {
            // The current period is selected before the listener is attached. A callback that
            // reports the same position as sort is ignored, so only a real change of period
            // reloads.
            spinner.setSelection(sort);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != sort) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("sort", position);
                        ListPopularBooks fragment = new ListPopularBooks();
                        fragment.setArguments(bundle);
                        // Replaces this fragment with a new instance for the chosen period, which
                        // starts with empty state and loads from page 1. fragmentManager is only
                        // assigned further down in onCreateView, but it is set before any
                        // selection can be reported. commitAllowingStateLoss lets the swap go
                        // through even after state has been saved.
                        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment).commitAllowingStateLoss();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception s) {

        }

        numberProgressBar = view.findViewById(R.id.progressBarJurnal);
        gifImageView =view.findViewById(R.id.animeListnewbook);
        listRazdel = view.findViewById(R.id.detail_razdel_new);

        // Used by the spinner listener and handed to the adapter; content must be non-null here.
        fragmentManager = content.getSupportFragmentManager();

        if(pm!=null){// число колонок сетки
            // The column count is stored as a string. A value of "-1", or the automatic-detection
            // flag being on (true by default), makes the count come from the screen width;
            // otherwise the stored number is used as is.
            String columnsText = pm.getString("grid_columns","-1");
            int columnsSetting = Integer.parseInt(columnsText);

            if(columnsSetting == -1 || pm.getBoolean("grid_columns_automatic_detection",true)){
                columns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
            else{
                columns = columnsSetting;
            }
        } else{
            columns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        listRazdel.setLayoutManager(layoutManager);
        listRazdel.setHasFixedSize(true);

        TextView textViewTop3 = view.findViewById(R.id.textViewTop3);
        // Tapping the header text opens the period spinner, as if the spinner itself had been
        // tapped.
        textViewTop3.setOnClickListener(v -> {
            try {
                spinner.performClick();
            } catch (Exception ignored){

            }
        });

        mAdapter2 = new RecyclerAdapterBooks(listRazdel, 2, content,fragmentManager);
        mAdapter2.setOnLoadMoreListener(() -> {
            // Another page is fetched only when rows exist, more pages remain, the first page
            // reported more than one page and the list was not marked single-page. Example: with
            // page 5 and currentPage 2, currentPage becomes 3 and the task requests the URL ending
            // in "&page=3".
            if(listItems.size()>0 && currentPage < page && page > 1 && !onepage){
                currentPage++;
                // The null row stands for the loading indicator; onPostExecute removes the last
                // row before appending the new page.
                listItems.add(null);

                mAdapter2.setSample(listItems);
                new AsyncTaskHelper().execute();
            }
        });

        listRazdel.setAdapter(mAdapter2);

        // An empty list means a first visit or an earlier load that found nothing, so loading
        // starts. Otherwise the held rows are shown again and the loading views are hidden
        // directly, without a request.
        if (listItems.size() == 0) {
            new AsyncTaskHelper().execute();
        } else {
            if (content != null) {
                content.setTitle(content.getString(R.string.book_popular)+title);
            }
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }
            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }

            if(listItems.size() > 0){
                mAdapter2.setSample(listItems);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(content!=null){
            content.setTitle(content.getString(R.string.book_popular)+title);
        }

        MainActivity main = (MainActivity) getActivity();

        if(main!=null) {
            // Lets the activity recolor its bars for this screen each time the fragment returns to
            // the foreground.
            main.setColorToBars();
        }

        // When the dark-theme preference no longer matches the theme the activity started with,
        // the whole app restarts to apply it.
        if(pm!=null && MainActivity.darkTheme != pm.getBoolean("dark_theme",false)){
            Util.getInstance().restartApp(getContext());
        }
    }

    @SuppressLint("StaticFieldLeak")
    class AsyncTaskHelper extends AsyncTask<String,Void, ArrayList<String>> {

        /**
         * Parallel lists meant to hold one entry per parsed book, with a blank string for a
         * missing part, so that index i is read across all of them when a row is built.
         */
        private final ArrayList<String> arrayHref = new ArrayList<>();
        private final ArrayList<String> arrayTitle = new ArrayList<>();
        private final ArrayList<String> arrayHrefImage = new ArrayList<>();

        private final ArrayList<String> arrayAutor = new ArrayList<>();
        private final ArrayList<String> arrayAutorHref = new ArrayList<>();

        /**
         * Second author and its link; blank when the first meta block has fewer than two links.
         */
        private final ArrayList<String> arrayAutor2 = new ArrayList<>();
        private final ArrayList<String> arrayAutor2Href = new ArrayList<>();

        /**
         * First and second readers from the second meta block, with their links in the lists
         * below.
         */
        private final ArrayList<String> arrayDeklamator = new ArrayList<>();
        private final ArrayList<String> arrayDeklamator2 = new ArrayList<>();

        private final ArrayList<String> arrayDeklamatorHref = new ArrayList<>();
        private final ArrayList<String> arrayDeklamator2Href = new ArrayList<>();

        private final ArrayList<String> arrayId = new ArrayList<>();

        private final ArrayList<String> arrayTime = new ArrayList<>();
        private final ArrayList<String> arrayHrefRazdel = new ArrayList<>();
        private final ArrayList<String> arrayRazdel = new ArrayList<>();
        /**
         * Popularity count text for each book, "0" when the label is missing or cannot be read.
         */
        private final ArrayList<String> arrayPlus = new ArrayList<>();

        private Element link = null;
        private final Navigator nav = Navigator.getInstance(content);
        private String html = null;

        private AsyncTaskHelper() {}

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            // Each load reports only its own error.
            error = "";

            // Page 1 uses the bare period URL; a later page within the known range gets "&page=N"
            // appended. Example: with currentPage 2 and page 4, "...?w=week" becomes
            // "...?w=week&page=2". With page still 1 the bare URL is used.
            String baseUrl = http.trim();
            String pageUrl;
            if (currentPage<=1 || page<=1 || currentPage>page) {
                pageUrl = baseUrl;
            } else {
                pageUrl = baseUrl + "&page=" + currentPage;
            }

            try {
                html = nav.get(pageUrl);

                // An empty or missing response counts as a connection error, and returning early
                // leaves every list empty.
                if (html == null || html.isEmpty()) {
                    error = content.getResources().getString(R.string.error_inte);
                    return arrayHrefImage;
                }
                try {
                    // Any parse failure leaves link null, which is handled just below.
                    link = Jsoup.parse(html).select("div#index_content").first();
                } catch (Exception ignored) {
                }

                if (link == null) {
                    error = content.getResources().getString(R.string.error_inte);
                    return arrayHrefImage;
                }

                // The page count is read only on the very first request; later requests keep the
                // value found here.
                if(currentPage == 1 && page == 1){
                    try {
                        // The last pager button holds the highest page number, so text "12" gives
                        // page 12. A missing pager block throws NullPointerException, which is
                        // caught below and treated as a single-page list.
                        Element pageLink = link.select("div#books_list__pn").first().select("div.pn_page_buttons > a").last();
                        if(pageLink != null){
                            String text = pageLink.text();
                            if(text != null && !text.isEmpty()){
                                try{
                                    onepage = false;
                                    page = Integer.parseInt(text.trim());
                                }
                                catch (NumberFormatException | NullPointerException e){
                                    onepage = true;
                                    page = 1;
                                }
                            }
                            else{
                                onepage = true;
                                page = 1;
                            }
                        }
                        else{
                            onepage = true;
                            page = 1;
                        }
                    }
                    catch (NumberFormatException | NullPointerException e){
                        onepage = true;
                        page = 1;
                    }
                }

                try {
                    // Each book block is read field by field, each with its own catch, so a broken
                    // field yields a blank entry instead of dropping the whole book.
                    for (Element li : link.select("div#books_list").first().select("div.bookitem")) {
                        try {
                            arrayId.add(li.attr("id").trim());
                        } catch (Exception ignored) {
                        }
                        try {
                            arrayTitle.add(li.select("a.bookitem_name").first().text());
                        } catch (Exception e) {
                            arrayTitle.add("");
                        }
                        try {
                            // Exactly one entry is added for the link: a blank inside when the
                            // href is empty or the lookup fails, otherwise the resolved URL below.
                            String str = "";
                            try {
                                str = li.select("a.bookitem_name").first().attr("href");
                                if (str.isEmpty()) arrayHref.add("");
                            } catch (Exception e) {
                                arrayHref.add("");
                            }
                            if (str != null && !str.isEmpty()) {
                                arrayHref.add(changeUrl(str));
                            }
                        } catch (Exception e) {
                            arrayHref.add("");
                        }
                        try {
                            arrayHrefImage.add(li.select("img.bookitem_cover_img").first().attr("src"));
                        } catch (Exception e) {
                            arrayHrefImage.add("");
                        }

                        try {
                            String str = "";
                            try {
                                str = li.select("div.bookitem_genre > a").first().attr("href");
                                if (str.isEmpty()) arrayHrefRazdel.add("");
                            } catch (Exception e) {
                                arrayHrefRazdel.add("");
                            }
                            if (str != null && !str.isEmpty()) {
                                arrayHrefRazdel.add(changeUrl(str));
                            }
                        } catch (Exception e) {
                            arrayHrefRazdel.add("");
                        }
                        try {
                            arrayRazdel.add(li.select("div.bookitem_genre > a").first().text());
                        } catch (Exception e) {
                            arrayRazdel.add("");
                        }

                        try {
                            // Up to two author links are kept from the first meta block and any
                            // further ones are ignored. Blanks for missing slots are added first:
                            // with one link the loop fills slot one and slot two is blank, and
                            // with no links both slots get blanks.
                            Elements autor = li.select("div.bookitem_meta_block").first().select("a");
                            if (autor.size() == 1) {
                                arrayAutor2.add("");
                                arrayAutor2Href.add("");
                            }
                            if (autor.size() == 0) {
                                arrayAutor.add("");
                                arrayAutorHref.add("");
                                arrayAutor2.add("");
                                arrayAutor2Href.add("");
                            }

                            int count = 0;
                            for (Element row : autor) {
                                if (count == 0) {
                                    arrayAutor.add(row.text());

                                    try {
                                        arrayAutorHref.add(changeUrl(row.attr("href")));
                                    } catch (Exception e) {
                                        arrayAutorHref.add("");
                                    }
                                } else if (count == 1) {
                                    arrayAutor2.add(row.text());

                                    try {
                                        arrayAutor2Href.add(changeUrl(row.attr("href")));
                                    } catch (Exception e) {
                                        arrayAutor2Href.add("");
                                    }
                                }
                                count++;
                            }
                        } catch (Exception e) {
                            arrayAutor.add("");
                            arrayAutorHref.add("");
                            arrayAutor2.add("");
                            arrayAutor2Href.add("");
                        }

                        try {
                            // get(1) throws when there is no second meta block, and the catch then
                            // adds blanks to all four reader lists.
                            Elements declamator = li.select("div.bookitem_meta_block").get(1).select("a");
                            if (declamator.size() == 1) {
                                arrayDeklamator2.add("");
                                arrayDeklamator2Href.add("");
                            }
                            if (declamator.size() == 0) {
                                arrayDeklamator2.add("");
                                arrayDeklamator2Href.add("");
                                arrayDeklamator.add("");
                                arrayDeklamatorHref.add("");
                            }
                            int count = 0;
                            for (Element row1 : declamator) {
                                if (count == 0) {
                                    arrayDeklamator.add(row1.text());

                                    try {
                                        arrayDeklamatorHref.add(changeUrl(row1.attr("href")));
                                    } catch (Exception e) {
                                        arrayDeklamatorHref.add("");
                                    }
                                } else if (count == 1) {
                                    arrayDeklamator2.add(row1.text());

                                    try {
                                        arrayDeklamator2Href.add(changeUrl(row1.attr("href")));
                                    } catch (Exception e) {
                                        arrayDeklamator2Href.add("");
                                    }
                                }
                                count++;
                            }
                        } catch (Exception e) {
                            arrayDeklamator2.add("");
                            arrayDeklamator.add("");
                            arrayDeklamator2Href.add("");
                            arrayDeklamatorHref.add("");
                        }

                        try {
                            // The third meta block holds the duration text; blank when that block
                            // is missing.
                            arrayTime.add(li.select("div.bookitem_meta_block").get(2).select("span.bookitem_meta_time").text());
                        } catch (Exception e) {
                            arrayTime.add("");
                        }

                        String plus = "0";
                        try {
                            try {
                                plus = li.select("span.bookitem_meta_label_comments").first().text();
                            } catch (Exception ignored) {
                            }

                            // A missing label, or one containing "ком", counts as zero. Otherwise
                            // the period words are stripped and "k" becomes "000", so "5k за
                            // неделю" becomes "5000".
                            if (plus == null || plus.isEmpty() || plus.contains("ком")) {
                                plus = "0";
                            } else {
                                plus = plus.replace("за сутки","").trim();
                                plus = plus.replace("за неделю","").trim();
                                plus = plus.replace("за месяц","").trim();
                                plus = plus.replace("k","000");
                            }
                            arrayPlus.add(plus);
                        } catch (Exception e) {
                            arrayPlus.add("0");
                        }
                    }
                } catch (Exception e) {
                    // список книг не разобран
                    error = content.getResources().getString(R.string.no_new_book);
                    // The page URL is attached so that the logged failure shows which period list
                    // could not be parsed.
                    Crashlytics.logException(e);
                    Crashlytics.setString("TITLE", http);
                }
            } catch (SocketTimeoutException | HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException e) {
                // Network failures map to the connection message; any other exception maps to the
                // crash message below.
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_inte);
            } catch (Exception e) {
                Crashlytics.logException(e);
                Crashlytics.setString("TITLE", http);
                error = content.getResources().getString(R.string.error_crach);
            }

            return arrayHrefImage;
        }

        @Override
        protected void onPostExecute(ArrayList<String> arrayListTitle) {

            // Sets the title again and hides both loading views, whatever the outcome of the load.
            if (content != null) {
                content.setTitle(content.getString(R.string.book_popular)+title);
            }

            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.setVisibility(View.GONE);
            }

            if (numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE) {
                numberProgressBar.setVisibility(View.GONE);
            }

            Toast toast;

            if (error!=null && !error.isEmpty()) {
                // Errors are shown as a long, centered toast with red text. If the toast's message
                // view cannot be found, only the color is lost and the toast still shows.
                toast = Toast.makeText(content,error,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER,0,0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);

                    if (v != null) {
                        v.setTextColor(Color.RED);
                    }
                }
                catch (Exception ignored){

                }
                toast.show();
            }

            // Later pages are appended. The loading row is removed first, and its index equals the
            // list size after removal: with 21 entries, the row at index 20 is removed. A later page
            // with no books is asked for again on the next scroll.
            if (currentPage>1) {
                if (arrayTitle.size() == 0) currentPage--;

                if (listItems.size()>0) {
                    listItems.remove(listItems.size() - 1);
                }
                mAdapter2.notifyItemRemoved(listItems.size());

                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // Books whose first reader or first author contains one of the listed
                        // substrings are left out. A row that fails to build, for example because
                        // one list is shorter than arrayTitle, is logged and that book is skipped.
                        if (arrayDeklamator.get(i).contains("Гринцевич") || arrayDeklamator.get(i).contains("Орган")  || arrayAutor.get(i).contains("Король")) {
                            continue;
                        }
                        listItems.add(new RecyclerItem(arrayPlus.get(i),arrayTime.get(i), arrayAutorHref.get(i),arrayAutor2Href.get(i), arrayDeklamatorHref.get(i),arrayDeklamator2Href.get(i),arrayId.get(i), arrayRazdel.get(i),arrayHrefRazdel.get(i),arrayAutor.get(i),  arrayAutor2.get(i),"",arrayDeklamator.get(i),arrayDeklamator2.get(i), arrayHrefImage.get(i),arrayHref.get(i),arrayTitle.get(i)));
                    } catch (Exception ignored) {
                        Crashlytics.logException(ignored);
                        continue;
                    }

                    try {
                        // Each accepted book is reported to the adapter at its new last index.
                        mAdapter2.notifyItemInserted(listItems.size() - 1);
                    } catch (Exception ignored) {
                    }
                }

                // Ends this load-more round in the adapter, so that the next scroll to the end can
                // trigger the following page.
                mAdapter2.setLoaded();
            } else if (arrayTitle.size() > 0) {

                // First page: rows are built the same way, then the whole list is handed to the
                // adapter and the adapter is attached to the view again.
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        if (arrayDeklamator.get(i).contains("Гринцевич") || arrayDeklamator.get(i).contains("Орган")  || arrayAutor.get(i).contains("Король")) {
                            continue;
                        }
                        listItems.add(new RecyclerItem(arrayPlus.get(i),arrayTime.get(i), arrayAutorHref.get(i),arrayAutor2Href.get(i), arrayDeklamatorHref.get(i),arrayDeklamator2Href.get(i),arrayId.get(i), arrayRazdel.get(i),arrayHrefRazdel.get(i),arrayAutor.get(i),  arrayAutor2.get(i),"",arrayDeklamator.get(i),arrayDeklamator2.get(i), arrayHrefImage.get(i),arrayHref.get(i),arrayTitle.get(i)));
                    } catch (Exception ignored) {
                        Crashlytics.logException(ignored);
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
                // Nothing was parsed and no error was shown, so the connection message is shown.
                if (content != null) {
                    error = content.getResources().getString(R.string.error_inte);
                }
                toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);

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
