package com.calvarix.android.interfaces;

/**
 * Calls from the screens to the left menu of the host activity.
 */
public interface ILeftMenuCallListener {
    void onUpdateTop();

    void onSetMode(int mode);
}
