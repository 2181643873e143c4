/*
 * Base for pages of the map legend pager. Each subclass builds its own view in createView.
 * createItemsView is a shared helper: it inflates the items layout, shows or hides the title, and
 * adds one row per LegendItem in list order.
 */
package com.calvarix.android.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvarix.android.R;

import java.util.List;

/**
 * One page of the map legend pager.
 */
public abstract class LegendPage {

    /**
     * The legend angle of directional images, in degrees.
     */
    private static final float ARROW_ROTATION = 45f;

    /**
     * Implementations should inflate without attaching to container and return the page.
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    /**
     * A page of items in a row, with the given title above them or none when title is 0.
     */
    protected View createItemsView(LayoutInflater inflater, ViewGroup container, int title, List<LegendItem> items) {
        View page = inflater.inflate(R.layout.legend_items_page, container, false);
        TextView titleView = page.findViewById(R.id.legend_page_title);
        // 0 is never a valid resource id, so it marks a page with no title; GONE also frees the
        // title's space.
        if (title != 0) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        LinearLayout itemsLayout = page.findViewById(R.id.legend_items);
        for (LegendItem item : items) {
            // Inflating against itemsLayout gives the row the right layout params without
            // attaching it; addView then attaches it in list order.
            View itemView = inflater.inflate(R.layout.legend_item, itemsLayout, false);
            ImageView icon = itemView.findViewById(R.id.legend_item_icon);
            if (item.isShowIcon()) {
                icon.setImageResource(item.getIcon());
                // For example, a directional arrow is drawn at 45 degrees and every other icon at
                // 0.
                icon.setRotation(item.isDirectional() ? ARROW_ROTATION : 0f);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            ((TextView) itemView.findViewById(R.id.legend_item_label)).setText(item.getLabel());
            itemsLayout.addView(itemView);
        }
        return page;
    }
}
