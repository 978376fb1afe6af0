/*
 * Hosts the app's single fragment container, with a navigation drawer, toolbar search, settings,
 * optional sign-in and download-service startup. onCreate applies the saved theme before inflating
 * the layout, adds the root fragment and may push a follow-up screen from stored preferences. Each
 * screen change is a fragment transaction on R.id.fragment_first, and back stack changes call
 * syncActionBarArrowState to switch the toolbar between the drawer icon and a back arrow. The
 * search counter, the static theme flag and the static color array are state shared by the search
 * listener, back handling and onResume.
 */
package com.calvinix.app;

import android.app.SearchManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.calvinix.app.fragment.ListNewBooks;
import com.calvinix.app.fragment.ListTopBooks;
import com.calvinix.app.fragment.PreferencesFragment;
import com.calvinix.app.fragment.listBook;
import com.calvinix.app.fragment.listdownload;
import com.calvinix.app.fragment.mainFragment;
import com.calvinix.app.fragment.searchFragment;
import com.calvinix.app.fragment.spisok_autor;
import com.calvinix.app.fragment.spisok_declam;
import com.calvinix.app.helper.ThemeColors;
import com.calvinix.app.helper.Util;
import com.calvinix.app.service.BookDownloadService;
import com.calvinix.app.viewmodel.MainActivityViewModel;
import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.reflect.Field;
import java.util.Collections;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener {
    private MainActivityViewModel mViewModel;
    /**
     * Static, so other classes can read the current bar colors; onResume and setColorToBars
     * refresh it from preferences.
     */
    public static int[] colors;
    /**
     * Request code that links startSignIn to the result handled in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private FragmentManager fragmentManager;
    /**
     * Theme read in onCreate; onResume compares it with the stored preference to detect a change
     * made while the activity ran.
     */
    public static boolean darkTheme;
    private SharedPreferences pm;
    private SearchView searchView;
    /**
     * 0 until a search adds its back stack entry, then nonzero until a pop resets it.
     */
    private int search = 0;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    public ActionBar mActBar;

    //Авторизация пользователя
    private boolean shouldStartSignIn() {
        // FirebaseAuth.getInstance throws IllegalStateException when the default Firebase app is
        // not yet initialized, so that case initializes it and retries once. Any other failure
        // leaves auth null, and the method then returns false. The result is true only when the
        // view model exists, no sign-in is already running and there is no current user.
        FirebaseAuth auth = null;
        try {
            auth = FirebaseAuth.getInstance();

        } catch (IllegalStateException e) {
            try {
                FirebaseApp.initializeApp(this);
            } catch (Exception ignored) {

            }
            try {
                auth = FirebaseAuth.getInstance();
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        } catch (Exception ignored) {

        }
        return (mViewModel != null && !mViewModel.getIsSigningIn() && auth != null
                && auth.getCurrentUser() == null);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose retry, which relaunches the sign-in
     * flow, or exit, which only dismisses the dialog.
     */
    private void showSignInErrorDialog(@StringRes int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_sign_in_error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.option_retry, (dialog, which) -> {
                    try {
                        startSignIn();
                    } catch (Exception e) {

                    }
                }).setNegativeButton(R.string.option_exit, (dialog, which) -> dialog.dismiss()
        ).create().show();
    }

    private void startSignIn() {
        // Offers only the email provider, with Smart Lock disabled.
        Intent intent = AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(Collections.singletonList(
                new AuthUI.IdpConfig.EmailBuilder().build()
        ))
                .setIsSmartLockEnabled(false)
                .build();
        startActivityForResult(intent, MainActivity.RC_SIGN_IN);
        // Setting the flag makes shouldStartSignIn return false until onActivityResult clears it,
        // so a second call cannot launch a second sign-in screen.
        if (mViewModel != null)
            mViewModel.setIsSigningIn(true);
    }

    /**
     * <p>
     * Если мы находимся в корневом фрагменте и не показываем назад,
     * то выводим иконку открытия и закрытия drawerLayout,
     * иначе иконку назад
     * </p>
     */
    private void syncActionBarArrowState() {
        // The count is captured when the listener is set, so this method must run again after
        // every stack change; onBackStackChanged and onDrawerClosed both call it.
        int backStackEntryCount = getSupportFragmentManager()
                .getBackStackEntryCount();
        // With the drawer indicator disabled, the toggle shows the toggle_back icon set in
        // onCreate.
        toggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
        toolbar.setNavigationOnClickListener(view -> {
            if (backStackEntryCount > 0) {
                try {
                    fragmentManager.popBackStack();
                    // Reset so the next search again adds its own back stack entry.
                    search = 0;
                } catch (IllegalStateException ignored) {

                }
            } else if (drawer != null && !drawer.isDrawerOpen(Gravity.START))
                drawer.openDrawer(Gravity.START);
            else if (drawer != null)
                drawer.closeDrawer(Gravity.START);
        });

    }

    /**
     * Returns true when no sign-in is needed and false when the sign-in screen was launched or the
     * check threw. Example: with no signed-in user and no sign-in running, startSignIn runs and
     * the result is false. If FirebaseAuth could not be obtained, shouldStartSignIn returns false,
     * so this method returns true.
     */
    public boolean SignIn() {
        Boolean signIn;
        try {
            signIn = shouldStartSignIn();

        } catch (Exception e) {
            return false;
        }
        if (signIn) {
            try {
                startSignIn();
            } catch (Exception ignored) {


            }
        }
        return !signIn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // FirebaseUI returns a null response when the user leaves the flow without finishing
            // it, which maps to the no_register message.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            // Если вход не удался, то отображаем, почему
            if (mViewModel != null)
                mViewModel.setIsSigningIn(false);
            if (resultCode != RESULT_OK) {
                if (response == null)
                    showSignInErrorDialog(R.string.no_register);
                else if (response.getError() != null
                        && response.getError().getErrorCode() == ErrorCodes.NO_NETWORK)
                    showSignInErrorDialog(R.string.error_inte);
                else
                    showSignInErrorDialog(R.string.message_unknown);
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Priority order: an open drawer closes first; at the root screen the user chooses to
        // close or hide the app; otherwise the top back stack entry is popped.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.titleCloseapp))
                    .setMessage(getResources().getString(R.string.closeapp))
                    .setPositiveButton(getResources().getString(R.string.close), (dialog, which) ->
                            finish()).setNegativeButton(getResources().getString(R.string.hide), (dialog, which) -> {
                try {
                    // Hide sends the user to the home screen and leaves this activity alive, while
                    // Close calls finish.
                    Intent startMain = new Intent(Intent.ACTION_MAIN, null);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(startMain);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }).show();
        } else {
            super.onBackPressed();
            // As with the toolbar arrow, the next search gets its own back stack entry.
            search = 0;
        }

    }

    @Override
    public void onBackStackChanged() {
        syncActionBarArrowState();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Setting sHasPermanentMenuKey to false makes the toolbar show its overflow button
            // even on devices with a hardware menu key. Any reflection failure is only logged.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField;
            menuKeyField = ViewConfiguration.class.
                    getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        pm = PreferenceManager.getDefaultSharedPreferences(this);

        darkTheme = pm.getBoolean("dark_theme", false);//Выбираем, какую тему мы используем: темную или светлую
        // The theme must be set before super.onCreate and setContentView, because the views are
        // inflated with the theme active at that point.
        setTheme(darkTheme ? R.style.AppTheme_Dark_NoActionbar : R.style.AppTheme_Light_NoActionbar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setTitle(getResources().getString(R.string.app_name));

        // The keep-screen-on flag is added only when the preference exists and is true.
        if (pm != null && pm.contains("disable_sleep")) {
            if (pm.getBoolean("disable_sleep", false))
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception ignored) {

                }
        }

        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        toolbar = findViewById(R.id.toolbar);

        drawer = findViewById(R.id.drawer_layout);
        //настраиваем ActionBar
        setSupportActionBar(toolbar);
        fragmentManager = getSupportFragmentManager();
        // Registered here and removed in onDestroy.
        fragmentManager.addOnBackStackChangedListener(this);

        //задаём иконку и кнопку "домой" в ActionBar
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setIcon(R.drawable.books);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        } catch (Exception ignored) {

        }


        // Opening the drawer always shows the drawer icon; closing it restores the icon that
        // matches the current back stack.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                syncActionBarArrowState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                toggle.setDrawerIndicatorEnabled(true);
            }
        };
        toggle.setHomeAsUpIndicator(R.drawable.toggle_back);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        try {
            // May stay null on failure; every use of mViewModel checks for null.
            mViewModel = ViewModelProviders.of(this).get(MainActivityViewModel.class);
        } catch (Exception ignored) {

        }
        // The container is empty only on first creation; after recreation the fragment manager
        // restores the old fragments, so the start screens are not added again.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_first);

        Bundle args = new Bundle();
        if (fragment == null) {
            Fragment rootFragment = new mainFragment();
            // The root fragment is added without a back stack entry, so popping every later screen
            // returns here and the Back key then shows the close dialog.
            fragmentManager.beginTransaction().add(R.id.fragment_first,rootFragment).commitAllowingStateLoss();

            // A new-books count above zero opens that list. In every other case the list of books
            // being listened to opens when both last-reading keys are stored. Example: Book_count
            // = 3 opens ListNewBooks; Book_count = 0 falls through to the last-reading check.
            if (pm.contains("Book_count") && pm.contains("NewBooks")) {
                if (pm.getInt("Book_count", 0) > 0) {
                    Fragment newBooks = new ListNewBooks();
                    // commitAllowingStateLoss does not throw when the activity state was already
                    // saved, but such a transaction can be lost on restore.
                    fragmentManager.beginTransaction().replace(R.id.fragment_first,newBooks).addToBackStack("list_new_books").commitAllowingStateLoss();
                } else if (pm.contains("lastreadingtitle") && pm.contains("lastreadinghttp")) {
                    String http = pm.getString("lastreadinghttp", null);
                    String title = pm.getString("lastreadingtitle", null);
                    if (http != null && title != null) {
                        fragment = new listBook();
                        args.putString("razdel", "play_list");
                        fragment.setArguments(args);
                        fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("list_play").commitAllowingStateLoss();
                    }
                }
            } else if (pm.contains("lastreadingtitle") && pm.contains("lastreadinghttp")) {
                String http = pm.getString("lastreadinghttp", null);
                String title = pm.getString("lastreadingtitle", null);
                if (http != null && title != null) {
                    fragment = new listBook();
                    args.putString("razdel", "play_list");
                    fragment.setArguments(args);
                    fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("list_play").commitAllowingStateLoss();
                }
            }
        }




        try {
            // On newer Android versions, starting a background service while the app is not in the
            // foreground throws IllegalStateException, so the service is then started as a
            // foreground service instead.
            DownloadService.start(this, BookDownloadService.class);
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            try {
                DownloadService.startForeground(this, BookDownloadService.class);
            } catch (Exception e1) {
                Crashlytics.logException(e1);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }


    }


    //добавляем меню поиска
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        //задаём searchView
        if (searchManager != null && searchView != null) {
            // Ties the search view to this activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Fragment searchFragment = new searchFragment();
                    Bundle bundle = new Bundle();
                    if (query != null && !query.isEmpty()) {
                        // Example: "  war and peace " becomes "?q=war+and+peace". Only single
                        // spaces are replaced, so two spaces in a row give "++". Other reserved
                        // characters are percent-encoded.
                        String searchUrl = "?q=" + Uri.encode(query.trim(), " ").replaceAll(" ", "+");
                        bundle.putString("href", "https://m.knigavuhe.ru/search/");
                        bundle.putString("cleanurl", searchUrl);
                        bundle.putString("title", query);
                        searchFragment.setArguments(bundle);
                        // Only the first search after leaving the list adds a back stack entry.
                        // Later searches replace it in place, so one Back leaves all of them.
                        // commitNow cannot be combined with addToBackStack. The counter is reset
                        // when the toolbar arrow or the Back key pops the stack.
                        if (search == 0) {
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, searchFragment).addToBackStack("search").commitAllowingStateLoss();
                            ++search;
                        } else
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, searchFragment).commitNow();
                        // Collapses and clears the search view so the next submission starts
                        // empty; an empty or null query skips all of this.
                        searchView.onActionViewCollapsed();
                        searchView.setQuery("", false);
                        searchView.clearFocus();
                    }
                    // Returning false leaves the SearchView to run its default submit action as
                    // well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registration from onCreate so the fragment manager no longer calls back into
        // this finished activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer, and the key is then still passed to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null && !drawer.isDrawerOpen(Gravity.START)) {
                drawer.openDrawer(Gravity.START);
            } else if (drawer != null)
                drawer.closeDrawer(Gravity.START);
        }
        return super.onKeyDown(keyCode, event);
    }

    //Обработчик меню
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        Bundle args = new Bundle();
        // Each list item replaces the container and adds a named back stack entry. The main item
        // replaces it without an entry, and the privacy item opens a browser. An unknown id
        // changes nothing but the drawer, which is always closed before returning true.
        switch (item.getItemId()) {
            case R.id.nav_gallery:
                fragment = new listBook();
                args.putString("razdel", "favorit_list");
                fragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("list_favorite").commitAllowingStateLoss();
                break;
            case R.id.play_book:
                args = new Bundle();
                fragment = new listBook();
                args.putString("razdel", "play_list");
                fragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("list_play").commitAllowingStateLoss();

                break;
            case R.id.read_book:
                args = new Bundle();
                fragment = new listBook();
                args.putString("razdel", "read_list");
                fragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("list_read").commitAllowingStateLoss();

                break;
            case R.id.all_autor:
                fragment = new spisok_autor();
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("spisok_autor").commitAllowingStateLoss();

                break;
            case R.id.all_declam:
                fragment = new spisok_declam();
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("spisok_declamator").commitAllowingStateLoss();

                break;
            case R.id.new_book:
                fragment = new ListNewBooks();
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("list_new_books").commitAllowingStateLoss();

                break;
            case R.id.all_top:
                // Sort mode 2 is passed to ListTopBooks as its "sort" argument.
                args.putInt("sort", 2);
                fragment = new ListTopBooks();
                fragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("spisok_top").commitAllowingStateLoss();
                break;
            case R.id.all_download:
                fragment = new listdownload();
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("spisok_download").commitAllowingStateLoss();
                break;
            case R.id.main_anime:
                fragment = new mainFragment();
                // No back stack entry, so Back from this screen goes to the previous entry, or to
                // the close dialog when the stack is empty.
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).commitAllowingStateLoss();
                break;
            case R.id.confid:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://app-policy.example/privacy_policy_2/"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    //метод для вызова настроек
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId()) {
            case R.id.action_settings:

                // Settings open inside the same container as a back stack entry, so Back returns
                // to the previous screen.
                Fragment fragment = new PreferencesFragment();
                fragmentManager.beginTransaction().replace(R.id.fragment_first,fragment).addToBackStack("setting").commitAllowingStateLoss();
                break;
            case R.id.report:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.google_play_title));
                builder.setMessage(getString(R.string.google_play_message));
                builder.setPositiveButton(getResources().getText(R.string.ok), (dialog, which) -> {
                    // Opens the store app through the market: scheme and falls back to the web
                    // store page when no app handles that scheme.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);

                    gotoMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(gotoMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + getPackageName())));

                    }
                    dialog.dismiss();

                });
                builder.setNegativeButton(getResources().getText(R.string.no), (dialog, which) -> dialog.dismiss());
                builder.show();
                break;
        }
        // The super result is returned even for the items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pm != null) {
            // A theme change made in settings only takes effect through a restart, because the
            // theme is applied before the layout is inflated in onCreate.
            if (darkTheme != pm.getBoolean("dark_theme", false))
                Util.getInstance().restartApp(getApplicationContext());
            colors = ThemeColors.getColors(pm);
            setColorToBars();
        }
        setTitle(getResources().getString(R.string.app_name));
    }

    //задаем цвета полос в зависимости от выбранной темы
    public void setColorToBars() {
        // Re-reads the colors on every call. colors[0] colors the action bar and, from Lollipop
        // on, the navigation bar; colors[4] colors the status bar. Older versions change only the
        // action bar.
        if (pm != null) {
            colors = ThemeColors.getColors(pm);
            mActBar = getSupportActionBar();
            if (mActBar != null)
                mActBar.setBackgroundDrawable(new ColorDrawable(colors[0]));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setNavigationBarColor(colors[0]);
                window.setStatusBarColor(colors[4]);
            }
        }
    }
}
