/*
 * Realm-persisted pair of a title and a URL, each with a getter and setter; book holds a list of
 * these.
 */
package com.calvinix.app.model;

import io.realm.RealmObject;

public class Serial extends RealmObject {
    private String titleSerila;
    private String urlSerial;

    public Serial() {
    }

    /**
     * Both values are stored as given, with no null check.
     */
    public Serial(String titleSerila, String urlSerial) {
        this.titleSerila = titleSerila;
        this.urlSerial = urlSerial;
    }

    public String getTitleSerila() {
        return titleSerila;
    }

    public void setTitleSerila(String titleSerila) {
        this.titleSerila = titleSerila;
    }

    public String getUrlSerial() {
        return urlSerial;
    }

    public void setUrlSerial(String urlSerial) {
        this.urlSerial = urlSerial;
    }
}
