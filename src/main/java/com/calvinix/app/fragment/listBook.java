/*
 * Shows one of three grids of books, chosen by the razdel argument: books read, books with a saved
 * playback position, or favourites. onCreateView sizes the grid, builds a Realm configuration and
 * sets the activity title for the section. It then reads every stored book in a background
 * transaction, filters each one against shared preferences and fixed name strings, and hands the
 * rows to RecyclerAdapterBooks on success. The book whose URL matches the lastreadinghttp
 * preference is held in lastOpened and placed first. listItems is filled once and reused when the
 * view is rebuilt, and onResume restores the title and restarts the app if the dark theme
 * preference no longer matches MainActivity.darkTheme.
 */
package com.calvinix.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinix.app.MainActivity;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RecyclerAdapterBooks;
import com.calvinix.app.adapter.RecyclerItem;
import com.calvinix.app.helper.Util;
import com.calvinix.app.model.book;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * State is kept in fields so a rebuilt view can reuse it; content, pm and razdel are set in
 * onCreateView and later read by onResume and by the background transaction.
 */
public class listBook extends Fragment {

    // Property
    private final List<RecyclerItem> listItems = new ArrayList<>();
    /**
     * Default shared preferences, null when the fragment has no activity; when null, the grid
     * falls back to a width-based column count and the favourite and play filters admit no book.
     */
    private SharedPreferences pm;

    /**
     * Passed to RecyclerAdapterBooks as its second argument; it starts at 9 and is set to 10 only
     * for the favourites section.
     */
    private int main = 9;

    // Context
    private FragmentActivity content;

    // Adapter
    private RecyclerAdapterBooks mAdapter2;
    /**
     * Row for the book whose URL equals the lastreadinghttp preference; it is set inside the
     * background transaction and inserted at index 0 after the loop.
     */
    private RecyclerItem lastOpened = null;

    /**
     * Realm configuration for the chosen section; every section uses the same read_list_news.realm
     * file.
     */
    private RealmConfiguration myConfig;
    /**
     * Section key from the razdel argument: read_list, play_list or favorit_list. A missing or
     * empty value becomes read_list, and any other value matches no case below, so no
     * configuration or title is set.
     */
    private String razdel;

    // Progress
    private RelativeLayout gifImageView;
    /**
     * Together with gifImageView, this is a loading indicator that every ending of the load hides:
     * success, failure, or a skipped load because listItems is already filled.
     */
    private TextView numberProgressBar;

    /**
     * Section title kept so onResume can set it again; it stays empty when razdel matches no
     * section.
     */
    private String titleList = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Reveals the report item, which must already be in the menu inflated by the activity, since
     * findItem returns null for an id that is absent.
     */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        menu.findItem( R.id.report ).setVisible( true );
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the grid and resolves the section, then either loads books from Realm asynchronously
     * or reuses listItems when it still holds rows from an earlier view.
     */
    @Override
    public View onCreateView(@NonNull
                             final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        content = getActivity();

        Bundle arguments = getArguments();
        if (arguments != null) {
            razdel = arguments.getString("razdel");
        }

        if (content != null) {
            pm = PreferenceManager.getDefaultSharedPreferences(content);
        }

        View view = inflater.inflate(R.layout.fragment_list_book, container, false);


        final RecyclerView recyclerView = view.findViewById(R.id.list_book_read);

        int gridColumns;
        if (pm != null) {
            // The column count is stored as a string preference. Width detection wins when the
            // value is missing (the -1 default) or when grid_columns_automatic_detection is true,
            // which is its default; for example, grid_columns "3" with detection off gives three
            // columns.
            gridColumns = Integer.parseInt(pm.getString("grid_columns", "-1"));
            if (gridColumns == -1 || pm.getBoolean("grid_columns_automatic_detection", true)) {
                gridColumns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
            }
        } else {
            gridColumns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
        }

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), gridColumns));
        // The RecyclerView's own size does not depend on its items, so it can skip relayout of
        // itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        numberProgressBar = view.findViewById(R.id.progressBarSave);
        gifImageView = view.findViewById(R.id.animeSave);

        // Each section builds the same configuration and differs only in its title, in main and in
        // the filter applied while loading.
        if (razdel != null && !razdel.isEmpty()) {
            switch (razdel) {
                case "read_list":
                    // Building the configuration can fail when Realm has not been initialised. The
                    // catch logs the error, calls Realm.init with the activity and builds again; a
                    // second failure is only logged and leaves myConfig as it was.
                    try {
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception read_news) {
                        Crashlytics.logException(read_news);
                        try {
                            Realm.init(content);

                            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                        } catch (Exception re_r) {
                            Crashlytics.logException(re_r);
                        }
                    }
                    if(content != null) {
                        titleList = content.getResources().getString(R.string.read_list);

                        // Title failures are ignored; titleList still holds the value for
                        // onResume.
                        try {
                            content.setTitle(titleList);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case "play_list":
                    try {
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception read_news1) {
                        Crashlytics.logException(read_news1);
                        try {
                            Realm.init(content);

                            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                        } catch (Exception re_r1) {
                            Crashlytics.logException(re_r1);
                        }
                    }
                    if(content != null) {
                        titleList = content.getResources().getString(R.string.play_list);

                        try {
                            content.setTitle(titleList);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case "favorit_list":
                    // Only the favourites section changes the value handed to the adapter.
                    main = 10;
                    try {
                        myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                    } catch (Exception read_news2) {
                        Crashlytics.logException(read_news2);
                        try {
                            Realm.init(content);

                            myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                        } catch (Exception re_r2) {
                            Crashlytics.logException(re_r2);
                        }
                    }
                    if(content != null) {
                        titleList = content.getResources().getString(R.string.favorite_list);

                        try {
                            content.setTitle(titleList);
                        } catch (Exception e) {
                        }
                    }
                    break;
            }
        } else {
            // A missing section is treated as read_list, so the loading switch later takes its
            // default branch.
            razdel = "read_list";

            try {
                myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
            } catch (Exception re) {
                Crashlytics.logException(re);
                try {
                    Realm.init(content);

                    myConfig = new RealmConfiguration.Builder().name("read_list_news.realm").build();
                } catch (Exception re1) {
                    Crashlytics.logException(re1);
                }
            }
            if(content != null) {
                titleList = content.getResources().getString(R.string.read_list);

                try {
                    content.setTitle(titleList);
                } catch (Exception e) {
                }
            }
        }

        // The adapter receives main, as set for the section above.
        mAdapter2 = new RecyclerAdapterBooks(recyclerView, main, content, content.getSupportFragmentManager());
        recyclerView.setAdapter(mAdapter2);

        // listItems outlives the view, so books are loaded only while it is empty; a rebuilt view
        // takes the else branch and reuses the rows.
        if (listItems.size() == 0) {
            try {
                // The instance opened here is closed by whichever callback ends the transaction,
                // or by the catch below if starting the transaction throws.
                final Realm instance = Realm.getInstance(myConfig);

                try {
                    // The first lambda runs on a Realm background thread with its own Realm; the
                    // success and error callbacks run back on the thread that started the
                    // transaction.
                    instance.executeTransactionAsync((realm) -> {
                        // An empty Realm adds no rows, and the success callback then leaves the
                        // adapter untouched.
                        if(!realm.isEmpty()){
                            RealmResults<book> results = realm.where(book.class).findAll();
                            int s = results.size();

                            // Walks the results in reverse of the query's order; with three books
                            // the indices visited are 2, 1, 0.
                            for (int i = 1; i <= s; i++) {
                                final book e = results.get(s - i);

                                if(e != null){
                                    // read_list and any unmatched key fall to default, which keeps
                                    // every book that is not excluded; the other two cases also
                                    // require a preference key for the book.
                                    switch (razdel) {
                                        default:
                                            try {
                                                // A book is excluded when its first narrator
                                                // contains either of two fixed name strings or its
                                                // first author contains a third; a null narrator or
                                                // author throws, is logged, and the book is skipped.
                                                if (!e.getDeklamator1().contains("Гринцевич") && !e.getDeklamator1().contains("Оргин") && !e.getAutor1().contains("Кароль")) {
                                                    listItems.add(new RecyclerItem(e.getCountPlus(), e.getTime(), e.getAutor1Href(), e.getAutor2Href(), e.getDeklamator1Href(), e.getDeklamator2Href(), e.getId(), e.getCategoryBook(), e.getUrlCategoryBook(), e.getAutor1(), e.getAutor2(), e.getKratkoeOpisanie(), e.getDeklamator1(), e.getDeklamator2(), e.getUrlImage(), e.getUrlBook(), e.getTitleBook()));
                                                }
                                            } catch (Exception l) {
                                                Crashlytics.logException(l);
                                            }
                                            break;
                                        case "favorit_list":
                                            String favoriteIdentity = "";

                                            // The identity used for preference keys is the id when
                                            // present; otherwise it comes from the cover image URL
                                            // or, failing that, the book URL.
                                            if(e.getId() != null && !e.getId().isEmpty()){
                                                favoriteIdentity = e.getId();
                                            } else {
                                                if(e.getUrlImage() != null && !e.getUrlImage().isEmpty() && e.getUrlImage().startsWith("http")){
                                                    // Takes the text between /covers/ and the last
                                                    // slash, so an image URL ending in /covers/123/x.jpg
                                                    // gives 123, stored as book123.
                                                    favoriteIdentity = e.getUrlImage().substring(e.getUrlImage().indexOf("/covers/") + 8, e.getUrlImage().lastIndexOf("/")).trim();
                                                    if(!favoriteIdentity.isEmpty()){
                                                        favoriteIdentity = "book" + favoriteIdentity;
                                                    }
                                                } else if (e.getUrlBook() != null && !e.getUrlBook().isEmpty()) {
                                                    // A URL with the fixed book-page prefix is reduced
                                                    // to the part after it; any other URL is used whole.
                                                    if(e.getUrlBook().startsWith("https://m.knigavuhe.ru/book/")){
                                                        favoriteIdentity = e.getUrlBook().replace("https://m.knigavuhe.ru/book/", "");
                                                    } else {
                                                        favoriteIdentity = e.getUrlBook();
                                                    }
                                                }
                                            }

                                            // A book is listed only if the key identity plus
                                            // _favorite exists, for example book123_favorite; the
                                            // stored value itself is not read.
                                            if(!favoriteIdentity.isEmpty() && pm != null && pm.contains(favoriteIdentity + "_favorite")){
                                                // Excluded books are skipped; the last opened book is kept aside to go first
                                                try {
                                                    // break here leaves the switch rather than the loop,
                                                    // so only this book is skipped; a null narrator or
                                                    // author also skips it.
                                                    if (e.getDeklamator1() == null || e.getDeklamator1().contains("Гринцевич") || e.getDeklamator1() == null || e.getDeklamator1().contains("Оргин") || e.getAutor1() == null || e.getAutor1().contains("Кароль")) {
                                                        break;
                                                    }
                                                    // The book matching the last opened URL is held in
                                                    // lastOpened instead of being added, so it can be moved to
                                                    // the front later. If several records match, the
                                                    // last one visited wins.
                                                    if (pm.contains("lastreadinghttp") && pm.getString("lastreadinghttp","").equals(e.getUrlBook())) {
                                                        // A failure to build this row is ignored, and any
                                                        // earlier lastOpened value stays.
                                                        try {
                                                            lastOpened = new RecyclerItem(e.getCountPlus(), e.getTime(), e.getAutor1Href(), e.getAutor2Href(), e.getDeklamator1Href(), e.getDeklamator2Href(), e.getId(), e.getCategoryBook(), e.getUrlCategoryBook(), e.getAutor1(), e.getAutor2(), e.getKratkoeOpisanie(), e.getDeklamator1(), e.getDeklamator2(), e.getUrlImage(), e.getUrlBook(), e.getTitleBook());
                                                        } catch (Exception e3) {
                                                        }
                                                        break;
                                                    }
                                                } catch (Exception e2) {
                                                    // Any error in the checks is logged and the book is
                                                    // skipped.
                                                    Crashlytics.logException(e2);
                                                    break;
                                                }

                                                try {
                                                    // Errors while building the row are dropped without
                                                    // logging, unlike the default branch.
                                                    listItems.add(new RecyclerItem(e.getCountPlus(), e.getTime(), e.getAutor1Href(), e.getAutor2Href(), e.getDeklamator1Href(), e.getDeklamator2Href(), e.getId(), e.getCategoryBook(), e.getUrlCategoryBook(), e.getAutor1(), e.getAutor2(), e.getKratkoeOpisanie(), e.getDeklamator1(), e.getDeklamator2(), e.getUrlImage(), e.getUrlBook(), e.getTitleBook()));
                                                } catch (Exception e1) {
                                                }
                                            }
                                            break;
                                        case "play_list":
                                            // Derives the identity exactly as the favourites
                                            // branch does.
                                            String playIdentity = "";

                                            if(e.getId() != null && !e.getId().isEmpty()){
                                                playIdentity = e.getId();
                                            } else {
                                                if(e.getUrlImage() != null && !e.getUrlImage().isEmpty() && e.getUrlImage().startsWith("http")){
                                                    playIdentity = e.getUrlImage().substring(e.getUrlImage().indexOf("/covers/") + 8, e.getUrlImage().lastIndexOf("/")).trim();
                                                    if(!playIdentity.isEmpty()){
                                                        playIdentity = "book" + playIdentity;
                                                    }
                                                } else if (e.getUrlBook() != null && !e.getUrlBook().isEmpty()) {
                                                    if(e.getUrlBook().startsWith("https://m.knigavuhe.ru/book/")){
                                                        playIdentity = e.getUrlBook().replace("https://m.knigavuhe.ru/book/", "");
                                                    } else {
                                                        playIdentity = e.getUrlBook();
                                                    }
                                                }
                                            }

                                            // Here a book counts as in the play list when identity
                                            // plus _songPosit exists in preferences, for example
                                            // book123_songPosit.
                                            if(!playIdentity.isEmpty() && pm != null && pm.contains(playIdentity + "_songPosit")){
                                                // Excluded books are skipped; the last opened book is kept aside to go first
                                                try {
                                                    if (e.getDeklamator1() == null || e.getDeklamator1().contains("Гринцевич") || e.getDeklamator1() == null || e.getDeklamator1().contains("Оргин") || e.getAutor1() == null || e.getAutor1().contains("Кароль")) {
                                                        break;
                                                    }
                                                    // As in the favourites branch, a book matching
                                                    // lastreadinghttp goes to lastOpened instead of
                                                    // listItems.
                                                    if (pm.contains("lastreadinghttp") && pm.getString("lastreadinghttp","").equals(e.getUrlBook())) {
                                                        try {
                                                            lastOpened = new RecyclerItem(e.getCountPlus(), e.getTime(), e.getAutor1Href(), e.getAutor2Href(), e.getDeklamator1Href(), e.getDeklamator2Href(), e.getId(), e.getCategoryBook(), e.getUrlCategoryBook(), e.getAutor1(), e.getAutor2(), e.getKratkoeOpisanie(), e.getDeklamator1(), e.getDeklamator2(), e.getUrlImage(), e.getUrlBook(), e.getTitleBook());
                                                        } catch (Exception e3) {
                                                        }
                                                        break;
                                                    }
                                                } catch (Exception e1) {
                                                    Crashlytics.logException(e1);
                                                    break;
                                                }

                                                try {
                                                    listItems.add(new RecyclerItem(e.getCountPlus(), e.getTime(), e.getAutor1Href(), e.getAutor2Href(), e.getDeklamator1Href(), e.getDeklamator2Href(), e.getId(), e.getCategoryBook(), e.getUrlCategoryBook(), e.getAutor1(), e.getAutor2(), e.getKratkoeOpisanie(), e.getDeklamator1(), e.getDeklamator2(), e.getUrlImage(), e.getUrlBook(), e.getTitleBook()));
                                                } catch (Exception e2) {
                                                }
                                            }
                                            break;
                                    }
                                }
                            }

                            // Inserting at index 0 puts the last opened book first. lastOpened is a
                            // field, so its value stays until it is overwritten.
                            if (lastOpened != null) {
                                try {
                                    listItems.add(0, lastOpened);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }, () -> {
                        // An empty result leaves the adapter's current contents as they are.
                        if (listItems.size() > 0) {
                            mAdapter2.setSample(listItems);
                        }

                        if(gifImageView != null && gifImageView.getVisibility() == View.VISIBLE){
                            gifImageView.setVisibility(View.GONE);
                        }
                        if(numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE){
                            numberProgressBar.setVisibility(View.GONE);
                        }
                        // Releases the instance opened before the transaction; the isClosed check
                        // prevents a second close.
                        if(!instance.isClosed()){
                            instance.close();
                        }
                    }, (error) -> {
                        // On failure no rows are passed to the adapter, but listItems may keep
                        // rows added before the error, and the next rebuilt view then shows them
                        // without reloading.
                        if(gifImageView != null && gifImageView.getVisibility() == View.VISIBLE){
                            gifImageView.setVisibility(View.GONE);
                        }
                        if(numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE){
                            numberProgressBar.setVisibility(View.GONE);
                        }
                        if(!instance.isClosed()){
                            instance.close();
                        }
                    });
                } catch (Exception e) {
                    // Reached when starting the transaction throws; no callback will run, so the
                    // instance is closed here.
                    if(gifImageView != null && gifImageView.getVisibility() == View.VISIBLE){
                        gifImageView.setVisibility(View.GONE);
                    }
                    if(numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE){
                        numberProgressBar.setVisibility(View.GONE);
                    }
                    Crashlytics.logException(e);
                    if(!instance.isClosed()){
                        instance.close();
                    }
                }
            } catch (Exception e) {
                // Reached when Realm.getInstance fails; there is no instance to close.
                if(gifImageView != null && gifImageView.getVisibility() == View.VISIBLE){
                    gifImageView.setVisibility(View.GONE);
                }
                if(numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE){
                    numberProgressBar.setVisibility(View.GONE);
                }
                Crashlytics.logException(e);
            }
        } else {
            // Reusing the kept rows needs no loading, so the indicator is hidden at once.
            if(gifImageView != null && gifImageView.getVisibility() == View.VISIBLE){
                gifImageView.setVisibility(View.GONE);
            }
            if(numberProgressBar != null && numberProgressBar.getVisibility() == View.VISIBLE){
                numberProgressBar.setVisibility(View.GONE);
            }
            mAdapter2.setSample(listItems);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the section title each time the fragment resumes; content is assigned in
        // onCreateView, which the lifecycle runs before onResume.
        content.setTitle(titleList);

        // The cast assumes the host is MainActivity, whose setColorToBars is then called.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setColorToBars();
        }

        // A dark_theme preference that differs from MainActivity.darkTheme restarts the whole app.
        if (pm != null && MainActivity.darkTheme != pm.getBoolean("dark_theme", false)) {
            Util.getInstance().restartApp(getContext());
        }
    }

}
