/*
 * Provides an abstract fragment base that holds app preference keys and defaults and runs the
 * account dialogs: sign in, sign out, promo code, password reset, account deletion and contact
 * support. Each dialog is built lazily by its setup method, shown by the caller, and tracked
 * through mShowDialog so that onSaveInstanceState and onCreateView can reopen it after the
 * fragment is recreated. Button handlers validate input, then hand work to RequestManager with
 * this fragment or an inline listener as the callback. Sign-out results come back through a
 * Handler; subclasses supply logoutSuccess, loadPreferencesData and the progress-bar methods.
 * onDestroyView dismisses every dialog still held.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.DeleteAccountRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.ResetPassRequest;

/**
 * This class is the base class for all fragments that will use login / log out function. It implements login / logout
 * dialogs as well as a reserved variables for application preferences
 * */
public abstract class LoginFragment extends BaseFragment implements IAuthentificationListener {
    /**
     * Keys for values in the default SharedPreferences; most are stored as strings, for example
     * SIGNED_IN is written as "true" or "false" rather than as a boolean.
     */
    public static final String AUTO_REFRESH = "auto_refresh";
    public static final String COMPLETE_REPORT_SPOT_NAME = "complete_report_spot_name";
    public static final String DISTANCE = "distance_unit";
    public static final String LAST_STATE = "last_state";
    public static final String MANAGE_ACCOUNT = "manage_account";
    public static final String MEMBERLEVEL = "memberlevel";
    public static final String PROFILE_VIEW_STATE = "profile_view_state";
    public static final String SEARCH_PARAMETER_LAT = "search_parameter_lat";
    public static final String SEARCH_PARAMETER_LON = "search_parameter_lon";
    public static final String SEARCH_PARAMETER_SPOTID = "search_parameter_spotid";
    public static final String SEARCH_PARAMETER_STRING = "search_parameter_string";
    public static final String SEARCH_PARAMETER_ZOOM_MAXLAT = "search_parameter_zoom_maxlat";
    public static final String SEARCH_PARAMETER_ZOOM_MAXLON = "search_parameter_zoom_maxlon";
    public static final String SEARCH_PARAMETER_ZOOM_MINLAT = "search_parameter_zoom_minlat";
    public static final String SEARCH_PARAMETER_ZOOM_MINLON = "search_parameter_zoom_minlon";
    public static final String SEARCH_PARAMETER_ZOOM_ZOOMLEVEL = "search_parameter_zoom_zoomlevel";
    public static final String SEARCH_TYPE_STATE = "search_type_state";
    public static final String SEARCH_VIEW_STATE = "search_view_state";
    public static final String SIGNED_IN = "signed_in";
    public static final String SPEED = "wind_speed_unit";
    public static final String TEMPERATURE = "temperature_unit";
    public static final String TIME_DISPLAY = "time_display";
    public static final String WAVE_HEIGHT = "wave_height_unit";
    public static final String WIDGET_INTERVAL = "widget_update_interval";
    public static final String REFRESH_SETTINGS = "refresh_settings";
    public static final String SHOW_ADS = "show_ads";
    /**
     * Codes stored in mShowDialog to record which dialog is open; 0 means none. Only LOGIN_DIALOG,
     * LOGOUT_DIALOG and PROMO_DIALOG are handled when onCreateView restores state.
     */
    protected final int LOGIN_DIALOG = 1;
    protected final int LOGOUT_DIALOG = 2;
    protected final int PROMO_DIALOG = 3;
    protected final int RESET_PASS_DIALOG = 4;
    protected final int DELETE_ACCOUNT_DIALOG = 5;
    protected final int CONTACT_SUPPORT_DIALOG = 6;
    /**
     * Name of a separate private preferences file, read at sign-out to find the registration key
     * that is passed to unregisterDevice.
     */
    private static String KEY = "c2dmPref";
    private static String REGISTRATION_KEY = "registrationKey";
    /**
     * Open-dialog code written to the saved-state bundle and read back in onCreateView; every
     * button and cancel path resets it to 0.
     */
    protected int mShowDialog = 0;
    protected SharedPreferences mPreferences;
    protected AlertDialog mSignOutDialog;
    /**
     * Built in onCreate and used only at sign-out to clear alert state; left null if onCreate has
     * not run.
     */
    private AlertsViewModel alertsViewModel = null;
    /**
     * Saved and restored with the instance state, and used to refill the login dialog fields when
     * it is reopened after recreation.
     */
    protected String mPassword;
    protected String mPromoCode;
    protected String mUserName;
    protected Dialog mDialogResetPass;
    protected Dialog mDialogDeleteAccount;
    protected Dialog mDialogSignIn;
    protected Dialog mDialogPromo;
    protected Dialog mDialogContactSupport;
    /**
     * More preference and bundle keys. The ones starting with "pref_" follow preference-screen
     * naming; PROMO and PROMO_ACTION are written by the promo dialog.
     */
    public static final String DIALOG_SHOWN = "is_shown";

    public static final String DIALOG_USER = "user";

    public static final String DIALOG_PASS = "password";

    public static final String APP_STATE = "app_state";

    public static final String USERINFO = "userinfo";

    public static final String VERSION = "version";

    public static final String PROMO = "pref_promo_code";

    public static final String SIGN_IN = "pref_sign_in";

    public static final String FEEDBACK = "pref_feedback";

    public static final String USERNAME = "username";

    public static final String PROMO_ACTION = "pref_promo_action";

    public static final String SIGN_UP = "pref_sign_up";

    public static final String ALERTS_SORT_ORDER = "sort_order_alerts";

    public static final String FAVORITES_SORT_ORDER = "sort_order_favorites";

    public static final String SEARCH_SORT_ORDER = "sort_order_search";

    public static final String MODEL_FORMAT_PREF = "model_format_pref";

    public static final String MODEL_ID_PREF = "model_id_pref";

    public static final String PUSH_SOUND_NAME = "push_sound_name";

    public static final String PUSH_SOUND_ON = "push_sound_on";

    public static final String TRIAL_MSG = "trial_msg";

    public static final String MAP_TYPE = "map_type";
    public static final String MAP_OVERLAY= "map_overlay";
    public static final String MAP_LOCATION= "map_location";
    public static final String MAP_VS= "map_vs";

    /**
     * Defaults for the unit preferences, in imperial units, stored as strings like the values they
     * stand in for.
     */
    public static final String DEFAULT_TEMPERATURE = "F";

    public static final String DEFAULT_SPEED = "mph";

    public static final String DEFAULT_DISTANCE = "mi";

    /**
     * Both defaults are numeric strings, so readers must parse them before doing arithmetic.
     */
    public static final String DEFAULT_AUTO_REFRESH = "0";


    public static final String DEFAULT_SEARCH_RADIUS = "2";

    public static final String SEARCH_RADIUS = "search_radius";

    public static final String HIDE_ADS = "hide_ads";

    public static final String FIRST_SEARCH = "first_search";

    public static final String SHOW_NEARCAST_TOGGLE = "show_nearcast_toggle";

    public static final String USE_NC_WIND = "use_nc_wind";


    /**
     * Specific action define for the search order "order by latest reading"
     */
    public static final int SEARCH_ORDER_LATEST_READING = 1;

    /**
     * Specific action define for the search order "order by name"
     */
    public static final int SEARCH_ORDER_NAME = 2;

    /**
     * Specific action define for the search order "order by provider"
     */
    public static final int SEARCH_ORDER_PROVIDER = 3;

    /**
     * Specific action define for the search order "order by rank"
     */
    public static final int SEARCH_ORDER_RANK = 4;

    /**
     * Specific action define for the search order "order by speed"
     */
    public static final int SEARCH_ORDER_SPEED = 5;

    /**
     * Specific action define for the search order "custom order list"
     */
    public static final int SEARCH_ORDER_CUSTOM = 6;

    /**
     * Specific action define for the search order "order by distance"
     */
    public static final int SEARCH_ORDER_DISTANCE = 7;



    public static final String SEARCH_OPTIONS = "search_options";

    public static final String DEFAULT_SEARCH_OPTIONS = "wind_list";

    public static final String PRIMARY_ACTIVITY = "primary_activity";

    public static final String DEFAULT_PRIMARY_ACTIVITY = "Other";

    public static final String MAP_TYPE_MAP = "map";

    public static final String MAP_TYPE_SATELLITE = "satellite";

    public static final String DEFAULT_SEARCH_ORDER = "1";

    /**
     * Default widget interval, again held as a string.
     */
    public static final String DEFAULT_WIDGET_INTERVAL = "120";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling create on the factory directly builds a new AlertsViewModel on every onCreate
        // instead of fetching one kept in a ViewModelStore, so this instance is not shared with
        // the activity or other fragments.
        alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication())
                .create(AlertsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null whatever the base class builds, so subclasses must inflate and return their
        // own view after calling this for the dialog restore.
        super.onCreateView(inflater, container, savedInstanceState);

        // Pan mode moves the window so the focused dialog field stays above the soft keyboard
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Only a recreated fragment has a bundle. The keys read here must match the literal keys
        // written in onSaveInstanceState, otherwise the restore silently gets 0 or null.
        if (savedInstanceState != null) {
            mShowDialog = savedInstanceState.getInt("mShowDialog", 0);
            mUserName = savedInstanceState.getString("mUserName");
            mPassword = savedInstanceState.getString("mPassword");
            mPromoCode = savedInstanceState.getString("mPromoCode");

            switch (mShowDialog) {
                // Rebuilds the login dialog, puts any saved credentials back into its fields and
                // shows it again. setupLoginDialog must run first because mDialogSignIn is nulled
                // whenever that dialog is dismissed.
                case LOGIN_DIALOG:
                    if (mDialogSignIn == null)
                        setupLoginDialog();

                    final EditText mEditTextUser = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
                    final EditText mEditTextPass = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);

                    if (mUserName != null)
                        mEditTextUser.setText(mUserName);

                    if (mPassword != null)
                        mEditTextPass.setText(mPassword);

                    mDialogSignIn.show();

                    mShowDialog = LOGIN_DIALOG;
                    break;
                case LOGOUT_DIALOG:
                    // The sign-out dialog is recreated every time rather than cached, so calling
                    // createSignOutdialog is enough to restore it.
                    createSignOutdialog();
                    mShowDialog = LOGOUT_DIALOG;
                    break;
                case PROMO_DIALOG:
                    // The promo dialog stays cached across dismissals, so it is rebuilt only if
                    // this fragment instance never created it.
                    if (mDialogPromo == null)
                        setupPromoCodeDialog();

                    final EditText mEditTextPromo = (EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode);

                    if (mPromoCode != null)
                        mEditTextPromo.setText(mPromoCode);

                    mDialogPromo.show();

                    mShowDialog = PROMO_DIALOG;
                    break;


            }
        }
        return null;
    }

    /**
     * Creates the login dialog once per showing. Its dismiss and cancel listeners null
     * mDialogSignIn, so the next showSignInDialog builds a fresh dialog with empty fields.
     */
    protected void setupLoginDialog() {

        if (mDialogSignIn == null) {

            mDialogSignIn = new Dialog(getActivity());
            mDialogSignIn.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialogSignIn.setContentView(R.layout.login_dialog);
            mDialogSignIn.setCancelable(true);

            // The transparent window background lets the layout's own background define the dialog
            // shape; getWindow can be null, hence the check.
            if (mDialogSignIn.getWindow() != null)
                mDialogSignIn.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            mDialogSignIn.findViewById(R.id.AuthDialogPositiveButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // enable spinning
                    showProgressBar();

                    final EditText mEditTextUser = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
                    final EditText mEditTextPass = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);

                    final String username = mEditTextUser.getText().toString();
                    final String password = mEditTextPass.getText().toString();

                    // The text is read before dismissing, because the dismiss listener nulls
                    // mDialogSignIn; the locals hold the values afterwards.
                    mDialogSignIn.dismiss();
                    mShowDialog = 0;

                    // Trimming rejects whitespace-only input: a username of "  " fails here and
                    // never reaches the server.
                    if (username.trim().equalsIgnoreCase("") || password.trim().equalsIgnoreCase("")) {
                        hideProgressBar();
                        Toast.makeText(getActivity(), R.string.NoUserNamePassword, Toast.LENGTH_SHORT).show();
                    } else {
                        // The fragment itself is the IAuthentificationListener, so the auth result
                        // arrives through that interface's callbacks, which subclasses implement.
                        RequestManager.getInstance(getActivity()).authUser(username, password, LoginFragment.this);
                    }
                }
            });

            mDialogSignIn.findViewById(R.id.AuthDialogNegativeButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Cancelling clears both fields so the next restore cannot refill them from
                    // what was typed here.
                    final EditText mEditTextUser = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername);
                    final EditText mEditTextPass = (EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword);

                    mEditTextUser.setText("");
                    mEditTextPass.setText("");

                    mDialogSignIn.dismiss();

                    mShowDialog = 0;
                }
            });

            // The keyboard is hidden on every dismissal, including after a successful submit.
            // Nulling the field is what forces the next showing to rebuild the dialog.
            mDialogSignIn.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    if (mDialogSignIn != null) {
                        hideKeyboard((EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername));
                        hideKeyboard((EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword));
                        mDialogSignIn = null;
                    }
                }
            });

            mDialogSignIn.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // The null check stops this and the dismiss listener from acting twice on the
                    // same dialog; whichever runs first nulls the field.
                    if (mDialogSignIn != null) {
                        hideKeyboard((EditText) mDialogSignIn.findViewById(R.id.AuthDialogUsername));
                        hideKeyboard((EditText) mDialogSignIn.findViewById(R.id.AuthDialogPassword));
                        mShowDialog = 0;
                        mDialogSignIn = null;
                    }
                }
            });
        }

    }

    /**
     * Returns early when the view is null or the fragment has no activity, since the
     * InputMethodManager comes from the activity.
     */
    protected void hideKeyboard(View view) {
        if (view == null || getActivity() == null)
            return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Writes the open-dialog code and the saved strings under the same literal keys that
     * onCreateView reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mShowDialog", mShowDialog);
        outState.putString("mUserName", mUserName);
        outState.putString("mPassword", mPassword);
        outState.putString("mPromoCode", mPromoCode);

    }

    /**
     * Builds the promo dialog once and reuses it; unlike the login dialog, its dismiss listener
     * keeps the reference, so typed text survives a plain dismiss.
     */
    protected void setupPromoCodeDialog() {
        if (mDialogPromo == null) {
            mDialogPromo = new Dialog(getActivity());
            mDialogPromo.setContentView(R.layout.promo_dialog);
            mDialogPromo.setCancelable(true);
            mDialogPromo.setTitle(R.string.EnterPromoCode);

            mDialogPromo.findViewById(R.id.PromoDialogPositiveButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    final EditText mEditTextPromo = (EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode);
                    // This local shadows the mPromoCode field, so the field that gets saved with
                    // the instance state is not updated here.
                    final String mPromoCode = mEditTextPromo.getText().toString();
                    // Only a zero-length code is rejected; there is no trim, so a code of " "
                    // counts as valid and is stored.
                    if (mPromoCode.length() < 1) {
                        Toast toast = Toast.makeText(getActivity(), "Invalid promo code, please try again.", Toast.LENGTH_SHORT);
                        toast.show();
                        // An invalid entry also clears any earlier code and sets PROMO_ACTION to
                        // "false", so the sign-up screen does not apply an old code.
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(LoginFragment.PROMO, "");
                        editor.putString(LoginFragment.PROMO_ACTION, "false");
                        editor.commit();
                        mDialogPromo.dismiss();
                    } else {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(LoginFragment.PROMO, ((EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode)).getText().toString());
                        editor.putString(LoginFragment.PROMO_ACTION, "true");
                        // commit writes synchronously, so the values are on disk before
                        // SignUpActivityIAP starts and can read them.
                        editor.commit();
                        mDialogPromo.dismiss();
                        final Intent i = new Intent(getActivity(), SignUpActivityIAP.class);
                        startActivity(i);
                    }
                    // Reset after both branches, because either way the dialog has been dismissed.
                    mShowDialog = 0;
                }
            });

            mDialogPromo.findViewById(R.id.PromoDialogNegativeButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    final EditText mEditTextPromo = (EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode);

                    mEditTextPromo.setText("");

                    mShowDialog = 0;

                    mDialogPromo.dismiss();
                }
            });

            mDialogPromo.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    hideKeyboard((EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode));

                }
            });

            mDialogPromo.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    hideKeyboard((EditText) mDialogPromo.findViewById(R.id.PromoDialogPromoCode));
                    mShowDialog = 0;
                }
            });
            // Opens the keyboard as soon as the dialog appears, since typing a code is the only
            // thing it is for.
            mDialogPromo.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Builds the account-deletion dialog once and reuses it. Its buttons submit the password,
     * cancel, or send the user to the feedback page.
     */
    public void setupDeleteAccountDialog() {

        if (mDialogDeleteAccount == null) {
            mDialogDeleteAccount = new Dialog(getActivity());
            mDialogDeleteAccount.setContentView(R.layout.delete_account_dialog);
            mDialogDeleteAccount.setTitle("Delete Account");
            mDialogDeleteAccount.setCancelable(true);

            mDialogDeleteAccount.findViewById(R.id.DeleteDialogPositiveButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    final EditText mEditPass = (EditText) mDialogDeleteAccount.findViewById(R.id.delete_password);
                    final String mPassword = mEditPass.getText().toString();
                    // Only empty input is refused locally; whether the password is correct is left
                    // to the server, and a failure there opens the contact-support dialog.
                    if (mPassword.length() < 1) {
                        Toast toast = Toast.makeText(getActivity(), "Invalid password, please enter your password.", Toast.LENGTH_SHORT);
                        toast.show();
                        mDialogDeleteAccount.dismiss();
                    } else {
                        mDialogDeleteAccount.dismiss();
                        // The password is read again from the already dismissed dialog; dismissing
                        // hides the window but keeps its views, so the text is still there.
                        RequestManager.getInstance(getActivity()).deleteAccount(((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password)).getText().toString(), new DeleteAccountRequest.IOnDeleteAccountListener() {
                            @Override
                            public void onSuccess() {
                                Toast toast = Toast.makeText(getActivity(), "Account deletion request received.\n\nYou will receive and email confirmation within 5 business days.", Toast.LENGTH_SHORT);
                                toast.show();
                                // The member's session went with it: a guest one, shown signed out.
                                RequestManager.getInstance(getActivity()).getWfToken();
                                // After the fresh token request, logoutSuccess lets the subclass
                                // update its UI as for a normal sign-out. Unlike the sign-out
                                // dialog, this path does not touch the SIGNED_IN preference here.
                                logoutSuccess();
                            }

                            @Override
                            public void onFailed() {
                                // The support dialog is built on the first failure only and reused
                                // after that, so its listeners are attached once.
                                if (mDialogContactSupport == null) {
                                    mDialogContactSupport = new Dialog(getActivity());
                                    mDialogContactSupport.setContentView(R.layout.contact_support_dialog);
                                    mDialogContactSupport.setCancelable(true);
                                    mDialogContactSupport.setTitle("Contact Support");

                                    mDialogContactSupport.findViewById(R.id.SupportDialogPositiveButton).setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            mDialogContactSupport.dismiss();
                                            // Opens the feedback URL resource in whatever app
                                            // handles ACTION_VIEW for it.
                                            final String appURL = getString(R.string.feedback_url);
                                            final Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(appURL));
                                            startActivity(i);
                                        }
                                    });

                                    mDialogContactSupport.findViewById(R.id.SupportDialogNegativeButton).setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            mDialogContactSupport.dismiss();
                                        }
                                    });
                                }
                                mDialogContactSupport.show();
                            }
                        });
                    }
                }
            });

            mDialogDeleteAccount.findViewById(R.id.DeleteDialogNegativeButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    final EditText mEditPass = (EditText) mDialogDeleteAccount.findViewById(R.id.delete_password);
                    mEditPass.setText("");

                    mShowDialog = 0;

                    mDialogDeleteAccount.dismiss();
                }
            });

            // This button skips the deletion request and sends the user straight to the feedback
            // page.
            mDialogDeleteAccount.findViewById(R.id.DeleteDialogContactButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    mDialogDeleteAccount.dismiss();
                    final String appURL = getString(R.string.feedback_url);
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(appURL));
                    startActivity(i);
                }
            });

            mDialogDeleteAccount.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    hideKeyboard((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password));
                }
            });

            mDialogDeleteAccount.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    hideKeyboard((EditText) mDialogDeleteAccount.findViewById(R.id.delete_password));
                    mShowDialog = 0;
                }
            });
            // Opens the keyboard straight away so the password can be typed at once.
            mDialogDeleteAccount.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Builds the password-reset dialog once and reuses it. A non-empty username is sent to
     * resetPassword, and the result is shown as a toast.
     */
    protected void setupResetPassDialog() {
        if (mDialogResetPass == null) {
            mDialogResetPass = new Dialog(getActivity());
            mDialogResetPass.setContentView(R.layout.reset_pass_dialog);
            mDialogResetPass.setCancelable(true);
            mDialogResetPass.setTitle(R.string.enter_username);

            mDialogResetPass.findViewById(R.id.ResetDialogPositiveButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    final EditText mEditTextPromo = (EditText) mDialogResetPass.findViewById(R.id.user_name);
                    final String mUserName = mEditTextPromo.getText().toString();
                    // As with the other dialogs there is no trim, so only a zero-length username
                    // is refused before the request.
                    if (mUserName.length() < 1) {
                        Toast toast = Toast.makeText(getActivity(), "Invalid user name, please try again.", Toast.LENGTH_SHORT);
                        toast.show();
                        mDialogResetPass.dismiss();
                    } else {
                        mDialogResetPass.dismiss();
                        RequestManager.getInstance(getActivity()).resetPassword(((EditText) mDialogResetPass.findViewById(R.id.user_name)).getText().toString(), new ResetPassRequest.IOnResetPassRequestListener() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(getActivity(), R.string.send_link_reset, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailed() {
                                Toast.makeText(getActivity(), R.string.password_reset_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // Reset on both branches, since both dismiss the dialog.
                    mShowDialog = 0;
                }
            });

            mDialogResetPass.findViewById(R.id.ResetDialogNegativeButton).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    final EditText mEditTextResetPass = (EditText) mDialogResetPass.findViewById(R.id.user_name);

                    mEditTextResetPass.setText("");

                    mShowDialog = 0;

                    mDialogResetPass.dismiss();
                }
            });

            mDialogResetPass.setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    hideKeyboard((EditText) mDialogResetPass.findViewById(R.id.user_name));

                }
            });

            mDialogResetPass.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    hideKeyboard((EditText) mDialogResetPass.findViewById(R.id.user_name));
                    mShowDialog = 0;
                }
            });
            mDialogResetPass.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    protected void createSignOutdialog() {
        // cancel if fragment not attached to an activity
        if (isAdded() && getContext() != null && getActivity() != null) {
            // This main-looper handler is given to checkToken below. It is created here, outside
            // the button callback, and has no handleMessage override of its own.
            final Handler handler = new Handler(Looper.getMainLooper());
            mSignOutDialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showProgressBar();

                    // purgeToken replies through this Handler. The code treats what 1 as success
                    // and 2 as failure and ignores any other value, and returns without action if
                    // the fragment has since been detached.
                    RequestManager.getInstance(getActivity()).purgeToken(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            // if fragment not attached to an activity,
                            // cancel handling the message
                            if (!isAdded())
                                return;

                            hideProgressBar();
                            switch (msg.what) {
                                case 1:
                                    Toast.makeText(getActivity(), R.string.SuccessfullySignedOut, Toast.LENGTH_LONG).show();

                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = prefs.edit();

                                    // Repeats the SIGNED_IN write that already happened when the
                                    // button was pressed, this time only after a confirmed purge.
                                    editor.putString(LoginFragment.SIGNED_IN, "false");
                                    editor.commit();

                                    if (alertsViewModel != null && getActivity() != null) {
                                        AlertsManagerKt.signOut(getActivity(), alertsViewModel);
                                    }

                                    // Clears the stored token and ambassador data before
                                    // checkToken, so the token check runs from an empty token.
                                    WFHelper.getInstance().setToken(LoginFragment.this.getContext(), "");

                                    User user = WFHelper.getInstance().getUser(LoginFragment.this.getContext());
                                    if (user != null) {
                                        user.setAmbassador(false);
                                        user.setAmbassadorLink("");
                                        WFHelper.getInstance().setUser(LoginFragment.this.getContext(), user);
                                    }

                                    com.braravio.library.request.RequestManager.getInstance().checkToken(LoginFragment.this.getContext(), WFConfig.apiKey, handler);

                                    // logoutSuccess runs before loadPreferencesData, so subclass
                                    // UI updates happen before preferences are reloaded.
                                    logoutSuccess();
                                    loadPreferencesData();

                                    break;
                                case 2:

                                    Toast.makeText(getActivity(), R.string.SomethingWentWrong, Toast.LENGTH_LONG).show();

                                    break;
                            }
                        }
                    });

                    // These writes run right after purgeToken is called, without waiting for its
                    // reply, so ads come back and sign-in is cleared locally even if the purge
                    // later fails.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(LoginFragment.SHOW_ADS, "1");
                    editor.putString(LoginFragment.SIGNED_IN, "false");
                    editor.putBoolean(LoginFragment.REFRESH_SETTINGS, true);
                    editor.commit();

                    // Get the registration ID from the preferences.
                    mPreferences = getActivity().getSharedPreferences(KEY, Context.MODE_PRIVATE);

                    // we force the system to unregister the device
                    final String registrationKey = mPreferences.getString(REGISTRATION_KEY, "");
                    // Logs only whether a key exists, never the key itself.
                    Log.d("Alerts", "C2DM-RegKey present: " + !registrationKey.isEmpty());
                    // Unregistering also runs before the purge reply arrives. The key is read from
                    // the separate KEY preferences file, not the default one.
                    RequestManager.getInstance(getActivity()).unregisterDevice(registrationKey);

                    mShowDialog = 0;
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mShowDialog = 0;
                }
            }).setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    mShowDialog = 0;
                }
            }).setMessage(R.string.SignOutConfirm).create();

            // The dialog has to be shown before it is styled: AlertDialog creates its buttons and
            // message view only when it is first shown, so getButton and findViewById would return
            // null earlier.
            mSignOutDialog.show();

            if (mSignOutDialog.getWindow() != null) {
                mSignOutDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The transparent window background and the dark gray decor color (rgb 34, 34, 34)
                // replace the default theme frame.
                mSignOutDialog.getWindow().getDecorView().setBackgroundColor(Color.rgb(34, 34, 34));
            }

            // Set the button text color to the brand accent color
            Button positiveButton = mSignOutDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = mSignOutDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            // requireContext cannot throw here because the isAdded and getContext checks above
            // already passed.
            int brandAccentColor = ContextCompat.getColor(requireContext(), R.color.brand_accent_color);
            if (positiveButton != null) {
                positiveButton.setTextColor(brandAccentColor);
                positiveButton.setAllCaps(false);
            }

            if (negativeButton != null) {
                negativeButton.setTextColor(brandAccentColor);
                negativeButton.setAllCaps(false);
            }
            // Change the color of the message text
            TextView textView = mSignOutDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextColor(Color.WHITE);
            }
        }
    }




    /**
     * Builds the login dialog if needed and records LOGIN_DIALOG so that a recreation before the
     * user answers reopens it.
     */
    protected void showSignInDialog() {
        if (mDialogSignIn == null)
            setupLoginDialog();

        mDialogSignIn.show();

        mShowDialog = LOGIN_DIALOG;
    }

    /**
     * Dismisses every dialog still held so none stays attached to a view hierarchy that is going
     * away. Dismissing the login dialog also nulls mDialogSignIn through its listener; the other
     * dialog fields keep their references.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialogSignIn != null) {
            mDialogSignIn.dismiss();
        }
        if (mDialogPromo != null) {
            mDialogPromo.dismiss();
        }
        if (mDialogResetPass != null) {
            mDialogResetPass.dismiss();
        }
        if (mDialogDeleteAccount != null) {
            mDialogDeleteAccount.dismiss();
        }
        if (mDialogContactSupport != null) {
            mDialogContactSupport.dismiss();
        }
        if (mSignOutDialog != null) {
            mSignOutDialog.dismiss();
        }
    }
}
