/*
 * Shows a paged list of readers scraped from a website's HTML, plus a search box that switches the
 * list to paged search results. Two AsyncTask subclasses share the fragment's fields:
 * AsyncTaskHelper loads the full list using page, currentPage and onepage, and AsyncTaskSearch
 * loads search results using pages, currentPages and onepages. In each task, Navigator fetches the
 * HTML in the background, Jsoup pulls link and name pairs into parallel lists, and onPostExecute
 * either appends them (a later page) or replaces the shared listItems (a first page) before
 * telling RecyclerAdapterAutors. Scrolling to the end fires the adapter's load-more listener,
 * which bumps a page counter and adds a null placeholder row before starting the next task.
 */
package com.calvinix.app.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.MainActivity;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RecyclerAdapterAutors;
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

public class spisok_declam extends Fragment {
    /**
     * Hosting activity, captured in onCreateView; used as the Context for preferences, strings,
     * toasts and the fragment manager.
     */
    private FragmentActivity content;
    private LinearLayoutManager mLayoutManager;
    /**
     * Rows shown by the adapter. The field outlives the view, so onCreateView rebinds it instead
     * of reloading when it is already filled. A trailing null entry is the loading row added by
     * the load-more listener.
     */
    private final List<RecyclerItem> listItems = new ArrayList<>();
    private RelativeLayout gifImageView;
    private TextView listAll;
    /**
     * Base address of the full reader list; later pages are built by appending the number and a
     * slash, e.g. page 3 gives this value plus "3/".
     */
    private String http = "https://m.knigavuhe.ru/readers/";
    /**
     * Set on each accepted search; later pages are built by appending "&page=N".
     */
    private String searchUrl = "";
    private RecyclerAdapterAutors mAdapter2;
    /**
     * Written by whichever task runs in the background and read in its onPostExecute; an empty
     * string means the last load found no problem.
     */
    private String error = "";
    /**
     * page and pages hold the total page count read from the pager, currentPage and currentPages
     * the last page requested, for the full list and search respectively.
     */
    private int pages = 1, currentPages = 1, page = 1, currentPage = 1;
    private SearchView searchView;
    /**
     * True when the first page had no usable pager, which stops the load-more listener from asking
     * for more pages in that mode.
     */
    private Boolean onepage, onepages;
    private SharedPreferences pm;

    /**
     * Makes an href absolute. "/reader/x/" becomes the site base plus "/reader/x/"; "//reader/x/"
     * has each "//" turned into "/" and then gets the same prefix; a value starting with "http",
     * or with no leading slash, is returned trimmed but otherwise unchanged.
     */
    private String changeUrl(String url) {
        String link = url.trim();
        if (!link.startsWith("http")) {
            if (link.startsWith("/") && !link.startsWith("//")) link = "https://m.knigavuhe.ru" + link;
            else if (link.startsWith("//")) {
                link = link.replace("//", "/");
                link = "https://m.knigavuhe.ru" + link;
            }
        }
        return link;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adjusts items of the menu passed in: report is shown and the general search item hidden,
        // since this screen has its own SearchView.
        menu.findItem(R.id.report).setVisible(true);
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spisok_autor, container, false);
        content = getActivity();
        // pm is set only here; if the activity is missing it stays null and onResume skips the
        // theme check.
        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.spisDecala));
        }
        listAll = view.findViewById(R.id.buttonAllList);
        searchView = view.findViewById(R.id.search_list);
        searchView.setQueryHint("Имя чтеца");
        // A tap anywhere on the collapsed SearchView expands it for typing.
        searchView.setOnClickListener(view1 -> searchView.setIconified(false));
        gifImageView = view.findViewById(R.id.animeSpisok);
        mLayoutManager = new LinearLayoutManager(content);
        mLayoutManager.setOrientation( LinearLayoutManager.VERTICAL);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerviewspisok);
        RecyclerView.LayoutManager layoutManager = mLayoutManager;
        recyclerView.setLayoutManager((layoutManager));
        recyclerView.setHasFixedSize( true);
        FragmentManager fm = content.getSupportFragmentManager();
        mAdapter2 = new RecyclerAdapterAutors(recyclerView, fm);
        // Fires when the list is scrolled to the end. The full-list branch is tried first; the
        // search branch runs only if that one does not apply. Example: page 5, currentPage 2 gives
        // currentPage 3, a null placeholder row, then a fetch of the base plus "3/". The counter
        // is raised before the task starts because the task reads it to build the URL.
        mAdapter2.setOnLoadMoreListener(() -> {
            if (listItems.size() > 0) {
                if (currentPage < page && page > 1 && !onepage) {
                    currentPage++;
                    // The null entry shows as a loading row; onPostExecute removes the last
                    // element to drop it.
                    listItems.add(null);
                    mAdapter2.setSample(listItems);
                    new AsyncTaskHelper().execute();
                } else if (currentPages < pages && pages > 1 && !onepages) {
                    currentPages++;
                    listItems.add(null);
                    mAdapter2.setSample(listItems);
                    new AsyncTaskSearch().execute();
                }
            }
        });
        recyclerView.setAdapter(mAdapter2);
        // Returns from search results to the full list by resetting its paging and loading page 1;
        // the task's first-page branch then clears the search rows.
        listAll.setOnClickListener(v -> {
           page = 1;
           currentPage = 1;
           onepage = false;
           new AsyncTaskHelper().execute();
        });
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Needs at least two characters after trimming; a query such as " a " falls to the
                // red warning toast below.
                if (query != null && !query.trim().isEmpty() && query.trim().length() > 1) {
                    // Encodes everything except spaces, then turns spaces into '+', so a two-word
                    // name becomes two encoded words joined by '+'.
                    query = Uri.encode(query.trim(), " ");
                    query = query.replaceAll(" ", "+");
                    searchUrl = "https://m.knigavuhe.ru/search/readers/?q=" + query;
                    if (gifImageView.getVisibility() == View.GONE) gifImageView.setVisibility(View.VISIBLE);
                    // Resetting to page 1 of 1 makes the search task read the pager again for the
                    // new query.
                    currentPages = 1;
                    pages = 1;
                    onepages = false;
                    new AsyncTaskSearch().execute();
                    // The task is already started, so the search view can be collapsed and emptied
                    // right away.
                    searchView.onActionViewCollapsed();
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                } else {
                    Toast info = Toast.makeText(content, "Необходимо минимум две буквы для поиска.", Toast.LENGTH_LONG);
                    info.setGravity(Gravity.CENTER, 0, 0);
                    // Recoloring relies on the toast's default view holding a message TextView; if
                    // that lookup fails the toast is still shown in its default colour.
                    try {
                        View viewinfo = info.getView();
                        TextView textView = viewinfo.findViewById(android.R.id.message);
                        if (textView != null) textView.setTextColor(Color.RED);
                    } catch (Exception ignored) {}
                    info.show();
                }
                return false;
            }
        });
        // On first creation page 1 is loaded; when the view is recreated with rows still held,
        // they are rebound without a network call and the loading animation is hidden.
        if (listItems.size() == 0) new AsyncTaskHelper().execute();
        else {
            content.setTitle(content.getString(R.string.spisDecala));
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) gifImageView.setVisibility(View.GONE);
            if (mAdapter2 != null) mAdapter2.setSample(listItems);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores this screen's title, as another screen may have changed it while this one was
        // hidden.
        if (content != null) content.setTitle( content.getResources().getString(R.string.spisDecala));
        MainActivity main = ( MainActivity ) getActivity();
        if (main != null) main.setColorToBars();
        // If the saved dark_theme preference differs from the theme the activity started with, the
        // app is restarted to apply it.
        if (pm != null && MainActivity.darkTheme != pm.getBoolean("dark_theme", false)) Util.getInstance().restartApp(getContext());
    }

    /**
     * Loads one page of search results. A new instance is made for each load, since an AsyncTask
     * can be executed once, so its two lists start empty every time.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskSearch extends AsyncTask<String, Void, ArrayList<String>> {

        private final Navigator nav = Navigator.getInstance(content);
        private Element link = null;
        private String html = null;
        private final ArrayList<String> arrayHref = new ArrayList<>();
        private final ArrayList<String> arrayTitle = new ArrayList<>();

        private AsyncTaskSearch() {}

        @Override
        protected ArrayList<String> doInBackground(String ... params) {
            // Each load reports only its own error.
            error = "";
            try {
                String linkGet = searchUrl.trim();
                // The page parameter is added only past the first page and within the known count,
                // e.g. currentPages 2 of 4 gives searchUrl plus "&page=2".
                if(currentPages > 1 && pages > 1 && currentPages <= pages) linkGet = linkGet + "&page=" + currentPages;
                html = nav.get(linkGet);
                // An empty or missing response ends the load with the no-results message and
                // leaves both lists empty.
                if (html == null || html.isEmpty()) {
                    error = content.getResources().getString(R.string.no_new_book);
                    return null;
                }
                try { link = Jsoup.parse(html).select("div.page_content").first(); } catch (Exception ignored) {}
                try {
                    if (link != null) {
                        // The pager is read only on the first page of a new search. The text of
                        // its last link is taken as the page count: "7" gives pages 7 and more
                        // pages allowed, while no pager or non-numeric text leaves a single page.
                        if(currentPages == 1 && pages == 1) {
                            try {
                                Element first = link.select("div.pn_page_buttons").first();
                                Element last = null;
                                if (first != null) last = first.select("a").last();
                                String max = "";
                                if (last != null) max = last.text();
                                if (max != null && !max.isEmpty()) {
                                    onepages = false;
                                    pages = Integer.parseInt(max.trim());
                                } else {
                                    onepages = true;
                                    pages = 1;
                                }
                            }catch (NumberFormatException | NullPointerException ignored){
                                onepages = true;
                                pages = 1;
                            }
                        }
                        // A missing readers list is reported without logging
                        try {
                            // first() yields null when the list block is absent; the resulting
                            // exception is caught below and turned into the no-results message.
                            Elements readerLinks = link.select("div#readers_list").first().select("a.author_item");
                            if (readerLinks != null && !readerLinks.isEmpty()) {
                                for (Element links : readerLinks) {
                                    String href = "", title = "";
                                    try{ href = changeUrl(links.attr("href")); }catch (Exception ignored){}
                                    try{ title = links.select("div.author_item_inner > span.author_item_name").first().text(); }catch (Exception ignored){}
                                    // Only entries with both a link and a name are kept, so
                                    // arrayTitle and arrayHref stay parallel: index i of one
                                    // matches index i of the other.
                                    if (href != null && !href.isEmpty() && title != null && !title.isEmpty()) {
                                        arrayTitle.add(title);
                                        arrayHref.add(href);
                                    }
                                }
                            } else error = content.getResources().getString(R.string.no_new_book);
                        } catch (Exception ignored) {
                            error = content.getResources().getString(R.string.no_new_book);
                        }
                    } else error = content.getResources().getString(R.string.no_new_book);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    error = content.getResources().getString(R.string.no_new_book);
                } return null;
            } catch (HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException ei) {
                Crashlytics.logException(ei);
                error = content.getResources().getString(R.string.no_new_book);
                return null;
            } catch (Exception e) {
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.no_new_book);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> s) {
            // Hide loading animation
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) gifImageView.setVisibility(View.GONE);
            // The failure toast appears only when nothing is listed yet, so a failed later page
            // does not interrupt the rows already shown.
            if (!error.isEmpty() && listItems.size() == 0) {
                Toast info = Toast.makeText(content, error, Toast.LENGTH_LONG);
                info.setGravity(Gravity.CENTER, 0, 0);
                try{
                    View viewinfo = info.getView();
                    TextView textView = viewinfo.findViewById(android.R.id.message);
                    if(textView != null) textView.setTextColor(Color.RED);
                }catch (Exception ignored){}
                info.show();
            }
            // A later page: the placeholder row is dropped and new rows are appended after the
            // existing ones.
            if(currentPages > 1){
                // A later page with no readers is asked for again on the next scroll.
                if (arrayTitle.size() == 0) currentPages--;
                // Removes the last element, which is the null placeholder added by the load-more
                // listener.
                if(listItems.size() > 0) listItems.remove(listItems.size() - 1);
                mAdapter2.notifyItemRemoved(listItems.size());
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try{
                        // Titles containing any of three fixed substrings are skipped before being
                        // added, so no insert notice is sent for them.
                        if (arrayTitle.get(i).contains("Гринцевич") || arrayTitle.get(i).contains("Огин") || arrayTitle.get(i).contains("Король")) continue;
                        RecyclerItem item = new RecyclerItem(arrayTitle.get(i), arrayHref.get(i));
                        listItems.add(item);
                    }catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    // The new row is the last element, so its index is size minus one.
                    try{mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
                }
                // Shown in search mode so the user can go back to the full list.
                listAll.setVisibility(View.VISIBLE);
                // Lets the adapter fire the load-more listener again.
                mAdapter2.setLoaded();
            } else if(arrayTitle.size() > 0) {
                currentPage = 1;
                page = 1;
                onepage = false;
                if(listItems.size() > 0){
                    try{listItems.clear();}catch (Exception ignored){}
                    try{mAdapter2.setSample(listItems);}catch (Exception ignored){}
                }
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try{
                        if (arrayTitle.get(i).contains("Гринцевич") || arrayTitle.get(i).contains("Огин") || arrayTitle.get(i).contains("Король")) continue;
                        RecyclerItem item = new RecyclerItem(arrayTitle.get(i), arrayHref.get(i));
                        listItems.add(item);
                    }catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try{mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
                }
                listAll.setVisibility(View.VISIBLE);
                mAdapter2.setLoaded();
                mAdapter2.setSample(listItems);
                // Scrolls to the top so the new results start at their first row.
                try{mLayoutManager.scrollToPositionWithOffset(0, 0);}catch (Exception ignored){}
            } else if (error.isEmpty() || listItems.size() > 0) {
                // Shown only when the failure toast above was not.
                error = content.getResources().getString(R.string.no_new_book);
                Toast info = Toast.makeText(content, error, Toast.LENGTH_LONG);
                info.setGravity(Gravity.CENTER, 0, 0);
                try{
                    View viewinfo = info.getView();
                    TextView textView = viewinfo.findViewById(android.R.id.message);
                    if (textView != null) textView.setTextColor(Color.RED);
                }catch (Exception ignored){}
                info.show();
            }
        }
    }

    /**
     * Loads one page of the full reader list. It follows the same fetch, parse and display steps
     * as the search task but builds the URL from http, uses different error messages and hides the
     * "all" button.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {

        private final Navigator nav = Navigator.getInstance(content);
        private Element link = null;
        private String html = null;
        private final ArrayList<String> arrayHref = new ArrayList<>();
        private final ArrayList<String> arrayTitle = new ArrayList<>();

        private AsyncTaskHelper() {}

        @Override
        protected ArrayList<String> doInBackground(String ... params) {
            // Each load reports only its own error.
            error = "";
            try {
                // A relative base is made absolute once; the field is overwritten, so later runs
                // skip this step.
                if(http.startsWith("/")) http = "https://m.knigavuhe.ru" + http;
                String linkGet = http.trim();
                // Past the first page the number and a slash are appended, e.g. currentPage 3 of 5
                // gives the base plus "3/".
                if(currentPage > 1 && page > 1) {
                    if(currentPage <= page) linkGet = linkGet + currentPage + "/";
                }
                html = nav.get(linkGet);
                if (html == null || html.isEmpty()) {
                    // An empty response and network failures use error_inte, while unexpected
                    // exceptions use error_crach.
                    error = content.getResources().getString(R.string.error_inte);
                    return null;
                }
                try { link = Jsoup.parse(html).select("div.page_content").first(); } catch (Exception ignored) {}
                try {
                    if (link != null) {
                        // Same pager reading as in the search task, but it sets page and onepage.
                        if(currentPage == 1 && page == 1) {
                            try {
                                Element first = link.select("div.pn_page_buttons").first();
                                Element last = null;
                                if (first != null) last = first.select("a").last();
                                String max = "";
                                if (last != null) max = last.text();
                                if (max != null && !max.isEmpty()) {
                                    onepage = false;
                                    page = Integer.parseInt(max.trim());
                                } else {
                                    onepage = true;
                                    page = 1;
                                }
                            }catch (NumberFormatException | NullPointerException ignored){
                                onepage = true;
                                page = 1;
                            }
                        }
                        // A missing readers list is reported without logging
                        try {
                            Elements readerLinks = link.select("div#readers_list").first().select("a.author_item");
                            if (readerLinks != null && !readerLinks.isEmpty()) {
                                for (Element links : readerLinks) {
                                    String href = "", title = "";
                                    try{ href = changeUrl(links.attr("href")); }catch (Exception ignored){}
                                    try{ title = links.select("div.author_item_inner > span.author_item_name").first().text(); }catch (Exception ignored){}
                                    // Only entries with both a link and a name are kept, so
                                    // arrayTitle and arrayHref stay parallel by index.
                                    if (href != null && !href.isEmpty() && title != null && !title.isEmpty()) {
                                        arrayTitle.add(title);
                                        arrayHref.add(href);
                                    }
                                }
                            } else error = content.getResources().getString(R.string.error_inte);
                        } catch (Exception ignored) {
                            error = content.getResources().getString(R.string.error_inte);
                        }
                    } else error = content.getResources().getString(R.string.error_inte);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    error = content.getResources().getString(R.string.error_crach);
                } return null;
            } catch (HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException ei) {
                Crashlytics.logException(ei);
                error = content.getResources().getString(R.string.error_inte);
                return null;
            } catch (Exception e) {
                Crashlytics.logException(e);
                error = content.getResources().getString(R.string.error_crach);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> s) {
            // Hide loading animation
            if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) gifImageView.setVisibility(View.GONE);
            if (!error.isEmpty() && listItems.size() == 0) {
                Toast info = Toast.makeText(content, error, Toast.LENGTH_LONG);
                info.setGravity(Gravity.CENTER, 0, 0);
                try{
                    View viewinfo = info.getView();
                    TextView textView = viewinfo.findViewById(android.R.id.message);
                    if (textView != null) textView.setTextColor(Color.RED);
                }catch (Exception ignored){}
                info.show();
            }
            // A later page of the full list. Search counters are reset here so the load-more
            // listener's search branch cannot continue an old search.
            if(currentPage > 1){
                // A later page with no readers is asked for again on the next scroll.
                if (arrayTitle.size() == 0) currentPage--;
                pages = 1;
                currentPages = 1;
                onepages = false;
                if(listItems.size() > 0) listItems.remove(listItems.size() - 1);
                mAdapter2.notifyItemRemoved(listItems.size());
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try{
                        if (arrayTitle.get(i).contains("Гринцевич") || arrayTitle.get(i).contains("Огин") || arrayTitle.get(i).contains("Король")) continue;
                        RecyclerItem item = new RecyclerItem(arrayTitle.get(i), arrayHref.get(i));
                        listItems.add(item);
                    }catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try{mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
                }
                // Hidden because the full list is already showing.
                listAll.setVisibility(View.GONE);
                mAdapter2.setLoaded();
            } else if(arrayTitle.size() > 0) {
                // A first page with results replaces any search rows and resets the search
                // counters.
                currentPages = 1;
                pages = 1;
                onepages = false;
                if(listItems.size() > 0){
                    try{listItems.clear();}catch (Exception ignored){}
                    try{mAdapter2.setSample(listItems);}catch (Exception ignored){}
                }
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try{
                        if (arrayTitle.get(i).contains("Гринцевич") || arrayTitle.get(i).contains("Огин") || arrayTitle.get(i).contains("Король")) continue;
                        RecyclerItem item = new RecyclerItem(arrayTitle.get(i), arrayHref.get(i));
                        listItems.add(item);
                    }catch (Exception e) {
                        Crashlytics.logException(e);
                        continue;
                    }
                    try{mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
                }
                listAll.setVisibility(View.GONE);
                mAdapter2.setLoaded();
                try{mAdapter2.setSample(listItems);}catch (Exception ignored){}
                // Scrolls to the top so the reloaded list starts at its first row.
                try{mLayoutManager.scrollToPositionWithOffset(0, 0);}catch (Exception ignored){}
            } else if (error.isEmpty() || listItems.size() > 0) {
                // Shown only when the failure toast above was not.
                error = content.getResources().getString(R.string.error_inte);
                Toast info = Toast.makeText(content, error, Toast.LENGTH_LONG);
                info.setGravity(Gravity.CENTER, 0, 0);
                try{
                    View viewinfo = info.getView();
                    TextView textView = viewinfo.findViewById(android.R.id.message);
                    if (textView != null) textView.setTextColor(Color.RED);
                }catch (Exception ignored){}
                info.show();
            }
        }
    }
}
