/*
 * Callback a list adapter fires when scrolling reaches its end, to request more items.
 */
package com.calvinix.app.adapter;

public interface OnLoadMoreListener {
    void onLoadMore();
}
