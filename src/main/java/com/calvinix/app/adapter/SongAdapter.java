/*
 * Shows a list of titles whose hrefs are held in a parallel list at the same positions. A row that
 * links to another entry opens the AudioPlayerTestNew fragment for it when tapped. The constructor
 * strips quote characters from the current address and keeps it, and getView compares each row's
 * href with it so that the current row is highlighted instead of clickable. getItem and getItemId
 * return placeholders, so callers must read data from the lists, not from the adapter.
 */
package com.calvinix.app.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinix.app.R;
import com.calvinix.app.fragment.AudioPlayerTestNew;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {
    private ArrayList<String> arrayHref;
    private ArrayList<String> arrayTitle;
    private final FragmentManager fragmentManager;
    private final LayoutInflater inflater;
    private String currenthttp;

    /**
     * A null currenthttp makes replaceAll throw; the exception is swallowed and the null is
     * stored.
     */
    public SongAdapter(String currenthttp,FragmentManager fragmentManager, FragmentActivity activity, ArrayList<String> arrayTitle, ArrayList<String> arrayHref) {
        this.arrayTitle = arrayTitle;
        this.arrayHref = arrayHref;
        inflater= LayoutInflater.from(activity);
        this.fragmentManager = fragmentManager;

        try {
            // Removes every straight double quote and every « and », so «abc» becomes abc.
            currenthttp = currenthttp.replaceAll("[\"\u00ab\u00bb]", "");
        }
        catch (Exception ignored) { }

        this.currenthttp = currenthttp;
    }

    @Override
    public int getCount() {
        // The row count follows arrayTitle only, so arrayHref must have at least as many entries,
        // since getView reads both lists at the same position.
        return arrayTitle.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position,View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused. If inflater is null,
        // null is returned.
        LinearLayout row = null;
        if (inflater != null) {
            // map to song layout
            row = (LinearLayout)inflater.inflate(R.layout.seriabook, parent, false);
            // get title view
            TextView titleView = row.findViewById(R.id.seria_title);

            String title = arrayTitle.get(position);
            String href = arrayHref.get(position);
            titleView.setText(title);

            // The style is picked in this order: a link row (href starts with "http" and the title
            // has no colon) is numbered; a title with a colon becomes a centered black header; a
            // title containing цикл or серия is handled next; everything else is a numbered black
            // row.
            if (href != null && title != null) {
                if (href.startsWith("http") && !title.contains(":")) {
                    titleView.setText(position + ") " + title);
                    // Rows whose href differs from currenthttp become blue and tappable. The row
                    // equal to currenthttp is drawn white with a black shadow and gets no
                    // listener.
                    if (!currenthttp.equals(href))
                    {
                        titleView.setTextSize(16);
                        titleView.setTextColor(Color.BLUE);
                        // The lambda captures this row's href and title. A tap puts
                        // bookseria=true, href and title in a bundle and swaps a new
                        // AudioPlayerTestNew into fragment_first. commitAllowingStateLoss lets the
                        // swap run even after the state has been saved.
                        titleView.setOnClickListener(view -> {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("bookseria",true);
                            bundle.putString("href",href);
                            bundle.putString("title",title);
                            Fragment playerFragment  = new AudioPlayerTestNew();
                            playerFragment.setArguments(bundle);
                            fragmentManager.beginTransaction().replace(R.id.fragment_first, playerFragment).commitAllowingStateLoss();
                        });
                    }
                    else
                    {
                        titleView.setTextSize(16);
                        titleView.setTextColor(Color.WHITE);
                        try {
                            titleView.setShadowLayer(3, 0, 0, Color.BLACK);
                        } catch (Exception ignored) { }
                    }

                } else if (title.contains(":")) {
                    titleView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    titleView.setTextColor(Color.BLACK);
                    titleView.setTextSize(18);
                    try {
                        titleView.setShadowLayer(3, 0, 0, Color.WHITE);
                    } catch (Exception ignored) { }
                }
                else if (title.toLowerCase().contains("цикл") || title.toLowerCase().contains("серия")) {
                    // Only titles containing both words get a trailing ": " and header styling; a
                    // title with just one of them keeps the raw text with default styling. The
                    // colon test always passes here, because colon titles were taken by the branch
                    // before.
                    if (title.toLowerCase().contains("цикл") && title.toLowerCase().contains("серия") && !title.contains(":")) {
                        titleView.setText(title + ": ");
                        titleView.setTextSize(18);
                        titleView.setTextColor(Color.BLACK);
                        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        try {
                            titleView.setShadowLayer(3, 0, 0, Color.WHITE);
                        }
                        catch (Exception ignored) { }
                    }
                }
                else {
                    // Numbers are zero-based positions, so the first row reads "0) title".
                    titleView.setText(position + ") " + title);
                    titleView.setTextSize(16);
                    titleView.setTextColor(Color.BLACK);
                    try {
                        titleView.setShadowLayer(3, 0, 0, Color.WHITE);
                    } catch (Exception ignored) { }
                }
            }
            else {
                // If href or title is null, the raw text stays as set above, with default size and
                // color and only a white shadow.
                try {
                    titleView.setShadowLayer(3, 0, 0, Color.WHITE);
                }
                catch (Exception ignored) { }
            }
        }
        return row;
    }
}
