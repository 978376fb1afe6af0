/*
 * Plain, non-Realm twin of Playsong with the same fields and full constructor, plus a two-value
 * constructor for entries known only by title and URL.
 */
package com.calvinix.app.model;

public class Song{
    private long id; //id позиция книги
    private String title; //название свое
    private String artist; // Имя писателя(autor)
    private String urlBook;// урл книги для чтения
    private String urlImage;//Ссылка цен от книги
    private int NumberBook; //порядок символа
    private int duration;

    /**
     * Leaves id, NumberBook and duration at 0 and artist and urlImage null, so callers must not
     * rely on those getters for entries built this way.
     */
    public Song(String title, String urlBook) {
        this.title = title;
        this.urlBook = urlBook;
    }

    /**
     * Same argument order as Playsong: duration first, then id and numberBook, then the strings.
     */
    public Song(int duration, long id, int numberBook, String urlBook, String title, String artist, String urlImage) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.urlBook = urlBook;
        this.urlImage = urlImage;
        this.NumberBook = numberBook;
        this.duration = duration;
    }

    public String getArtist() {
        return artist;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public int getNumberBook() {
        return NumberBook;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlBook() {
        return urlBook;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
