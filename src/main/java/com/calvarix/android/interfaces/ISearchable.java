package com.calvarix.android.interfaces;

/**
 * A screen that runs its search when the user presses the Search or Enter key.
 */
public interface ISearchable {
    void onSearchRequested();
}
