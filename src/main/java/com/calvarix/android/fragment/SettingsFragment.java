/*
 * Shows the stored settings as readable labels, lets the user change them, and runs the account,
 * help and permission flows of the settings screen. onCreateView binds the rows to one shared
 * click listener and, unless the refresh_settings flag is set, schedules a token check and a first
 * load; resume() does the same on a longer delay when the flag is set, then clears it. Each load
 * runs AsyncLoadSettings, which reads the default SharedPreferences and the signed-in user off the
 * main thread, turns stored values into labels through getReadableValue, and fills the rows and
 * account block in onPostExecute. Between onStart and onStop a preference listener relabels a row
 * whenever its key changes and acts on the one-shot choices written under MANAGE_ACCOUNT. Choice
 * rows write through showSettingDialog, other rows open child fragments, and the alert sound row
 * goes through permission requests before the system ringtone picker.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.FeatureTourActivity;
import com.calvarix.android.activity.MembershipMatrixActivity;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.ResetPassRequest;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Builds on LoginFragment: mDialogPromo, mDialogResetPass, mDialogDeleteAccount, mShowDialog,
 * MANAGE_ACCOUNT and leftMenuCallListener are inherited, and loginSuccess, loginFailed,
 * logoutSuccess and loadPreferencesData override its hooks. As an IResumable it exposes resume(),
 * which reloads the screen only when the refresh_settings preference is true.
 */
public class SettingsFragment extends LoginFragment implements IResumable {

    /**
     * Root of the settings content. It is hidden while a load runs and shown again in
     * onPostExecute. The listener also posts the CollectEmailFragment add onto it.
     */
    private View container;
    private ProgressBar detailSpinningWheel;
    private LinearLayout btnRate;
    private TypefacedTextView txtLikeUs;
    private TypefacedButton btnSignIn;
    private TypefacedButton btnSignInLearnMore;
    private TypefacedButton btnEnterPromoCode;
    private TypefacedButton btnResetPassword;
    private TypefacedButton btnDeleteAccount;
    private TypefacedButton btnFeedback;
    private TypefacedButton btnFeedback2;
    private TypefacedButton btnHelpFaq;
    private TypefacedButton btnFeatureTour;
    private TypefacedButton btnTerms;
    private TypefacedButton btnDisclaimer;
    private TypefacedButton btnPrivacyPolicy;


    /**
     * Clickable rows. Each one is wired to clickListener in onCreateView and dispatched by its
     * view id; the matching value* text view shows the current choice.
     */
    private View btnMapType;
    private View btnMapOverlay;
    private View btnShowLocation;
    private View btnDistance;
    private View btnSpeed;
    private View btnTemperature;
    private View btnWaveHeight;
    private View btnTimeDisplay;
    private View btnProfile;
    private View btnSearchOptions;
    private View btnAutoRefresh;
    private View btnWidgetUpdateInterva;
    private View btnAlertSound;
    private View btnAlertSoundOnOff;
    private View btnShowAds;
    private View btnNearcastToggle;
    private View btnPrimaryActivity;
    private View btnNotificationSettings;


    /**
     * These views show readable labels looked up by getReadableValue, not the raw stored values.
     * Both AsyncLoadSettings and the preference listener write to them.
     */
    private TypefacedTextView valueMapType;
    private TypefacedTextView valueMapOverlay;
    private TypefacedTextView valueShowLocation;
    /**
     * Shows the signed-in username, "Not Set" for placeholder mail addresses, or empty text when
     * signed out.
     */
    private TypefacedTextView valueUserInfo;
    /**
     * Given its text and background by styleMemberLevelBadge, and hidden in onPostExecute when the
     * level name is empty.
     */
    private TextView memberLevelBadge;
    /**
     * Visible only when the loaded username is non-empty; the sign-in, reset-password and
     * learn-more buttons take its place otherwise.
     */
    private View logoutBlock;
    private View divider1;
    private View divider2;
    private View notificationSettingsDivider;
    private View notificationSoundDivider;
    private View notificationSoundOnDivider;
    private TypefacedTextView valueDistance;
    private TypefacedTextView valueSpeed;
    private TypefacedTextView valueTemperature;
    private TypefacedTextView valueWaveHeight;
    private TypefacedTextView valueTimeDisplay;
    private TypefacedTextView valueProfile;
    private TypefacedTextView valueSearchOptions;
    private TypefacedTextView valueAutoRefresh;
    private TypefacedTextView valueWidgetUpdateInterval;
    private TypefacedTextView valueAlertSound;
    private TypefacedTextView valueShowAds;
    private TypefacedTextView valueToggleNearcast;
    private TypefacedTextView valuePrimaryActivity;

    private TypefacedTextView accountInfo;
    private ListPreference mSearchRadiusPref;
    private RingtonePreference mRingtonePreference;
    /**
     * Holds the most recent load. Each loadPreferencesData call replaces it with a new task, and
     * the earlier one is not cancelled.
     */
    private AsyncLoadSettings asyncTask;
    /**
     * Set from package info in doInBackground. It becomes "Not Found" when that lookup throws;
     * versionCode then keeps its previous value, which starts at 0.
     */
    private String version;
    private TypefacedTextView valueAlertSounfOnOff;
    private TypefacedButton btnSignOut;
    private TypefacedButton btnUpgradeMembership;
    private int versionCode;
    /**
     * The three lists are static, so every instance shares them. loadFeatureAvailability rebuilds
     * them from comma-separated preference strings; adsArrayList decides whether memberLevel may
     * open the hide-ads choice, so the hide-ads click relies on a load having run first.
     */
    public static ArrayList<String> sstArrayList;
    public static ArrayList<String> adsArrayList;
    public static ArrayList<String> chartsArrayList;
    /**
     * Created in onCreateView and used by loginSuccess, which checks it for null before signing in
     * to alerts.
     */
    private AlertsViewModel alertsViewModel = null;

    /**
     * Request codes used for the ringtone picker and for the permission requests. They must stay
     * distinct, because onActivityResult and onRequestPermissionsResult branch on them.
     */
    private static final int RINGTONE_REQUEST_CODE = 1000;
    private static final int NOTIFICATIONS_REQUEST_CODE = 1001;
    private static final int READ_MEDIA_REQUEST_CODE = 1002;
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1003;
    /**
     * Starts at "-1" and is replaced with the user's level when a load finds a signed-in user. A
     * signed-out load leaves it unchanged. The hide-ads click looks it up in adsArrayList.
     */
    private String memberLevel = "-1";

    /**
     * Turns a "level" extra into a membership_level extra on an intent for
     * MembershipMatrixActivity. The comparison ignores case, so "PRO" gives "49"; any text other
     * than plus or pro gives "56".
     */
    private BroadcastReceiver learnMoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the fragment is detached are ignored, since
            // getActivity() would then return null.
            if (!isAdded()) return;
            // When the "level" extra is absent, no intent is built.
            if (intent.getStringExtra("level") != null) {
                Intent intent1 = new Intent(getActivity(), MembershipMatrixActivity.class);
                String level = intent.getStringExtra("level");
                if (level.equalsIgnoreCase("plus")) {
                    intent1.putExtra("membership_level", "46");
                } else if (level.equalsIgnoreCase("pro")) {
                    intent1.putExtra("membership_level", "49");
                } else {
                    intent1.putExtra("membership_level", "56");
                }
            }
        }
    };

    /**
     * Keeps row labels in step with preference writes made anywhere in the app while this fragment
     * is started. Each key picks a label view, its default value and a pair of label and value
     * arrays; the shared block after the chain then shows the label. Keys are matched ignoring
     * case, and keys with no branch change nothing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // getResources and getString need an attached fragment, so changes delivered after
            // detach are dropped.
            if (!isAdded()) return;
            String defaultValue = null;
            // The -1 sentinels are only read when mSettingsItem is set, and every branch that sets
            // mSettingsItem also sets both arrays.
            int prefArray = -1, prefValuesArray = -1;
            TypefacedTextView mSettingsItem = null;

            // Example: map_type stored as "Satellite" is read as "satellite". Its index in
            // PrefMapTypeValues selects the label at the same index in PrefMapType, which then
            // goes into valueMapType.
            if ("map_type".equalsIgnoreCase(key)) {
                mSettingsItem = valueMapType;
                defaultValue = "satellite";
                prefArray = R.array.PrefMapType;
                prefValuesArray = R.array.PrefMapTypeValues;
            } else if ("map_overlay".equalsIgnoreCase(key)) {
                mSettingsItem = valueMapOverlay;
                defaultValue = "none";
                prefArray = R.array.PrefMapOverlay;
                prefValuesArray = R.array.PrefMapOverlayValues;
            } else if ("map_location".equalsIgnoreCase(key)) {
                // Shares the yes/no label array and the value array used by push_sound_on, so both
                // rows use the same stored values.
                mSettingsItem = valueShowLocation;
                defaultValue = "1";
                prefArray = R.array.PrefYesNo;
                prefValuesArray = R.array.PrefShowAdsValues;
            } else if ("distance_unit".equalsIgnoreCase(key)) {
                mSettingsItem = valueDistance;
                defaultValue = "mi";
                prefArray = R.array.PrefDistanceUnits;
                prefValuesArray = R.array.PrefDistanceUnitsValues;
            } else if ("wind_speed_unit".equalsIgnoreCase(key)) {
                mSettingsItem = valueSpeed;
                defaultValue = "mph";
                prefArray = R.array.PrefWindSpeedUnits;
                prefValuesArray = R.array.PrefWindSpeedUnitsValues;
            } else if ("temperature_unit".equalsIgnoreCase(key)) {
                mSettingsItem = valueTemperature;
                defaultValue = "F";
                prefArray = R.array.PrefTemperatureUnits;
                prefValuesArray = R.array.PrefTemperatureUnitsValues;
            } else if ("wave_height_unit".equalsIgnoreCase(key)) {
                mSettingsItem = valueWaveHeight;
                defaultValue = "ft";
                prefArray = R.array.PrefWaveHeightUnits;
                prefValuesArray = R.array.PrefWaveHeightUnitsValues;
            } else if ("time_display".equalsIgnoreCase(key)) {
                mSettingsItem = valueTimeDisplay;
                defaultValue = "Relative";
                prefArray = R.array.PrefTimeDisplay;
                prefValuesArray = R.array.PrefTimeDisplayValues;
            } else if ("profile_view_state".equalsIgnoreCase(key)) {
                mSettingsItem = valueProfile;
                defaultValue = "5";
                prefArray = R.array.PrefFavoritesOrder;
                prefValuesArray = R.array.PrefFavoritesOrderValues;
            } else if ("search_options".equalsIgnoreCase(key)) {
                mSettingsItem = valueSearchOptions;
                defaultValue = "wind_list";
                prefArray = R.array.PrefSearchOptions;
                prefValuesArray = R.array.PrefSearchOptionsValues;
            } else if ("auto_refresh".equalsIgnoreCase(key)) {
                mSettingsItem = valueAutoRefresh;
                defaultValue = "15";
                prefArray = R.array.PrefAutoRefresh;
                prefValuesArray = R.array.PrefAutoRefreshValues;
            } else if ("widget_update_interval".equalsIgnoreCase(key)) {
                mSettingsItem = valueWidgetUpdateInterval;
                defaultValue = "60";
                prefArray = R.array.PrefWidgetInterval;
                prefValuesArray = R.array.PrefWidgetIntervalValues;
            } else if ("push_sound_on".equalsIgnoreCase(key)) {
                mSettingsItem = valueAlertSounfOnOff;
                defaultValue = "1";
                prefArray = R.array.PrefYesNo;
                prefValuesArray = R.array.PrefShowAdsValues;
            } else if ("hide_ads".equalsIgnoreCase(key)) {
                mSettingsItem = valueShowAds;
                defaultValue = "0";
                prefArray = R.array.PrefHideAds;
                prefValuesArray = R.array.PrefHideAdsValues;
            } else if ("show_nearcast_toggle".equalsIgnoreCase(key)) {
                mSettingsItem = valueToggleNearcast;
                defaultValue = "1";
                prefArray = R.array.PrefNearcast;
                prefValuesArray = R.array.PrefToggleNearcastValues;
            } else if ("primary_activity".equalsIgnoreCase(key)) {
                // Unlike the other rows, the label here is the lowercased stored value itself and
                // is not mapped through arrays: a stored "Fish" shows as "fish". onPostExecute
                // shows the same preference without lowercasing.
                setText(valuePrimaryActivity, getValue(sharedPreferences, key, "Fish"));
            } else if (MANAGE_ACCOUNT.equalsIgnoreCase(key)) {
                // A ManageAccountFragment row opens what it names; the value is cleared so the
                // same row works again. Update Email opens after the row's own back.
                String row = sharedPreferences.getString(key, "");
                // commit() writes synchronously. Removing the key notifies this listener again for
                // the same key; on that pass getString returns "", no row matches and nothing
                // happens.
                sharedPreferences.edit().remove(key).commit();
                // Row names are compared with localized strings, except "Update Email", which is
                // matched as a literal. So the writer of this key must use the same strings.
                if (row.equals(getString(R.string.DeleteAccount))) {
                    deleteAccount();
                } else if (row.equals(getString(R.string.ResetPassword))) {
                    setupResetPasswordDialog();
                } else if (row.equals("Update Email")) {
                    container.post(() -> addFragment(new CollectEmailFragment()));
                } else if (row.equals(getString(R.string.ManageSubscriptions))) {
                    // Opens the store's subscription management page through a view intent.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=android_memberships&package=com.calvarix.android")));
                }
            }

            // Only the branches that set a label view reach this point. Example: wind_speed_unit
            // saved as "KTS" becomes "kts", and the label at the index of "kts" in
            // PrefWindSpeedUnitsValues is shown. A value missing from the array shows the first
            // label.
            if (mSettingsItem != null) {
                // Both log lines compute the same value and label as the setText call below; they
                // only write to the debug log.
                Log.d("set text", getValue(sharedPreferences, key, defaultValue));
                Log.d("set text", getReadableValue(getValue(sharedPreferences, key, defaultValue), prefArray, prefValuesArray));
                setText(mSettingsItem, getReadableValue(getValue(sharedPreferences, key, defaultValue), prefArray, prefValuesArray));
            }
        }

        // Lowercases the stored string, or the default when the key is absent. If getString yields
        // null, toLowerCase throws and the catch reads the same value again, so null comes back
        // unchanged.
        private String getValue(SharedPreferences sharedPreferences, String key, String defaultValue) {
            String value;
            try {
                value = sharedPreferences.getString(key, defaultValue).toLowerCase();
            } catch (Exception e) {
                value = sharedPreferences.getString(key, defaultValue);
            }
            return value;
        }

        // Rows missing from the layout leave their view field null, and the update is then
        // skipped.
        private void setText(TextView mTv, String value) {
            if (mTv == null) return;
            mTv.setText(value);
        }
    };

    /**
     * Inflates the layout, binds every row and label, wires one shared click listener, and builds
     * the toolbar. It also schedules the first load unless refresh_settings asks resume() to do
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // AndroidViewModelFactory.create makes a new AlertsViewModel that no ViewModelStore holds,
        // so this instance belongs to this fragment alone.
        alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()).create(AlertsViewModel.class);

        Log.d("SETTINGS ", "SETTINGS FRAGMENT");
        leftMenuCallListener.onSetMode(0);

        this.container = view.findViewById(R.id.container);
        btnRate = (LinearLayout) view.findViewById(R.id.btn_rate);
        txtLikeUs = (TypefacedTextView) view.findViewById(R.id.txt_like_us);
        btnSignIn = (TypefacedButton) view.findViewById(R.id.btnSignIn);
        btnSignInLearnMore = (TypefacedButton) view.findViewById(R.id.btnSignInLearnMore);
        btnEnterPromoCode = (TypefacedButton) view.findViewById(R.id.btnEnterPromoCode);
        btnResetPassword = (TypefacedButton) view.findViewById(R.id.btnResetPassword);
        btnDeleteAccount = (TypefacedButton) view.findViewById(R.id.btnDeleteAccount);
        btnFeedback = (TypefacedButton) view.findViewById(R.id.btnFeedbackAndQuestions);
        btnFeedback2 = (TypefacedButton) view.findViewById(R.id.btnFeedbackAndQuestions2);

        btnHelpFaq = (TypefacedButton) view.findViewById(R.id.btnHelpFaq);
        btnFeatureTour = (TypefacedButton) view.findViewById(R.id.btnFeatureTour);
        btnTerms = (TypefacedButton) view.findViewById(R.id.btnTermsAndConditions);
        btnDisclaimer = (TypefacedButton) view.findViewById(R.id.btnDisclaimer);
        btnPrivacyPolicy = (TypefacedButton) view.findViewById(R.id.btnPrivacyPolicy);

        btnMapType = view.findViewById(R.id.btnMapType);
        btnMapOverlay = view.findViewById(R.id.btnMapOverlay);
        btnShowLocation = view.findViewById(R.id.btnShowLocationOnMap);
        btnDistance = view.findViewById(R.id.btnDistance);
        btnSpeed = view.findViewById(R.id.btnSpeed);
        btnTemperature = view.findViewById(R.id.btnTemperature);
        btnProfile = view.findViewById(R.id.btnProfile);
        btnSearchOptions = view.findViewById(R.id.btnSearchOptions);
        btnAutoRefresh = view.findViewById(R.id.btnAutoRefresh);
        btnWidgetUpdateInterva = view.findViewById(R.id.btnWidgetUpdateInterval);
        btnAlertSoundOnOff = view.findViewById(R.id.btnAlertSoundOnOff);
        btnAlertSound = view.findViewById(R.id.btnAlertSound);
        btnShowAds = view.findViewById(R.id.btnShowAds);
        btnNearcastToggle = view.findViewById(R.id.btnToggleNearcast);
        // Only this lookup is null-checked; the listener wiring below calls setOnClickListener on
        // every row without a check, so each of those ids must exist in fragment_settings.
        if (btnNearcastToggle != null) {
            btnNearcastToggle.setVisibility(View.GONE);
        }
        btnPrimaryActivity = view.findViewById(R.id.btnPrimaryActivity);
        btnNotificationSettings = view.findViewById(R.id.btnNotificationSettings);

        valueMapType = (TypefacedTextView) view.findViewById(R.id.valueMapType);
        valueMapOverlay = (TypefacedTextView) view.findViewById(R.id.valueMapOverlay);
        valueShowLocation = (TypefacedTextView) view.findViewById(R.id.valueShowLocationOnMap);
        valueDistance = (TypefacedTextView) view.findViewById(R.id.valueDistance);
        valueSpeed = (TypefacedTextView) view.findViewById(R.id.valueSpeed);
        valueTemperature = (TypefacedTextView) view.findViewById(R.id.valueTemperature);
        btnWaveHeight = view.findViewById(R.id.btnWaveHeight);
        valueWaveHeight = (TypefacedTextView) view.findViewById(R.id.valueWaveHeight);
        btnTimeDisplay = view.findViewById(R.id.btnTimeDisplay);
        valueTimeDisplay = (TypefacedTextView) view.findViewById(R.id.valueTimeDisplay);
        valueProfile = (TypefacedTextView) view.findViewById(R.id.valueProfile);
        valueSearchOptions = (TypefacedTextView) view.findViewById(R.id.valueSearchOptionSettings);
        valueAutoRefresh = (TypefacedTextView) view.findViewById(R.id.valueAutoRefresh);
        valueWidgetUpdateInterval = (TypefacedTextView) view.findViewById(R.id.valueWidgetUpdateInterval);
        valueAlertSounfOnOff = (TypefacedTextView) view.findViewById(R.id.valueAlertSoundOnOff);
        valueAlertSound = (TypefacedTextView) view.findViewById(R.id.valueAlertSound);
        valueShowAds = (TypefacedTextView) view.findViewById(R.id.valueShowAds);
        valueToggleNearcast = (TypefacedTextView) view.findViewById(R.id.valueToggleNearcast);
        valuePrimaryActivity = (TypefacedTextView) view.findViewById(R.id.valuePrimaryActivity);

        btnUpgradeMembership = (TypefacedButton) view.findViewById(R.id.btnUpgradeMembership);
        btnSignOut = (TypefacedButton) view.findViewById(R.id.btnSignOut);
        accountInfo = (TypefacedTextView) view.findViewById(R.id.accountInfo);
        valueUserInfo = (TypefacedTextView) view.findViewById(R.id.valueUserInfo);
        memberLevelBadge = (TextView) view.findViewById(R.id.memberLevelBadge);
        logoutBlock = view.findViewById(R.id.logoutBlock);

        divider1 = view.findViewById(R.id.divider1);

        // Every clickable view shares clickListener, which switches on the view id; a new row
        // needs both a binding here and a case there.
        btnRate.setOnClickListener(clickListener);
        txtLikeUs.setOnClickListener(clickListener);
        // The rate text fills the flavor string into RateTheAppAndroid. Formatting with "%s"
        // returns that text unchanged.
        String rateTheApp = getResources().getString(R.string.RateTheAppAndroid, getString(R.string.flavor));
        txtLikeUs.setText(String.format("%s", rateTheApp));
        btnHelpFaq.setOnClickListener(clickListener);
        btnFeatureTour.setOnClickListener(clickListener);
        btnSignIn.setOnClickListener(clickListener);
        btnSignInLearnMore.setOnClickListener(clickListener);
        btnEnterPromoCode.setOnClickListener(clickListener);
        btnResetPassword.setOnClickListener(clickListener);
        btnDeleteAccount.setOnClickListener(clickListener);
        btnMapType.setOnClickListener(clickListener);
        btnMapOverlay.setOnClickListener(clickListener);
        btnShowLocation.setOnClickListener(clickListener);
        btnFeedback.setOnClickListener(clickListener);
        btnFeedback2.setOnClickListener(clickListener);
        btnDistance.setOnClickListener(clickListener);
        btnSpeed.setOnClickListener(clickListener);
        btnTemperature.setOnClickListener(clickListener);
        btnWaveHeight.setOnClickListener(clickListener);
        btnTimeDisplay.setOnClickListener(clickListener);
        btnProfile.setOnClickListener(clickListener);
        btnSearchOptions.setOnClickListener(clickListener);
        btnAutoRefresh.setOnClickListener(clickListener);
        btnWidgetUpdateInterva.setOnClickListener(clickListener);
        btnAlertSoundOnOff.setOnClickListener(clickListener);
        btnAlertSound.setOnClickListener(clickListener);
        btnShowAds.setOnClickListener(clickListener);
        btnNearcastToggle.setOnClickListener(clickListener);
        btnPrimaryActivity.setOnClickListener(clickListener);
        btnTerms.setOnClickListener(clickListener);
        btnDisclaimer.setOnClickListener(clickListener);
        btnPrivacyPolicy.setOnClickListener(clickListener);
        btnSignOut.setOnClickListener(clickListener);
        btnUpgradeMembership.setOnClickListener(clickListener);
        btnNotificationSettings.setOnClickListener(clickListener);

        setupToolbar(view);
        fixBackgroundRepeat(view);

        // When refresh_settings is false, the token check runs after 200 ms, and the menu top
        // update plus the settings load after 1700 ms. When it is true, nothing is scheduled here;
        // resume() does the work and clears the flag.
        Boolean refreshSettings = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getBoolean("refresh_settings", false);
        if (!refreshSettings) {
            // new Handler() binds to the calling thread's looper; onCreateView runs on the main
            // thread, so these runnables run there too.
            Handler tokenHandler = new Handler();
            Handler resumeHandler = new Handler();
            tokenHandler.postDelayed(new Runnable() {
                public void run() {
                    RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                }
            }, 200);
            resumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    leftMenuCallListener.onUpdateTop();
                    loadPreferencesData();
                }
            }, 1700);
        }

        // Hide rows that are not shown on this screen
        if (btnPrimaryActivity != null) btnPrimaryActivity.setVisibility(View.GONE);
        if (divider2 != null) divider2.setVisibility(View.GONE);
        // On API 26 (Android 8.0) and above, both alert sound rows are hidden. On those versions
        // the notification settings row opens the system channel screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationSoundDivider != null) notificationSoundDivider.setVisibility(View.GONE);
            if (notificationSoundOnDivider != null) notificationSoundOnDivider.setVisibility(View.GONE);
            if (btnAlertSound != null) btnAlertSound.setVisibility(View.GONE);
            if (btnAlertSoundOnOff != null) btnAlertSoundOnOff.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // SharedPreferences holds its listeners weakly, so keeping the listener in a field is what
        // keeps it alive. It is registered only while started, so changes made while stopped show
        // up only after the next loadPreferencesData.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        // Unregisters the same instance that onStart registered, before the fragment leaves the
        // started state.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void resume() {
        // Only acts when refresh_settings is true. It hides the content, shows progress, checks
        // the token at 3000 ms and reloads at 4500 ms. The flag is cleared at once, so another
        // resume() before those delays schedules nothing more.
        Boolean refreshSettings = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getBoolean("refresh_settings", false);
        if (refreshSettings) {
            // Both handlers are bound to the main looper, so the delayed work touches views on the
            // main thread whatever thread calls resume().
            Handler tokenHandler = new Handler(Looper.getMainLooper());
            Handler resumeHandler = new Handler(Looper.getMainLooper());
            showProgressBar();
            if (detailSpinningWheel != null) detailSpinningWheel.setVisibility(View.VISIBLE);
            if (this.container != null) this.container.setVisibility(View.GONE);
            tokenHandler.postDelayed(new Runnable() {
                public void run() {
                    // The fragment may be detached by the time the delay ends, so each runnable
                    // checks first.
                    if (isAdded() && getActivity() != null) {
                        RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                    }
                }
            }, 3000);
            resumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && getContext() != null) {
                        User user = RequestManager.getInstance(getContext()).getUser();
                        // Both branches update the menu top and reload. A member id of "-1" adds
                        // one more token check before that. getUser() must not return null here.
                        if (!user.getMemberId().equalsIgnoreCase("-1")) {
                            leftMenuCallListener.onUpdateTop();
                            loadPreferencesData();
                        } else {
                            RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                            leftMenuCallListener.onUpdateTop();
                            loadPreferencesData();
                        }
                    }
                }
            }, 4500);
            Context context = CalvaRixApplication.getInstance();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() writes asynchronously, but the in-memory value changes right away, so a
            // later read within this process sees false.
            sharedPref.edit().putBoolean("refresh_settings", false).apply();
        }
    }

    /**
     * Puts a bold centered title into the shared toolbar helper, turns the hamburger button into a
     * back chevron, and hides the logo card.
     */
    private void setupToolbar(View view) {
        View toolbarView = view.findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper helper = new CalvaRixToolbarHelper(requireContext(), toolbarView);
        
        // Center text
        TextView centerText = new TextView(requireContext());
        centerText.setText(R.string.SettingsAndHelp);
        centerText.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        // setTextSize(float) takes scaled pixels, so the title follows the user's font scale.
        centerText.setTextSize(16);
        centerText.setTypeface(null, android.graphics.Typeface.BOLD);
        centerText.setSingleLine(true);
        centerText.setGravity(android.view.Gravity.CENTER);
        
        helper.setCenterView(centerText);
        
        // Left button (back)
        ImageButton hamburger = (ImageButton) toolbarView.findViewById(R.id.toolbar_hamburger);
        hamburger.setImageResource(R.drawable.chevron_left);
        hamburger.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // setPadding takes raw pixels, so this is 4 px on every screen density and not 4 dp.
        int pad = 4;
        hamburger.setPadding(pad, pad, pad, pad);
        hamburger.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        helper.setHamburgerClickListener(v -> {
            // Back pops the parent fragment manager only when its back stack has an entry; with an
            // empty stack the tap does nothing.
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });
        
        // Hide logo card
        View logoCard = toolbarView.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_like_us:
                case R.id.btn_rate:
                    // The store details intent is started only when some activity resolves it, so
                    // on a device without a store app the tap does nothing.
                    Uri uri = Uri.parse("market://details?id=com.calvarix.android.fishweather");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    if (goToMarket.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(goToMarket);
                    }
                    break;
                case R.id.btnEnterPromoCode:
                    // The promo dialog is built once and reused on later taps. mShowDialog is set
                    // to 3 after showing it, while the sign-out case sets it to 2.
                    if (Util.isNetworkConnected(getActivity())) {
                        if (mDialogPromo == null) {
                            setupPromoCodeDialog();
                        }

                        mDialogPromo.show();
                        mShowDialog = 3;
                    } else {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btnSignIn:
                    showSignInDialog();
                    break;
                case R.id.btnSignInLearnMore:

                    // The sign-up screen opens only with a network connection; otherwise a
                    // NoInternet toast is shown.
                    if (Util.isNetworkConnected(getActivity())) {
                        final Intent membershipLearnMoreIntent = new Intent(getActivity(),
                                SignUpActivityIAP.class);
                        startActivity(membershipLearnMoreIntent);
                    } else {
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btnResetPassword:
                    setupResetPasswordDialog();
                    break;
                // Opens ManageAccountFragment. Its row choices come back through the
                // MANAGE_ACCOUNT preference that the listener handles, which opens delete, reset,
                // email or subscription flows.
                case R.id.btnDeleteAccount:
                    addFragment(new ManageAccountFragment());
                    break;
                case R.id.btnMapType:
                    addFragment(new MapTypeFragment());
                    break;
                case R.id.btnMapOverlay:
                    addFragment(new MapOverlayFragment());
                    break;
                case R.id.btnShowLocationOnMap:
                    addFragment(new MapLocationFragment());
                    break;
                // Labels and values are paired by index and must keep the same order. Here tapping
                // the first option stores "km" and the second "mi"; "mi" is also the default used
                // to highlight the current choice.
                case R.id.btnDistance:
                    showSettingDialog(getString(R.string.Distance), "distance_unit", "mi",
                            new String[]{getString(R.string.settings_distance_kilometers),
                                    getString(R.string.settings_distance_miles)},
                            new String[]{"km", "mi"}, valueDistance);
                    break;
                case R.id.btnSpeed:
                    // Four options map to the stored values "kph", "kts", "mps" and "mph"; the
                    // dialog highlights whichever one matches the stored value, ignoring case.
                    showSettingDialog(getString(R.string.Speed), "wind_speed_unit", "mph",
                            new String[]{getString(R.string.settings_speed_kmh),
                                    getString(R.string.settings_speed_knots),
                                    getString(R.string.settings_speed_ms),
                                    getString(R.string.settings_speed_mph)},
                            new String[]{"kph", "kts", "mps", "mph"}, valueSpeed);
                    break;
                case R.id.btnTemperature:
                    // Temperature values are stored in upper case ("C" or "F"); showSettingDialog
                    // matches them ignoring case when it picks the highlighted option.
                    showSettingDialog(getString(R.string.Temperature), "temperature_unit", "F",
                            new String[]{getString(R.string.settings_temperature_celsius),
                                    getString(R.string.settings_temperature_fahrenheit)},
                            new String[]{"C", "F"}, valueTemperature);
                    break;
                case R.id.btnWaveHeight:
                    showSettingDialog(getString(R.string.WaveHeight), "wave_height_unit", "ft",
                            new String[]{getString(R.string.settings_wave_height_feet),
                                    getString(R.string.settings_wave_height_meters)},
                            new String[]{"ft", "m"}, valueWaveHeight);
                    break;
                case R.id.btnTimeDisplay:
                    showSettingDialog(getString(R.string.TimeDisplay), "time_display", "Relative",
                            new String[]{getString(R.string.settings_time_display_relative),
                                    getString(R.string.settings_time_display_absolute)},
                            new String[]{"Relative", "Absolute"}, valueTimeDisplay);
                    break;
                case R.id.btnProfile:
                    addFragment(new ProfileFragment());
                    break;
                case R.id.btnSearchOptions:
                    // Labels come from resource strings, while the stored values are the fixed
                    // keys wind_list, live_wind and wind_map.
                    showSettingDialog(getString(R.string.SearchResults), "search_options", "wind_list",
                            new String[]{getString(R.string.WindList),
                                    getString(R.string.LiveWind),
                                    getString(R.string.WindMap)},
                            new String[]{"wind_list", "live_wind", "wind_map"}, valueSearchOptions);
                    break;
                case R.id.btnAutoRefresh:
                    // The value "0" stands for the Never label and the others are minute counts.
                    // Formatting each label with "%s" leaves it unchanged.
                    showSettingDialog(getString(R.string.AutoRefresh), "auto_refresh", "15",
                            new String[]{String.format("%s", getString(R.string.EveryValueMinute, "5")),
                                    String.format("%s", getString(R.string.EveryValueMinute, "15")),
                                    String.format("%s", getString(R.string.EveryValueMinute, "30")),
                                    String.format("%s", getString(R.string.EveryValueMinute, "60")),
                                    getString(R.string.Never)},
                            new String[]{"5", "15", "30", "60", "0"}, valueAutoRefresh);
                    break;
                case R.id.btnWidgetUpdateInterval:
                    addFragment(new WidgetUpdateFragment());
                    break;
                case R.id.btnAlertSoundOnOff:
                    addFragment(new AlertSoundFragment());
                    break;
                case R.id.btnNotificationSettings:
                    // The path depends on the API level. On 33 and above, POST_NOTIFICATIONS must
                    // be granted before the channel screen opens. From 26 through 32 the channel
                    // screen opens directly. Below 26, where channels do not exist, the app
                    // details screen opens instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (!checkNotificationPermissions()) {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST_CODE);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                            // The channel id extra selects which notification channel's page the
                            // system settings screen shows.
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                            startActivity(intent);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // For API levels below TIRAMISU, just open the settings without checking for permissions
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(intent);
                    }
                    break;
                case R.id.btnAlertSound:
                    // The check uses READ_EXTERNAL_STORAGE on every API level. After a grant,
                    // onRequestPermissionsResult opens the picker for this request code.
                    if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    } else {
                        // If the permission is already granted, then start the ringtone picker.
                        openRingtonePicker();
                    }
                    break;
                case R.id.btnShowAds:
                    // Members whose level is not in adsArrayList get an upgrade prompt. Example: a
                    // signed-out user keeps memberLevel "-1", which matches no entry unless the
                    // list holds "-1", so the membership alert is shown and analytics logs the
                    // prompt.
                    if (!adsArrayList.contains(memberLevel)) {
                        AnalyticsHelper.getInstance().logReviewPromptEvent("Ads_Alert_Membership_Required", getContext());
                        new AlertDialog.Builder(requireContext())
                                .setTitle(getString(R.string.MembershipRequired))
                                .setMessage("The ability to turn off ads is available to PLUS, PRO, and GOLD members. Sign in or upgrade today.")
                                .setNegativeButton(getString(R.string.Cancel), null)
                                .setPositiveButton(getString(R.string.Upgrade), (dialog, which) -> {
                                    AnalyticsHelper.getInstance().logReviewPromptEvent("Ads_Alert_Membership_Required_Upgrade_Tapped", getContext());
                                    Intent upgradeIntent = new Intent(getActivity(), SignUpActivityIAP.class);
                                    getActivity().startActivity(upgradeIntent);
                                })
                                .show();
                    } else {
                        showSettingDialog(getString(R.string.HideAds), "hide_ads", "0",
                                new String[]{getString(R.string.Yes), getString(R.string.No)},
                                new String[]{"1", "0"}, valueShowAds);
                    }
                    break;
                case R.id.btnToggleNearcast:
                    addFragment(new NearcastToggleFragment());
                    break;
                case R.id.btnPrimaryActivity:
                    addFragment(new PrimaryActivityFragment());
                    break;
                case R.id.btnFeatureTour:
                    // Analytics is skipped without a context, but the tour still starts; the
                    // fromSettings extra tells FeatureTourActivity where it was opened from.
                    if (getContext() != null) {
                        AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Started_From_Settings", getContext());
                        AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Started_From_Settings", "Feature_Tour_Started_From_Settings", null, null, getContext());
                    }

                    final Intent intent = new Intent(getActivity(), FeatureTourActivity.class);
                    intent.putExtra("fromSettings", true);
                    getActivity().startActivity(intent);
                    break;
                case R.id.btnHelpFaq:
                    String faqURL = getString(R.string.faq_url);
                    Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                    helpIntent.setData(Uri.parse(faqURL));
                    // When no app can open the FAQ URL, ActivityNotFoundException is caught and a
                    // toast shown, so the screen stays open.
                    try {
                        startActivity(helpIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "No browser available to open this link", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.btnFeedbackAndQuestions:
                // Both feedback buttons share this case and open the same feedback URL.
                case R.id.btnFeedbackAndQuestions2:
                    String feedback = getString(R.string.feedback_url);
                    Intent intentFeedback = new Intent(Intent.ACTION_VIEW);
                    intentFeedback.setData(Uri.parse(feedback));
                    startActivity(intentFeedback);
                    break;
                case R.id.btnTermsAndConditions:
                    String terms = getString(R.string.TermsURL);
                    Intent intentTerms = new Intent(Intent.ACTION_VIEW);
                    intentTerms.setData(Uri.parse(terms));
                    startActivity(intentTerms);
                    break;
                case R.id.btnDisclaimer:
                    String disclaimer = getString(R.string.DisclaimerURL);
                    Intent intentDisclaimer = new Intent(Intent.ACTION_VIEW);
                    intentDisclaimer.setData(Uri.parse(disclaimer));
                    startActivity(intentDisclaimer);
                    break;
                case R.id.btnPrivacyPolicy:
                    String privacy = getString(R.string.PrivacyURL);
                    Intent intentPrivacy = new Intent(Intent.ACTION_VIEW);
                    intentPrivacy.setData(Uri.parse(privacy));
                    startActivity(intentPrivacy);
                    break;
                case R.id.btnSignOut:
                    // The sign-out dialog comes from the inherited createSignOutdialog;
                    // mShowDialog is set to 2 after it is created.
                    createSignOutdialog();
                    mShowDialog = 2;
                    break;
                case R.id.btnUpgradeMembership:
                    final Intent upgradeIntent = new Intent(getActivity(), SignUpActivityIAP.class);
                    getActivity().startActivity(upgradeIntent);
                    break;
            }
        }
    };

    /**
     * A null or empty name returns at once and leaves the badge as it was, so onPostExecute hides
     * it before calling. Only the first character is capitalized: "pro" shows "Pro" and "GOLD"
     * stays "GOLD". The background is chosen from a lowercased copy, so "PLUS" still gets the plus
     * drawable, and any unknown level gets the white one.
     */
    private void styleMemberLevelBadge(String memberLevelName) {
        if (memberLevelBadge == null || memberLevelName == null || memberLevelName.isEmpty()) {
            return;
        }
        String level = memberLevelName.toLowerCase();
        // Capitalize display text
        memberLevelBadge.setText(memberLevelName.substring(0, 1).toUpperCase() + memberLevelName.substring(1));
        // Text color ALWAYS black
        memberLevelBadge.setTextColor(0xFF000000);
        memberLevelBadge.setVisibility(View.VISIBLE);

        if (level.equals("plus")) {
            memberLevelBadge.setBackgroundResource(R.drawable.rounded_rectangle_plus);
        } else if (level.equals("pro") || level.equals("gold") || level.equals("enterprise")) {
            memberLevelBadge.setBackgroundResource(R.drawable.rounded_rectangle_pro);
        } else {
            memberLevelBadge.setBackgroundResource(R.drawable.rounded_rectangle_white);
        }
    }

    // Maps a stored pref value to its readable label; unknown values fall back to the first label
    private String getReadableValue(String value, int textArray, int prefArray) {
        // textArray holds the labels and prefArray the stored values, so both must have the same
        // length and order. The lookup uses the lowercased value, so it matches only values-array
        // entries written in lower case: "MPH" finds "mph". getResources needs an attached
        // fragment.
        String finalString = value.toLowerCase();
        List<String> valuesArray = Arrays.asList(getResources().getStringArray(prefArray));
        List<String> valuesArray1 = Arrays.asList(getResources().getStringArray(textArray));
        int i = valuesArray.indexOf(finalString);
        // Example: a stored "xyz" is not found, indexOf gives -1, and the first label is returned
        // in its place.
        if (i == -1)
            i = 0;
        return valuesArray1.get(i);
    }

    /**
     * Builds a custom single-choice dialog with one centered TextView per entry and highlights the
     * current value. A tap commits the matching value, logs analytics for unit and ad keys, writes
     * the label into valueView and dismisses. While started, the preference listener also relabels
     * the same row from the resource arrays.
     */
    private void showSettingDialog(String title, String prefKey, String defaultValue,
                                    String[] entries, String[] entryValues, TextView valueView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        String currentValue = prefs.getString(prefKey, defaultValue);
        // Stays -1 when the stored value matches no entry, ignoring case, and then no option is
        // highlighted.
        int selectedIndex = -1;
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equalsIgnoreCase(currentValue)) {
                selectedIndex = i;
                break;
            }
        }

        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_single_choice, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(title);
        final LinearLayout optionsContainer = dialogView.findViewById(R.id.dialog_options);

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();

        // A transparent window background lets the inflated layout's own background and shape
        // show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Cancel only dismisses and writes nothing.
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        for (int i = 0; i < entries.length; i++) {
            final int index = i;
            TextView optionView = new TextView(requireContext());
            optionView.setText(entries[i]);
            optionView.setTextSize(16);
            // Highlight the currently selected option
            optionView.setTextColor(selectedIndex == i
                ? ContextCompat.getColor(requireContext(), R.color.brand_accent_color)
                : Color.BLACK);
            // Padding is in raw pixels: 28 px above and below each option.
            optionView.setPadding(0, 28, 0, 28);
            optionView.setGravity(Gravity.CENTER);

            optionView.setOnClickListener(v -> {
                SharedPreferences prefsCommit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                // commit() stores the value synchronously, so it is saved before the dialog closes
                // and before any reader runs afterwards.
                prefsCommit.edit().putString(prefKey, entryValues[index]).commit();
                // Analytics for settings changes
                if ("distance_unit".equals(prefKey) || "wind_speed_unit".equals(prefKey) ||
                    "temperature_unit".equals(prefKey) || "wave_height_unit".equals(prefKey)) {
                    // Only the four unit keys are logged as unit changes, with the new stored
                    // value, for example "kts".
                    AnalyticsHelper.getInstance().logUnitChangeEvent("User_Units_Change", entryValues[index], getContext());
                }
                if ("hide_ads".equals(prefKey)) {
                    // A stored "1" means ads are hidden, so it logs Ads_Turned_Off; "0" logs
                    // Ads_Turned_On.
                    String adReason = "1".equals(entryValues[index]) ? "Ads_Turned_Off" : "Ads_Turned_On";
                    AnalyticsHelper.getInstance().logReviewPromptEvent(adReason, getContext());
                }
                if (valueView != null) {
                    valueView.setText(entries[index]);
                }
                dialog.dismiss();
            });
            optionsContainer.addView(optionView);

            // 1px divider between options
            if (i < entries.length - 1) {
                android.view.View divider = new android.view.View(requireContext());
                divider.setBackgroundColor(Color.parseColor("#C8C8C8"));
                android.widget.LinearLayout.LayoutParams divParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1);
                divider.setLayoutParams(divParams);
                optionsContainer.addView(divider);
            }
        }

        dialog.show();
    }

    /**
     * Used for the ringtone result. This checks READ_MEDIA_AUDIO on API 33 and above and
     * READ_EXTERNAL_STORAGE below.
     */
    private boolean checkRingtonePermissions() {
        // The same check runs when a ringtone result arrives, so the permission needed follows the
        // device's API level.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        int ringtonePermission = ActivityCompat.checkSelfPermission(requireActivity(), permission);
        return ringtonePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only called on the API 33+ path, where POST_NOTIFICATIONS is a runtime permission.
     */
    private boolean checkNotificationPermissions() {
        int notificationPermission = ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS);
        return notificationPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch is keyed by the request code of the call that started it; other codes are
        // ignored here.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Saving the pick requires the media permission. Without it, the permission is
                    // requested instead: READ_MEDIA_AUDIO on API 33 and above,
                    // READ_EXTERNAL_STORAGE below.
                    if (checkRingtonePermissions()) {
                        // A RESULT_OK result is taken to carry data with the picked-URI extra; a
                        // null URI leaves the stored sound unchanged.
                        Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (ringtoneUri != null) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", ringtoneUri.toString()).commit();
                            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                            valueAlertSound.setText(ringtone.getTitle(getActivity()));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, READ_MEDIA_REQUEST_CODE);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                        }
                    }
                }
                break;
            case READ_EXTERNAL_STORAGE_REQUEST_CODE:
                // The permission is checked again when the result arrives, not taken from
                // resultCode alone, before the picker reopens.
                if (resultCode == Activity.RESULT_OK && getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // If the permission was granted, then start the ringtone picker.
                    openRingtonePicker();
                }
                break;
            case READ_MEDIA_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Saves and shows the picked sound the same way the ringtone branch does.
                    Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringtoneUri != null) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", ringtoneUri.toString()).commit();
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                        valueAlertSound.setText(ringtone.getTitle(getActivity()));
                    }
                }
                break;
            case NOTIFICATIONS_REQUEST_CODE:
                // Opens the notification channel screen only when POST_NOTIFICATIONS is granted at
                // the time the result arrives.
                if (resultCode == Activity.RESULT_OK && getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both storage request codes lead to the picker. An empty grantResults array, which the
        // system passes when the request is interrupted, does nothing.
        if ((requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE || requestCode == READ_MEDIA_REQUEST_CODE)
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openRingtonePicker();
        }
    }

    private void openRingtonePicker() {
        // The stored URI string is preselected in the picker. When nothing is stored, existingUri
        // stays null and nothing is preselected.
        String push_sound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("push_sound_name", null);
        Uri existingUri = push_sound != null ? Uri.parse(push_sound) : null;

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Silent is hidden and the default sound is offered, in the notification sound list.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);

        // Started from the host activity with RINGTONE_REQUEST_CODE; the RINGTONE case of
        // onActivityResult handles the result.
        getActivity().startActivityForResult(intent, RINGTONE_REQUEST_CODE);
    }

    @Override
    public void loginSuccess() {
        // The token update runs asynchronously, and its callback refreshes the menu top. Progress
        // is hidden and the settings reload without waiting for it.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                leftMenuCallListener.onUpdateTop();
            }
        });
        hideProgressBar();
        loadPreferencesData();
        // After a successful login, alerts sign-in runs through AlertsManagerKt when the view
        // model exists and the fragment still has an activity.
        if (alertsViewModel != null && getActivity() != null) {
            AlertsManagerKt.getLocationAndSignIn(getActivity(), alertsViewModel);
        }
    }

    @Override
    public void loginFailed() {
        hideProgressBar();
        // Reloading after a failure lets the rows and account block show the signed-out state.
        loadPreferencesData();
    }

    @Override
    public void logoutSuccess() {
        // Same order as loginSuccess: the token update runs in the background and the reload does
        // not wait for it. The alerts sign-in step is left out.
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                leftMenuCallListener.onUpdateTop();
            }
        });
        hideProgressBar();
        loadPreferencesData();
    }

    @Override
    public void loadPreferencesData() {
        asyncTask = new AsyncLoadSettings();
        // THREAD_POOL_EXECUTOR lets loads run in parallel rather than one at a time on AsyncTask's
        // serial executor, so overlapping calls can finish in any order.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Rebuilds the three static lists from comma-separated preference strings. It runs on the
     * background thread of AsyncLoadSettings, while the hide-ads click reads adsArrayList on the
     * main thread.
     */
    private void loadFeatureAvailability() {
        sstArrayList = new ArrayList<>();
        adsArrayList = new ArrayList<>();
        chartsArrayList = new ArrayList<>();

        String sst_array_list = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sstArrayList", "");
        String ads_array_list = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("adsArrayList", "");
        String charts_array_list = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("chartsArrayList", "");
        Log.d("sst_arraylist", sst_array_list);
        String[] items_sst = sst_array_list.split(",");
        sstArrayList.clear();
        // The trim check matters because "".split(",") yields one empty item; without it an empty
        // preference would add "". Example: "a,b,c" gives three items, while "a, b" keeps " b"
        // with its space, since items are not trimmed.
        if (sst_array_list.trim().length() > 0) {
            for (int i = 0; i < items_sst.length; i++) {
                Log.d("CalvaRix", items_sst[i]);
                sstArrayList.add(items_sst[i]);
            }
        }
        Log.d("ads_arraylist", ads_array_list);
        String[] items_ads = ads_array_list.split(",");
        adsArrayList.clear();
        if (ads_array_list.trim().length() > 0) {
            for (int i = 0; i < items_ads.length; i++) {
                Log.d("CalvaRix", items_ads[i]);
                adsArrayList.add(items_ads[i]);
            }
        }
        Log.d("charts_arraylist", charts_array_list);
        String[] items_charts = charts_array_list.split(",");
        chartsArrayList.clear();
        if (charts_array_list.trim().length() > 0) {
            for (int i = 0; i < items_charts.length; i++) {
                Log.d("CalvaRix", items_charts[i]);
                chartsArrayList.add(items_charts[i]);
            }
        }
    }

    /**
     * Runs a load in three steps: onPreExecute hides the content on the main thread,
     * doInBackground reads every preference and the user into a map of labels, and onPostExecute
     * writes them into the rows and account block.
     */
    private class AsyncLoadSettings extends AsyncTask<Void, Void, HashMap<String, String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the content stays hidden
            // until onPostExecute shows it.
            showProgressBar();
            if (detailSpinningWheel != null) detailSpinningWheel.setVisibility(View.VISIBLE);
            if (container != null) container.setVisibility(View.GONE);
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... params) {

            // Returns null when the fragment is detached at the start; onPostExecute then returns
            // early on its own isAdded check.
            if (!isAdded()) return null;
            // Runs first so the static lists are filled before onPostExecute shows the rows and
            // they can be tapped.
            loadFeatureAvailability();

            String mapType = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_type", "satellite");
            String mapOverlay = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_overlay", "none");
            String mapLocation = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_location", "1");
            String mapVs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_vs", "1");
            String distanceValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("distance_unit", "mi");
            String speedValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "mph");
            String temperatureValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("temperature_unit", "F");
            String waveHeightValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wave_height_unit", "ft");
            String timeDisplayValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("time_display", "Relative");
            String profileValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("profile_view_state", "5");
            String sortOrderValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("sort_order_search", "5");
            String searchOptionsValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("search_options", "wind_list");
            String autoRefreshValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("auto_refresh", "15");
            String widgetScheduleTimeValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("widget_update_interval", "60");
            String pushSoundOnValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("push_sound_on", "1");
            String hideAdsValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("hide_ads", "0");
            String showNearcastToggleValue = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1");
            Uri push_sound_uri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("push_sound_name", ""));
            Ringtone ringtone = RingtoneManager.getRingtone(CalvaRixApplication.getInstance(), push_sound_uri);
            // A null Ringtone gives the label "Unknown".
            String pushSoundNameValue = ringtone != null ? ringtone.getTitle(CalvaRixApplication.getInstance()) : "Unknown";
            String primaryActivity = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish");
            // Both catch branches give the same "Not Found"; versionCode keeps its previous value
            // when the lookup fails.
            try {
                version = getActivity().getPackageManager().getPackageInfo(CalvaRixApplication.getInstance().getPackageName(), 0).versionName;
                versionCode = getActivity().getPackageManager().getPackageInfo(CalvaRixApplication.getInstance().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                version = "Not Found";
            } catch (Exception e) {
                version = "Not Found";
            }

            String username = "";
            String memberLevelName = "";
            String userinfo = "";

            // A signed-in user's placeholder mail addresses show as "Not Set". This also updates
            // memberLevel from the background thread; when signed out it stays as it was.
            if (CalvaRixApplication.getInstance() != null && RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn()) {
                User user = RequestManager.getInstance(CalvaRixApplication.getInstance()).getUser();
                username = user.getUsername();
                String email = user.getEmail();
                if (username.contains("android.appmail.example") || (email != null && email.contains("appmail.example"))) {
                    username = "Not Set";
                }
                memberLevelName = user.getMemberLevelName();
                memberLevel = user.getMemberLevel();
                userinfo = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString(
                        "trial_msg", "");
                // A trial_msg of "unavailable" is shown as empty text.
                if (userinfo.equals("unavailable")) {
                    userinfo = "";
                }
            }
            String value;
            // Each call passes the label array first and the value array second, matching
            // getReadableValue's parameters.
            value = getReadableValue(mapType, R.array.PrefMapType, R.array.PrefMapTypeValues);
            String value1 = getReadableValue(mapOverlay, R.array.PrefMapOverlay, R.array.PrefMapOverlayValues);
            String value2 = getReadableValue(mapLocation, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            String value3 = getReadableValue(mapVs, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            String value4 = getReadableValue(distanceValue, R.array.PrefDistanceUnits, R.array.PrefDistanceUnitsValues);
            String value5 = getReadableValue(speedValue, R.array.PrefWindSpeedUnits, R.array.PrefWindSpeedUnitsValues);
            String value6 = getReadableValue(temperatureValue, R.array.PrefTemperatureUnits, R.array.PrefTemperatureUnitsValues);
            String value7 = getReadableValue(profileValue, R.array.PrefFavoritesOrder, R.array.PrefFavoritesOrderValues);
            String value8 = getReadableValue(sortOrderValue, R.array.PrefSearchOrder, R.array.PrefSearchOrderValues);
            String value9 = getReadableValue(searchOptionsValue, R.array.PrefSearchOptions, R.array.PrefSearchOptionsValues);
            String value10 = getReadableValue(autoRefreshValue, R.array.PrefAutoRefresh, R.array.PrefAutoRefreshValues);
            String value11 = getReadableValue(widgetScheduleTimeValue, R.array.PrefWidgetInterval, R.array.PrefWidgetIntervalValues);
            String value12 = getReadableValue(hideAdsValue, R.array.PrefHideAds, R.array.PrefHideAdsValues);
            String value15 = getReadableValue(showNearcastToggleValue, R.array.PrefNearcast, R.array.PrefToggleNearcastValues);
            String value16 = getReadableValue(pushSoundOnValue, R.array.PrefYesNo, R.array.PrefShowAdsValues);


            HashMap<String, String> mapResult = new HashMap<>();
            mapResult.put("map_type", value);
            mapResult.put("map_overlay", value1);
            mapResult.put("map_location", value2);
            mapResult.put("map_vs", value3);
            mapResult.put("distance_unit", value4);
            mapResult.put("wind_speed_unit", value5);
            mapResult.put("temperature_unit", value6);
            // Wave height and time display are mapped to readable labels like the other rows.
            mapResult.put("wave_height_unit", getReadableValue(waveHeightValue, R.array.PrefWaveHeightUnits, R.array.PrefWaveHeightUnitsValues));
            mapResult.put("time_display", getReadableValue(timeDisplayValue, R.array.PrefTimeDisplay, R.array.PrefTimeDisplayValues));
            mapResult.put("profile_view_state", value7);
            mapResult.put("sort_order_search", value8);
            mapResult.put("search_options", value9);
            mapResult.put("auto_refresh", value10);
            mapResult.put("widget_update_interval", value11);
            mapResult.put("push_sound_on", value16);
            mapResult.put("push_sound_name", pushSoundNameValue);
            // primary_activity goes into the map as stored, without mapping to a label.
            mapResult.put("primary_activity", primaryActivity);
            mapResult.put("hide_ads", value12);
            mapResult.put("show_nearcast_toggle", value15);
            mapResult.put("username", username);
            mapResult.put("memberlevel", memberLevelName);
            mapResult.put("userinfo", userinfo);

            return mapResult;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> mapResult) {
            super.onPostExecute(mapResult);
            // The fragment can detach while the background work runs; writing to views or reading
            // resources after that would act on a detached fragment.
            if (!isAdded()) return;
            valueMapType.setText(mapResult.get("map_type"));
            valueMapOverlay.setText(mapResult.get("map_overlay"));
            valueShowLocation.setText(mapResult.get("map_location"));
            valueDistance.setText(mapResult.get("distance_unit"));
            valueSpeed.setText(mapResult.get("wind_speed_unit"));
            valueTemperature.setText(mapResult.get("temperature_unit"));
            // Only the wave height and time display rows are null-checked; the other label views
            // must exist in the layout.
            if (valueWaveHeight != null)
                valueWaveHeight.setText(mapResult.get("wave_height_unit"));
            if (valueTimeDisplay != null)
                valueTimeDisplay.setText(mapResult.get("time_display"));
            valueProfile.setText(mapResult.get("profile_view_state"));
            valueSearchOptions.setText(mapResult.get("search_options"));
            valueAutoRefresh.setText(mapResult.get("auto_refresh"));
            valueWidgetUpdateInterval.setText(mapResult.get("widget_update_interval"));
            valueAlertSounfOnOff.setText(mapResult.get("push_sound_on"));
            valueAlertSound.setText(mapResult.get("push_sound_name"));
            valuePrimaryActivity.setText(mapResult.get("primary_activity"));
            valueToggleNearcast.setText(mapResult.get("show_nearcast_toggle"));
            valueShowAds.setText(mapResult.get("hide_ads"));

            // Signed-in state is taken from the loaded username, so "Not Set" counts as signed in.
            // An empty name shows sign-in, reset-password and learn-more and hides delete-account;
            // a name does the opposite.
            if (TextUtils.isEmpty(mapResult.get("username"))) {
                logoutBlock.setVisibility(View.GONE);
                btnSignIn.setVisibility(View.VISIBLE);
                btnResetPassword.setVisibility(View.VISIBLE);
                btnSignInLearnMore.setVisibility(View.VISIBLE);
                btnDeleteAccount.setVisibility(View.GONE);
                divider1.setVisibility(View.VISIBLE);
            } else {
                logoutBlock.setVisibility(View.VISIBLE);
                btnDeleteAccount.setVisibility(View.VISIBLE);
                btnSignIn.setVisibility(View.GONE);
                btnResetPassword.setVisibility(View.GONE);
                btnSignInLearnMore.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
            }

            // The account text is read again here on the main thread rather than taken from the
            // map, so the username shown and the visibility chosen above come from two separate
            // reads.
            String username = "";
            String memberLevelName = "";
            String userinfo = "";

            if (CalvaRixApplication.getInstance() != null && RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn()) {
                User user = RequestManager.getInstance(CalvaRixApplication.getInstance()).getUser();
                username = user.getUsername();
                String email = user.getEmail();
                if (username.contains("android.appmail.example") || (email != null && email.contains("appmail.example"))) {
                    username = "Not Set";
                }
                memberLevelName = user.getMemberLevelName();
                memberLevel = user.getMemberLevel();
                userinfo = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString(
                        "trial_msg", "");
                if (userinfo.equals("unavailable")) {
                    userinfo = "";
                }
            }

            valueUserInfo.setText(username);
            // Called with an empty name when signed out. The badge is then hidden.
            if (TextUtils.isEmpty(memberLevelName) && memberLevelBadge != null) {
                memberLevelBadge.setVisibility(View.GONE);
            }
            // For a non-empty level name this shows the badge and styles it; an empty name returns
            // early, leaving the badge hidden by the check above.
            styleMemberLevelBadge(memberLevelName);
            accountInfo.setText(userinfo);

            // Every completed load reveals the content, refreshes the menu top and logs a Settings
            // screen view, so resume, login and logout reloads each log one.
            hideProgressBar();
            if (detailSpinningWheel != null) detailSpinningWheel.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            leftMenuCallListener.onUpdateTop();
            if (isAdded() && getContext() != null) {
                AnalyticsHelper.getInstance().logScreenView("Settings", requireContext());
                AnalyticsHelper.getInstance().logScreenEvent("Settings", "Settings", null, null, getContext());
            }
        }
    }

    /**
     * Builds the reset dialog once, reuses it afterwards, and shows it. An empty username gives a
     * toast and closes the dialog without a request. Otherwise the dialog closes and a reset
     * request runs, with a toast on success or failure. Only the negative button clears the field,
     * so after a submit the same username appears on the next open.
     */
    protected void setupResetPasswordDialog() {
        if (mDialogResetPass == null) {
            mDialogResetPass = new Dialog(getContext());
            mDialogResetPass.setContentView(R.layout.reset_pass_dialog);
            mDialogResetPass.setCancelable(true);
            mDialogResetPass.setTitle(R.string.enter_username);
            mDialogResetPass.findViewById(R.id.ResetDialogPositiveButton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText userNameEditText = (EditText) mDialogResetPass.findViewById(R.id.user_name);
                            // Only an empty field is rejected; text made only of spaces passes and
                            // is sent.
                            if (userNameEditText.getText().length() < 1) {
                                Toast.makeText(getContext(), "Invalid user name, please try again.", Toast.LENGTH_SHORT).show();
                                mDialogResetPass.dismiss();
                            } else {
                                mDialogResetPass.dismiss();
                                RequestManager.getInstance(getContext())
                                        .resetPassword(userNameEditText.getText().toString(), new ResetPassRequest.IOnResetPassRequestListener() {
                                            @Override
                                            public void onSuccess() {
                                                Toast.makeText(getContext(), R.string.send_link_reset, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onFailed() {
                                                Toast.makeText(getContext(), R.string.password_reset_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }
                    });
            mDialogResetPass.findViewById(R.id.ResetDialogNegativeButton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((EditText) mDialogResetPass.findViewById(R.id.user_name)).setText("");
                            mDialogResetPass.dismiss();
                        }
                    });
            // Both listeners hide the keyboard. A cancel also goes through dismiss, so
            // hideKeyboard can run twice, which does no harm.
            mDialogResetPass.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    hideKeyboard((EditText) mDialogResetPass.findViewById(R.id.user_name));
                }
            });
            mDialogResetPass.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideKeyboard((EditText) mDialogResetPass.findViewById(R.id.user_name));
                }
            });
            // Asks for the soft keyboard to be shown whenever the dialog window gains focus, so
            // the username field is ready to type in.
            mDialogResetPass.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        mDialogResetPass.show();
    }

    /**
     * Relies on the inherited setupDeleteAccountDialog leaving mDialogDeleteAccount non-null
     * before it is shown.
     */
    private void deleteAccount() {
        setupDeleteAccountDialog();
        mDialogDeleteAccount.show();
    }
}
