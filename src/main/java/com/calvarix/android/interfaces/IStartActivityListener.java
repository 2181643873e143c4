package com.calvarix.android.interfaces;

/**
 * Calls from the left menu to the main activity.
 */
public interface IStartActivityListener {
    void hideMenu();
}
