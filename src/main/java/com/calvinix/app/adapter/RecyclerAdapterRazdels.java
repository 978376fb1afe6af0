/*
 * RecyclerView adapter for a list of titled sections, each row tinted with the color given at
 * construction. Tapping a row whose URL is not blank opens detailFragment in R.id.fragment_first
 * and adds it to the back stack. setSample swaps in a new list and redraws every row; a null list
 * counts as zero items. There are no loading rows or paging, so every row uses the same layout.
 */
package com.calvinix.app.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinix.app.R;
import com.calvinix.app.fragment.detailFragment;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;

public class RecyclerAdapterRazdels extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final FragmentManager fragmentManager;
    private List<RecyclerItem> listItems;
    /**
     * Applied as the background of every row's layout.
     */
    private int color;

    public RecyclerAdapterRazdels(FragmentManager manager, int color) {
        this.fragmentManager = manager;
        // Starts empty so the adapter can be attached before data arrives.
        listItems = Collections.emptyList();
        this.color = color;
    }

    @Override
    public int getItemCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;

            // - получаем элемент по позиции
            try {
                final RecyclerItem data = listItems.get(i);

                String title = data.getTitle();

                userViewHolder.txtTitle.setText(title);

                try {
                    // A color failure is ignored so the click handler below still gets set.
                    userViewHolder.relativeLayout.setBackgroundColor(color);
                } catch (Exception ignored) {

                }

                try {
                    userViewHolder.relativeLayout.setOnClickListener(v -> {
                        // A URL that is blank after trimming leaves the row inert; the title is
                        // passed as both title and razdel.
                        if (!data.getUrl().trim().isEmpty() && !data.getUrl().trim().equals("")) {
                            selectHref(data.getUrl(), data.getTitle(), data.getTitle());
                        }
                    });
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        }

    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.razdel_item, parent, false);
        return new UserViewHolder(view);
    }

    public void setSample(List<RecyclerItem> content) {
        listItems = content;
        notifyDataSetChanged();
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView txtTitle;
        final RelativeLayout relativeLayout;

        UserViewHolder(View itemView) {
            super(itemView);

            this.txtTitle = itemView.findViewById(R.id.razdel_item_title);
            this.relativeLayout = itemView.findViewById(R.id.razdleliner);

        }

    }

    private void selectHref(String href, String title, String razdel) {
        Fragment fragment = new detailFragment();
        Bundle args = new Bundle();
        args.putString("href", href);
        args.putString("title", title);
        args.putString("razdel", razdel);
        fragment.setArguments(args);
        // Adds the detail screen to the back stack under "detail" so Back returns to the sections;
        // commitAllowingStateLoss still runs after the activity saved state, but the change may be
        // lost on restore.
        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment)
                .addToBackStack("detail").commitAllowingStateLoss();
    }
}
