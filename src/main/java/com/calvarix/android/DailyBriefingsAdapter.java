/*
 * Binds each DailyBriefingsItem to a row by writing its name into the briefingName text of the
 * inflated layout, reusing recycled rows when the list offers them.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of pro forecasts, each showing the forecast's name in the given row layout.
 */
public class DailyBriefingsAdapter extends ArrayAdapter<DailyBriefingsItem> {
    private final int layoutId;

    public DailyBriefingsAdapter(Context context, int layoutId, ArrayList<DailyBriefingsItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The layout passed to the constructor must contain R.id.briefingName, or the lookup
            // below finds nothing to set text on.
            row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        TextView name = row.findViewById(R.id.briefingName);
        name.setText(getItem(position).getName());
        return row;
    }
}
