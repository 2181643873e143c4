/*
 * Builds and shows two dialogs on demand. The first is a sign-in form whose confirm button checks
 * the fields and hands the credentials, with the caller's listener, to RequestManager. The second
 * is an upgrade prompt whose buttons report the user's choice to a caller's click listener.
 * Neither method keeps state: each call creates a fresh Dialog and wires its buttons before
 * showing it.
 */
package com.calvarix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

/**
 * Utility class for displaying dialogs throughout the application.
 */
public class DialogUtils {

    /**
     * Shows the login dialog with username and password fields
     *
     * @param context The activity context
     * @param authListener Listener for authentication results
     */
    @SuppressWarnings("TypeMayBeWeakened")
    public static void showLoginDialog(final Context context, final IAuthentificationListener authListener) {
        // The content view must be set before any findViewById below, because the button and field
        // lookups search this inflated layout.
        final Dialog dialogSignIn = new Dialog(context);
        dialogSignIn.setContentView(R.layout.login_dialog);
        dialogSignIn.setCancelable(true);
        dialogSignIn.setTitle(R.string.SignIn);

        dialogSignIn.findViewById(R.id.AuthDialogPositiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredUsername = ((EditText) dialogSignIn.findViewById(R.id.AuthDialogUsername)).getText().toString();
                String enteredPassword = ((EditText) dialogSignIn.findViewById(R.id.AuthDialogPassword)).getText().toString();

                // Blank fields show a toast and keep the dialog open; otherwise the request is
                // sent.
                if (enteredUsername.trim().equalsIgnoreCase("") || enteredPassword.trim().equalsIgnoreCase("")) {
                    Toast.makeText(context, R.string.NoUserNamePassword, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The authentication result goes to authListener, not to this dialog. cancel()
                // then closes it and fires the cancel listener as well as the dismiss listener,
                // whereas the negative button's dismiss() fires only the dismiss listener.
                RequestManager.getInstance(context).authUser(enteredUsername, enteredPassword, authListener);
                dialogSignIn.cancel();
            }
        });

        // Empties both fields, then closes the dialog without sending any request.
        dialogSignIn.findViewById(R.id.AuthDialogNegativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((EditText) dialogSignIn.findViewById(R.id.AuthDialogUsername)).setText("");
                ((EditText) dialogSignIn.findViewById(R.id.AuthDialogPassword)).setText("");
                dialogSignIn.dismiss();
            }
        });

        // Both listeners do nothing, so closing by back press, cancel or dismiss has no further
        // effect.
        dialogSignIn.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @SuppressWarnings("EmptyMethod")
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Empty implementation
            }
        });
        dialogSignIn.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @SuppressWarnings("EmptyMethod")
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Empty implementation
            }
        });

        // Always show the soft keyboard when the dialog opens
        final Window window = dialogSignIn.getWindow();
        if (window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );
        }

        // Show the dialog
        dialogSignIn.show();
    }

    /**
     * Shows an upgrade prompt with no title bar. Sign In is reported through listener as
     * BUTTON_POSITIVE and See Membership as BUTTON_NEUTRAL, with null as the dialog argument, so
     * the listener must not use that argument. The cancel button and the back key close the dialog
     * without calling listener.
     */
    public static void showUpgradeRequiredDialog(Context context, DialogInterface.OnClickListener listener) {
        final Dialog dialog = new Dialog(context);

        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.upgrade_required_dialog);
        dialog.setCancelable(true);
        // A transparent window background leaves only the layout's own background visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.findViewById(R.id.upgrade_sign_in_button).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onClick(null, Dialog.BUTTON_POSITIVE); // -1 for Sign In
        });

        dialog.findViewById(R.id.upgrade_membership_button).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onClick(null, Dialog.BUTTON_NEUTRAL); // -3 for See Membership
        });

        dialog.findViewById(R.id.upgrade_cancel_button).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();

    }
}
