/*
 * Screen that asks the user for an email address and sends it to update their account.
 * onCreateView logs a screen view and event, then wires the close and no-thanks buttons to leave
 * the screen and the add button to submitEmail. submitEmail checks the address and the current
 * user, then calls RequestManager.updateUserAccount with a main-thread Handler. That handler shows
 * a confirmation, logs success, updates two preferences and clears the back stack.
 */
package com.calvarix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

public class CollectEmailFragment extends BaseFragment {

    private EditText emailField;

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Called only for its toolbar reset; its return value is ignored in favor of this screen's
        // own layout.
        super.onCreateView (inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_collect_email, container, false);

        emailField = rootView.findViewById(R.id.collect_email_field);

        // Logged each time the view is created, including when returning to this screen from the
        // back stack.
        AnalyticsHelper.getInstance().logScreenView("Sign_Up_Provide_Email", getContext());
        AnalyticsHelper.getInstance().logScreenEvent(
                "Sign_Up_Provide_Email",
                "Sign_Up_Provide_Email",
                null,
                null,
                getContext()
        );

        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both exit buttons pop a single entry and do nothing when the back stack is
                // empty.
                FragmentManager fm = getParentFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        rootView.findViewById(R.id.btn_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getParentFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        rootView.findViewById(R.id.btn_add_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        return rootView;
    }

    private void submitEmail() {
        // Trimmed so leading or trailing spaces do not fail the pattern check; an empty field
        // fails it and shows the toast.
        String email = emailField.getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getContext(), "Please enter a valid email address.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Without a user there is no username to send, so the request is not made.
        User user = RequestManager.getInstance(getContext()).getUser();
        if (user == null) {
            Toast.makeText(getContext(), "Unable to update email. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        String currentUsername = user.getUsername();

        // Bound to the main looper so handleMessage runs on the UI thread whatever thread the
        // request finishes on.
        Handler callback = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The reply may arrive after the user left the screen, so nothing is touched
                // unless the fragment is still attached with a context.
                if (isAdded() && getContext() != null) {
                    Toast.makeText(getContext(), "Email updated successfully!", Toast.LENGTH_SHORT).show();

                    AnalyticsHelper.getInstance().logScreenEvent(
                            "Sign_Up_Provide_Email_Success",
                            "Sign_Up_Provide_Email_Success",
                            null,
                            null,
                            getContext()
                    );

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());

                    // Clears the stored temporary email and sets the refresh_settings flag; apply
                    // saves the change in the background.
                    sharedPreferences.edit()
                            .putString("temp_email", "")
                            .putBoolean("refresh_settings", true)
                            .apply();

                    FragmentManager fm = getParentFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        // Passing null with POP_BACK_STACK_INCLUSIVE pops every back stack entry,
                        // not just this screen.
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
        };

        // Sends the new email together with the user's current username as read above.
        RequestManager.getInstance(getContext()).updateUserAccount(
                email,
                currentUsername,
                "TEMP_ACCOUNT_PASSWORD",
                callback
        );
    }
}
