package com.calvarix.android.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

/**
 * A page with a single legend item, used when only one kind of marker is on the map.
 */
public class SingleItemLegendPage extends LegendPage {
    private final LegendItem item;

    public SingleItemLegendPage(LegendItem item) {
        this.item = item;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return createItemsView(inflater, container, 0, Collections.singletonList(item));
    }
}
