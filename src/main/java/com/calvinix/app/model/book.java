/*
 * Realm-persisted record of a book: title, time, two autor and two deklamator names each with a
 * link, a category with its link, KratkoeOpisanie, image and book URLs, countPlus and an id, all
 * kept as strings. It also holds a list of Playsong tracks and a list of Serial entries. Every
 * string field has a plain getter and setter, while the two lists have getters only, so their
 * contents change only through the returned list objects.
 */
package com.calvinix.app.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class book extends RealmObject {
    private String titleBook; //Title of the book
    /**
     * Kept as text rather than a number or duration type, so any arithmetic on it needs parsing
     * first.
     */
    private String time; // Time of the book
    private String autor1; // Name of the author 1
    /**
     * Each name field has its own link field, and the setters update them separately, so a caller
     * changing autor1 must also set autor1Href to keep the pair matching; the same holds for
     * autor2 and both deklamator pairs.
     */
    private String autor1Href; // Link for author 1
    private String autor2; // Nane of the author 2
    private String autor2Href; // Link of the author 2
    private String deklamator1; // Name of the deklamator 1
    private String deklamator1Href;// Link of deklamator 1
    private String deklamator2; // Nane of the deklamator 2
    private String deklamator2Href; // Link of the deklamator 2
    private String categoryBook; //Category of the book
    private String urlCategoryBook; //urlCategoryBook of the book
    private String KratkoeOpisanie; //KratkoeOpisanie of the book
    private String urlImage; //urlImage of the book
    private String urlBook; //urlBook of the book
    /**
     * Also a String: comparing two counts as text puts "10" before "9", so parse them before
     * sorting numerically.
     */
    private String countPlus; //countPlus of the book
    /**
     * A String id, unlike the long id of Playsong and Song, so ids from these types cannot be
     * compared directly.
     */
    private String id; //id
    /**
     * Tracks of this book; with no setter declared, the list is never replaced here, only read
     * through getRealmList.
     */
    private RealmList<Playsong> realmList;
    /**
     * Serial entries of this book, read only through getSerilas in the same way as the track list.
     */
    private RealmList<Serial> serilas;

    /**
     * No-argument constructor needed by Realm; every field starts null until a setter or Realm
     * fills it.
     */
    public book(){

    }

    public String getAutor1() {
        return autor1;
    }

    public void setAutor1( String autor1) {
        this.autor1 = autor1;
    }

    public String getAutor1Href() {
        return autor1Href;
    }

    public void setAutor1Href( String autor1Href) {
        this.autor1Href = autor1Href;
    }

    public String getAutor2() {
        return autor2;
    }

    public void setAutor2( String autor2) {
        this.autor2 = autor2;
    }

    public String getAutor2Href() {
        return autor2Href;
    }

    public void setAutor2Href( String autor2Href) {
        this.autor2Href = autor2Href;
    }

    public String getCategoryBook() {
        return categoryBook;
    }

    public void setCategoryBook( String categoryBook) {
        this.categoryBook = categoryBook;
    }

    public String getCountPlus() {
        return countPlus;
    }

    public void setCountPlus( String countPlus) {
        this.countPlus = countPlus;
    }

    public String getDeklamator1() {
        return deklamator1;
    }

    public void setDeklamator1( String deklamator1) {
        this.deklamator1 = deklamator1;
    }

    public String getDeklamator1Href() {
        return deklamator1Href;
    }

    public void setDeklamator1Href( String deklamator1Href) {
        this.deklamator1Href = deklamator1Href;
    }

    public String getDeklamator2() {
        return deklamator2;
    }

    public void setDeklamator2( String deklamator2) {
        this.deklamator2 = deklamator2;
    }

    public String getDeklamator2Href() {
        return deklamator2Href;
    }

    public void setDeklamator2Href( String deklamator2Href) {
        this.deklamator2Href = deklamator2Href;
    }

    public String getId() {
        return id;
    }

    public void setId( String id) {
        this.id = id;
    }

    public String getKratkoeOpisanie() {
        return KratkoeOpisanie;
    }

    public void setKratkoeOpisanie( String KratkoeOpisanie) {
        this.KratkoeOpisanie = KratkoeOpisanie;
    }

    /**
     * Hands out the track list itself, so callers add or remove Playsong entries on it rather than
     * assigning a new list.
     */
    public RealmList<Playsong> getRealmList() {
        return realmList;
    }



    /**
     * The accessor keeps the field's spelling, so callers must use getSerilas.
     */
    public RealmList<Serial> getSerilas() {
        return serilas;
    }



    /**
     * Returns the raw text exactly as it was stored, with no formatting applied.
     */
    public String getTime() {
        return time;
    }

    public void setTime( String time) {
        this.time = time;
    }

    public String getTitleBook() {
        return titleBook;
    }

    public void setTitleBook( String titleBook) {
        this.titleBook = titleBook;
    }

    public String getUrlBook() {
        return urlBook;
    }

    /**
     * Overwrites the link with no check, so null or an empty value is stored as given.
     */
    public void setUrlBook( String urlBook) {
        this.urlBook = urlBook;
    }

    public String getUrlCategoryBook() {
        return urlCategoryBook;
    }

    public void setUrlCategoryBook( String urlCategoryBook) {
        this.urlCategoryBook = urlCategoryBook;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage( String urlImage) {
        this.urlImage = urlImage;
    }


}
