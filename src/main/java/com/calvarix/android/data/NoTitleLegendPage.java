/*
 * Holds a fixed list of legend items and builds its page view by passing that list unchanged, with
 * 0 as the third argument, to the inherited createItemsView.
 */
package com.calvarix.android.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A page of legend items without a title.
 */
public class NoTitleLegendPage extends LegendPage {
    private final List<LegendItem> items;

    public NoTitleLegendPage(List<LegendItem> items) {
        this.items = items;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return createItemsView(inflater, container, 0, items);
    }
}
