package com.calvinix.app.adapter;

/**
 * A note: its text, the position in the track (ms) and the track's index.
 */
public class RecyclerItemNote {
    private final String title;
    private final Long position;
    private final Integer listposition;

    public RecyclerItemNote(String title, Long position, int listposition) {
        this.title = title;
        this.position = position;
        this.listposition = listposition;
    }

    public String getTitle() {
        return title;
    }

    public Long getPosition() {
        return position;
    }

    public Integer getListposition() {
        return listposition;
    }
}
