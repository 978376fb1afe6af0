/*
 * RecyclerView adapter that lists the saved notes of a playlist, each row showing a title, a time
 * formatted from a millisecond position and a one-based track number. Tapping a row moves the
 * PlaylistManager to the note's track and then seeks to its time. Tapping the row's button deletes
 * the note from the "<bookfolder>_newnotes" preference string and from the list. The adapter keeps
 * the list it was given and edits it in place, so the caller's list reflects deletions.
 */
package com.calvinix.app.adapter;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinix.app.R;
import com.calvinix.app.manager.PlaylistManager;
import com.crashlytics.android.Crashlytics;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class RecyclerAdapterNotes extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<RecyclerItemNote> listItems;
    private final PlaylistManager playlistManager;
    /**
     * Shared by every formatMs call to avoid new allocations; the buffer is cleared at the start
     * of each call, and the locale is fixed when the class loads.
     */
    private final static StringBuilder formatBuilder = new StringBuilder();
    private final static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private SharedPreferences sharedPreferences;
    private String bookfolder;

    /**
     * Gives H:MM:SS from one hour up, otherwise MM:SS, and "--:--" for negative input. Examples:
     * 3725000 ms is 1 h 2 min 5 s and gives "1:02:05"; 65000 ms gives "01:05". The day modulo
     * drops whole days, so 90000000 ms (25 h) shows "1:00:00".
     */
    private static String formatMs(long ms) {
        if (ms < 0) {
            return "--:--";
        }
        long seconds = (ms % 60000) / 1000;
        long minutes = (ms % 3600000) / 60000;
        long hours = (ms % 86400000) / 3600000;
        try {
            formatBuilder.setLength(0);
            if (hours > 0) {
                return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                return formatter.format("%02d:%02d", minutes, seconds).toString();
            }
        } catch (Exception e) {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }


    public RecyclerAdapterNotes(PlaylistManager playlistManager, List<RecyclerItemNote> listItems, String bookfolder, SharedPreferences sharedPreferences) {
        this.listItems = listItems;
        this.playlistManager = playlistManager;
        this.bookfolder = bookfolder;
        this.sharedPreferences = sharedPreferences;
    }


    @Override
    public int getItemCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;

            try {
                //notes
                final RecyclerItemNote data = listItems.get(position);

                final String title = data.getTitle();

                userViewHolder.txtTitle.setText(title);

                userViewHolder.txtNumberPosition.setText(formatMs(data.getPosition()));
                try {
                    Integer listPosition = data.getListposition();
                    // Stored list position is zero-based and shown one-based. A null value throws
                    // on unboxing, and the number is cleared.
                    userViewHolder.txtListNumber.setText(Long.toString(listPosition + 1).trim());
                } catch (Exception ignored) {
                    userViewHolder.txtListNumber.setText("");
                }
                userViewHolder.imageButton.setOnClickListener(v -> {
                    // All notes of a book live in one concatenated string, and a note is deleted
                    // by removing its exact substring title + "_****_" + position + "_*****_" +
                    // list position; for title "Ch1", position 5000 and list position 2 that is
                    // "Ch1_****_5000_*****_2".
                    if (sharedPreferences != null && bookfolder != null && !bookfolder.isEmpty()) {
                        if (sharedPreferences.contains(bookfolder + "_newnotes")) {
                            String newnotesString = sharedPreferences.getString(bookfolder + "_newnotes", "");
                            if (!newnotesString.isEmpty()) {
                                newnotesString = newnotesString.replace(title + "_****_" + data.getPosition() + "_*****_" + data.getListposition(), "");
                                sharedPreferences.edit().putString(bookfolder + "_newnotes", newnotesString).apply();
                            }
                        }
                    }
                    try {
                        // Removes the note from the caller's own list object, then tells the
                        // RecyclerView to animate the removal.
                        listItems.remove(position);
                    } catch (Exception ignored) {

                    }
                    try {
                        notifyItemRemoved(position);
                    } catch (Exception ignored) {

                    }
                    try {
                        // Rebinds the rows from position onward so their positions match the shortened
                        // list.
                        notifyItemRangeChanged(position, listItems.size());
                    } catch (Exception ignored) {

                    }
                });
                userViewHolder.rowLayout.setOnClickListener(v -> {
                    // Rows react only while a playlist item is loaded; the track is switched
                    // before the seek so that the seek applies to the note's track.
                    if (playlistManager != null && playlistManager.getCurrentItem() != null) {
                        if (data.getPosition() != null) {
                            //переходим к нужной странице
                            try {
                                playlistManager.setCurrentPosition(data.getListposition());
                            } catch (Exception ignored) {

                            }
                            //переходим на таймлайн
                            try {
                                playlistManager.play(data.getPosition(), false);
                            } catch (Exception ignored) {

                            }
                        }
                    }
                });
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // There is only one view type, so every row uses note_item.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_item, parent, false);
        return new UserViewHolder(view);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView txtTitle, txtListNumber;
        final LinearLayout rowLayout;
        final ImageButton imageButton;
        final TextView txtNumberPosition;

        UserViewHolder(View itemView) {
            super(itemView);
            this.imageButton = itemView.findViewById(R.id.imageButton3);
            this.txtTitle = itemView.findViewById(R.id.note_item_title);
            this.txtNumberPosition = itemView.findViewById(R.id.time_number_item);
            this.txtListNumber = itemView.findViewById(R.id.listposit_number_item);
            this.rowLayout = itemView.findViewById(R.id.linernoteplayer);

        }
    }

}
