/*
 * Holds one user's rating. The empty constructor and the setters let Firestore's toObject build
 * it, as RatingAdapter does when binding a row. The four-argument constructor stamps the current
 * time on a new rating.
 */
package com.calvinix.app.model;

import java.util.Date;

/**
 * One user's rating of a book, kept under the book on the comment server by the user's id.
 */
public class Rating {
    private String userId;
    private String userName;
    /**
     * Stored as a double taken from the star bar's float; RatingAdapter casts it back to float for
     * display.
     */
    private double rating;
    private String text;
    /**
     * Null when a stored document has no timestamp; RatingAdapter then shows an empty date.
     */
    private Date timestamp;

    public Rating() {
    }

    public Rating(String userId, String userName, double rating, String text) {
        this.userId = userId;
        this.userName = userName;
        this.rating = rating;
        this.text = text;
        this.timestamp = new Date();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
