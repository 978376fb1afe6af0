/*
 * Serves a media browser tree and drives playback of scraped audiobooks through the application's
 * shared PlaylistManager. onLoadChildren builds the tree in three levels: the fixed genre list at
 * the root, a paged list of books scraped from a genre page, and the tracks of one book. Scraping
 * runs in AsyncTasks whose onPostExecute fills listItems or the playlist and then calls a Callback
 * that sends the detached browser Result. mCurrentState gates both fetchers, so every caller
 * resets it to NON_INITIALIZED first; page, currentPage, onepage and listUrl carry paging between
 * calls, and onBack chooses between the loaded playlist and the genre root. Playback callbacks
 * broadcast "PlayOrPause" status intents and save each book's track index, position and duration
 * in default SharedPreferences, and retrieveMediaAsyncBook reads these back to resume.
 */
package com.calvinix.app.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.MainApp;
import com.calvinix.app.adapter.RecyclerItem;
import com.calvinix.app.data.MediaItem;
import com.calvinix.app.data.Samples;
import com.calvinix.app.helper.AudioApi;
import com.calvinix.app.helper.Navigator;
import com.calvinix.app.manager.PlaylistManager;
import com.calvinix.app.model.Song;
import com.calvinix.app.playlistcore.api.MediaPlayerApi;
import com.calvinix.app.playlistcore.components.playlisthandler.PlaylistHandler;
import com.calvinix.app.playlistcore.data.PlaybackState;
import com.calvinix.app.playlistcore.listener.PlaylistListener;
import com.calvinix.app.playlistcore.service.BasePlaylistService;
import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class MediaService extends BasePlaylistService<MediaItem, PlaylistManager> implements PlaylistListener<MediaItem>{

    /**
     * Passed to setId each time a book's queue is loaded into the PlaylistManager.
     */
    private static final int PLAYLIST_ID = 4;
    /**
     * Root id handed to every client by onGetRoot; loading its children returns the genre list.
     */
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    /**
     * Ids of the synthetic next-page and back items; onLoadChildren compares parentId against them
     * before any other branch runs.
     */
    public static final String MEDIA_ID_MUSICS_NEXT_PAGE = "__NEXT_PAGE__";
    public static final String MEDIA_ID_MUSICS_PREV_PAGE = "__PREW_PAGE__";

    /**
     * The fetchers call this once from onPostExecute, passing true when they loaded something; the
     * lambdas in onLoadChildren send the detached Result from it.
     */
    interface Callback {
        void onMusicCatalogReady(boolean success);
    }
    /**
     * Set in onCreate; the null checks before each read or write cover calls that come before it.
     */
    private SharedPreferences mSettings;
    /**
     * currentItemIndex, bookfolder and mediaItem are working copies that the playback callbacks
     * refresh from the PlaylistManager just before saving progress.
     */
    private int currentItemIndex = 0;
    private String bookfolder;
    private MediaItem mediaItem;
    /**
     * Genre entries built lazily by getGenre and kept for the life of the service.
     */
    private List<RecyclerItem> listItemsGenree=new ArrayList<>();
    /**
     * Books of the genre page listed last. Their positions are encoded in the "book"+index media
     * ids, so the list must stay unchanged between listing a page and choosing a book from it.
     */
    private List<RecyclerItem> listItems=new ArrayList<>();
    enum State {
        NON_INITIALIZED,
        INITIALIZING,
        INITIALIZED
    }
    /**
     * Written by doInBackground on a worker thread and read on the main thread, hence volatile;
     * INITIALIZED makes the next fetch return at once without loading.
     */
    private volatile State mCurrentState = State.NON_INITIALIZED;
    /**
     * True when the opened genre has a single page; it suppresses the next-page item and the
     * NEXT_PAGE branch.
     */
    private Boolean onepage;
    /**
     * page is the total page count parsed from the first page of a genre; currentPage is the page
     * whose number the next-page item will open.
     */
    private int page=1,currentPage=1;
    /**
     * Set when the back item is chosen and cleared once a book's tracks load; while false and a
     * playlist is loaded, onLoadChildren answers most ids with the current tracks.
     */
    private Boolean onBack=false;
    /**
     * URL of the genre opened last; next-page URLs are built by appending the page number to it.
     */
    private String listUrl;

    /**
     * Turns a site-relative link into an absolute one. A link starting with one "/" gets the site
     * origin prepended. A protocol-relative link such as "//host/a.jpg" has every "//" replaced by
     * "/" and then gets the origin prepended. Links already starting with "http", and any other
     * form, come back only trimmed.
     */
    private String changeUrl(String url){
        String urlim=url.trim();
        if(!urlim.startsWith("http")){
            if(urlim.startsWith("/") && !urlim.startsWith("//")){
                urlim="https://m.knigavuhe.ru"+urlim;
            } else if(urlim.startsWith("//")){
                urlim="https://m.knigavuhe.ru"+urlim.replace("//","/");
            }
        }
        return urlim;
    }

    /**
     * Create a browsable media item for a book of the current genre list
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForGenre(RecyclerItem book, int indexPos) {
        // The media id "book"+indexPos is the position in listItems; the "book" branch of
        // onLoadChildren parses the number back to find this RecyclerItem.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("book"+indexPos)
                .setTitle(book.getTitle())
                .setSubtitle(book.getAutor1())
                .setIconUri(Uri.parse("android.resource://com.calvinix.app/drawable/book"))
                .build();
        return new MediaBrowserCompat.MediaItem(description,MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForRoot(RecyclerItem book) {

        // The genre page URL doubles as the media id, so the genre-URL branch of onLoadChildren
        // recognises it by prefix and fetches that page directly.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(book.getUrl())
                .setTitle(book.getTitle())
                .setSubtitle("Аудиокниги из " + book.getTitle())
                .setIconUri(Uri.parse("android.resource://com.calvinix.app/drawable/books"))
                .build();
        return new MediaBrowserCompat.MediaItem(description,MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createBrowsableMediaItemNextPage() {
        // Building this item advances currentPage, so its title names the page it will open, and
        // the NEXT_PAGE branch of onLoadChildren uses the advanced value to build the page URL.
        // For example, after page 1 is listed currentPage becomes 2, the title reads "Следующая 2"
        // and choosing it loads listUrl + "/2/".
        currentPage++;
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_MUSICS_NEXT_PAGE)
                .setTitle("Следующая " + currentPage)
                .setSubtitle("Всего страниц: "+page)
                .setIconUri(Uri.parse("android.resource://com.calvinix.app/drawable/ic_action_next"))
                .build();
        return new MediaBrowserCompat.MediaItem(description,MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Selecting this item makes onLoadChildren set onBack and return the genre root instead of the
     * loaded playlist.
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemPrewPage() {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_MUSICS_PREV_PAGE)
                .setTitle("Назад")
                .setSubtitle("к категориям")
                .setIconUri(Uri.parse("android.resource://com.calvinix.app/drawable/ic_action_prev"))
                .build();
        return new MediaBrowserCompat.MediaItem(description,MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }


    /**
     * Create a playable MediaItem for a given track.
     */
    private MediaBrowserCompat.MediaItem createMediaItem(MediaItem mediaItem) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        // The track id becomes the media id, and the album goes into the title line while the
        // track title goes into the subtitle.
        builder.setMediaId(String.valueOf(mediaItem.getId()));

        builder.setTitle(mediaItem.getAlbum());

        // The subtitle will be used on Android Auto and some other specific devices to display
        // the secondary line of a media item.
        builder.setSubtitle(mediaItem.getTitle());
        // This Uri will be used to provide artwork to Android Auto and some other specific devices.
        builder.setIconUri(Uri.parse("android.resource://com.calvinix.app/drawable/play_button_new"));

        // The track's stream URL is set as the media URI so that clients can address the track
        // itself.
        Uri personUri = Uri.parse(mediaItem.getMediaUrl());
        builder.setMediaUri(personUri);

        MediaDescriptionCompat description = builder.build();
        return new MediaBrowserCompat.MediaItem(description,MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

    }

    /**
     * Pairs each genre name with the URL at the same index in two parallel lists of equal length,
     * and appends the pairs to listItemsGenree. Because it appends to the field rather than to a
     * fresh list, getMediaItemsGenre calls it only while that list is empty; otherwise every genre
     * would appear twice.
     */
    private List<RecyclerItem> getGenre(){
        List<String> liststring=new ArrayList<>();
        List<String> list=new ArrayList<>();
        list.add("Фантастика, фэнтези");
        liststring.add("https://m.knigavuhe.ru/genre/fantastika/");
        list.add("Детективы, триллеры");
        liststring.add("https://m.knigavuhe.ru/genre/detektivy-trillery/");
        list.add("Аудиоспектакли");
        liststring.add("https://m.knigavuhe.ru/genre/audiospektakli/");
        list.add("Бизнес");
        liststring.add("https://m.knigavuhe.ru/genre/biznes/");
        list.add("Биографии, мемуары");
        liststring.add("https://m.knigavuhe.ru/genre/biografii-memuary/");
        list.add("Для детей");
        liststring.add("https://m.knigavuhe.ru/genre/dlja-detejj/");
        list.add("История");
        liststring.add("https://m.knigavuhe.ru/genre/istorija/");
        list.add("Классика");
        liststring.add("https://m.knigavuhe.ru/genre/klassika/");
        list.add("Медицина, здоровье");
        liststring.add("https://m.knigavuhe.ru/genre/medicina-zdorove/");
        list.add("На иностранных языках");
        liststring.add("https://m.knigavuhe.ru/genre/na-inostrannykh-jazykakh/");
        list.add("Научно-популярное");
        liststring.add("https://m.knigavuhe.ru/genre/nauchno-populjarnoe/");
        list.add("Обучение");
        liststring.add("https://m.knigavuhe.ru/genre/obuchenie/");
        list.add("Поэзия");
        liststring.add("https://m.knigavuhe.ru/genre/poehzija/");
        list.add("Приключения");
        liststring.add("https://m.knigavuhe.ru/genre/prikljuchenija/");
        list.add("Психология, философия");
        liststring.add("https://m.knigavuhe.ru/genre/psikhologija-filosofija/");
        list.add("Разное");
        liststring.add("https://m.knigavuhe.ru/genre/raznoe/");
        list.add("Ранобэ");
        liststring.add("https://m.knigavuhe.ru/genre/ranobeh/");
        list.add("Религия");
        liststring.add("https://m.knigavuhe.ru/genre/religija/");
        list.add("Роман, проза");
        liststring.add("https://m.knigavuhe.ru/genre/roman-proza/");
        list.add("Ужасы, мистика");
        liststring.add("https://m.knigavuhe.ru/genre/uzhasy-mistika/");
        list.add("Эзотерика");
        liststring.add("https://m.knigavuhe.ru/genre/ehzoterika/");
        list.add("Юмор, сатира");
        liststring.add("https://m.knigavuhe.ru/genre/jumor-satira/");

        if(list.size()>0 && liststring.size()>0){
            for(int i=0; i<list.size(); i++){
                try {
                    listItemsGenree.add(new RecyclerItem(list.get(i), liststring.get(i)));
                } catch (Exception e) {
                    listItemsGenree.add(new RecyclerItem(list.get(++i), liststring.get(i)));
                }
            }
        }

        return listItemsGenree;
    }

    /**
     * Lists the tracks currently loaded in the PlaylistManager, with the back item first, so a
     * client can leave the book. If the manager has no tracks or throws, the result is empty and
     * carries no back item either.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsBook(){
        List<MediaItem> musicss=new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> result=new ArrayList();
        try {
            musicss = getPlaylistManager().getMediaItems();
        } catch (Exception ignored){}
        if(musicss!=null && musicss.size()>0){
            result.add(createBrowsableMediaItemPrewPage());
            for (MediaItem musics : musicss) {
                result.add(createMediaItem(musics));
            }
        }

        return result;
    }

    /**
     * Makes one browsable item per book, each identified by its listItems index. A next-page item
     * is appended only while pages remain. For example, with page 5 and currentPage 1 the item is
     * added and currentPage becomes 2; once currentPage equals page, no item is added. Every call
     * that appends the item advances currentPage again.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsBooks(){
        List<MediaBrowserCompat.MediaItem> result=new ArrayList();
        if(listItems!=null && listItems.size()>0){
            int i=0;
            for (RecyclerItem musics : listItems) {
                result.add(createBrowsableMediaItemForGenre(musics,i));
                i++;
            }
            if(currentPage<page && page>1 && !onepage) result.add(createBrowsableMediaItemNextPage());
        }
        return result;
    }

    /**
     * Builds the root level on demand and resets mCurrentState, so the next book or page fetch is
     * not skipped.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsGenre(){
        List<MediaBrowserCompat.MediaItem> result = new ArrayList();
        if (listItemsGenree.size()==0) {mCurrentState = State.NON_INITIALIZED; listItemsGenree = getGenre();}

        for (RecyclerItem per : listItemsGenree) {
            result.add(createBrowsableMediaItemForRoot(per));
        }
        return result;
    }

    /**
     * Loads one book page and turns its embedded track list into the playback queue. If
     * mCurrentState is already INITIALIZED it only reports success, so callers reset the state
     * first. The background part scrapes the author, title and cover and parses the tracks.
     * onPostExecute builds the queue, finds the saved resume point, saves the progress of a
     * different book that is playing, then loads the queue and starts playback.
     */
    @SuppressLint("StaticFieldLeak") @SuppressWarnings("unchecked") private void retrieveMediaAsyncBook(final Callback callback, String urlbook, String bookid) {
        if (mCurrentState == State.INITIALIZED) {
            if (callback != null) {
                callback.onMusicCatalogReady(true);
            }
            return;
        }

        new AsyncTask<Void, Void, State>() {
            private Element link=null;
            // These defaults survive whenever the page lacks the matching element: a placeholder
            // author, an empty title and an empty cover URL.
            private String html=null, urlImage="",autor="Автор",title="";
            private ArrayList<Song> mMusicList=new ArrayList<>();
            private final Navigator nav=Navigator.getInstance(getApplicationContext());
            private String id;
            @Override protected State doInBackground(Void... voids) {
                try {
                    id=bookid;
                    // Fetches the book page HTML through the shared Navigator; a null or empty
                    // reply skips all parsing and leaves the track list empty.
                    html = nav.get(urlbook.trim());
                    if (html != null && !html.isEmpty()) {
                        try {
                            link = Jsoup.parse(html).body();
                        } catch (Exception ignored){}
                        if(link!=null) {
                            try {
                                // first() yields null when the element is missing, and the
                                // resulting NullPointerException is caught, so the default author
                                // stays.
                                Element div= link.select("div.book_authors").first().select("a").first();
                                if(div!=null && div.hasText()) autor=div.text();
                            } catch (Exception e) { autor="Автор"; }
                            try {
                                Element div= link.select("div.book_title").first();
                                if(div!=null && div.hasText()) title=div.text();
                            } catch (Exception e) { title=""; }
                            try {
                                urlImage = link.select("div.book_about_cover > img").first().attr("src");
                                urlImage=changeUrl(urlImage);
                            } catch (Exception e) { urlImage = ""; }

                            // Without a given id, one is derived from the cover URL segment
                            // between "/covers/" and the last "/", where 8 is the length of
                            // "/covers/". For example, ".../covers/123/c.jpg" gives "book123".
                            if((id==null || id.isEmpty()) && urlImage!=null && urlImage.startsWith("http")){
                                id="book"+urlImage.substring(urlImage.indexOf("/covers/")+8, urlImage.lastIndexOf("/")).trim();
                            }

                            // The element right after the footer holds the track data. If there is
                            // no footer, the NullPointerException jumps to the outer catch and the
                            // book yields no tracks.
                            Element bookItems = link.select("div.footer").first().nextElementSibling();
                            if(bookItems!=null) {
                                try {
                                    String itemsHtml = bookItems.html();
                                    String jsonString = "";
                                    try {
                                        // Cuts from the first "[{\"id\"" through the first "}]",
                                        // with +2 keeping those two closing characters. If either
                                        // marker is missing, substring throws, the exception is
                                        // caught and jsonString stays empty.
                                        jsonString = itemsHtml.substring(itemsHtml.indexOf("[{\"id\""), itemsHtml.indexOf("}]") + 2).trim();
                                    } catch (Exception ignored) {}

                                    if (!jsonString.isEmpty()) {
                                        JSONArray trackArray = new JSONArray(jsonString);
                                        for (int i = 0; i < trackArray.length(); i++) {
                                            // A track without a readable duration gets duration 0
                                            // instead of being dropped.
                                            int trackDuration = 0;
                                            try {
                                                trackDuration = trackArray.getJSONObject(i).getInt("duration");
                                            } catch (Exception ignored) {}
                                            try {
                                                // Song gets the duration, the zero-based index, a
                                                // one-based number, the stream URL, the title, the
                                                // author and the cover. A track missing its url or
                                                // title is logged and skipped.
                                                mMusicList.add(new Song(trackDuration, i, i + 1, trackArray.getJSONObject(i).getString("url"), trackArray.getJSONObject(i).getString("title"), autor, urlImage));
                                            } catch (Exception e) {
                                                Crashlytics.logException(e);
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // The state becomes INITIALIZED only when at least one track was parsed; otherwise
                // it keeps the value the caller set, so a later request fetches again.
                if(mMusicList!=null && mMusicList.size()>0){
                    mCurrentState=State.INITIALIZED;
                }
                return mCurrentState;
            }

            @Override protected void onPostExecute(State current) {
                if(mMusicList.size()>0) {
                    List<MediaItem> queue = new LinkedList<>();
                    Samples.Sample sample;
                    for (Song metadata : mMusicList) {
                        try {
                            // Each Sample carries the book page URL, the book title, track data
                            // and the total track count, so every queue item knows which book it
                            // belongs to.
                            sample = new Samples.Sample(urlbook,title, metadata.getTitle(),metadata.getUrlBook(), metadata.getArtist(), metadata.getNumberBook(), metadata.getUrlImage(),mMusicList.size());
                            queue.add(new MediaItem(sample));
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                    // The resume key is chosen in this order: the given or derived id, then "book"
                    // plus the cover segment, then the book URL with the site's book prefix
                    // stripped. The key then reads the saved track index (song1) and position
                    // (song2), both 0 when absent.
                    String book="";
                    int song1=0, song2=0;
                    if(mSettings!=null){
                        if(id!=null && !id.isEmpty()){
                            book=id;
                        }  else if(urlImage!=null && !urlImage.isEmpty() && urlImage.startsWith("http")) {
                            id = urlImage.substring(urlImage.indexOf("/covers/") + 8, urlImage.lastIndexOf("/")).trim();
                            if (!id.isEmpty()) book = "book" + id;
                        } else if(urlbook!=null && !urlbook.isEmpty()){
                            if(urlbook.startsWith("https://m.knigavuhe.ru/book/")){
                                book=urlbook.replace("https://m.knigavuhe.ru/book/","");
                            } else book=urlbook;
                        }
                        if(mSettings.contains(book + "_songList")) song1 = mSettings.getInt(book + "_songList", 0);
                        if(mSettings.contains(book + "_songPosit")) song2 = mSettings.getInt(book + "_songPosit", 0);
                    }
                    // A different book is playing when the book title differs from the current
                    // item's title. Its playback is paused, its progress is stored under its own
                    // folder key, and the audio is stopped before the queue is replaced.
                    if(getPlaylistManager().getCurrentItem()!=null && !TextUtils.equals(title,getPlaylistManager().getCurrentItem().getTitle())) {
                        try {
                            getPlaylistHandler().pause(true);
                        } catch (Exception ignored) {}
                        if(mSettings!=null) {
                            String bookfolder = getPlaylistManager().getCurrentItem().getBookFolder();
                            if (bookfolder != null && !bookfolder.isEmpty()) {
                                try { mSettings.edit().putInt(bookfolder + "_songPosit", (int)getPlaylistManager().getCurrentProgress().getPosition()).apply(); } catch (Exception ignored) { }
                                try { mSettings.edit().putInt(bookfolder + "_songList", getPlaylistManager().getCurrentPosition()).apply(); } catch (Exception ignored) { }
                                try { mSettings.edit().putInt(bookfolder + "_songDur", (int) getPlaylistManager().getCurrentProgress().getDuration()).apply(); } catch (Exception ignored) { }
                            }
                        }
                        try {
                            getPlaylistManager().getAudioApi().stop();
                        } catch (Exception ignored) {}
                    }
                    // The queue is loaded and positioned at the saved track before play starts.
                    // The saved position is applied only after play and only when it is positive,
                    // so song2 of 0 starts the track from the beginning.
                    getPlaylistManager().setParameters(queue,song1);
                    getPlaylistManager().setMediaItems(queue);
                    getPlaylistManager().setId(PLAYLIST_ID);
                    getPlaylistManager().setCurrentPosition(song1);
                    getPlaylistManager().play(0,false);
                    if(song2>0) {
                        getPlaylistManager().invokeSeekEnded(song2);
                    }
                }

                // Success is reported whenever tracks were parsed, even if some queue items failed
                // to build.
                if (callback != null) {
                    if(mMusicList.size()>0) {
                        callback.onMusicCatalogReady(true);
                    } else {
                        callback.onMusicCatalogReady(false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Loads one genre listing page into listItems. The page count is read only on the first page
     * of a freshly opened genre. Each book's id, title, link, cover and author are collected into
     * index-aligned arrays, and onPostExecute rebuilds listItems from them. Like
     * retrieveMediaAsyncBook, it reports success at once when the state is already INITIALIZED.
     */
    @SuppressLint("StaticFieldLeak") @SuppressWarnings("unchecked") private void retrieveMediaAsyncBooks(final Callback callback, String urlbooks) {
        if (mCurrentState == State.INITIALIZED) {
            if (callback != null) {
                callback.onMusicCatalogReady(true);
            }
            return;
        }

        new AsyncTask<Void, Void, State>() {
            private final ArrayList<String> arrayHref=new ArrayList<>(), arrayTitle=new ArrayList<>(),
                    arrayHrefImage=new ArrayList<>(),arrayAutor=new ArrayList<>(), arrayId=new ArrayList<>();
            private Element link=null;
            private String html=null;
            private final Navigator nav=Navigator.getInstance(getApplicationContext());
            @Override protected State doInBackground(Void... voids) {
                try {
                    html = nav.get(urlbooks);
                    if(html!=null && !html.isEmpty()) {
                        try {
                            link = Jsoup.parse(html).select("div.page_content").first();
                        } catch (Exception ignored) {}
                        if(link!=null) {
                            // Both counters equal 1 only right after the genre branch resets them.
                            // The text of the last pager link is the page count, so "12" gives
                            // page 12; a missing link or non-numeric text means a single page.
                            if(page==1 && currentPage==1){
                                try {
                                    String lastPageText = link.select("div.pn_page_buttons > a").last().text();
                                    if (lastPageText != null && !lastPageText.isEmpty()) {
                                        onepage = false;
                                        page = Integer.parseInt(lastPageText.trim());
                                    } else { page=1; onepage = true;}
                                } catch (NumberFormatException | NullPointerException e) { onepage = true; page=1;}
                            }
                            // If the book list container is missing, the NullPointerException
                            // reaches the outer catch and no books are collected.
                            for (Element div : link.select("div#books_list").first().select("div.bookitem")) {
                                try {
                                    arrayId.add(div.attr("id").trim());
                                } catch (Exception ignored) {}
                                // The title, link, cover and author each append "" when their
                                // element is missing, so every array gets one entry per book and
                                // indices stay aligned.
                                try {
                                    arrayTitle.add(div.select("a.bookitem_name").first().text());
                                } catch (Exception e){arrayTitle.add("");}
                                try {
                                    // An empty href is recorded as "", and a non-empty one is made
                                    // absolute through changeUrl.
                                    String href = "";
                                    try {
                                        href = div.select("a.bookitem_name").first().attr("href");
                                        if (href.isEmpty()) arrayHref.add("");
                                    } catch (Exception e) {arrayHref.add("");}
                                    if (href != null && !href.isEmpty())
                                        arrayHref.add(changeUrl(href));
                                } catch (Exception e){arrayHref.add("");}
                                try {
                                    arrayHrefImage.add(div.select("img.bookitem_cover_img").first().attr("src"));
                                } catch (Exception e){arrayHrefImage.add("");}
                                String details="";
                                try {
                                    details = div.select("div.bookitem_meta_block > a").first().text();
                                } catch (Exception ignored) {}
                                try {
                                    if(!details.isEmpty()) {
                                        arrayAutor.add(details);
                                    } else arrayAutor.add("");
                                } catch (Exception e){arrayAutor.add("");}
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                // The state becomes INITIALIZED only when the id, title, link and author arrays
                // are all non-empty.
                if(arrayAutor!=null && arrayAutor.size()>0 && arrayHref!=null && arrayHref.size()>0 && arrayTitle!=null && arrayTitle.size()>0 && arrayId.size()>0){
                    mCurrentState=State.INITIALIZED;
                }
                return mCurrentState;
            }

            @Override protected void onPostExecute(State current) {
                // listItems is cleared and refilled only when titles were found; otherwise the
                // previous listing stays in place. Books with an empty author, or an author
                // containing a fixed excluded substring, are skipped. The "book"+index ids use the
                // position in listItems, not in the arrays, so skipping keeps them consistent.
                if(arrayTitle.size()>0) {
                    if(listItems!=null && listItems.size()>0)
                    try {listItems.clear();} catch (Exception ignored){}
                    if(listItems==null) listItems=new ArrayList<>();
                    String book="";
                    for(int i=0; i<arrayTitle.size(); i++) {
                        try {
                            book=arrayAutor.get(i);
                            if(book==null || book.isEmpty() || book.contains("Кароль")) continue;
                        } catch (Exception e) { Crashlytics.logException(e); continue; }
                        try {
                            // The RecyclerItem arguments are positional: id, an empty field,
                            // author, cover, absolute link, title.
                            listItems.add(new RecyclerItem(arrayId.get(i), "", arrayAutor.get(i), arrayHrefImage.get(i), arrayHref.get(i), arrayTitle.get(i)));
                        } catch (Exception ignored) {}
                    }
                }
                if(listItems==null) listItems=new ArrayList<>();
                if (callback != null) {
                    if(listItems.size()>0){
                        callback.onMusicCatalogReady(true);
                    } else {
                        callback.onMusicCatalogReady(false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns the {@code PlaylistManager} held by the application.
     *
     * @return a reference to the {@code PlaylistManager} backing this service
     */
    @Override @NonNull protected PlaylistManager getPlaylistManager() {
        // The PlaylistManager lives in the application object rather than in the service, so it is
        // shared with the rest of the app.
        MainApp app = (MainApp)getApplication();
        return app.getPlaylistManager();
    }

    /**
     * Returns a fresh {@code PlaylistHandler} instance with an image provider that
     * refreshes the media controls when an image is loaded.
     *
     * @return a fresh {@code PlaylistHandler} instance
     */
    @Override @NonNull public PlaylistHandler<MediaItem> newPlaylistHandler() {
        // The image provider's callback refreshes the media controls once artwork has loaded.
        final MediaImageProvider imageProvider = new MediaImageProvider(getApplicationContext(),
                () -> getPlaylistHandler().updateMediaControls());
        return new NewPlaylistHandler.Builder<>(getApplicationContext(),
                getClass(), getPlaylistManager(), imageProvider).build();
    }

    /**
     * Loads the settings, attaches the audio player and listener to the playlist manager
     * and registers the receiver that pauses playback when the audio becomes noisy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The settings must be loaded before any listener callback can save progress, so they are
        // read before the audio player and this listener are attached.
        mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        getPlaylistManager().addAudioApi(new AudioApi(getApplicationContext(),getApplication()));
        getPlaylistManager().registerPlaylistListener(this);
        try {
            // The noisy-audio broadcast fires when the audio output is about to be disconnected;
            // the receiver then pauses playback.
            registerReceiver(becomingNoisyReceiver,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) { }
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onDestroy() {
        // Saves the current book's progress the same way the PAUSED callback does. It then
        // unregisters the receiver, stops the handler, releases and clears the media players and
        // detaches this listener, all before super.onDestroy.
        try { mediaItem = getPlaylistManager().getCurrentItem(); } catch (Exception ex) { mediaItem=null; }
        if(mediaItem!=null) {
            try { currentItemIndex = getPlaylistManager().getCurrentPosition();  } catch (Exception ignored) { }
            try {
                bookfolder = mediaItem.getBookFolder();
            } catch (Exception ignored) { }
            if(mSettings!=null && bookfolder!=null && !bookfolder.isEmpty()){
                try { mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply(); } catch (Exception ignored) { }
                long position;
                try {  position = getPlaylistManager().getCurrentProgress().getPosition(); } catch (Exception e) {position=0;}
                // Position and duration are stored only when positive, so an unknown 0 never
                // overwrites saved progress; the int cast truncates millisecond values above the
                // int range.
                if(position > 0) {
                    try { mSettings.edit().putInt(bookfolder + "_songPosit", (int)position).apply(); } catch (Exception ignored) { }
                }
                long duration;
                try {  duration = getPlaylistManager().getCurrentProgress().getDuration(); } catch (Exception e) { duration=0; }
                if(duration > 0) {
                    try { mSettings.edit().putInt(bookfolder + "_songDur", (int)duration).apply(); } catch (Exception ignored) { }
                }
                try { mSettings.edit().putInt(bookfolder + "_songList", currentItemIndex).apply(); } catch (Exception ignored) { }
            }
        }
        if (becomingNoisyReceiver != null) {
            try {
                unregisterReceiver(becomingNoisyReceiver);
            } catch (Exception ignored) { }
        }
        try {
            getPlaylistManager().getPlaylistHandler().stop();
        } catch (Exception e) { Crashlytics.logException(e);}
        try {
            for (MediaPlayerApi<MediaItem> mediaPlayer : getPlaylistManager().getMediaPlayers()) {
                mediaPlayer.release();
            }} catch (Exception e) { }
        try {
            getPlaylistManager().getMediaPlayers().clear();
        } catch (Exception ignored) { }
        try {
            getPlaylistManager().unRegisterPlaylistListener(this);
        } catch (Exception ignored) { }
        super.onDestroy();
    }

    /**
     * Every client gets the same root id and no extras, whatever its package or hints.
     */
    @Nullable @Override public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
    }

    /**
     * The order of the branches matters. PREV_PAGE is checked first. Next, a loaded playlist is
     * returned for any other id while onBack is false. After that come NEXT_PAGE, genre URLs, the
     * root, and "book"+index; anything else gets an empty list. The async branches detach the
     * Result so that the Callback can send it later.
     */
    @Override public void onLoadChildren(@NonNull String parentId, @NonNull final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        if(TextUtils.equals(parentId, MEDIA_ID_MUSICS_PREV_PAGE)){
            onBack=true;
            try {   result.detach(); } catch (Exception ignored) { }
            result.sendResult(getMediaItemsGenre());
        }  else if (!onBack && getPlaylistManager().getMediaItems()!=null && getPlaylistManager().getMediaItems().size()>0) {
            try {   result.detach(); } catch (Exception ignored) { }
            result.sendResult(getMediaItemsBook());
        }  else if (TextUtils.equals(MEDIA_ID_MUSICS_NEXT_PAGE, parentId) && currentPage<=page && page>1 && !onepage) {
            String url=listUrl;
            try {   result.detach(); } catch (Exception ignored) { }
            if(currentPage>1 && page>1 && currentPage<=page){
                // For example, with currentPage 3 the request goes to listUrl + "/3/".
                url=url+"/"+currentPage+"/";
                // The state is reset so that the fetcher runs instead of reporting the previous
                // page as ready.
                mCurrentState=State.NON_INITIALIZED;
                try {
                    retrieveMediaAsyncBooks(ready -> {
                        if(ready){
                            List<MediaBrowserCompat.MediaItem> books = getMediaItemsBooks();
                            result.sendResult(books);
                        } else {
                            result.sendResult(new ArrayList<>());
                        }
                    },url);
                } catch (Exception ignored) { }
            }
        } else if(parentId.startsWith("https://m.knigavuhe.ru/genre/")){
            // Opening a genre resets the paging counters, so the fetcher reads the page count from
            // this first page.
            page=1;onepage=false;currentPage=1;
            try{ result.detach(); } catch (Exception ignored) {}
            listUrl=parentId;
            mCurrentState=State.NON_INITIALIZED;
            try{ retrieveMediaAsyncBooks(ready -> {
                if(ready){
                    List<MediaBrowserCompat.MediaItem> books = getMediaItemsBooks();
                    result.sendResult(books);
                } else {
                    result.sendResult(new ArrayList<>());
                }
            },parentId); } catch (Exception ignored) {}
        } else if(TextUtils.equals(parentId, MEDIA_ID_EMPTY_ROOT)) {
            try { result.detach(); } catch (Exception ignored) { }
            try {
                result.sendResult(getMediaItemsGenre());
            } catch (Exception ignored) { }
        } else if(parentId.startsWith("book")){
            // Only works after a genre page has filled listItems; otherwise the result is empty.
            if (listItems!=null && listItems.size()>0) {
                int index=-1;
                try {
                    // The list index is recovered from the media id; "book7" gives 7, and a
                    // non-numeric suffix leaves -1, which sends an empty list.
                    index=  Integer.parseInt(parentId.replace("book", ""));
                } catch (Exception ignored) {}
                RecyclerItem recycl=null;
                if(index>-1){
                    try {
                        recycl=listItems.get(index);
                    } catch (Exception ignored) {}
                }
                if (recycl!=null) {
                    try {
                        result.detach();
                    } catch (Exception ignored) {
                    }
                    mCurrentState = State.NON_INITIALIZED;
                    try {
                        retrieveMediaAsyncBook(ready -> {
                            if (ready) {
                                List<MediaBrowserCompat.MediaItem> songs = getMediaItemsBook();
                                result.sendResult(songs);
                                // Clearing onBack after a successful load makes later requests
                                // return this book's tracks through the playlist branch.
                                onBack=false;
                            } else {
                                result.sendResult(new ArrayList<>());
                            }
                        },recycl.getUrl(),recycl.getId());
                    } catch (Exception ignored) { }
                } else{
                    try { result.detach(); } catch (Exception ignored) { }
                    result.sendResult(new ArrayList<>());
                }
            } else {
                result.sendResult(new ArrayList<>());
            }
        } else {
            result.sendResult(new ArrayList<>());
        }
    }

    /**
     * Every state change is broadcast as a "PlayOrPause" intent with a status extra. ERROR, PAUSED
     * and STOPPED also store the current title under "saved_text" and save the book's track index,
     * position and duration under keys built from its folder. The method always returns true.
     */
    @Override public boolean onPlaybackStateChanged(@NonNull PlaybackState state) {
        switch (state) {
            case ERROR://Произошла ошибка
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "error"));
                try {
                    // The toast is posted to the main looper, so it is shown on the UI thread
                    // whatever thread reports the error.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast toast = Toast.makeText(getApplicationContext(), "Проверьте настройки интернета для плеера!", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        try {
                            // If the message view cannot be found, the exception is caught and the
                            // toast is shown uncoloured.
                            TextView v = toast.getView().findViewById(android.R.id.message);
                            if (v != null) v.setTextColor(Color.RED);//Окрашиваем ошибку в красный цвет
                        } catch (Exception ignored) {}
                        toast.show();
                    });
                    try {mediaItem = getPlaylistManager().getCurrentItem();} catch (Exception ex) {mediaItem=null;}
                    if(mediaItem!=null) {
                        try {currentItemIndex = getPlaylistManager().getCurrentPosition();} catch (Exception ignored) {}
                        try {bookfolder = mediaItem.getBookFolder();} catch (Exception ignored) {}
                        if(mSettings!=null && bookfolder!=null && !bookfolder.isEmpty()){
                            try { mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply(); } catch (Exception ignored) { }
                            long position;
                            try {  position = getPlaylistManager().getCurrentProgress().getPosition(); } catch (Exception e) {position=0;}
                            if(position > 0) {
                                try { mSettings.edit().putInt(bookfolder + "_songPosit", (int)position).apply(); } catch (Exception ignored) { }
                            }
                            long duration;
                            try {  duration = getPlaylistManager().getCurrentProgress().getDuration(); } catch (Exception e) { duration=0; }
                            if(duration > 0) {
                                try { mSettings.edit().putInt(bookfolder + "_songDur", (int)duration).apply(); } catch (Exception ignored) { }
                            }
                            // In this branch the track index is written outside its own try; a
                            // failure here is caught by the surrounding catch.
                            mSettings.edit().putInt(bookfolder + "_songList", currentItemIndex).apply();
                        }
                    }
                } catch (Exception ignored) {}
                break;
            case PAUSED://Пауза
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "pause"));
                try {mediaItem = getPlaylistManager().getCurrentItem();} catch (Exception ex) {mediaItem=null;}
                if(mediaItem!=null) {
                    try {currentItemIndex = getPlaylistManager().getCurrentPosition();} catch (Exception ignored) {}
                    try {
                        bookfolder = mediaItem.getBookFolder();
                    } catch (Exception ignored) {}
                    if(mSettings!=null && bookfolder!=null && !bookfolder.isEmpty()){
                        try { mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply(); } catch (Exception ignored) { }
                        long position;
                        try {  position = getPlaylistManager().getCurrentProgress().getPosition(); } catch (Exception e) {position=0;}
                        if(position > 0) {
                            try { mSettings.edit().putInt(bookfolder + "_songPosit", (int)position).apply(); } catch (Exception ignored) { }
                        }
                        long duration;
                        try {  duration = getPlaylistManager().getCurrentProgress().getDuration(); } catch (Exception e) { duration=0; }
                        if(duration > 0) {
                            try { mSettings.edit().putInt(bookfolder + "_songDur", (int)duration).apply(); } catch (Exception ignored) { }
                        }
                        try { mSettings.edit().putInt(bookfolder + "_songList", currentItemIndex).apply(); } catch (Exception ignored) { }
                    }
                }
                break;
            case PLAYING://Воспроизведение
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "play"));
                break;
            case PREPARING://Подготовка
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "preparing"));
                break;
            case RETRIEVING://Проверка списка
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "retrieving"));
                break;
            case SEEKING:
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "seeking"));
                break;
            case STOPPED://Остановка
                sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "stop"));
                try { mediaItem = getPlaylistManager().getCurrentItem(); } catch (Exception ex) { mediaItem=null; }
                if(mediaItem!=null) {
                    try { currentItemIndex = getPlaylistManager().getCurrentPosition();  } catch (Exception ignored) { }
                    try {
                        bookfolder = mediaItem.getBookFolder();
                    } catch (Exception ignored) { }
                    if(mSettings!=null && bookfolder!=null && !bookfolder.isEmpty()){
                        try { mSettings.edit().putString("saved_text", mediaItem.getTitle()).apply(); } catch (Exception ignored) { }
                        long position;
                        try {  position = getPlaylistManager().getCurrentProgress().getPosition(); } catch (Exception e) {position=0;}
                        if(position > 0) {
                            try { mSettings.edit().putInt(bookfolder + "_songPosit", (int)position).apply(); } catch (Exception ignored) { }
                        }
                        long duration;
                        try {  duration = getPlaylistManager().getCurrentProgress().getDuration(); } catch (Exception e) { duration=0; }
                        if(duration > 0) {
                            try { mSettings.edit().putInt(bookfolder + "_songDur", (int)duration).apply(); } catch (Exception ignored) { }
                        }
                        try { mSettings.edit().putInt(bookfolder + "_songList", currentItemIndex).apply(); } catch (Exception ignored) { }
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Refreshes the cached item, index and folder and broadcasts "itemchange"; a null item is
     * ignored and nothing is broadcast.
     */
    @Override public boolean onPlaylistItemChanged(MediaItem currentItem, boolean hasnext, boolean hasprevious) {
        if(currentItem!=null) {
            mediaItem=currentItem;
            try { currentItemIndex = getPlaylistManager().getCurrentPosition(); } catch (Exception ignored) { }
            try {
                bookfolder = mediaItem.getBookFolder();
            } catch (Exception ignored) { }
            sendBroadcast(new Intent().setAction("PlayOrPause").putExtra("status", "itemchange"));
        }
        return true;
    }

    /**
     * Finds the first track whose title contains s, ignoring case, and falls back to the first
     * track. The track id is turned into a zero-based position by subtracting 1 when it is at
     * least 1, so id 3 plays position 2 while id 0 stays 0. Playback then starts from that track's
     * beginning.
     */
    @Override public void search(@NotNull  String s) {
        if(!TextUtils.isEmpty(s) && getPlaylistManager().getMediaItems()!=null && getPlaylistManager().getMediaItems().size()>0){
            List<MediaItem> list=getPlaylistManager().getMediaItems();
            MediaItem tracks=null;
            try {
                tracks = Iterables.tryFind(list, t -> t!=null && t.getTitle() != null && t.getTitle().toUpperCase().contains(s.toUpperCase())).or(list.get(0));
            } catch (Exception ignored){ }
            if(tracks!=null){
                int index=(int) tracks.getId();
                if(index>=1) index=index-1;
                getPlaylistManager().setCurrentPosition(index);
                getPlaylistManager().play(0,false);
            }
        }
    }

    /**
     * When the audio output becomes noisy, playback is paused only if an item is loaded and audio
     * is actually playing; any exception is ignored.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                try {
                    if (getPlaylistManager().getCurrentItem()!=null && getPlaylistManager().getAudioApi().isPlaying()) {
                        getPlaylistManager().invokePausePlay();
                    }
                } catch (Exception ignored){}
            }
        }
    };
}
