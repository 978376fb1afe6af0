/*
 * Fills a spinner with the given titles, using the same single layout for the closed view and for
 * every dropdown row.
 */
package com.calvinix.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.calvinix.app.R;

import java.util.ArrayList;

/**
 * Spinner of a book's track titles.
 */
public class SpinAdapter extends ArrayAdapter<String> {
    public SpinAdapter(Context context, ArrayList<String> titles) {
        super(context, R.layout.spinner_item_speed, titles);
        setDropDownViewResource(R.layout.spinner_item_speed);
    }
}
