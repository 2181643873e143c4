package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import java.util.List;

/**
 * Shows either a sign-in prompt or a loading dialog followed by a single-choice spot picker.
 */
public class SpotDialogWidget {
    /**
     * This field is static, so it is shared by all instances. dismissDialogs on any instance
     * closes whichever progress dialog was shown last.
     */
    private static ProgressDialog mProgressDialog;
    public int mProfileId;
    private List<Spot> mSpots;
    private Context mContext;
    private WidgetSpotDialogListener listener;
    private AlertDialog mAddProfile;
    private AlertDialog mProfilePicker;
    private boolean mPickerDismissed;

    public void setListener(WidgetSpotDialogListener listener) {
        this.listener = listener;
    }

    public void show(Context context, int profileId) {
        mContext = context;
        // Signed-out users only see the prompt. Both of its buttons just dismiss it, and profileId
        // is not stored.
        if (!RequestManager.getInstance(context).isSignedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.MembershipRequired);
            builder.setMessage(R.string.NeedToBeSignedInAlerts);
            builder.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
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
            // Empty title, indeterminate, and cancelable by the user. mPickerDismissed is reset so
            // that a later dismissDialogs call shows up in it.
            mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LoadingProfiles), true, true);
            mPickerDismissed = false;
            requestProfiles(context);
        }
    }

    private void requestProfiles(Context context) {

    }

    private void setupSpotPickerDialog(final Context context, final CharSequence[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Spots");

        // Item 0 starts selected. Choosing any item only closes the picker.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProfilePicker.dismiss();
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
     * Can be called before or after show, since each dialog is null-checked. It always marks the
     * picker as dismissed, even if nothing was open.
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

    public interface WidgetSpotDialogListener {
        void onProfileChanged(int profileId, String profileTitle);

        void onSignIn();
    }
}
