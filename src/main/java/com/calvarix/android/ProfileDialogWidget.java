/*
 * Shows a profile picker bound to one widget id, which setListener() supplies. show() either
 * offers sign-in or shows a progress dialog and fetches the profiles. The fetch handler stores
 * them in mProfiles and opens a single-choice list, unless dismissDialogs() ran while the request
 * was out. The checked row is read from and written to the "calvarix_forecast_widget" preferences
 * under a key suffixed with the widget id. A choice switches the user's active profile and reports
 * its id and name to the listener.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class ProfileDialogWidget {

    /**
     * Can be null; both callback sites check it.
     */
    private WidgetProfileDialogListener listener;
    private AlertDialog mProfilePicker;
    private AlertDialog mAddProfile;
    private List<Profile> mProfiles;
    /**
     * Belongs to this instance. Each show() replaces it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Assigned only in show()'s signed-in branch. setupProfilePickerDialog reads it, which works
     * because the picker is opened only from a fetch that show() starts.
     */
    private SharedPreferences mPreferences;
    private boolean mPickerDismissed;
    /**
     * Stays 0 until setListener() is called. All widgets without an id then share the same
     * preference key.
     */
    private int mWidgetId;

    public interface WidgetProfileDialogListener {
        public void onProfileChanged(int profileId, String profileName);
        public void onSignIn();
    }

    public ProfileDialogWidget() {
    }

    public void setListener(WidgetProfileDialogListener listener, int widgetId) {
        this.listener = listener;
        this.mWidgetId = widgetId;
    }

    public void show(final Context context) {

        // if not logged in, tell user they need to log in
        if (!RequestManager.getInstance(context).isSignedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.MembershipRequired);
            builder.setMessage(R.string.NeedToBeSignedInAlerts);
            builder.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onSignIn();
                    }
                }
            });

            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } else {
            // Opened before the fetch so the picker can read and write the stored row for this
            // widget.
            mPreferences = context.getSharedPreferences("calvarix_forecast_widget", Context.MODE_PRIVATE);

            mProgressDialog = ProgressDialog.show(
                    context,
                    "",
                    context.getString(R.string.LoadingProfiles),
                    true,
                    true
            );

            // Cleared before fetching so a dismissDialogs() from an earlier session cannot
            // suppress this picker.
            mPickerDismissed = false;
            requestProfiles(context);
        }
    }

    /**
     * A null context does nothing. With no network it shows a toast and closes the progress
     * dialog. Otherwise the library RequestManager fetches the list with the API key and the
     * user's token.
     */
    private void requestProfiles(final Context context) {

        if (context != null) {
            if (Util.isNetworkConnected(context)) {

                com.braravio.library.request.RequestManager.getInstance().getProfiles(context, WFConfig.apiKey, RequestManager.getInstance(context).getUser().getToken(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        // Names are copied in list order, so a row position indexes mProfiles
                        // directly.
                        Profiles profiles = (Profiles) msg.obj;
                        mProfiles = profiles.getProfiles();
                        CharSequence[] profileNames = new CharSequence[mProfiles.size()];

                        for (int i = 0; i < mProfiles.size(); i++) {
                            profileNames[i] = mProfiles.get(i).getName();
                        }

                        // Skips the picker if dismissDialogs() ran meanwhile, and resets the flag
                        // for the next load.
                        if (!mPickerDismissed) {
                            setupProfilePickerDialog(context, profileNames);
                        } else {
                            mPickerDismissed = false;
                        }

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                });

            } else {
                Toast.makeText(context, R.string.NoInternet, Toast.LENGTH_SHORT).show();
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        }
    }

    private void setupProfilePickerDialog(final Context context, final CharSequence[] profileNames) {

        // Set up profile picker dialog
        int activeProfileIndex = mPreferences.getInt("calvarix_forecast_widget_profile_id" + mWidgetId, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Profiles);
        // A tap commits at once; there is no confirm button.
        builder.setSingleChoiceItems(profileNames, activeProfileIndex, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Keeps the checked row for this widget and changes the user's active profile as
                // well as reporting the choice to the widget listener.
                mPreferences.edit().putInt("calvarix_forecast_widget_profile_id" + mWidgetId, which).apply();
                RequestManager.getInstance(context).getUser().changeProfileTo(context, mProfiles.get(which).getProfileID());
                UniversalMapFragment.activeProfileName = mProfiles.get(which).getName();

                if (listener != null) {
                    listener.onProfileChanged(mProfiles.get(which).getProfileID(), mProfiles.get(which).getName());
                }
                mProfilePicker.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                mProfilePicker.dismiss();
            }
        });

        mProfilePicker = builder.create();
        mProfilePicker.show();
    }

    /**
     * Each field is null-checked because any of the dialogs may never have been created.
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

        //we need to keep track of whether or not the profile picker got dismissed
        //so the request can fail and it doesn't open again
        mPickerDismissed = true;
    }
}
