package com.calvarix.android.interfaces;

/**
 * Told when a tile overlay starts and finishes loading its tiles.
 */
public interface ILoadTile {
    void onStarted();

    void onFinished();
}
