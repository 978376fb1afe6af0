/*
 * Binds RecyclerItem entries to book cards or progress rows and drives paging through the loading
 * flag. The constructor works with a linear or grid layout manager: it makes progress rows span
 * the full grid width and adds a scroll listener that calls onLoadMore once, then waits for
 * setLoaded. Author, reader and genre labels push a detailFragment. openPlayer pushes the player
 * with the book's fields as arguments. Both replace fragment_first on the back stack with
 * commitAllowingStateLoss.
 */
package com.calvinix.app.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvinix.app.R;
import com.calvinix.app.fragment.AudioPlayerTestNew;
import com.calvinix.app.fragment.detailFragment;
import com.crashlytics.android.Crashlytics;

import java.util.Collections;
import java.util.List;

/**
 * Grid of book cards. A null entry renders as a progress row, and scrolling to the end asks the
 * listener for the next page. A card opens the player; its author, reader and genre labels open
 * their book lists. Mode 12 (books in progress) also shows how much is recorded.
 */
public class RecyclerAdapterBooks extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    /**
     * Only this mode value makes the download progress label visible when a card is bound.
     */
    private static final int MODE_IN_PROGRESS = 12;

    private final int mode;
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    /**
     * Starts as an immutable empty list. setSample may store null, which getItemCount treats as no
     * rows.
     */
    private List<RecyclerItem> listItems = Collections.emptyList();
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set by the scroll listener when it asks for a page and cleared only by setLoaded. While it
     * is true, scrolling never asks again.
     */
    private boolean loading;
    /**
     * How many positions past the last visible row the list may end and still trigger a page
     * request.
     */
    private final int visibleThreshold = 1;

    public RecyclerAdapterBooks(RecyclerView recyclerView, int mode, FragmentActivity activity, FragmentManager fragmentManager) {
        this.mode = mode;
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        // Span setup and paging need a LinearLayoutManager, and GridLayoutManager is one. With any
        // other manager the adapter just shows its rows.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager grid = (GridLayoutManager) layoutManager;
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // A progress row takes the whole width. For example, with a span count of
                        // 3, a null at position 9 fills 3 spans while each card fills 1.
                        return getItemViewType(position) == VIEW_TYPE_LOADING ? grid.getSpanCount() : 1;
                    }
                });
            }
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // With a threshold of 1 this fires only when the final row is visible. For 20
                    // items, last visible position 19 gives 20 <= 20 and fires, while position 18
                    // gives 20 <= 19 and does not.
                    if (!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        if (onLoadMoreListener != null) {
                            try {
                                onLoadMoreListener.onLoadMore();
                            } catch (Exception ignored) {
                            }
                        }
                        // Set even when there is no listener or the listener threw. No further
                        // request goes out until setLoaded clears it.
                        loading = true;
                    }
                }
            });
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /** Keeps the caller's list; later changes to it need their own notify call. */
    public void setSample(List<RecyclerItem> content) {
        listItems = content;
        notifyDataSetChanged();
    }

    /** Must be called after a page has been appended, or onLoadMore never fires again. */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the placeholder for a page being fetched, so it gets the progress view
        // type.
        return listItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_ITEM) {
            return new BookViewHolder(inflater.inflate(R.layout.book_item, parent, false));
        }
        return new LoadingViewHolder(inflater.inflate(R.layout.layout_loading_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Progress rows carry no item data; binding only starts the indeterminate spinner.
        if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
            return;
        }
        BookViewHolder book = (BookViewHolder) holder;
        final RecyclerItem item = listItems.get(position);
        // A failed image load is reported to Crashlytics and the rest of the card still binds.
        try {
            Glide.with(activity).load(item.getUrlImage()).into(book.cover);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        book.title.setText(item.getTitle());
        bindLink(book.autor1, item.getAutor1(), item.getAutor1Href());
        bindLink(book.autor2, item.getAutor2(), item.getAutor2Href());
        bindLink(book.deklamator1, item.getDeklamator1(), item.getDeklamator1Href());
        bindLink(book.deklamator2, item.getDeklamator2(), item.getDeklamator2Href());
        bindLink(book.razdel, item.getRazdel(), item.getUrlrazdel());
        book.time.setText(item.getTime());
        book.plus.setText(item.getPlus());
        String progress = item.getLoadprocent();
        // The label shows only in mode 12 with a non-empty value. The text is set either way, so a
        // hidden label can still hold a value.
        book.progress.setVisibility(mode == MODE_IN_PROGRESS && progress != null && !progress.isEmpty() ? View.VISIBLE : View.GONE);
        book.progress.setText(progress);
        // The same listener object is set on the whole card, its cover and its title, so a tap on
        // any of them does the same thing.
        View.OnClickListener open = new RecyclerAdapterBooksClickListener(this, item, item.getUrl(), item.getTitle(),
                item.getRazdel(), item.getUrlrazdel());
        book.itemView.setOnClickListener(open);
        book.cover.setOnClickListener(open);
        book.title.setOnClickListener(open);
    }

    /** Shows a name that opens its list of books; hides the label when there is no name. */
    private void bindLink(TextView view, final String name, final String href) {
        // A null or whitespace-only name hides the label. Its listener is also cleared, because a
        // recycled row may still hold the previous book's link.
        if (name == null || name.trim().isEmpty()) {
            view.setVisibility(View.GONE);
            view.setOnClickListener(null);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(name);
        // A name without a link shows as plain, non-clickable text, and any listener left from an
        // earlier binding is cleared.
        if (href != null && !href.trim().isEmpty()) {
            view.setOnClickListener(v -> openList(href, name));
        } else {
            view.setOnClickListener(null);
        }
    }

    /**
     * Pushes a detailFragment with the link and the name, which is passed as both title and genre.
     * Back returns to this list through the "detail" entry. commitAllowingStateLoss keeps a tap
     * made after the state is saved from throwing, though that transaction may then be lost.
     */
    private void openList(String href, String name) {
        Fragment fragment = new detailFragment();
        Bundle args = new Bundle();
        args.putString("href", href);
        args.putString("title", name);
        args.putString("razdel", name);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().replace(R.id.fragment_first, fragment)
                .addToBackStack("detail").commitAllowingStateLoss();
    }

    /**
     * A card was tapped: opens the player with the book (url, title, genre and genre link are the
     * four strings) on the back stack.
     */
    static void openPlayer(RecyclerAdapterBooks adapter, RecyclerItem item, String url, String title,
                           String razdel, String urlrazdel, View view) {
        // The link, title, genre and genre link come from the parameters; every other string,
        // including the ids and links of both authors and readers, is read from the item.
        // bookseria is always false here.
        Bundle bundle = new Bundle();
        bundle.putBoolean("bookseria", false);
        bundle.putString("id", item.getId());
        bundle.putString("href", url);
        bundle.putString("title", title);
        bundle.putString("razdel", razdel);
        bundle.putString("urlrazdel", urlrazdel);
        bundle.putString("deklamator", item.getDeklamator1());
        bundle.putString("deklamator2", item.getDeklamator2());
        bundle.putString("kratkoe", item.getKratkoe());
        bundle.putString("autor", item.getAutor1());
        bundle.putString("autor2", item.getAutor2());
        bundle.putString("urlimage", item.getUrlImage());
        bundle.putString("time", item.getTime());
        bundle.putString("plus", item.getPlus());
        bundle.putString("deklamator1Url", item.getDeklamator1Href());
        bundle.putString("deklamator2Url", item.getDeklamator2Href());
        bundle.putString("autor1Url", item.getAutor1Href());
        bundle.putString("autor2Url", item.getAutor2Href());
        AudioPlayerTestNew player = new AudioPlayerTestNew();
        player.setArguments(bundle);
        // Replaces the same fragment_first container as openList and records the "booksPlayer_new"
        // entry, so Back returns to the list.
        adapter.fragmentManager.beginTransaction().replace(R.id.fragment_first, player)
                .addToBackStack("booksPlayer_new").commitAllowingStateLoss();
    }

    /**
     * Looks up each child view once per inflated row, so binding does not search the layout again.
     */
    static class BookViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title, autor1, autor2, deklamator1, deklamator2, razdel, time, plus, progress;

        BookViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.book_item_cover);
            title = itemView.findViewById(R.id.book_item_title);
            autor1 = itemView.findViewById(R.id.book_item_autor1);
            autor2 = itemView.findViewById(R.id.book_item_autor2);
            deklamator1 = itemView.findViewById(R.id.book_item_deklamator1);
            deklamator2 = itemView.findViewById(R.id.book_item_deklamator2);
            razdel = itemView.findViewById(R.id.book_item_razdel);
            time = itemView.findViewById(R.id.book_item_time);
            plus = itemView.findViewById(R.id.book_item_plus);
            progress = itemView.findViewById(R.id.book_item_progress);
        }
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
}
