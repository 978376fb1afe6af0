/*
 * Holds the text fields for one list entry as plain strings. Several constructors each set a
 * different subset of fields and leave the others null, so any getter can return null when the
 * chosen constructor skipped that field. After construction, only title, url, id, time, autor1 and
 * autor2 can be changed, through their setters.
 */
package com.calvinix.app.adapter;

public class RecyclerItem {
    private String url;
    private String title;
    private String loadprocent;
    private String urlImage;
    private String autor1;
    private String autor1Href;
    private String autor2;
    private String autor2Href;
    private String deklamator1;
    private String deklamator1Href;
    private String deklamator2;
    private String deklamator2Href;
    private String plus;
    private String kratkoe;
    private String razdel;
    private String urlrazdel;
    private String id;
    private String time;

    /**
     * Minimal form with title first and url second. Every other getter returns null.
     */
    public RecyclerItem(String title,String url) {
        this.url = url;
        this.title = title;
    }
    /**
     * Adds an id to the title and url. All other fields stay null.
     */
    public RecyclerItem(String id,String title,String url) {
        this.id = id;
        this.url = url;
        this.title = title;
    }
    public RecyclerItem(String razdel, String kratkoe, String img, String url, String title) {
        this.id = razdel;
        this.urlImage = img;
        this.url = url;
        this.title = title;
        this.kratkoe = kratkoe;
    }
    /**
     * Sets the id, the first author's name and href, the image url, the url and the title. The
     * second author, both deklamator fields, razdel, urlrazdel, plus, time and loadprocent stay
     * null.
     */
    public RecyclerItem(String id,String autor1Href,String autor1,String img,String url,String title){
        this.id = id;
        this.autor1Href = autor1Href;
        this.autor1 = autor1;
        this.urlImage = img;
        this.url = url;
        this.title = title;
    }
    
    /**
     * Full form without a load percentage: it sets every field except loadprocent, which stays
     * null. The arguments are all positional strings, so a swapped pair still compiles and ends up
     * in the wrong field; note that img is stored as urlImage.
     */
    public RecyclerItem(String plus,String time,String autor1Href,String autor2Href,String deklamator1Href,String deklamator2Href,String id,String razdel,String urlrazdel,String autor1,String autor2,String kratkoe,String deklamator1,String deklamator2,String img,String url,String title) {
        this.plus = plus;
        this.time = time;
        this.autor1Href = autor1Href;
        this.autor2Href = autor2Href;
        this.deklamator1Href = deklamator1Href;
        this.deklamator2Href = deklamator2Href;
        this.id = id;
        this.razdel = razdel;
        this.url = url;
        this.urlImage = img;
        this.autor1 = autor1;
        this.autor2 = autor2;
        this.kratkoe = kratkoe;
        this.deklamator1 = deklamator1;
        this.deklamator2 = deklamator2;
        this.title = title;
        this.urlrazdel = urlrazdel;
    }
    
    /**
     * Same as the full form above, with loadprocent added as the first argument. This is the only
     * constructor that sets loadprocent.
     */
    public RecyclerItem(String loadprocent,String plus,String time,String autor1Href,String autor2Href,String deklamator1Href,String deklamator2Href,String id,String razdel,String urlrazdel,String autor1,String autor2,String kratkoe,String deklamator1,String deklamator2,String img,String url,String title) {
        this.loadprocent = loadprocent;
        this.plus = plus;
        this.time = time;
        this.autor1Href = autor1Href;
        this.autor2Href = autor2Href;
        this.deklamator1Href = deklamator1Href;
        this.deklamator2Href = deklamator2Href;
        this.id = id;
        this.razdel = razdel;
        this.url = url;
        this.urlImage = img;
        this.autor1 = autor1;
        this.autor2 = autor2;
        this.kratkoe = kratkoe;
        this.deklamator1 = deklamator1;
        this.deklamator2 = deklamator2;
        this.title = title;
        this.urlrazdel = urlrazdel;
    }
    
    /**
     * Unlike the other getters, this one is package-private, so only code in this package can read
     * it. It returns null unless the 18-argument constructor was used.
     */
    String getLoadprocent() {
        return loadprocent;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getPlus() {
        return plus;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getAutor1() {
        return autor1;
    }

    public String getAutor2() {
        return autor2;
    }

    public String getKratkoe() {
        return kratkoe;
    }

    public String getRazdel() {
        return razdel;
    }

    public String getUrlrazdel() {
        return urlrazdel;
    }

    public String getTime() {
        return time;
    }

    public String getAutor1Href() {
        return autor1Href;
    }

    public String getAutor2Href() {
        return autor2Href;
    }

    public String getDeklamator1() {
        return deklamator1;
    }

    public String getDeklamator1Href() {
        return deklamator1Href;
    }

    public String getDeklamator2() {
        return deklamator2;
    }

    public String getDeklamator2Href() {
        return deklamator2Href;
    }

    public void setAutor2(String autor2) {
        this.autor2 = autor2;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAutor1(String autor1) {
        this.autor1 = autor1;
    }

    public void setId(String id) {
        this.id = id; 
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
}
