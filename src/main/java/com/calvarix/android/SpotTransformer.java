package com.calvarix.android;

import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a spot list into list rows.
 */
public final class SpotTransformer {
    private SpotTransformer() {
    }

    /**
     * A new list with the same spots in the same order; null gives an empty list.
     */
    public static ArrayList<SpotListItem> transformList(List<Spot> spots) {
        ArrayList<SpotListItem> items = new ArrayList<SpotListItem>();
        if (spots != null) {
            items.addAll(spots);
        }
        return items;
    }
}
