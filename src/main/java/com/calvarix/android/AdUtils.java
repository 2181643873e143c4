package com.calvarix.android;

import com.calvarix.android.data.SpotListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Places advertisement rows in spot lists.
 */
public class AdUtils {
    /**
     * List item type of an advertisement row.
     */
    public static final int AD_ROW_TYPE = 1;

    /**
     * Inserts an ad row at each given row index, lowest first, so every ad ends up at its index
     * in the final list. Indices past the end of the list get no ad.
     */
    public static void addAds(List<Integer> rows, List<SpotListItem> items) {
        List<Integer> sorted = new ArrayList<>(rows);
        Collections.sort(sorted);
        for (Integer row : sorted) {
            if (row == null || row < 0 || row > items.size()) {
                continue;
            }
            items.add(row, new SpotListItem() {
                @Override
                public int getListItemType() {
                    return AD_ROW_TYPE;
                }
            });
        }
    }
}
