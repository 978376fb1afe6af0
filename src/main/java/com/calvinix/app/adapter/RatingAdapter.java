/*
 * Mirrors a Firestore query's results into a list of rating rows. startListening attaches one
 * snapshot listener, and each delivery replaces the whole snapshot list, redraws every row and
 * then calls onDataChanged. stopListening removes the listener, and the start and stop pair can be
 * repeated. A snapshot is turned into a Rating only when its row is bound.
 */
package com.calvinix.app.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinix.app.R;
import com.calvinix.app.model.Rating;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * The ratings a query finds, kept up to date while listening. onDataChanged follows every update.
 */
public class RatingAdapter extends RecyclerView.Adapter<RatingAdapter.ViewHolder> {
    private final Query query;
    /**
     * Holds the last delivered result set in query order. It is cleared and refilled on each
     * delivery, never patched, so row positions always match the latest snapshot.
     */
    private final List<DocumentSnapshot> snapshots = new ArrayList<>();
    /**
     * Non-null exactly while a listener is attached. It is the guard that stops startListening
     * from registering a second listener.
     */
    private ListenerRegistration registration;

    public RatingAdapter(Query query) {
        this.query = query;
    }

    public void startListening() {
        if (registration == null) {
            registration = query.addSnapshotListener((value, error) -> {
                // A failed or empty delivery leaves the previous rows on screen instead of
                // clearing them.
                if (error != null || value == null) {
                    return;
                }
                snapshots.clear();
                snapshots.addAll(value.getDocuments());
                notifyDataSetChanged();
                onDataChanged();
            });
        }
    }

    public void stopListening() {
        if (registration != null) {
            registration.remove();
            registration = null;
        }
    }

    /**
     * Does nothing here; a subclass can override it. It runs after notifyDataSetChanged, so
     * getItemCount already reflects the new results.
     */
    public void onDataChanged() {
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rating, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Rating rating = snapshots.get(position).toObject(Rating.class);
        // When toObject gives null, the recycled holder keeps whatever it showed before.
        if (rating != null) {
            holder.ratingBar.setRating((float) rating.getRating());
            holder.name.setText(rating.getUserName());
            holder.text.setText(rating.getText());
            // The pattern gives a two-digit day and month and a four-digit year. A missing
            // timestamp sets an empty string, so a recycled row never keeps an older row's date.
            holder.date.setText(rating.getTimestamp() != null ? DateFormat.format("dd.MM.yyyy", rating.getTimestamp()) : "");
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MaterialRatingBar ratingBar;
        final TextView name;
        final TextView text;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            ratingBar = itemView.findViewById(R.id.rating_item_rating);
            name = itemView.findViewById(R.id.rating_item_name);
            text = itemView.findViewById(R.id.rating_item_text);
            date = itemView.findViewById(R.id.rating_item_date);
        }
    }
}
