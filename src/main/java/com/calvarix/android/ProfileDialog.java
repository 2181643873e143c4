/*
 * Runs the signed-in user's profile management as a chain of Android dialogs. show() either offers
 * sign-in or shows a progress dialog and calls requestProfiles. The fetch handler stores the
 * result in mProfiles and opens the picker, unless dismissDialogs() ran while the request was out.
 * The add and delete dialogs send their change through RequestManager. On a success message they
 * re-show the progress dialog and fetch again, which reopens the picker. openDeleteProfileDialog
 * and the success handlers read mProfiles and mProgressDialog, so they depend on an earlier show()
 * and a completed load.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class ProfileDialog {

    /**
     * Can be null; each callback site checks it before calling.
     */
    private IProfileDialogListener listener;
    /**
     * Holds whichever dialog is current: the picker, the delete chooser or the delete
     * confirmation. Each assignment replaces the earlier reference, so later dismiss() calls reach
     * only the newest one.
     */
    private AlertDialog mProfilePicker;
    private AlertDialog mAddProfile;
    /**
     * List from the latest successful fetch. Every names array is built from it in the same order,
     * so a row position indexes this list directly.
     */
    private List<Profile> mProfiles;
    /**
     * Belongs to this instance. Each show() replaces it, and the request handlers re-show it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set to true by dismissDialogs(). The fetch handler reads it to skip opening the picker, then
     * clears it.
     */
    private boolean mPickerDismissed;

    /**
     * onProfileChanged fires after a picker row is chosen and after an add request is sent.
     * onSignIn fires from the sign-in button of either membership prompt.
     */
    public interface IProfileDialogListener {
        public void onProfileChanged();
        public void onSignIn();
    }

    public ProfileDialog() {

    }

    public void setListener(IProfileDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Analytics are logged in both branches, whether or not the user is signed in.
     */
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
            // Indeterminate and cancelable. Backing out closes only this dialog and leaves
            // mPickerDismissed false, so the picker still opens when the response arrives.
            mProgressDialog = ProgressDialog.show(
                    context,
                    "",
                    context.getString(R.string.LoadingProfiles),
                    true,
                    true
            );
            if (mProgressDialog.getWindow() != null) {
                mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
            }
            // Cleared before fetching so a dismissDialogs() from an earlier session cannot
            // suppress this picker.
            mPickerDismissed = false;
            requestProfiles(context);
        }

        if (context != null) {
            AnalyticsHelper.getInstance().logScreenView("Manage_Favorites_Profile", context);
            AnalyticsHelper.getInstance().logScreenEvent("Manage_Favorites_Profile", "Manage_Favorites_Profile", null, null, context);
        }
    }

    /**
     * profileNames must follow mProfiles order, because the chosen row indexes mProfiles. The loop
     * preselects the active profile: with ids [7, 12, 30] and active id 12, active ends at 1. With
     * no match it stays 0, the first row.
     */
    public void openDeleteProfileDialog(final Context context, CharSequence[] profileNames) {

        // Set up "Delete a Profile" dialog
        int position = 0;
        int active = 0;
        for (Profile profile : mProfiles) {

            if (profile.getProfileID() == RequestManager.getInstance(context).getUser().getActiveProfileId()) {
                active = position;
            }
            position++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete a Profile");
        // Tapping a row immediately swaps the chooser for a yes/cancel confirmation for that
        // profile.
        builder.setSingleChoiceItems(profileNames, active, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {

                final Profile prof = mProfiles.get(which);

                AlertDialog.Builder builderDelete = new AlertDialog.Builder(context);
                builderDelete.setTitle("Delete " + prof.getName());
                builderDelete.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Created inside the click callback, so the handler is bound to that
                        // thread's Looper. Message 1 re-shows the progress dialog from the last
                        // show() and refetches, which reopens the picker. Message 2 only reports
                        // the failure.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                switch (msg.what) {
                                    case 1: { // request success
                                        // Any exception here, for example when show() never
                                        // created mProgressDialog, is printed and swallowed. The
                                        // list is not refetched in that case.
                                        try {
                                            mProgressDialog.show();
                                            requestProfiles(context);
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }
                                        break;
                                    }
                                    case 2: { // request failed
                                        Toast.makeText(context, "Failed to delete the profile", Toast.LENGTH_LONG).show();
                                        Log.d("CalvaRix", "Failed to delete to profiles");
                                    }
                                    default:
                                        break;
                                }
                            }
                        };

                        // The profile id is sent as its decimal string. The reply arrives later on
                        // the handler above.
                        RequestManager.getInstance(context).deleteProfile(context,String.valueOf(prof.getProfileID()), handler);
                        // mProfilePicker refers to the confirmation dialog at this point, so this
                        // closes it while the delete runs.
                        mProfilePicker.dismiss();
                    }
                });
                builderDelete.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        mProfilePicker.dismiss();
                    }
                });

                // Closes the chooser first, then stores the confirmation in the shared field so
                // its buttons and dismissDialogs() can reach it.
                mProfilePicker.dismiss();
                mProfilePicker = builderDelete.create();
                mProfilePicker.show();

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
     * The handler is built before the sign-in check so the Add button callback can capture it. It
     * re-shows the progress dialog and refetches on 1, and reports a failure on 2. editText is
     * shared by the dialog and the failure log, so the log shows the name that was entered.
     */
    public void openAddProfileDialog(final Context context) {

        // Set up "Add a Profile" dialog

        final EditText editText = new EditText(context);
        editText.setHint(R.string.ProfileName);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1: { // request success
                        try {
                            mProgressDialog.show();
                            requestProfiles(context);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        break;
                    }
                    case 2: { // request failed
                        Toast.makeText(context, R.string.FailedToAddNewProfile, Toast.LENGTH_LONG).show();
                        Log.d("CalvaRix", "Failed to add " + editText.getText().toString() + " to profiles");
                    }
                    default:
                        break;
                }
            }
        };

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

        } else { // user is signed in, onward
            AlertDialog.Builder builderEdit = new AlertDialog.Builder(context);
            builderEdit.setTitle(R.string.NewProfile);
            builderEdit.setView(editText);
            builderEdit.setPositiveButton(R.string.Add, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Only an empty length is rejected. A name of three spaces has length 3 and is
                    // sent.
                    if (editText.getText().length() == 0) {
                        Toast.makeText(context, R.string.NameMustNotBeEmpty, Toast.LENGTH_SHORT).show();
                    } else {
                        // The request completes asynchronously. The listener below is told of a
                        // change right after sending, before the handler learns whether it worked.
                        RequestManager.getInstance(context).addProfile(editText.getText().toString(), handler);

                        if (listener != null) {
                            listener.onProfileChanged();
                        }
                        dialog.dismiss();
                    }
                }
            });
            builderEdit.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });

            mAddProfile = builderEdit.create();
            // Opens the soft keyboard together with the dialog so the name can be typed at once.
            mAddProfile.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mAddProfile.show();
            // Cleared so the refetch after a successful add opens the picker even if
            // dismissDialogs() ran earlier.
            mPickerDismissed = false;
        }
    }

    /**
     * A null context does nothing, and any progress dialog stays up. With no network it shows a
     * toast and closes the progress dialog without opening a picker. Otherwise it asks the library
     * RequestManager, a separate class from the app's own, for the list using the API key and the
     * user's token.
     */
    private void requestProfiles(final Context context) {

        if (context != null) {
            if (Util.isNetworkConnected(context)) {

                com.braravio.library.request.RequestManager.getInstance().getProfiles(context, WFConfig.apiKey, RequestManager.getInstance(context).getUser().getToken(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        // The reply's obj is taken as the Profiles result. Names are copied in
                        // list order, so index i of profileNames and of mProfiles name the same
                        // profile.
                        Profiles profiles = (Profiles) msg.obj;
                        mProfiles = profiles.getProfiles();
                        CharSequence[] profileNames = new CharSequence[mProfiles.size()];

                        for (int i = 0; i < mProfiles.size(); i++) {
                            profileNames[i] = mProfiles.get(i).getName();
                        }

                        // If dismissDialogs() ran while the request was out, the picker is skipped
                        // and the flag is reset so the next load can open it.
                        if (!mPickerDismissed) {
                            setupProfilePickerDialog(context, profileNames);
                        } else {
                            mPickerDismissed = false;
                        }

                        // Closed after the picker is built, in both branches.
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

    /**
     * Uses a custom list layout instead of single-choice items, marking the active profile's row
     * in bold with a check image. With ids [3, 9] and active id 9, activeIndex is 1. With no match
     * it is 0, so the first row is marked.
     */
    private void setupProfilePickerDialog(final Context context, final CharSequence[] profileNames) {

        // Set up profile picker dialog
        int position = 0;
        int active = 0;
        for (Profile profile : mProfiles) {

            if (profile.getProfileID() == RequestManager.getInstance(context).getUser().getActiveProfileId()) {
                active = position;
            }
            position++;
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_profile_picker, null);
        ListView profileList = (ListView) dialogView.findViewById(R.id.dialog_profile_list);

        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mProfilePicker.dismiss();
            }
        });
        mProfilePicker = builder.create();

        // Copied to a final local so the anonymous adapter can read it.
        final int activeIndex = active;
        profileList.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.item_dialog_profile_row, profileNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows are recycled. Both branches below reset the typeface and check visibility,
                // so a reused row does not keep an earlier row's mark.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_profile_row, parent, false);
                }

                TextView profileName = (TextView) convertView.findViewById(R.id.profile_name);
                ImageView profileCheck = (ImageView) convertView.findViewById(R.id.profile_check);

                profileName.setText(profileNames[position]);

                if (position == activeIndex) {
                    profileName.setTypeface(null, Typeface.BOLD);
                    profileCheck.setVisibility(View.VISIBLE);
                } else {
                    profileName.setTypeface(null, Typeface.NORMAL);
                    profileCheck.setVisibility(View.GONE);
                }

                return convertView;
            }
        });
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches the user's active profile, stores the name in UniversalMapFragment's
                // static field, notifies the listener, then closes the picker.
                RequestManager.getInstance(context).getUser().changeProfileTo(context, mProfiles.get(position).getProfileID());
                UniversalMapFragment.activeProfileName = mProfiles.get(position).getName();

                if (listener != null) {
                    listener.onProfileChanged();
                }
                mProfilePicker.dismiss();
            }
        });

        // The dialog buttons exist only once the dialog is shown, so their styling follows show().
        mProfilePicker.show();
        int brandColor = context.getResources().getColor(R.color.brand_accent_color);
        mProfilePicker.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(brandColor);
        mProfilePicker.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        if (mProfilePicker.getWindow() != null) {
            mProfilePicker.getWindow().setBackgroundDrawableResource(android.R.color.black);
            mProfilePicker.getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Can be called at any time. Each field is null-checked because any of the three dialogs may
     * never have been created.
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
