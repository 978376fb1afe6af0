package com.calvinix.app.model;

/**
 * A book's rating summary, kept in the book's document on the comment server.
 */
public class AudioBooks {
    private String name;
    private int numRatings;
    private double avgRating;

    public AudioBooks() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumRatings() {
        return numRatings;
    }

    public void setNumRatings(int numRatings) {
        this.numRatings = numRatings;
    }

    public double getAvgRating() {
        return avgRating;
    }

    public void setAvgRating(double avgRating) {
        this.avgRating = avgRating;
    }
}
