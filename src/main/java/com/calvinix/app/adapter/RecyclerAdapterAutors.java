/*
 * RecyclerView adapter for a paged list of titled items that opens a detail screen when tapped and
 * asks for more data as the user scrolls to the end. The scroll listener, attached only when the
 * RecyclerView uses a LinearLayoutManager, fires onLoadMore once and then sets loading; the owner
 * must call setLoaded after new items arrive to allow the next request. Null entries render as a
 * progress row, so the owner can add a null as a loading footer. setSample replaces the whole list
 * and redraws every row.
 */
package com.calvinix.app.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinix.app.R;
import com.calvinix.app.fragment.detailFragment;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;

public class RecyclerAdapterAutors extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final FragmentManager fragmentManager;
    private List<RecyclerItem> listItems;

    //отображение
    private final int VIEW_TYPE_ITEM = 0;

    //загрузка

    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from a load-more request until setLoaded, so the listener does not fire again on every
     * scroll event in between.
     */
    private boolean loading;
    /**
     * With threshold 1 the request fires once the final item is visible: for 20 items, a last
     * visible position of 19 gives 20 <= 19 + 1, while 18 does not.
     */
    private final int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;

    public RecyclerAdapterAutors(RecyclerView recyclerView, FragmentManager manager) {
        this.fragmentManager = manager;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    // loading is set even when no listener is registered or the listener throws,
                    // so nothing fires again until setLoaded.
                    if (!loading
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (onLoadMoreListener != null) {
                            try {
                                onLoadMoreListener.onLoadMore();
                            } catch (Exception ignored) {

                            }
                        }
                        loading = true;
                    }
                }
            });
        }
        // Starts empty so counting and binding work before setSample is first called.
        listItems = Collections.emptyList();
    }


    @Override
    public int getItemCount() {
        return listItems == null ? 0 : listItems.size();
    }

    //получение что это - нулл или нет - показать прогресс бар или контент
    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder gives every type other than VIEW_TYPE_ITEM the loading layout, so
        // TYPE_LOADING_YES must stay different from it.
        return listItems.get(position) == null ? TYPE_LOADING_YES : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;

            try {
                final RecyclerItem data = listItems.get(i);

                String title = data.getTitle();

                userViewHolder.txtTitle.setText(title);

                try {
                    userViewHolder.relativeLayout.setOnClickListener(v -> {
                        // A URL that is blank after trimming makes the tap do nothing; otherwise
                        // the title is passed as both title and razdel.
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
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Indeterminate because a loading row has no progress value to show.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.razdel_item, parent, false);
            return new UserViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    // тип элемента загрузки
    static final int TYPE_LOADING_YES = 1;

    /**
     * Must be called after the requested page is added, or scrolling never triggers another load.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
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

    /**
     * Replaces the content of R.id.fragment_first with a detailFragment carrying href, title and
     * razdel, and adds it to the back stack under "detail" so Back returns to this list.
     * commitAllowingStateLoss lets the tap work after the activity has saved its state, but the
     * transaction may then be lost on restore.
     */
    private void selectHref(String href, String title, String razdel) {
        Fragment fragment = new detailFragment();
        Bundle args = new Bundle();
        args.putString("href", href);
        args.putString("title", title);
        args.putString("razdel", razdel);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment)
                .addToBackStack("detail").commitAllowingStateLoss();
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
}
