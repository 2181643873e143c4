package com.calvarix.android.interfaces;

/**
 * The host's side of the save-map dialog: show it, and go on once the user has chosen.
 */
public interface ISaveMapDialogListener {
    void onShowDialog();

    void onChoiceMade();
}
