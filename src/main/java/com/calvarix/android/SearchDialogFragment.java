/*
 * Presents a search dialog with a text field and three buttons. Search, the neutral button, passes
 * the entered text to the listener. My Location, the negative button, asks the listener for the
 * current location. Cancel, the positive button, only closes. The host sets the listener through
 * setOnDialogDismissedListener; with no listener set, every button just closes the dialog.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class SearchDialogFragment extends DialogFragment {
    private EditText searchEditText;
    /**
     * Not kept in the arguments bundle. After the framework recreates the fragment, this stays
     * null until the host sets it again.
     */
    private OnDialogDismissedListener onDialogDismissedListener;

    /**
     * Attaches an empty argument bundle and leaves the no-argument constructor for the framework
     * to use when recreating the fragment.
     */
    public static SearchDialogFragment newInstance() {
        Bundle args = new Bundle();
        SearchDialogFragment dialog = new SearchDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Build dialog view of the search fragment view
        View inflater = View.inflate(getActivity(), R.layout.search_dialog, null);
        // The root view of search_dialog is cast straight to EditText, so that layout's root must
        // be an EditText or a ClassCastException is thrown here.
        searchEditText = (EditText) inflater;
        ((EditText) inflater).setBackgroundColor(getResources().getColor(R.color.white));


        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setNeutralButton(R.string.Search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so the listener gets exactly what is in
                        // the field.
                        if (onDialogDismissedListener != null && searchEditText != null) {
                            onDialogDismissedListener.onSearchClicked(searchEditText.getText().toString());
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.MyLocation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onDialogDismissedListener != null) {
                            onDialogDismissedListener.onLocationClicked();
                        }
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setView(inflater)
                .setTitle(R.string.Search)
                .create();

        // Asks for the soft keyboard to open with the dialog so typing can start at once.
        Window dialogWindow = dialog.getWindow();
        if(dialogWindow != null){
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return  dialog;
    }


    public void setOnDialogDismissedListener(OnDialogDismissedListener onDialogDismissedListener) {
        this.onDialogDismissedListener = onDialogDismissedListener;
    }

    public interface OnDialogDismissedListener {
        void onLocationClicked();
        void onSearchClicked(String text);
    }
}
