/*
 * Presents several section adapters as one flat list, where each section takes one header row plus
 * its adapter's count. getItem, getItemViewType and getView all walk the sections the same way,
 * subtracting each section's size until the position lands on a header (0) or inside a section, so
 * their mapping must stay in step. Header rows report disabled, and adding a section changes the
 * count and view type count of the whole list.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each under a header row with its title. A position maps
 * to a header (whose item is the title) or to an item of one section's adapter.
 */
public class GroupedAlertsListAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;

    private final Context context;
    private final List<String> headers = new ArrayList<String>();
    private final List<Adapter> sections = new ArrayList<Adapter>();

    public GroupedAlertsListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections) {
            // The +1 is the section's header; for example, sections of 2 and 3 items give 3 + 4 =
            // 7 rows.
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return headers.get(i);
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            // With those sections, position 4 passes the first (size 3), becomes 1 in the second
            // and returns that section's item 0.
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The flat position is used as the id, so ids shift when an earlier section changes size.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers, plus every type of every section.
        int total = 1;
        for (Adapter adapter : sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                // Section view types are shifted past the header type and all earlier sections'
                // types so they never collide; a first section with 2 types uses 1 and 2, and the
                // next starts at 3.
                return typeOffset + adapter.getItemViewType(position - 1);
            }
            position -= size;
            typeOffset += adapter.getViewTypeCount();
        }
        // Positions past the last section get -1.
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                // ListView passes a recycled view only for a row of the same view type, so a
                // non-null convertView here was a header TextView.
                TextView header = (TextView) convertView;
                if (header == null) {
                    header = (TextView) LayoutInflater.from(context).inflate(R.layout.grouped_list_header, parent, false);
                }
                header.setText(headers.get(i));
                return header;
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
