/*
 * Realm-persisted track record with an id, title, artist, two URLs, an ordinal and a duration. All
 * values come in through the full constructor; afterwards only id and title can be changed.
 */
package com.calvinix.app.model;

import io.realm.RealmObject;

public class Playsong extends RealmObject {
    private long id; //id позиция книги
    private String title; //название свое
    private String artist; // Имя писателя(autor)
    private String urlBook;// урл книги для чтения
    private String urlImage;//Ссылка цен от книги
    private int NumberBook; //порядок символа
    private int duration;


    /**
     * Parameter order differs from field order: duration comes first and numberBook third, so new
     * Playsong(300, 1L, 2, ...) sets duration 300, id 1 and NumberBook 2.
     */
    public Playsong(int duration, long id, int numberBook, String urlBook, String title, String artist, String urlImage) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.urlBook = urlBook;
        this.urlImage = urlImage;
        this.NumberBook = numberBook;
        this.duration = duration;
    }

    /**
     * Empty constructor that Realm needs to create instances when reading them back.
     */
    public Playsong() {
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
