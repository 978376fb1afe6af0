/*
 * Shows the main screen's list of genres. onCreateView builds the view, then AsyncTaskHelper
 * either downloads and parses the genres page with Jsoup or reads a copy cached in the default
 * SharedPreferences, and passes title/link pairs to RecyclerAdapterRazdels. listItems is a field
 * of the fragment instance, so when the view is rebuilt it reuses the list without loading again.
 * The task reads pm, content, gifImageView, buttonreload and mAdapter2, so onCreateView sets these
 * before it starts a task. The reload button is shown after a failed load and starts another task.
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
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.MainActivity;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RecyclerAdapterRazdels;
import com.calvinix.app.adapter.RecyclerItem;
import com.calvinix.app.helper.Navigator;
import com.calvinix.app.helper.ThemeColors;
import com.calvinix.app.helper.Util;
import com.crashlytics.android.Crashlytics;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.http2.ConnectionShutdownException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class mainFragment extends Fragment {
    /**
     * Holds the rows last shown. AsyncTaskHelper.onPostExecute clears and refills it, and
     * onCreateView reads it to skip a reload.
     */
    private final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Default preferences of the host activity. It stays null if the fragment had no activity when
     * the view was created, and every use checks for that.
     */
    private SharedPreferences pm;
    private Button buttonreload;
    private RelativeLayout gifImageView;
    private RecyclerAdapterRazdels mAdapter2;
    private FragmentActivity content;

    /**
     * Lets the fragment add to the options menu, so onCreateOptionsMenu is called.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Expects the menu already inflated by the activity to hold an item with id report. findItem
     * returns null otherwise, and setVisible would throw.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem report = menu.findItem(R.id.report);
        report.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Steps run in this order: activity and preferences, title, theme colours, launcher badge,
     * adapter, then either the cached rows or a new background load. The task's constructor calls
     * Navigator.getInstance(content), so content must be set before a task is created.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main2, container, false);
        content = getActivity();
        buttonreload = view.findViewById(R.id.buttonReload);
        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.book_new));
        }

        // This is the default row colour, replaced by the theme colour when the preferences are
        // available.
        int rowColor = 0xFF272A38;

        // Index 1 of the theme colour array is used as the row colour given to the adapter.
        if (pm != null) {
            int[] themeColors = ThemeColors.getColors(pm);
            rowColor = themeColors[1];
        }
        // Publishes the same colour array through a static field of MainActivity, where other
        // screens can read it.
        if (pm != null) {
            MainActivity.colors = ThemeColors.getColors(pm);
        }

        // Clears the launcher icon badge count. Errors from launchers without badge support are
        // ignored.
        try {
            if (ShortcutBadger.isBadgeCounterSupported(content)) {
                ShortcutBadger.applyCount(content, 0);
            }
        } catch (Exception ignored) {
        }

        // Each click creates a new task. An AsyncTask instance can run only once, so it can't be
        // reused.
        this.buttonreload.setOnClickListener(v -> new AsyncTaskHelper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        this.gifImageView = view.findViewById(R.id.animation1);
        RecyclerView mRecyclerView = view.findViewById(R.id.new_razdel);

        LinearLayoutManager layoutManager = new LinearLayoutManager(content);


        if (content != null)
            mAdapter2 = new RecyclerAdapterRazdels(content.getSupportFragmentManager(), rowColor);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        if (mAdapter2 != null)
            mRecyclerView.setAdapter(mAdapter2);

        // A fragment whose view is recreated keeps listItems. In that case the loading animation
        // and reload button are hidden and the rows are shown at once.
        if (listItems.size() > 0) {
            if (gifImageView != null) {
                if (gifImageView.getVisibility() == View.VISIBLE)
                    gifImageView.setVisibility(View.GONE);
            }

            if (mAdapter2 != null)
                mAdapter2.setSample(listItems);
            buttonreload.setVisibility(View.GONE);
        } else
            new AsyncTaskHelper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    /**
     * If the dark_theme preference no longer matches MainActivity.darkTheme, the app restarts so
     * the theme takes effect. The title is then set to app_name, replacing the book_new title set
     * in onCreateView.
     */
    public void onResume() {
        super.onResume();
        MainActivity main = ((MainActivity) getActivity());
        if (main != null) {
            main.setColorToBars();
        }
        if (pm != null) {
            if (MainActivity.darkTheme != pm.getBoolean("dark_theme", false))
                Util.getInstance().restartApp(getContext());
        }
        if (this.content != null) {
            this.content.setTitle(this.content.getResources().getString(R.string.app_name));
        }
    }

    /**
     * Loads the genre list. onPreExecute shows the animation, doInBackground fills arrayTitle and
     * arrayHref off the main thread, and onPostExecute copies them into listItems on the main
     * thread. Entries at the same index in the two arrays describe one genre.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskHelper extends AsyncTask<Void, Void, String> {
        private final ArrayList<String> arrayTitle = new ArrayList<>();
        private final ArrayList<String> arrayHref = new ArrayList<>();
        private String error = null;
        private final Navigator nav = Navigator.getInstance(content);
        private Elements link = null;
        private String html = null;

        private AsyncTaskHelper() {
        }

        /**
         * Reads a list stored by SaveSet: key_size holds the count and key_0 to key_(n-1) hold the
         * values. Only the two keys named in the switch are loaded. A newline is added to each
         * arrayHrev value as it is read.
         */
        private void LoadSet(String key) {
            if (pm.contains(key + "_size")) {
                int size = pm.getInt(key + "_size", 0);
                switch (key) {
                    case "arrayHrev":
                        for (int i = 0; i < size; i++) {
                            arrayHref.add(pm.getString(key + "_" + i, null) + "\n");
                        }
                        break;
                    case "arrayTitle":
                        for (int i = 0; i < size; i++) {
                            arrayTitle.add(pm.getString(key + "_" + i, null));
                        }
                        break;
                }
            }
        }

        /**
         * Writes the count first and then one preference per element, each with its own apply, so
         * the saved data has the layout LoadSet reads.
         */
        private void SaveSet(ArrayList<String> arrayList, String key) {
            pm.edit().putInt(key + "_size", arrayList.size()).apply();
            for (int i = 0; i < arrayList.size(); i++) {
                pm.edit().putString(key + "_" + i, arrayList.get(i)).apply();
            }
        }

        /**
         * The return value is always null. onPostExecute decides success from whether the two
         * arrays are filled, not from error.
         */
        protected String doInBackground(Void... params) {
            // Genres are fetched from the site once, then read from the preferences cache
            if (pm != null && !pm.contains("arrayTitle_size")) {
                try {
                    html = nav.get("https://m.knigavuhe.ru/genres/");
                    if (html != null && !html.isEmpty()) {
                        Document doc = Jsoup.parse(html);

                        link = doc.select("a.genre_item");
                        if (link != null && link.size() > 0) {
                            for (Element element : link) {
                                String href = element.attr("href");
                                String title = element.select("span").first().text().trim();
                                if (!title.isEmpty() && !href.isEmpty()) {
                                    href = href.trim();
                                    // Relative links are made absolute. For example /genres/x/
                                    // becomes the site base plus /genres/x/. For //genres/x,
                                    // replace turns every // into /, giving base plus /genres/x.
                                    // Links starting with http, and relative links without a
                                    // leading slash, are kept unchanged.
                                    if (!href.startsWith("http")) {
                                        if (href.startsWith("//")) {
                                            href = "https://m.knigavuhe.ru" + href.replace("//", "/");
                                        } else if (href.startsWith("/")) {
                                            href = "https://m.knigavuhe.ru" + href;
                                        }
                                    }
                                    arrayTitle.add(title);
                                    arrayHref.add(href + "\n");
                                }
                            }
                            // The list is cached only when more than 5 genres were parsed. Smaller
                            // results are shown but are fetched again on the next load.
                            if (arrayTitle.size() > 5 && arrayHref.size() > 5) {
                                SaveSet(arrayTitle, "arrayTitle");
                                SaveSet(arrayHref, "arrayHrev");
                            }
                        } else
                            this.error = content.getResources().getString(R.string.error_inte);

                    } else
                        this.error = content.getResources().getString(R.string.error_inte);


                } catch (HttpStatusException ignored) {
                    this.error = content.getResources().getString(R.string.error_inte);
                } catch (UnknownHostException ignored) {
                    this.error = content.getResources().getString(R.string.error_inte);
                } catch (ConnectException ignored) {
                    this.error = content.getResources().getString(R.string.error_inte);
                } catch (ConnectionShutdownException ignored) {
                    this.error = content.getResources().getString(R.string.error_inte);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    this.error = content.getResources().getString(R.string.error_crach);
                }
            } else if (pm != null) {
                try {
                    pm.edit().remove("Book_count").apply();
                } catch (Exception ignored) {
                }
                try {
                    pm.edit().remove("NewBooks").apply();
                } catch (Exception ignored) {
                }

                LoadSet("arrayTitle");
                LoadSet("arrayHrev");
            }
            return null;
        }

        protected void onPostExecute(String feed) {
            if (gifImageView != null) {
                if (gifImageView.getVisibility() == View.VISIBLE)
                    gifImageView.setVisibility(View.GONE);
            }
            // Both arrays must be non-empty for the rows to be shown. Any other result shows the
            // toast and the reload button.
            if (arrayTitle.size() > 0 && arrayHref.size() > 0) {
                buttonreload.setVisibility(View.GONE);
                // Another load of this fragment may have filled the list already.
                listItems.clear();
                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        // Each row pairs a title and a link at the same index, with an empty first
                        // field.
                        listItems.add(new RecyclerItem("", arrayTitle.get(i), arrayHref.get(i)));
                    } catch (Exception ignored) {
                        listItems.add(new RecyclerItem("", arrayTitle.get(++i), arrayHref.get(i)));
                    }
                }
                if (mAdapter2 != null)
                    mAdapter2.setSample(listItems);
            } else {
                error = "Проверьте настройки интернета или откройте другой раздел";
                // Centres the toast and tries to colour its text red. If the toast's view or
                // message id isn't available, the toast is shown with default styling.
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) //noinspection deprecation
                        v.setTextColor(Color.RED);
                } catch (Exception ignored) {
                }
                toast.show();
                buttonreload.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the loading animation on the main thread before the background work starts.
         */
        protected void onPreExecute() {
            if (gifImageView != null)
                gifImageView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
}
