package com.calvinix.app.adapter;

import android.view.View;

/**
 * Built at bind time for a book row. It keeps the item and four strings and forwards them,
 * together with the clicked view, to RecyclerAdapterBooks._lambda$onBindViewHolder$10.
 */
public final class RecyclerAdapterBooksClickListener implements View.OnClickListener
{
    private final RecyclerAdapterBooks adapter;
    private final RecyclerItem item;
    private final String text1;
    private final String text2;
    private final String text3;
    private final String text4;

    public RecyclerAdapterBooksClickListener(RecyclerAdapterBooks adapter, RecyclerItem item,String text1, String text2, String text3, String text4)
    {
        this.adapter = adapter;
        this.item = item;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
    }

    @Override
    public final void onClick(View view)
    {
        RecyclerAdapterBooks._lambda$onBindViewHolder$10(adapter,item,text1,text2,text3,text4,view);
    }
}
