package com.calvarix.android.data;

/**
 * A row of a spot list. Type 0 is a Spot; other types are rows that are not spots (headers, ads,
 * placeholders).
 */
public interface SpotListItem {
    int getListItemType();
}
