package com.calvarix.android.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvarix.android.R;

import java.util.List;

/**
 * The station tiers page (free, plus, pro and AIB stations), under its title.
 */
public class AibLegendPage extends LegendPage {
    private final List<LegendItem> items;

    public AibLegendPage(List<LegendItem> items) {
        this.items = items;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        return createItemsView(inflater, container, R.string.legend_station_tiers, items);
    }
}
