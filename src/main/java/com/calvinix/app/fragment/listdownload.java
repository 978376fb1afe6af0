/*
 * Shows the books the download tracker reports as downloaded, lets the user open one in the player
 * or toggle its download, and can toggle all of them at once. onCreateView fills two lists:
 * savedBooks, read asynchronously from a Realm database with the newest record first, and
 * songList, built from two comma-separated preferences and kept only where the tracker reports the
 * URL as downloaded. The adapter shows songList as rows and uses savedBooks only to look up a
 * row's details by title before selectHref opens the player fragment. songList is the very list
 * the adapter holds, so the fragment, the adapter's row buttons and the downloadAll task all
 * change one shared list. downloadAll toggles every listed download on a background thread, then
 * empties the list and both preferences.
 */
package com.calvinix.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvinix.app.MainActivity;
import com.calvinix.app.MainApp;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RecyclerItem;
import com.calvinix.app.helper.DownloadTracker;
import com.calvinix.app.helper.Util;
import com.calvinix.app.model.Song;
import com.calvinix.app.model.book;
import com.calvinix.app.service.BookDownloadService;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class listdownload extends Fragment{
    /**
     * Holds both lists; it is rebuilt on every onCreateView, while the two lists below live as
     * long as the fragment instance.
     */
    private RecyclerAdapterDownload mAdapter2;
    private SharedPreferences sharedPreferences;
    private DownloadTracker downloadTracker;
    private RealmConfiguration myConfig;
    private ProgressBar progressBar;
    /**
     * Rows of the list; handed by reference to the adapter, so removing from it here also removes
     * rows there.
     */
    private ArrayList<Song> songList = new ArrayList<>();
    private FragmentManager fragmentManager;
    private FragmentActivity content;
    private Button buttonremove;
    /**
     * Kept so onResume can set the same title again after another screen has changed it.
     */
    private String titleList = "";
    /**
     * Filled on Realm's background thread and read by the adapter on the main thread; because it
     * outlives the view, a recreated view reuses it instead of querying Realm again.
     */
    private final List<RecyclerItem> savedBooks = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without an activity none of the preferences, the tracker or the fragment manager is set,
        // and the steps below that need them are skipped.
        content = getActivity();
        if (content != null) {
            titleList = content.getResources().getString(R.string.spisDownload);
            try {
                content.setTitle(titleList);
            } catch (Exception ignored){ }
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(content);
            downloadTracker = ((MainApp) content.getApplication()).getDownloadTracker();

            //force service
            content.startService(new Intent(content, BookDownloadService.class)
                    .setAction("com.google.android.exoplayer.downloadService.action.INIT"));

            fragmentManager = content.getSupportFragmentManager();
        }
        View view = inflater.inflate(R.layout.fragment_listdownload, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.listdownload);

        try {
            // Building the configuration throws if Realm has not been initialised; in that case
            // Realm is initialised with the activity and the same configuration is built once
            // more.
            myConfig = new RealmConfiguration.Builder()
                    .name("read_list_news.realm")
                    .build();
        } catch (Exception e){
            Crashlytics.logException(e);
            try {
                Realm.init(content);
                myConfig = new RealmConfiguration.Builder()
                        .name("read_list_news.realm")
                        .build();
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }

        progressBar = view.findViewById(R.id.progressBar4);

        buttonremove = view.findViewById(R.id.buttonRemoveAll2);
        // Ignored while the list is empty or no tracker exists, so the task never runs with
        // nothing to do.
        buttonremove.setOnClickListener(v -> {
            if (downloadTracker != null && songList.size() > 0) {
                (new downloadAll(songList)).execute();
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(content);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        mAdapter2 = new RecyclerAdapterDownload();

        // On the first view of this fragment instance the records are read from Realm; a recreated
        // view reuses what was read before.
        if (savedBooks.size() == 0) {
            try {
                Realm realm = Realm.getInstance(myConfig);
                try {
                    // The transaction body runs off the main thread; only the success callback
                    // hands the list to the adapter, and the realm is closed in the success and
                    // error callbacks and in the catch below.
                    realm.executeTransactionAsync(realm1 -> {
                        // A database holding no objects adds nothing, and the adapter keeps an
                        // empty lookup list.
                        if (!realm1.isEmpty()) {
                            RealmResults<book> results = realm1.where(book.class).findAll();
                            int n = results.size();
                            // newest entries first
                            for (int i = 1; i <= n; i++) {
                                // Reads from the end backwards: with n = 3 the indices are 2, 1,
                                // 0, so the last stored record comes first.
                                book record = results.get(n - i);
                                if (record != null) {
                                    try {
                                        // A record that fails to convert is logged and skipped,
                                        // and the rest are still read.
                                        savedBooks.add(new RecyclerItem(record.getCountPlus(), record.getTime(),
                                                record.getAutor1Href(), record.getAutor2Href(),
                                                record.getDeklamator1Href(), record.getDeklamator2Href(),
                                                record.getId(), record.getCategoryBook(), record.getUrlCategoryBook(),
                                                record.getAutor1(), record.getAutor2(), record.getKratkoeOpisanie(),
                                                record.getDeklamator1(), record.getDeklamator2(), record.getUrlImage(),
                                                record.getUrlBook(), record.getTitleBook()));
                                    } catch (Exception ex) {
                                        Crashlytics.logException(ex);
                                    }
                                }
                            }
                        }
                    }, () -> {
                        mAdapter2.setListItems(savedBooks);
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    }, error -> {
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    });
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    if (!realm.isClosed()) {
                        realm.close();
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            mAdapter2.setListItems(savedBooks);
        }
        recyclerView.setAdapter(mAdapter2);

        // When songList survived from an earlier view it is shown as it is and the preferences are
        // not read again.
        if (songList.size() > 0) {
            mAdapter2.setSampleGroups(songList);
            if (buttonremove.getVisibility() == View.GONE) {
                buttonremove.setVisibility(View.VISIBLE);
            }
            if (savedBooks.size() > 0) {
                mAdapter2.setListItems(savedBooks);
            }
        } else if (sharedPreferences != null) {
            // Both keys must exist and both values must be non-empty; downloadAll writes empty
            // strings to them, which makes this step add nothing.
            if (sharedPreferences.contains("Book_downloads_url") && sharedPreferences.contains("Book_downloads_title")) {
                String urls = sharedPreferences.getString("Book_downloads_url", "");
                String titles = sharedPreferences.getString("Book_downloads_title", "");
                if (!urls.isEmpty() && !titles.isEmpty()) {
                    // Both values are comma-separated lists matched by index. If there are fewer
                    // titles than URLs, the extra URLs fail on titleEntries[i], are left with an empty
                    // name, and are skipped.
                    String[] urlEntries = urls.split(",");
                    String[] titleEntries = titles.split(",");
                    for (int i = 0; i < urlEntries.length; i++) {
                        String bookUrl = "";
                        String bookTitle = "";
                        try {
                            // Only the URL is trimmed; the title keeps any spaces around the
                            // comma, e.g. "A, B" gives the titles "A" and " B".
                            bookUrl = urlEntries[i].replaceAll(",", "").trim();
                        } catch (Exception ignored) { }
                        try {
                            bookTitle = titleEntries[i].replaceAll(",", "");
                        } catch (Exception ignored) { }
                        if (!bookTitle.isEmpty() && !bookUrl.isEmpty() && downloadTracker != null) {
                            Uri uri = Uri.parse(bookUrl);
                            // Only URLs the tracker still reports as downloaded become rows.
                            if (downloadTracker.isDownloaded(uri)) {
                                Song song = new Song(bookTitle, bookUrl);
                                songList.add(song);
                            }
                        }
                    }
                }
                if (songList.size() > 0) {
                    mAdapter2.setSampleGroups(songList);
                    if (buttonremove.getVisibility() == View.GONE) {
                        buttonremove.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // The bar is hidden here even when no rows were found, so it never stays visible after the
        // view is built.
        if (progressBar != null){
            if (progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null when the menu has no item with this id, so the menu must already
        // hold it by the time this runs.
        MenuItem item_remove = menu.findItem(R.id.report);
        item_remove.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (content != null) {
            content.setTitle(titleList);
        }
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setColorToBars();
        }
        // If the stored dark-theme setting differs from the theme the activity was started with,
        // the whole app is restarted so the new theme is applied.
        if (sharedPreferences != null && MainActivity.darkTheme != sharedPreferences.getBoolean("dark_theme", false)) {
            Util.getInstance().restartApp(getContext());
        }
    }

    @SuppressLint("StaticFieldLeak")
    class downloadAll extends AsyncTask<Void, Void, Void> {
        private ArrayList<Song> songs;
        downloadAll(ArrayList<Song> songs) {
            // Works on a copy, so rows removed from songList while the task runs do not disturb
            // the loop.
            this.songs = new ArrayList<>(songs);
        }

        @Override
        protected Void doInBackground(Void... avoid) {
            try {
                for (Song song : songs) {
                    Uri uri = Uri.parse(song.getUrlBook());
                    if (uri != null && downloadTracker != null) {
                        try {
                            // Waits 100 ms before each toggle, so n songs take at least n × 100
                            // ms, e.g. 5 songs take at least 0.5 s.
                            Thread.sleep(100);
                        } catch (Exception ignore){ }
                        downloadTracker.toggleDownload(song.getTitle(), uri, "mp3");
                    }
                }
            } catch (Exception ignore){ }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            if (mAdapter2 != null) {
                // Clearing the shared list and passing it back redraws an empty list, and
                // setSampleGroups also hides the progress bar.
                if (songList.size() > 0) {
                    songList.clear();
                }
                try {
                    mAdapter2.setSampleGroups(songList);
                } catch (Exception ignore) { }
            }
            if (sharedPreferences != null) {
                // Empty strings, rather than removed keys, make the next onCreateView skip parsing
                // through its isEmpty check.
                sharedPreferences.edit().putString("Book_downloads_url", "").apply();
                sharedPreferences.edit().putString("Book_downloads_title", "").apply();
            }
            buttonremove.setVisibility(View.GONE);
            super.onPostExecute(avoid);
        }

        @Override
        protected void onPreExecute() {
            if (progressBar != null){
                if (progressBar.getVisibility() == View.GONE){
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            super.onPreExecute();
        }
    }

    /**
     * Keeps two lists: listItems gives the rows and their count, while list is only searched when
     * a row's title is tapped.
     */
    final class RecyclerAdapterDownload extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Song> listItems = new ArrayList<>();
        private List<RecyclerItem> list = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view;
            view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.sample_list_item, parent, false);
            return new UserViewHolder (view);
        }

        /**
         * Stores the reference without redrawing; the lookup list only matters when a title is
         * tapped.
         */
        void setListItems(List<RecyclerItem> listItems){
            this.list = listItems;
        }

        @SuppressLint("NotifyDataSetChanged")
        void setSampleGroups(ArrayList<Song> sampleGroups) {
            if (progressBar != null){
                if (progressBar.getVisibility() == View.VISIBLE){
                    progressBar.setVisibility(View.GONE);
                }
            }
            // The list is kept by reference, so later changes to songList show up here without
            // another call.
            this.listItems = sampleGroups;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return listItems == null ? 0 : listItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {

            if (viewHolder instanceof UserViewHolder) {
                final UserViewHolder userViewHolder = (UserViewHolder) viewHolder;
                try {
                    Song song = listItems.get(i);
                    final String title = song.getTitle();

                    userViewHolder.txtTitle.setText(title);
                    userViewHolder.txtTitle.setFocusable(false);
                    userViewHolder.txtTitle.setTag(song);
                    // Linear scan for the first saved record with a non-empty title contained in
                    // the song's title; e.g. a song titled "Tale, part 2" matches a record titled
                    // "Tale", and any later matches are ignored.
                    userViewHolder.txtTitle.setOnClickListener(v -> {
                        if (list != null && list.size() > 0) {
                            for (RecyclerItem model : list) {
                                if (model != null && model.getTitle() != null && !model.getTitle().isEmpty()) {
                                    if (song.getTitle().contains(model.getTitle())) {
                                        try {
                                            selectHref(model.getTime(), model.getPlus(), model.getDeklamator1Href(),
                                                    model.getDeklamator2Href(), model.getAutor1Href(), model.getAutor2Href(),
                                                    model.getId(), model.getUrl(), model.getDeklamator1(), model.getDeklamator2(),
                                                    model.getRazdel(), model.getUrlrazdel(), model.getTitle(), model.getAutor1(),
                                                    model.getAutor2(), model.getKratkoe(), model.getUrlImage());
                                        } catch (Exception ignore) { }
                                        // Stops at the first match even when opening the player
                                        // failed.
                                        return;
                                    }
                                }
                            }
                        }
                    });

                    userViewHolder.downloadButton.setFocusable(false);
                    userViewHolder.downloadButton.setTag(song);

                    userViewHolder.downloadButton.setOnClickListener(v -> {
                        // The row's position now; a row already removed has none and is left alone.
                        int position = userViewHolder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        Uri uri = Uri.parse(song.getUrlBook());
                        // Toggles through the tracker straight away on the main thread, with no
                        // pause between taps.
                        downloadTracker.toggleDownload(song.getTitle(), uri, "mp3");

                        try {
                            // Removes from songList, the list the adapter shows, so the row count
                            // drops before the notifications below.
                            songList.remove(position);
                        } catch (Exception ignore) { }
                        try {
                            notifyItemRemoved(position);
                        } catch (Exception ignore) { }
                        try {
                            // Rows after the removed one are rebound with their new positions.
                            notifyItemRangeChanged(position, listItems.size());
                        } catch (Exception ignore) { }
                    });
                    userViewHolder.downloadButton.setColorFilter(0xff42a5f5);
                    userViewHolder.downloadButton.setImageResource(R.drawable.ic_action_remove_list);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }

        /**
         * Looks up the title and button once per row view, so rebinding a recycled row does not
         * search the layout again.
         */
        class UserViewHolder extends RecyclerView.ViewHolder {
            final TextView txtTitle;
            final ImageButton downloadButton;

            UserViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.sample_title);
                downloadButton = itemView.findViewById(R.id.download_button);
            }
        }
    }

    /**
     * Copies the seventeen fields into named arguments and opens the player in place of the
     * current screen.
     */
    @SuppressLint("InflateParams")
    private void selectHref(String time, String plus, String deklamator1Href, String deklamator2Href, String autor1Href,
                            String autor2Href, String id, String url, String deklamator1, String deklamator2, String razdel,
                            String urlrazdel, String title, String autor1, String autor2, String kratkoe, String urlImage) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("bookseria", false);
        bundle.putString("id", id);
        bundle.putString("href", url);
        bundle.putString("title", title);
        bundle.putString("razdel", razdel);
        bundle.putString("urlrazdel", urlrazdel);
        // The first narrator and author go under the keys "deklamator" and "autor" with no number,
        // and the book URL goes under "href", so readers of these arguments must use those names.
        bundle.putString("deklamator", deklamator1);
        bundle.putString("deklamator2", deklamator2);
        bundle.putString("kratkoe", kratkoe);
        bundle.putString("autor", autor1);
        bundle.putString("autor2", autor2);
        bundle.putString("urlimage", urlImage);
        bundle.putString("time", time);
        bundle.putString("plus", plus);
        bundle.putString("deklamator1Url", deklamator1Href);
        bundle.putString("deklamator2Url", deklamator2Href);
        bundle.putString("autor1Url", autor1Href);
        bundle.putString("autor2Url", autor2Href);

        final AudioPlayerTestNew newFragment = new AudioPlayerTestNew();
        newFragment.setArguments(bundle);

        // Without a fragment manager, set only when onCreateView found an activity, the tap does
        // nothing.
        if (fragmentManager != null) {
            // Added to the back stack so Back returns to this list; allowing state loss keeps a
            // commit made after the activity saved its state from throwing.
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_first, newFragment)
                    .addToBackStack("booksPlayer_new")
                    .commitAllowingStateLoss();
        }
    }
}
