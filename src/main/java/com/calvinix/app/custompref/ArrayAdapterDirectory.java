/*
 * Lists directory names, each with the same gray-tinted folder icon and a faint tint on even rows.
 * Rows are reused through a ViewHolder kept in the view's tag, so findViewById runs only when a
 * row is first inflated. The context must be an Activity, because inflation casts it.
 */
package com.calvinix.app.custompref;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinix.app.R;

import java.util.ArrayList;

public class ArrayAdapterDirectory extends ArrayAdapter<String> {

    private final Context mContext;
    private final int mResource;
    private final ArrayList<String> mList;

    static class ViewHolder {
        public LinearLayout object;
        public ImageView image;
        public TextView text;
    }

    /**
     * Constructor
     *
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when instantiating views.
     * @param objects  The objects to represent in the ListView.
     */
    public ArrayAdapterDirectory(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        mContext = context;
        mList = objects;
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = ((Activity) mContext).getLayoutInflater().inflate(mResource, null);
            holder = new ViewHolder();
            holder.object = row.findViewById(R.id.dirObject);
            holder.image = row.findViewById(R.id.dirIcon);
            holder.text = row.findViewById(R.id.dirText);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Even positions get a translucent dark tint (alpha 0x10), and odd ones are set fully
        // transparent on purpose, because a reused row may still carry the tint from an earlier
        // even position.
        if (position % 2 == 0) {
            holder.object.setBackgroundColor(0x10121212);
        } else {
            holder.object.setBackgroundColor(0x00000000);
        }
        holder.text.setText(mList.get(position));

        // Every entry, whatever its name, gets the same folder icon, tinted opaque gray.
        holder.image.setImageResource(R.drawable.ic_folder);
        holder.image.setColorFilter(0xff545454);

        return row;
    }
}
