package com.calvinix.app.adapter;

import android.view.View;

/**
 * Built at bind time for a book row. It keeps the item and four strings and forwards them,
 * together with the clicked view, to RecyclerAdapterBooks.openPlayer.
 */
public final class RecyclerAdapterBooksClickListener implements View.OnClickListener
{
    private final RecyclerAdapterBooks adapter;
    private final RecyclerItem item;
    private final String url;
    private final String title;
    private final String razdel;
    private final String urlrazdel;

    public RecyclerAdapterBooksClickListener(RecyclerAdapterBooks adapter, RecyclerItem item,String url, String title, String razdel, String urlrazdel)
    {
        this.adapter = adapter;
        this.item = item;
        this.url = url;
        this.title = title;
        this.razdel = razdel;
        this.urlrazdel = urlrazdel;
    }

    @Override
    public final void onClick(View view)
    {
        RecyclerAdapterBooks.openPlayer(adapter,item,url,title,razdel,urlrazdel,view);
    }
}
