/*
 * Lets a signed-in user pick one of their favorite spots through a chain of dialogs. show() either
 * asks the user to sign in, or opens a progress dialog and requests the favorites from
 * RequestManager. When the list arrives, its names fill a single-choice picker on the main thread.
 * The chosen spot's id and name go to the listener through onProfileChanged. mSpots keeps the
 * loaded list so that a picker index maps back to a spot. dismissDialogs closes whatever is open
 * and sets mPickerDismissed, so a load that finishes afterwards skips the picker once.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.util.List;

public class SpotDialogWidget {
    /**
     * Belongs to this instance. dismissDialogs closes the progress dialog that its show() opened.
     */
    private ProgressDialog mProgressDialog;
    /**
     * This is set only in the signed-in branch of show(), to the id passed there.
     */
    public int mProfileId;
    private List<Spot> mSpots;
    private Context mContext;
    private WidgetSpotDialogListener listener;
    private AlertDialog mAddProfile;
    private AlertDialog mProfilePicker;
    /**
     * dismissDialogs sets this, and both show() and a finished load clear it. While it is true, a
     * pending load closes the progress dialog but opens no picker.
     */
    private boolean mPickerDismissed;

    public void setListener(WidgetSpotDialogListener listener) {
        this.listener = listener;
    }

    public void show(Context context, int profileId) {
        mContext = context;
        // Signed-out users only see the prompt. Sign-in dismisses it and tells the listener, cancel
        // just dismisses it, and profileId is not stored.
        if (!RequestManager.getInstance(context).isSignedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.MembershipRequired);
            builder.setMessage(R.string.NeedToBeSignedInAlerts);
            builder.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onSignIn();
                    }
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            mProfileId = profileId;
            // The dialog is cancelable, but cancelling it with back does not set mPickerDismissed,
            // so the picker still opens when the load finishes.
            mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LoadingProfiles), true, true);
            // This is cleared before the request, so a dismissDialogs call made before this show()
            // cannot suppress this load's picker.
            mPickerDismissed = false;
            requestProfiles(context);
        }
    }

    /**
     * Loads the spots of the active profile, which the widget's profile picker has just made
     * mProfileId, and offers their names.
     */
    private void requestProfiles(final Context context) {
        RequestManager.getInstance(context).getFavorites(new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override
            public void onSpotsLoaded(List<Spot> spots) {
                // This is stored before the post, so the picker's click handler finds the list in
                // the same order as the names.
                mSpots = spots;
                // An empty list gives a picker with no items. The names are built on the callback
                // thread, and only the dialog work is posted.
                CharSequence[] spotNames = new CharSequence[spots.size()];
                for (int i = 0; i < spots.size(); i++) {
                    spotNames[i] = spots.get(i).getName();
                }
                // The request answers on its worker thread; the dialogs belong to the main one.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // For example, if dismissDialogs runs while the request is in flight, the flag
                    // is true here. The picker is skipped and the flag is reset to false.
                    if (!mPickerDismissed) {
                        setupSpotPickerDialog(context, spotNames);
                    } else {
                        mPickerDismissed = false;
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onSpotLoadFailed() {
                // On failure only the progress dialog closes. No picker opens and the listener is
                // not told.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                });
            }

            // This is left empty, because this widget only reacts to a loaded or failed spot list.
            @Override
            public void onInfoLoaded(double[] searchResult) {
            }

            @Override
            public void onSpotMarkerLoaded(Spot spot) {
            }
        });
    }

    private void setupSpotPickerDialog(final Context context, final CharSequence[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Spots");

        // Item 0 starts selected. Choosing a spot closes the picker and hands its id and name to
        // the listener.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes items, and items were built from mSpots in the same order. For
                // example, which = 2 reports mSpots.get(2)'s id and name.
                mProfilePicker.dismiss();
                if (listener != null) {
                    listener.onProfileChanged(mSpots.get(which).getSpotId(), mSpots.get(which).getName());
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProfilePicker.dismiss();
            }
        });
        mProfilePicker = builder.create();
        mProfilePicker.show();
    }

    /**
     * This can be called at any time, because each dialog is null-checked. It sets the flag even
     * when no load is pending, and the next show() clears it.
     */
    public void dismissDialogs() {
        if (mProfilePicker != null) {
            mProfilePicker.dismiss();
        }
        if (mAddProfile != null) {
            mAddProfile.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mPickerDismissed = true;
    }

    /**
     * onProfileChanged receives the chosen spot's id and name. onSignIn fires when the sign-in
     * button of the signed-out prompt is tapped.
     */
    public interface WidgetSpotDialogListener {
        void onProfileChanged(int profileId, String profileTitle);

        void onSignIn();
    }
}
