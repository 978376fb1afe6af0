/*
 * Shows a paged, searchable list of authors scraped from a mobile book site's HTML pages in a
 * RecyclerView. Each of the two AsyncTask subclasses fetches one page through Navigator and parses
 * it with Jsoup. On the main thread it then fills the fragment's shared listItems list, which the
 * adapter displays. The full listing pages with page, currentPage and onepage, and search pages
 * with pages, currentPages and onepages; whichever first page loads resets the other's counters,
 * so the load-more listener pages the list on screen. Both tasks share the error field:
 * doInBackground clears and sets it, and onPostExecute reads it to choose a toast.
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

/**
 * List and paging state live in fields, so a view recreated for the same fragment instance reuses
 * the items already loaded.
 */
public class spisok_autor extends Fragment {


    /**
     * Kept so onPostExecute can scroll back to the top after a first page replaces the list.
     */
    private   LinearLayoutManager mLayoutManager;

    /**
     * Page count of the current search, parsed from the last pagination button of its first page;
     * 1 until known.
     */
    private int pages=1;
    /**
     * Last search page requested; it goes up before a load and back down if that page brings no
     * authors.
     */
    private int currentPages=1;
    /**
     * Page count of the full author listing, found the same way from its first page.
     */
    private int page=1;
    /**
     * Last full-list page requested, with the same up-and-down rule as currentPages.
     */
    private int currentPage=1;

    /**
     * Host activity captured in onCreateView; both tasks read it for resources, toasts and
     * Navigator.
     */
    private FragmentActivity content;

    /**
     * A null entry in the list it shows is the loading placeholder the scroll listener adds before
     * fetching a next page.
     */
    private RecyclerAdapterAutors mAdapter2;


    private SearchView searchView;
    /**
     * Loading animation, hidden by onPostExecute of either task.
     */
    private RelativeLayout gifImageView;
    /**
     * Reloads page 1 of the full listing; it is hidden after full-list pages load and shown after
     * search results load.
     */
    private TextView listAll;

    /**
     * Default preferences, read in onResume to compare the dark_theme setting.
     */
    private  SharedPreferences pm;

    /**
     * Items on screen for both modes; it is changed in the scroll listener and in onPostExecute,
     * both on the main thread.
     */
    private   final List<RecyclerItem> listItems = new ArrayList<>();

    /**
     * Message left by the last doInBackground; empty means that load raised no error.
     */
    private  String error ="";

    /**
     * Base address of the full listing; a later page number is appended to it.
     */
    private String  http="https://m.knigavuhe.ru/authors/";
    /**
     * Built in onQueryTextSubmit; AsyncTaskSearch uses it as is for page 1 and adds a page
     * parameter for later pages.
     */
    private String searchUrl ="";

    /**
     * True when the full listing has a single page, so scrolling fetches no more; set by the first
     * full-list load or the full-list button.
     */
    private Boolean onepage;
    /**
     * Same flag for the current search.
     */
    private Boolean onepages;


    /**
     * Makes a scraped href absolute against the site root. A path like /author/x/ gets the https
     * base in front; one starting with // has every double slash collapsed, so //a/b becomes /a/b
     * before the base is added. Anything starting with http, and any other form, comes back only
     * trimmed.
     */
    private String changeUrl (String url){

        String rezultat = url.trim();

            if (!rezultat.startsWith("http")) {
                if (rezultat.startsWith("/") && !rezultat.startsWith("//")) {
                    rezultat = "https://m.knigavuhe.ru" + rezultat;
                } else if (rezultat.startsWith("//")) {
                    rezultat = "https://m.knigavuhe.ru" + rezultat.replace("//", "/");
                }
            }

        return  rezultat;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu( true );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null for an id absent from the menu, so the activity's menu must
        // contain both report and menu_search.
        menu.findItem(R.id.report).setVisible(true);
        menu.findItem(R.id.menu_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spisok_autor, container, false);


        content = getActivity();

        if (content!=null){
            pm =  PreferenceManager.getDefaultSharedPreferences(content);
            content.setTitle(content.getString(R.string.spisAutors));}


        listAll = view.findViewById(R.id.buttonAllList);
        searchView=  view.findViewById(R.id.search_list);
        searchView.setQueryHint("Имя автора");

        //разворачиваем строку поиска при нажатии
        searchView.setOnClickListener(v -> searchView.setIconified(false));

        gifImageView = view.findViewById(R.id.animeSpisok);


        mLayoutManager = new LinearLayoutManager(content);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView  recyclerView = view.findViewById(R.id.recyclerviewspisok);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        FragmentManager fragmentManager= content.getSupportFragmentManager();

        // The fragment manager is passed on so the adapter can open other screens from an item.
        mAdapter2= new RecyclerAdapterAutors(recyclerView, fragmentManager);

        //Выполняем слушателя прокрутки вниз для подгрузки данных
        mAdapter2.setOnLoadMoreListener(() -> {

            // Nothing is paged before a first page has filled the list.
            if (listItems.size()>0) {

                    // The full listing is checked first. Its counters are reset to 1 whenever a
                    // first search page loads, so this branch runs only while the full list is
                    // showing and has pages left; for example page 5 and currentPage 2 fetch page
                    // 3.
                    if ((currentPage<page)&&(page>1)&&(!onepage)){

                       // The counter rises before the task runs because doInBackground reads it to
                       // build the URL.
                       currentPage++;
                        // Placeholder that onPostExecute removes again before adding the new
                        // items.
                        listItems.add(null);
                        mAdapter2.setSample(listItems);

                        // задача поиска
                      new  AsyncTaskHelper().execute();

                       }
                     else if ((currentPages<pages)&&(pages>1)&&(!onepages)){

                        // Reached when the full-list counters sit at 1, which a first search page
                        // sets.
                        currentPages++;
                        listItems.add(null);
                        mAdapter2.setSample(listItems);

                        // задача поиска
                        new  AsyncTaskSearch().execute();

                    }




            }


        });


        recyclerView.setAdapter(mAdapter2);

        listAll.setOnClickListener(v -> {

            // Page 1 makes doInBackground read the page count again, and currentPage 1 makes
            // onPostExecute replace the list instead of appending.
            page=1;
            currentPage=1;
            onepage=false;
            new  AsyncTaskHelper().execute();

        });




        searchView.clearFocus();

        //обрабатываем поисковую строку
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Rejects queries shorter than two characters after trimming, such as a single
                // letter.
                if (query != null && !query.trim().isEmpty()&& query.trim().length()>1) {

                    // Spaces are left unencoded and then turned into plus signs, so "ab cd"
                    // becomes "ab+cd"; other reserved characters are percent-encoded.
                    String temp = Uri.encode(query.trim(), " ");
                    temp = temp.replaceAll(" ", "+");

                    searchUrl = "https://m.knigavuhe.ru/search/authors/?q=" + temp;

                    if (gifImageView.getVisibility() == View.GONE) {
                        gifImageView.setVisibility(View.VISIBLE);
                    }

                // With both counters at 1 the task reads the page count from the results and
                // replaces the list.
                currentPages=1;
                    pages=1;
                    onepages = false;

                    // задача поиска
                   new  AsyncTaskSearch().execute();

                    // Collapses and empties the search field so it is ready for a new query.
                    searchView.onActionViewCollapsed();
                    searchView.setQuery("", false);
                    searchView.clearFocus();

                }
                else { //отображаем пользователю сообщение
                    Toast toast = Toast.makeText(content, "Необходимо минимум две буквы для поиска.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    // If Toast.getView returns null or the message view is missing, the catch only
                    // loses the red text color.
                    try { TextView toastMsg = toast.getView().findViewById(android.R.id.message);
                        if (toastMsg != null) {
                            toastMsg.setTextColor(Color.RED);
                        }
                    }
                    catch (Exception ignored){}
                    toast.show();
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });




        // listItems outlives the view, so with items already loaded they are shown again instead
        // of refetching page 1.
        if (listItems.size()==0){

            // задача парсинга
            new  AsyncTaskHelper().execute();
        }
        else {
            content.setTitle(content.getString(R.string.spisAutors));


                //содрагиваем загрузочное gif изображение
                if ((gifImageView!=null)&&(gifImageView.getVisibility() == View.VISIBLE)) {
                    gifImageView.setVisibility(View.GONE);
                }

                if (mAdapter2!=null) mAdapter2.setSample(listItems); }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (content!=null){
            content.setTitle(content.getResources().getString(R.string.spisAutors));}

        // The cast requires the host activity to be MainActivity.
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
           activity.setColorToBars();
        }


        //Перезапускаем приложение, если тема в настройках изменилась
        if ((pm != null)&&(MainActivity.darkTheme != pm.getBoolean("dark_theme", false))){
            // When the stored dark_theme setting no longer matches the theme the activity started
            // with, the whole app is restarted.
            Util.getInstance().restartApp(getContext());


        }

    }




    /**
     * Loads one page of the full author listing; its paging state is page, currentPage and
     * onepage.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {


        /**
         * Filled in doInBackground and read in onPostExecute; an AsyncTask runs once, so each load
         * starts with empty lists.
         */
        private final ArrayList<String> arrayHref = new ArrayList<>();
        private final ArrayList<String> arrayTitle = new ArrayList<>();

        private final  Navigator nav;
        private AsyncTaskHelper(){

            nav = Navigator.getInstance(content);

        }

        private Element link =null;
        private String html=null;


        /**
         * Always returns null. The results reach onPostExecute through arrayTitle, arrayHref and
         * the shared error field.
         */
        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            // Each load reports only its own error.
            error = "";

            try {
                // Makes http absolute once; later runs see the https prefix and skip this.
                if (http.startsWith("/")) {
                    http = "https://m.knigavuhe.ru" + http;
                }
                String temp = http.trim();
                // Page 1 uses the base address; a later page appends its number, so currentPage 2
                // gives the base followed by 2/.
                if (currentPage>1&& page >1){
                    //если след станицы пагинации
                    if (currentPage<=page){
                        temp = temp+currentPage+"/";
                    }

                }

                // A null or empty body is reported as a connection error.
                html = nav.get(temp);

                if (html==null||html.isEmpty()){ error=content.getResources().getString(R.string.error_inte);  return null;}

                // Every later selector runs inside this block, so a page without it fails the
                // load.
                try {link = Jsoup.parse(html).select("div.page_content").first();}catch (Exception ignored){}
                if (link==null){ error=content.getResources().getString(R.string.error_inte);  return null;}


                //"*ЕСЛИ" число страниц равно 1 пытаемся
                //вытянуть число из блока кнопок пагинации
                //если удаётся, то это число страниц. если нет
                //то страничка одна.
                //Если у нас страница со второй +,то можно ничего не искать
                if (currentPage==1&& page ==1) {

                    try {
                       // Without a pagination block first() yields null, and the catch below turns
                       // that into a single page.
                       Element lastPageButton = link.select("div.pn_page_buttons").first().select("a").last();

                        if ((lastPageButton!=null)){
                        String lastPageText = lastPageButton.text();
                            if (lastPageText!=null&&!lastPageText.isEmpty()){
                                onepage=false;
                                lastPageText=lastPageText.trim();
                            // Button text that is not a number, such as an arrow, also ends in the
                            // catch and one page.
                            page=Integer.parseInt(lastPageText);}
                            else {page=1; onepage=true;}
                    } else {page=1; onepage=true;}

                    }catch (NumberFormatException | NullPointerException ignored){page=1; onepage=true;}


                }

                // If the author list block is missing, first() yields null and the general catch
                // reports the crash message.
                Elements authorLinks = link.select("div#authors_list").first().select("a.author_item");

                if ((authorLinks==null)||authorLinks.isEmpty()) { error=content.getResources().getString(R.string.error_inte);  return null;}

                for (Element d : authorLinks){
                    String href = "";
                    try { href = changeUrl(d.attr("href"));}catch (Exception ignored){}

                    String title = "";
                    // A missing name element makes first() null; the catch leaves title empty so
                    // the entry is dropped.
                    try { title = d.select("div.author_item_inner > span.author_item_name").first().text();}catch (Exception ignored){}

                    // Entries missing either a link or a name are skipped on both lists together,
                    // so arrayTitle and arrayHref stay aligned index for index.
                    if ((href!=null)&&(!href.isEmpty())&&(title!=null)&&(!title.isEmpty())){

                        arrayTitle.add(title);
                        arrayHref.add(href);}

                }



            }catch ( HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException  e){
                // Network and HTTP failures get the connection message; any other exception gets
                // the crash message.
                Crashlytics.logException(e);
                error=content.getResources().getString(R.string.error_inte);
                return null;

            }catch (Exception e){
                Crashlytics.logException(e);
                error=content.getResources().getString(R.string.error_crach);
                return null;
            }

            return null;
        }

    /**
     * Runs on the main thread and uses currentPage to choose between appending a later page,
     * replacing the list with page 1, or warning.
     */
    @Override
    protected void onPostExecute(ArrayList<String> result) {


        //содрагиваем загрузочное gif изображение
        if ((gifImageView!=null)&&(gifImageView.getVisibility() == View.VISIBLE)) {
            gifImageView.setVisibility(View.GONE);
        }

        //если список пока пуст и ошибка
        if (!error.isEmpty()&&(listItems.size()==0)){

            // An error toast appears here only while the list is empty; with items on screen, the
            // error falls through to the last branch.
            Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
            try {
                TextView toastMsg = toast.getView().findViewById(android.R.id.message);
                if (toastMsg != null) {
                    toastMsg.setTextColor(Color.RED);
                }
            }
            catch (Exception ignored){}
                toast.show();}


        // A later page is appended after dropping the placeholder. Resetting the search state
        // keeps the scroll listener on the full-list branch. A later page with no authors is
        // asked for again on the next scroll.
        if (currentPage>1){
            // Example: page 3 brings nothing, so currentPage drops back to 2 and the next scroll
            // asks for page 3 again.
            if (arrayTitle.size()==0) currentPage--;

            pages=1;
            currentPages=1;
            onepages = false;

            // Drops the null placeholder the scroll listener added before this task started.
            if (listItems.size() > 0) listItems.remove(listItems.size() - 1);
            mAdapter2.notifyItemRemoved(listItems.size());

                        for (int i = 0; i < arrayTitle.size(); i++) {
                            try {
                                // Titles containing any of three fixed substrings are left out,
                                // here and in every other branch that adds items.
                                if ((arrayTitle.get(i).contains("Гринцевич"))||(arrayTitle.get(i).contains("Оргин"))||(arrayTitle.get(i).contains("Кароль"))) continue;
                                listItems.add(new RecyclerItem(arrayTitle.get(i), arrayHref.get(i)));}
                            catch (Exception e){
                                Crashlytics.logException(e);
                                continue;}
                            try {
                            mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
                        }

            //скрываем кнопку полного списка
            listAll.setVisibility(View.GONE);

                        mAdapter2.setLoaded();





        }else if (arrayTitle.size()>0) {

            // A first full-list page stops any earlier search paging.
            currentPages=1;
            pages=1;
            onepages = false;

            if (listItems.size() > 0) {
               // Earlier items, such as search results, are cleared and the adapter is told before
               // page 1 is added.
               try {listItems.clear();}catch (Exception ignored){}
                try { mAdapter2.setSample(listItems);}catch (Exception ignored){}
            }

            for (int i = 0; i < arrayTitle.size(); i++) {

                try {
                    if ((arrayTitle.get(i).contains("Гринцевич"))||(arrayTitle.get(i).contains("Оргин"))||(arrayTitle.get(i).contains("Кароль"))) continue;
                    listItems.add(new RecyclerItem(arrayTitle.get(i), arrayHref.get(i)));}
                catch (Exception e){
                    Crashlytics.logException(e);
                    continue;}
        try {
        mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
            }


            mAdapter2.setLoaded();


         // Hands the finished list to the adapter again after the per-item inserts.
         try {  mAdapter2.setSample(listItems); }catch (Exception ignored){}

           // A new first page is shown from the top.
           try { mLayoutManager.scrollToPositionWithOffset(0,0); } catch (Exception ignored){}

            //скрываем кнопку полного списка
            listAll.setVisibility(View.GONE);

        }else if (error.isEmpty()||listItems.size()>0) {
            // Shown only when the error toast above was not.
            error=content.getResources().getString(R.string.error_inte);

            Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
           try { TextView toastMsg = toast.getView().findViewById(android.R.id.message);
                if (toastMsg != null) {
                    toastMsg.setTextColor(Color.RED);
                }
            }
            catch (Exception ignored){}
            toast.show();

        }

    }




    }


    /**
     * Loads one page of search results. Its paging state is pages, currentPages and onepages, and
     * the URL comes from searchUrl, which is set when a query is submitted.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyncTaskSearch extends AsyncTask<String, Void, ArrayList<String>> {


        private final ArrayList<String> arrayHref = new ArrayList<>();
        private final ArrayList<String> arrayTitle = new ArrayList<>();

        private final  Navigator nav;
        private AsyncTaskSearch(){

            nav = Navigator.getInstance(content);

        }

        private Element link =null;
        private String html=null;



        /**
         * Follows the same steps as the full-list loader, but every failure, including no results,
         * gets the no_new_book message.
         */
        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            // Each load reports only its own error.
            error = "";

            try {
                String temp = searchUrl.trim();

                // Example: with pages 4 and currentPages 2 the request is searchUrl plus &page=2.
                if (currentPages>1&& pages >1){
                    //если след станицы пагинации
                    if (currentPages<=pages) temp = temp+"&page="+currentPages;}

                html = nav.get(temp);

                // An empty body counts as no results.
                if (html==null||html.isEmpty()){ error=content.getResources().getString(R.string.no_new_book);  return null;}

                try {link = Jsoup.parse(html).select("div.page_content").first();}catch (Exception ignored){}
                if (link==null){ error=content.getResources().getString(R.string.no_new_book);  return null;}


                //"*ЕСЛИ" число страниц равно 1 пытаемся
                //вытянуть число из блока кнопок пагинации
                //если удаётся, то это число страниц. если нет
                //то страничка одна.
                //Если у нас страница со второй +,то можно ничего не искать
                if (currentPages==1&& pages ==1) {

                    // Same page-count rule as the full listing, written to pages and onepages.
                    try {
                        Element lastPageButton = link.select("div.pn_page_buttons").first().select("a").last();

                        if ((lastPageButton!=null)){
                            String lastPageText = lastPageButton.text();
                            if (lastPageText!=null&&!lastPageText.isEmpty()){
                                onepages=false;
                                lastPageText=lastPageText.trim();
                                pages=Integer.parseInt(lastPageText);}
                            else {pages=1; onepages=true;}
                        } else {pages=1; onepages=true;}

                    }catch (NumberFormatException | NullPointerException ignored){pages=1; onepages=true;}


                }

                // A missing author list block makes first() null, and the general catch below
                // reports it.
                Elements authorLinks = link.select("div#authors_list").first().select("a.author_item");

                if ((authorLinks==null)||authorLinks.isEmpty()) { error=content.getResources().getString(R.string.no_new_book);  return null;}

                for (Element d : authorLinks){
                    String href = "";
                    try { href = changeUrl(d.attr("href"));}catch (Exception ignored){}

                    String title = "";
                    try { title = d.select("div.author_item_inner > span.author_item_name").first().text();}catch (Exception ignored){}

                    if ((href!=null)&&(!href.isEmpty())&&(title!=null)&&(!title.isEmpty())){

                        arrayTitle.add(title);
                        arrayHref.add(href);}

                }



            }catch ( HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException  e){
                // Both catch clauses give the same message; the split only separates network
                // failures from other exceptions.
                Crashlytics.logException(e);
                error=content.getResources().getString(R.string.no_new_book);
                return null;

            }catch (Exception e){
                Crashlytics.logException(e);
                error=content.getResources().getString(R.string.no_new_book);
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {


            //содрагиваем загрузочное gif изображение
            if ((gifImageView!=null)&&(gifImageView.getVisibility() == View.VISIBLE)) {
                gifImageView.setVisibility(View.GONE);
            }

            //если список пока пуст и ошибка
            if (!error.isEmpty()&&(listItems.size()==0)){

                // Shown only while nothing is on screen, as in the full-list task.
                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try {
                    TextView toastMsg = toast.getView().findViewById(android.R.id.message);
                    if (toastMsg != null) {
                        toastMsg.setTextColor(Color.RED);
                    }
                }
                catch (Exception ignored){}
                toast.show();}




            // A later search page is appended after dropping the placeholder. The full-list button
            // stays visible so the user can go back. A later page with no authors is asked for
            // again on the next scroll.
            if (currentPages>1){
                // Example: search page 2 brings nothing, so currentPages drops back to 1 and the
                // next scroll asks for page 2 again.
                if (arrayTitle.size()==0) currentPages--;


                // Removes the placeholder before the new results are appended.
                if (listItems.size() > 0) listItems.remove(listItems.size() - 1);
                mAdapter2.notifyItemRemoved(listItems.size());

                for (int i = 0; i < arrayTitle.size(); i++) {
                    try {
                        if ((arrayTitle.get(i).contains("Гринцевич"))||(arrayTitle.get(i).contains("Оргин"))||(arrayTitle.get(i).contains("Кароль"))) continue;
                        listItems.add(new RecyclerItem(arrayTitle.get(i), arrayHref.get(i)));}
                    catch (Exception e){
                        Crashlytics.logException(e);
                        continue;}
                    try {
                        mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
                }

                //показываем кнопку полного списка
                listAll.setVisibility(View.VISIBLE);

                mAdapter2.setLoaded();




            }else if (arrayTitle.size()>0) {

               // A first page of search results resets the full-list counters so the scroll
               // listener pages the search.
               currentPage=1;
               page=1;
                onepage = false;

                if (listItems.size() > 0) {
                    // The previous list, full or search, is cleared before the new results are
                    // added.
                    try {listItems.clear();}catch (Exception ignored){}
                    try { mAdapter2.setSample(listItems);}catch (Exception ignored){}
                }

                for (int i = 0; i < arrayTitle.size(); i++) {

                    try {
                        if ((arrayTitle.get(i).contains("Гринцевич"))||(arrayTitle.get(i).contains("Оргин"))||(arrayTitle.get(i).contains("Кароль"))) continue;
                        listItems.add(new RecyclerItem(arrayTitle.get(i), arrayHref.get(i)));}
                    catch (Exception e){
                        Crashlytics.logException(e);
                        continue;}
                    try {
                        mAdapter2.notifyItemInserted(listItems.size() - 1);}catch (Exception ignored){}
                }


                //показываем кнопку полного списка
                listAll.setVisibility(View.VISIBLE);
                mAdapter2.setLoaded();


                // Hands the finished list to the adapter again after the per-item inserts.
                mAdapter2.setSample(listItems);

                // New search results are shown from the top.
                try { mLayoutManager.scrollToPositionWithOffset(0,0); } catch (Exception ignored){}

            }else if (error.isEmpty()||listItems.size()>0) {
                // Shown only when the error toast above was not.
                error=content.getResources().getString(R.string.no_new_book);

                Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                try { TextView toastMsg = toast.getView().findViewById(android.R.id.message);
                    if (toastMsg != null) {
                        toastMsg.setTextColor(Color.RED);
                    }
                }
                catch (Exception ignored){}
                toast.show();

            }



        }




    }


}
