package com.calvarix.android.interfaces;

/**
 * A screen that refreshes itself when the host shows it again.
 */
public interface IResumable {
    void resume();
}
