/*
 * Shows a list of RowItems, putting each item's title and detail into the label_title and
 * label_detail views of the given layout. Recycled rows are reused through a holder kept in each
 * row's tag.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows RowItems in a layout holding the two TextViews label_title and label_detail.
 */
public class TwoLabelListViewAdapter extends ArrayAdapter<RowItem> {
    private final int layoutId;

    public TwoLabelListViewAdapter(Context context, int layoutId, List<RowItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once, and its two views are looked up and stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.label_title);
            holder.detail = convertView.findViewById(R.id.label_detail);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no lookups are needed.
            holder = (ViewHolder) convertView.getTag();
        }
        RowItem item = getItem(position);
        holder.title.setText(item.getTitle());
        holder.detail.setText(item.getDetail());
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView detail;
    }
}
