/*
 * Fills a spinner with the given preset names, using one layout for both the closed view and each
 * dropdown row.
 */
package com.calvinix.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.calvinix.app.R;

import java.util.ArrayList;

/**
 * Spinner of the equalizer's preset names.
 */
public class SpinAdaptereq extends ArrayAdapter<String> {
    public SpinAdaptereq(Context context, ArrayList<String> presets) {
        super(context, R.layout.spinner_item_speed, presets);
        setDropDownViewResource(R.layout.spinner_item_speed);
    }
}
