/*
 * Hosts the app's main screen: a sliding left menu, a bottom navigation bar and one content
 * container (R.id.root) that holds whichever screen fragment is current. onCreate fetches remote
 * configuration into shared preferences and handles first-run setup and the feature tour. It
 * restores the last screen through loadFragment or the saved bottom tab, and it starts a
 * background task that stores membership and feature data. Every screen change goes through
 * addOrReplaceFragment, which then calls checkIfSettingFragment to match the action bar buttons,
 * the menu's touch mode and its highlighted row to the new fragment. Shared preferences carry
 * state between runs, chiefly currentSelectedMenuItem, lastSelectedTabId, wind_list_mode and
 * hide_onboarding.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.braravio.library.WFHelper;
import com.braravio.library.request.RequestManager;
import com.calvarix.android.InAppReviewHelper;
import com.calvarix.android.InitialSetupDialog;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.CalvaRixWidgetProvider;
import com.calvarix.android.activity.BaseFragmentActivity.ActionBarHolder;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.alerts.TopLevelAlertsConfigurationFragment;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.calvarix.android.data.WfApiConfig;
import com.calvarix.android.data.preferences.PrimaryActivityFixer;
import com.calvarix.android.fragment.AlertsHistoryFragment;
import com.calvarix.android.fragment.AlertsMenuFragment;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.DailyBriefingsListViewFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.LiveWindFragment;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.ProForecastFragment;
import com.calvarix.android.fragment.SettingFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WebViewFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ILeftMenuCallListener;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.networking.WfConfigApiService;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the loader and menu callbacks that fragments and the menu call back into. The
 * SlidingFragmentActivity base supplies the getSlidingMenu and setBehindContentView calls used in
 * onCreate.
 */
public class StartActivity extends SlidingFragmentActivity implements IFragmentLoader, IStartActivityListener,
        ISaveMapDialogListener, ILeftMenuCallListener, IAuthentificationListener {
    /**
     * Intent extra naming the screen to show, read only in onNewIntent. It matches the values
     * "UniversalMapFragment", "FavoriteListFragment" and "SettingsFragment"; any other or empty
     * value leaves the current screen as it is.
     */
    public static final String CHANGE_FRAGMENT = "change_fragment_key";
    //Fragments are loaded by the name of the class

    private static boolean initialDialogIsShown = false;
    /**
     * Preference key set to true, with commit, just before the first-run setup activity is
     * launched.
     */
    public static final String HAS_STARTED_BEFORE = "first_start_preference";
    /**
     * Same text as the literal key that onCreate reads. The stored value is a string, and only the
     * exact text "true" counts as a cold start.
     */
    public static final String IS_COLD_START = "is_cold_start";

    /**
     * True while the current screen was opened through replaceFavouriteFragment.
     * checkIfSettingFragment then highlights menu row 0 whatever the screen is, and each other
     * loader method clears it. Saved and restored across recreation.
     */
    private boolean isLoadedFromFavorite;
    /**
     * Stays true after a favorite-driven load until the next non-favorite load, which clears it
     * and sets UniversalMapFragment.sLoadNewSettings so the map reloads its settings once.
     */
    private boolean isLoadedAfterFavorite;

    /**
     * The left menu's fragment, either created in onCreate or found again in sliding_root after
     * recreation. It is used to mark the selected row and to forward menu callbacks; the callbacks
     * depend on onCreate having set it.
     */
    private SlidingMenuFragment menuFragment;
    /**
     * Receives status messages from the library token check and only logs them: what, with its
     * error text, and obj cast to String. Any exception, such as from a non-String obj, is printed
     * rather than thrown.
     */
    private static Handler genericHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            try {
                Log.d("Request Status:", message.what + ": " + WFHelper.getInstance().getErrorCodeMessage
                        (message.what));
                Log.d("CalvaRix", (String) message.obj);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Fetched once in onCreate; used by the menu button to hide the soft keyboard.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Search field inside the custom action bar. It is null when there is no support action bar or
     * custom view, so each use checks it.
     */
    private EditText actionbarEditText;

    /**
     * Tab that was selected before the current one. The bottom bar listener updates both ids
     * before it builds a screen.
     */
    public int getPreviousTabId() {
        return previousTabId;
    }

    /**
     * Both start at the wind list tab and are not persisted; lastSelectedTabId in preferences is
     * what survives a restart.
     */
    private int previousTabId = R.id.tab_windlist;
    private int currentTabId = R.id.tab_windlist;

    /**
     * Member levels that have features 18, 16 and 6 respectively. GetMembershipTask fills them and
     * saves them as comma-joined strings; featuresArrayList holds feature objects. All four are
     * recreated empty in each onCreate before the task starts.
     */
    private ArrayList<String> sstArrayList;
    private ArrayList<String> chartsArrayList;
    private ArrayList<String> adsArrayList;
    private ArrayList<Features> featuresArrayList;
    /**
     * loadFragment uses this once to force the wind list before Android 11, then clears it so
     * later loads restore the stored screen.
     */
    private boolean isColdStart;
    /**
     * Set by onRestart when nothing is in root, as after the first run's tour and setup; the next
     * onResume loads the screen as later starts do.
     */
    private boolean loadOnResume;

    @Override
    public void onCreate(final Bundle _state) {
        super.onCreate(_state);

        // Starts the library's token check with the static handler, which only logs the outcome.
        RequestManager.getInstance().checkToken(this, WFConfig.apiKey, genericHandler);

        PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                .getString("primary_activity", "Fish");
        // AndroidViewModelFactory.create builds a new instance each call, not one held in this
        // activity's ViewModelStore. This instance is handed to the alerts hello request further
        // down.
        AlertsViewModel mAlertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())
                .create(AlertsViewModel.class);

        // Menu item 1, a web page, is not restored on the next start; it is rewritten to 2, the
        // map.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 2) == 1) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem", 2).apply();
        }
        // Any value other than the exact string "true", including a missing key read as "", counts
        // as a warm start.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("is_cold_start", "").equals("true")) {
            isColdStart = true;
        } else {
            isColdStart = false;
        }

        // The push registration key is read from the c2dmPref file and sent to the app's request
        // manager, with "" when no key is stored.
        Log.d("c2dm-start", getSharedPreferences("c2dmPref", 0).getString("registrationKey", ""));
        com.calvarix.android.request.RequestManager.getInstance(this).registerDevice(getSharedPreferences("c2dmPref", 0)
                .getString("registrationKey", ""));
        // The action bar gets the custom layout so initActionBar can cache its views, and is then
        // hidden. Screens work with those cached views through getActionBarHolder.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            // Zero content insets and zero padding on the Toolbar let the custom view span its
            // full width.
            final Toolbar parent = (Toolbar) getSupportActionBar().getCustomView().getParent();
            parent.setContentInsetsAbsolute(0, 0);
            parent.getContentInsetEnd();
            parent.setPadding(0, 0, 0, 0);

            getSupportActionBar().hide();
            initActionBar();
        }

        // Draws edge to edge behind transparent status and navigation bars. The bottom bar's
        // insets listener below adds the navigation bar height back as a margin.
        setContentView(R.layout.sliding_menu_activity);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Fetches remote configuration asynchronously with Retrofit and Gson. The callbacks run
        // after onCreate returns, so nothing below waits for these preference values.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(getString(R.string.config_url)).addConverterFactory((GsonConverterFactory.create
                ())).build();
        WfConfigApiService wfConfigService = retrofit.create(WfConfigApiService.class);

        Call<WfApiConfig> call = wfConfigService.getConfig();
        call.enqueue(new retrofit2.Callback<WfApiConfig>() {
            @Override
            public void onResponse(Call<WfApiConfig> call, Response<WfApiConfig> response) {
                // successful request
                WfApiConfig config = response.body();
                // Retrofit gives a null body for an unsuccessful HTTP status, which takes the else
                // branch and stores "fallback" ids. Each key that is present is copied to its own
                // preference; absent keys leave earlier stored values as they were.
                if (config != null) {
                    if (config.getCompleteReportCB().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_cb_id"
                                , (String) config.getCompleteReportCB().get("production")).apply();
                    }
                    if (config.getCompleteReportCB().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString(
                                "complete_report_cb_id_dev", (String) config.getCompleteReportCB().get("development")).apply();
                    }

                    if (config.getLiveWindCB().containsKey("version")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("live_wind_cb_id",
                                (String) config.getLiveWindCB().get("version")).apply();
                    }

                    if (config.getStormCenterCB().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_center_cb_id"
                                , (String) config.getStormCenterCB().get("production")).apply();
                    }

                    if (config.getStormTrackCB().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_track_cb_id",
                                (String) config.getStormTrackCB().get("production")).apply();
                    }
                    if (config.getStormCenterCBDev().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_center_cb_id_dev"
                                , (String) config.getStormCenterCBDev().get("development")).apply();
                    }

                    if (config.getStormTrackCBDev().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_track_cb_id_dev",
                                (String) config.getStormTrackCBDev().get("development")).apply();
                    }

                    if (config.getProForecast().containsKey("production")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("pro_forecast_cb_id",
                                (String) config.getProForecast().get("production")).apply();
                    }

                    if (config.getProForecast().containsKey("development")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("pro_forecast_cb_id_dev",
                                (String) config.getProForecast().get("development")).apply();
                    }
                    if (config.getProForecast().containsKey("development2")) {
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("pro_forecast_cb_id_dev2",
                                (String) config.getProForecast().get("development2")).apply();
                    }

                    // Merges the user tip ids into a JSON map of tip id to a string flag. Keys
                    // already stored keep their value, and new tips are added as "true". Example:
                    // stored {"3":"false"} with tips [3, 5] becomes {"3":"false","5":"true"}.
                    ArrayList<Integer> tips = config.getUserTips();
                    HashMap<String, String> statusMap = new HashMap<>();
                    if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("complete_report_tooltips", "")
                            .equals("")) {

                        String oldMapString = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString
                                ("complete_report_tooltips", "");
                        Type typeOfHashMap = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        statusMap = new Gson().fromJson(oldMapString, typeOfHashMap);
                        for (int i = 0; i < tips.size(); i++) {
                            Integer tip;
                            tip = tips.get(i);
                            if (!statusMap.keySet().contains(tip.toString())) {
                                statusMap.put(tip.toString(), "true");
                            }
                        }
                    } else {
                        // With nothing stored yet, every tip starts as "true".
                        for (int i = 0; i < tips.size(); i++) {
                            statusMap.put(tips.get(i).toString(), "true");
                        }
                    }
                    String json = new Gson().toJson(statusMap);
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_tooltips"
                            , json).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_cb_id",
                            "fallback").apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("live_wind_cb_id",
                            "fallback").apply();
                }
            }

            // A network or parsing failure is only logged, and the stored ids stay as they were.
            @Override
            public void onFailure(Call<WfApiConfig> call, Throwable t) {
                // callback fail
                Log.d("StartActivity", "Failed to get config file: " + t.getMessage());
            }
        });


        new AlertDialog.Builder(this).setTitle(R.string.NoInternet).setMessage(R.string.InternetConnectionNeeded).setNeutralButton
                ("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // A missing primary_activity marks the first run. It is set to the fish value with commit,
        // so the value is written before the setup activity starts.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("primary_activity", null) == null) {

            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("primary_activity",
                    getString(R.string.settings_activity_fish)).commit();
            // The static flag lasts for the process, so recreating this activity, as on rotation,
            // does not launch the setup a second time.
            if (!initialDialogIsShown) {
                initialDialogIsShown = true;

                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean(HAS_STARTED_BEFORE, true);
                editor.commit();
                startActivity(new Intent(this, InitialSetupDialog.class));
            }
        } else {
            // On later runs, stored primary activities are repaired when PrimaryActivityFixer
            // reports a repair is needed.
            PrimaryActivityFixer paf = new PrimaryActivityFixer(this);
            if (paf.isPaFixNeeded()) {
                paf.fixPas();
            }
        }

        // -1 is the sentinel for a missing value. The review countdown is set to 12 only when it
        // has never been stored.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("usage_count_until_review", -1) == -1) {
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putInt("usage_count_until_review", 12)
                    .commit();
        }

        // The menu layout goes behind the content. It uses left mode, no swipe on the content, a
        // 100 pixel edge zone on the menu side and a 10 pixel shadow.
        setBehindContentView(R.layout.sliding_menu_frame);

        if ((getSupportActionBar() != null) && (getSupportActionBar().getCustomView() != null)) {
            actionbarEditText = ((EditText) getSupportActionBar().getCustomView().findViewById(R.id.menuEditText));
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mBtnMenu = (ImageButton) findViewById(R.id.btnMenu);

        menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setTouchmodeMarginThreshold(100);
        menu.setShadowWidth(10);

        final DisplayMetrics displayMetrics = CalvaRixApplication.getInstance().getResources().getDisplayMetrics();
        // The offset is the strip of content left visible when the menu is open. In landscape it
        // is five eighths of the width: 1600 px gives (1600 >> 3) * 5 = 1000 px. In portrait it is
        // one eighth: 1080 px gives 135 px.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menu.setBehindOffset((displayMetrics.widthPixels >> 3) * 5);
        } else {
            menu.setBehindOffset((int) (displayMetrics.widthPixels * .125));
        }
        menu.setFadeDegree(0.35f);

        // After recreation the fragment manager has already restored the menu fragment, so it is
        // reused rather than added twice.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.sliding_root);
        if (frag == null) {

            menuFragment = new SlidingMenuFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.sliding_root, menuFragment);
            ft.commit();
        } else {
            menuFragment = (SlidingMenuFragment) frag;
        }

        // The first screen is loaded here only once onboarding is hidden or the user is signed in.
        // Otherwise the tour branch further down runs instead, and the screen loads when this
        // activity comes back to the front (onResume). loadFragment is also reached again from
        // onActivityResult after Play Services is updated.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hide_onboarding", false) || com.calvarix
                .android.request.RequestManager.getInstance(this).isSignedIn()) {
            loadFragment();
        }
        // All bottom bar setup is skipped when the layout has no such view; the first screen then
        // comes only from loadFragment.
        final BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        if (bottomNav != null) {
            bottomNav.setItemActiveIndicatorEnabled(true);
            getWindow().setNavigationBarColor(Color.BLACK);

            // Each tab selection stores its id as lastSelectedTabId and builds a fresh screen.
            // addOrReplaceFragment adds it without a back stack entry and does nothing when the
            // same class is already shown, except for map over map.
            bottomNav.setOnNavigationItemSelectedListener(item -> {
                int id = item.getItemId();

                previousTabId = currentTabId;
                currentTabId = id;

                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putInt("lastSelectedTabId", id)
                        .apply();

                // wind_list_mode picks how the list is built. Mode 1 searches the stored term, 2
                // uses the stored last_lat/last_lon, and anything else uses the device location.
                // Missing coordinates read as 0.0.
                if (id == R.id.tab_windlist) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    int mode = prefs.getInt("wind_list_mode", 0);

                    Fragment fragment;
                    if (mode == 1) {
                        String term = prefs.getString("searchTerm", "");
                        fragment = WindListFragment.newSearchTermInstance(term);
                    } else if (mode == 2) {
                        fragment = WindListFragment.newUseLatLonInstance(
                                prefs.getFloat("last_lat", 0.0f),
                                prefs.getFloat("last_lon", 0.0f)
                        );
                    } else {
                        fragment = WindListFragment.newUseLocationInstance();
                    }

                    addOrReplaceFragment(fragment, false, true);
                } else if (id == R.id.tab_map) {
                    addOrReplaceFragment(UniversalMapFragment.instance(0), false, true);
                } else if (id == R.id.tab_favorites) {
                    addOrReplaceFragment(new FavoriteListFragment(), false, true);
                } else if (id == R.id.tab_alerts) {
                    addOrReplaceFragment(new AlertsHistoryFragment(), false, true);
                } else if (id == R.id.tab_search) {
                    addOrReplaceFragment(new WindListSearchFragment(), false, true);
                }
                // Returning true marks the tapped item as selected.
                return true;
            });

            // Example: a 66 px navigation bar at density 2.75 gives a bottom margin of 66 + (int)
            // 11.0 = 77 px. The insets are returned unconsumed, so other views still see them.
            ViewCompat.setOnApplyWindowInsetsListener(bottomNav, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                // Apply the bottom inset as margin
                params.bottomMargin = insets.bottom + (int) (4 * getResources().getDisplayMetrics().density); // Add some padding

                v.setLayoutParams(params);
                return windowInsets;
            });

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean hideOnboarding = prefs.getBoolean("hide_onboarding", false);

            // First run without sign-in: the flag is set before the tour starts so the tour shows
            // once, and no tab is selected here. The screen loads in onResume, after onRestart
            // finds the container empty.
            if (!hideOnboarding && !com.calvarix.android.request.RequestManager.getInstance(this).isSignedIn()) {
                prefs.edit().putBoolean("hide_onboarding", true).apply();
                Intent intent = new Intent(this, FeatureTourActivity.class);
                intent.putExtra("fromSettings", false);
                startActivity(intent);
            } else {
                // Otherwise the saved tab is selected again, defaulting to the wind list.
                int lastTabId = prefs.getInt("lastSelectedTabId", R.id.tab_windlist);
                // setSelectedItemId runs the listener above, which rebuilds that tab's screen. If
                // loadFragment already shows the same class, addOrReplaceFragment returns without
                // a transaction; its add must be committed first for that check to see it.
                getSupportFragmentManager().executePendingTransactions();
                bottomNav.setSelectedItemId(lastTabId);
            }
        }


        // Runs when a fragment directly in this activity's manager resumes; child fragments are
        // excluded because recursive is false. Dialog fragments are skipped so a dialog over a tab
        // screen does not hide the bar. The bar shows for the five tab screens and hides for every
        // other screen.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if(f instanceof DialogFragment) return;
                BottomNavigationView bottomNavigationBar = findViewById(R.id.bottom_navigation);
                if(bottomNavigationBar == null) return;
                int visibility = View.GONE;
                if (f instanceof WindListFragment ||
                        f instanceof UniversalMapFragment ||
                        f instanceof FavoriteListFragment ||
                        f instanceof AlertsHistoryFragment ||
                        f instanceof WindListSearchFragment) {
                    visibility = View.VISIBLE;
                }
                bottomNavigationBar.setVisibility(visibility);
            }
        }, false);


        // When Play Services is missing or outdated, its error dialog is shown with
        // UPDATE_SERVICES_REQUEST and the result comes back to onActivityResult. Cancelling the
        // dialog closes the activity through finishUpdateServices. Ads and the review check start
        // only when Play Services is available.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {
            Dialog playServicesDialog = GooglePlayServicesUtil.getErrorDialog(status, this, UPDATE_SERVICES_REQUEST);
            playServicesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finishUpdateServices();
                }
            });
            playServicesDialog.show();
        } else {
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            checkForReview();
        }

        // The menu button opens the menu. Hiding the keyboard and clearing focus are posted to the
        // search field's queue, so they run after the current event.
        if (mBtnMenu != null) {
            mBtnMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.showMenu();
                    if (actionbarEditText != null) {
                        actionbarEditText.post(new Runnable() {

                            @Override
                            public void run() {
                                if (actionbarEditText != null) {
                                    inputMethodManager.hideSoftInputFromWindow(actionbarEditText.getWindowToken(), 0);
                                }
                                if (actionbarEditText != null) {
                                    actionbarEditText.clearFocus();
                                }
                            }
                        });
                    }
                }
            });
        }

        // Restores the favorite flags saved in onSaveInstanceState.
        if (_state != null) {
            isLoadedFromFavorite = _state.getBoolean("isLoadedFromFavorite");
            isLoadedAfterFavorite = _state.getBoolean("isLoadedAfterFavorite");
        }

        // After a back stack change, the screen now on top in root gets its action bar, touch mode
        // and menu row reapplied.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                checkIfSettingFragment(getSupportFragmentManager().findFragmentById(R.id.root));
            }
        });

        // Sends the alerts hello request with the location, using the view model created above.
        AlertsManagerKt.getLocationAndSendHello(this, mAlertsViewModel);

        // Fresh lists for the task to fill. The task runs on the thread pool executor, so it does
        // not queue behind other AsyncTasks on the serial executor.
        sstArrayList = new ArrayList<String>();
        chartsArrayList = new ArrayList<String>();
        adsArrayList = new ArrayList<String>();
        featuresArrayList = new ArrayList<Features>();
        final UrlBuilder builder = new UrlBuilder(this, "/wxengine/rest/member/getProducts");
        // The task is kept in a field; the UrlBuilder carries the products endpoint path.
        task = new GetMembershipTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
    }

    /**
     * Asks the review helper to check for a review only while the activity is not finishing.
     * currentSelectedMenuItem must hold something other than 14, the search tab; 14 is also the
     * default when nothing is stored.
     */
    void checkForReview() {
        int latestSelectedMenuItem = PreferenceManager.getDefaultSharedPreferences(this).getInt
                ("currentSelectedMenuItem", 14);
        if (latestSelectedMenuItem != 14) {
            // Check whether the activity is finishing or being destroyed before launching the flow
            if (!isFinishing()) {
                InAppReviewHelper.getInstance().checkForReview(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in each onResume and unregistered in each onPause, so the receiver is live
        // only while this activity is in the foreground. From Android 8 it is registered as
        // exported.
        final IntentFilter intentFilter = new IntentFilter("lostConnection");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
        checkIfSettingFragment(getSupportFragmentManager().findFragmentById(R.id.root));

        // The extra is switched off after use, so later resumes with the same intent do not open
        // the search screen again.
        if (getIntent() != null && getIntent().getBooleanExtra("goToWindListSearch", false)) {
            replaceFragment(new WindListSearchFragment());
            getIntent().putExtra("goToWindListSearch", false);
        }

        CalvaRixWidgetProvider.isReminderServiceAlarmSet(this);

        // Loaded on resume, not on restart, so the setup's units, answered above this activity,
        // are the list's.
        if (loadOnResume) {
            // The flag is cleared first so the screen loads once. The saved tab then rebuilds its
            // screen the same way as in onCreate's else branch.
            loadOnResume = false;
            loadFragment();
            getSupportFragmentManager().executePendingTransactions();
            ((BottomNavigationView) findViewById(R.id.bottom_navigation)).setSelectedItemId(
                    PreferenceManager.getDefaultSharedPreferences(this).getInt("lastSelectedTabId", R.id.tab_windlist));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // True when the first-run path left root empty, as when the tour started instead of a
        // screen.
        loadOnResume = getSupportFragmentManager().findFragmentById(R.id.root) == null;
    }

    @Override
    protected void onPause() {
        // Unregistered before the base call, matching the registration in onResume.
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Shows a toast when a lost connection broadcast is received.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.getAction();
            Toast.makeText(context, "Unable to connect, please check your connection...", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Request code for the Play Services error dialog; onActivityResult matches on it.
     */
    public static final int UPDATE_SERVICES_REQUEST = 100;

    /**
     * The SlidingMenu from the base activity. checkIfSettingFragment changes its mode and touch
     * modes with each screen.
     */
    private SlidingMenu menu;

    /**
     * Menu button found in the activity's content. It is null when the layout has none, and then
     * no click listener is set.
     */
    private ImageButton mBtnMenu;

    /**
     * Only a map screen in root shows the save-map dialog; any other screen ignores the request.
     */
    @Override
    public void onShowDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);

        if(fragment instanceof UniversalMapFragment){
            UniversalMapFragment fragmentMap = (UniversalMapFragment)getSupportFragmentManager().findFragmentById(R.id
                    .root);
            fragmentMap.showSaveMapDialog(true);
        }

    }

    @Override
    public void onChoiceMade() {
        // Forwards to the menu adapter's doClick with a null view and true.
        menuFragment.getAdapter().doClick(null, true);
    }

    @Override
    public void onUpdateTop(){
        menuFragment.updateTop();
    }

    @Override
    public void onSetMode (int x) {
        // x is passed straight to SlidingMenu.setMode.
        menu.setMode(x);
    }

    /**
     * Writes the five strings in one commit, which blocks until the values are written. It is
     * called from GetMembershipTask on a background thread.
     */
    private void saveFeatureAvailability(String ssts, String adss, String chartss, String featuress, String
            mShipLevelsString) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("sstArrayList", ssts);
        editor.putString("adsArrayList", adss);
        editor.putString("chartsArrayList", chartss);
        editor.putString("featuresArrayList", featuress);
        editor.putString("membershipsArrayList", mShipLevelsString);
        editor.commit();
    }

    /**
     * Example: ["1","3"] becomes "1,3"; null or empty gives "".
     */
    private String convertArrayToString(ArrayList<String> array) {
        if ((array != null) && !array.isEmpty()) {
            return TextUtils.join(",", array);
        }
        return "";
    }

    /**
     * Gson turns the list into a JSON array string; null or empty gives "" rather than "[]".
     */
    private String convertObjectArrayToString(ArrayList<Features> array) {
        if ((array != null) && !array.isEmpty()) {
            Gson gson = new Gson();
            return gson.toJson(array);
        }
        return "";
    }

    /**
     * Same rule for membership lists: "" for null or empty, a JSON array string otherwise.
     */
    private String convertMembershipObjectArrayToString(ArrayList<Membership> array) {
        if ((array != null) && !array.isEmpty()) {
            Gson gson = new Gson();
            return gson.toJson(array);
        }
        return "";
    }

    /**
     * Builds the first screen, but only when root is empty, so repeated calls from onCreate,
     * onResume and onActivityResult add it at most once. Each call also rechecks the app token.
     */
    private void loadFragment() {
        com.calvarix.android.request.RequestManager.getInstance(this).checkToken(this);

        if (getSupportFragmentManager().findFragmentById(R.id.root) == null) {

            // 14, the search tab, is the default when nothing is stored.
            int currentSelectedMenuItem = PreferenceManager.getDefaultSharedPreferences(this).getInt
                    ("currentSelectedMenuItem", 14);
            Log.d("last mode selected", currentSelectedMenuItem + "");
            if (isColdStart && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                // Cold starts before Android 11 open the wind list
                currentSelectedMenuItem = 13;
            }

            // Only the bottom tab screens are restored, anything else falls back to the wind list
            if (currentSelectedMenuItem != 14 &&
                    currentSelectedMenuItem != 2 &&
                    currentSelectedMenuItem != 0 &&
                    currentSelectedMenuItem != 13 &&
                    currentSelectedMenuItem != 10) {
                currentSelectedMenuItem = 13;
            }

            // Items 4 to 9 map to map modes: 5 gives mode 2, 6 gives mode 1. Every other item
            // keeps mode 0, so item 2 opens the map in mode 0.
            int mapMode = 0;
            switch (currentSelectedMenuItem) {
                case 4:
                    mapMode = 4;
                    break;
                case 5:
                    mapMode = 2;
                    break;
                case 6:
                    mapMode = 1;
                    break;
                case 7:
                    mapMode = 5;
                    break;
                case 8:
                    mapMode = 6;
                    break;
                case 9:
                    mapMode = 7;
                    break;
            }

            if (currentSelectedMenuItem != 20) {
                switch (currentSelectedMenuItem) {
                    case 0: //favorites
                        addOrReplaceFragment(new FavoriteListFragment(), false, true);
                        break;

                    case 1:  //COMM Links
                        replaceFragment(WebViewFragment.instance(getString(R.string.community_links_host) + "/en-us/mc-comm-links/index-v-1.aspx", 1));
                        break;

                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 15:
                        addOrReplaceFragment(UniversalMapFragment.instance(mapMode), false, true);
                        break;

                    case 3:
                        addOrReplaceFragment(UniversalMapFragment.instance(0), false, true);
                        break;

                    case 9:
                    case 11:
                        // Items 9 and 11 need sign-in. Without it, a dialog offers settings. With
                        // it, item 11 shows alert history and item 9 shows the map.
                        if (!com.calvarix.android.request.RequestManager.getInstance(this).isSignedIn()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.MembershipRequired);
                            builder.setMessage(R.string.NeedToBeSignedInAlerts);
                            builder.setPositiveButton(R.string.SignUpLearnMore, new android.content.DialogInterface
                                    .OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    addOrReplaceFragment(new SettingsFragment(), false, true);
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {

                            if (currentSelectedMenuItem == 10) {
                                addOrReplaceFragment(new AlertsHistoryFragment(), false, true);
                            } else if (currentSelectedMenuItem == 11) {
                                addOrReplaceFragment(new AlertsHistoryFragment(), false, true);
                            } else {
                                addOrReplaceFragment(UniversalMapFragment.instance(mapMode), false, true);
                            }
                        }
                        break;

                    case 10: //Alerts
                        addOrReplaceFragment(new AlertsHistoryFragment(), false, true);
                        break;

                    case 12: //Settings
                        addOrReplaceFragment(new SettingsFragment(), false, true);
                        break;

                    // Same three modes as the wind list tab in onCreate; missing coordinates read
                    // as 0.
                    case 13: //Wind list Tab
                        int listSearchMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("wind_list_mode", 0);
                        Fragment frag;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        if (listSearchMode == 1) {
                            String search_term = prefs.getString("searchTerm","");
                            frag = WindListFragment.newSearchTermInstance(search_term);
                        } else if (listSearchMode == 2) {
                            float lat = prefs.getFloat("last_lat", 0);
                            float lon = prefs.getFloat("last_lon", 0);
                            frag = WindListFragment.newUseLatLonInstance(lat, lon);
                        } else {
                            frag = WindListFragment.newUseLocationInstance();
                        }

                        addOrReplaceFragment(frag, false, true);
                        break;

                    // On the search tab the feature tour may run instead. On first run without
                    // sign-in, hide_onboarding is set and the tour starts, leaving root empty.
                    case 14: //Search Tab
                        SharedPreferences onboardingPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        if (!onboardingPrefs.getBoolean("hide_onboarding", false)
                                && !com.calvarix.android.request.RequestManager.getInstance(this).isSignedIn()) {
                            onboardingPrefs.edit().putBoolean("hide_onboarding", true).apply();
                            Intent intent = new Intent(this, FeatureTourActivity.class);
                            intent.putExtra("fromSettings", false);
                            startActivity(intent);
                        } else {
                            addOrReplaceFragment(new WindListSearchFragment(), false, true);
                        }
                        break;

                    case 16:
                        addOrReplaceFragment(UniversalMapFragment.instance(13), false, true);
                        break;

                    // Same three modes as the wind list, building the nearby screen instead.
                    case 17: // NearBy Fragment
                        int listSearchModes = PreferenceManager.getDefaultSharedPreferences(this).getInt("wind_list_mode", 0);
                        Fragment fragrnt;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                        if (listSearchModes == 1) {
                            String search_term = pref.getString("searchTerm","");
                            fragrnt = NearByFragment.newSearchTermInstance(search_term);
                        } else if (listSearchModes == 2) {
                            float lat = pref.getFloat("last_lat", 0);
                            float lon = pref.getFloat("last_lon", 0);
                            fragrnt = NearByFragment.newUseLatLonInstance(lat, lon);
                        } else {
                            fragrnt = NearByFragment.newUseLocationInstance();
                        }

                        addOrReplaceFragment(fragrnt, false, true);
                        break;
                    default:

                        break;
                }
            } else {
                addOrReplaceFragment(UniversalMapFragment.instance(0), false, true);
            }
            // Marks the bottom tab that matches the restored item. MenuItem.setChecked does not
            // notify the selection listener, so no second screen is built. Items outside the five
            // tabs leave the bar unchanged.
            BottomNavigationView bottomNavigationBar = findViewById(R.id.bottom_navigation);
            if (bottomNavigationBar != null) {
                int selectedItemId = -1;
                if (currentSelectedMenuItem == 0) {
                    selectedItemId = R.id.tab_favorites;
                } else if (currentSelectedMenuItem == 2) {
                    selectedItemId = R.id.tab_map;
                } else if (currentSelectedMenuItem == 10) {
                    selectedItemId = R.id.tab_alerts;
                } else if (currentSelectedMenuItem == 14) {
                    selectedItemId = R.id.tab_search;
                } else if (currentSelectedMenuItem == 13) {
                    selectedItemId = R.id.tab_windlist;
                }

                if (selectedItemId != -1) {
                    bottomNavigationBar.getMenu().findItem(selectedItemId).setChecked(true);
                }
            }

            // Cleared so later calls no longer force the wind list. reportFullyDrawn marks the end
            // of launch for the platform's startup timing.
            isColdStart = false;
            reportFullyDrawn();
        }
    }

    //property to hold references to actionbar UI elements
    private ActionBarHolder actionBarHolder;
    /**
     * Handle to the background membership task started at the end of onCreate.
     */
    private GetMembershipTask task;

    /**
     * Runs only when the support action bar exists; otherwise actionBarHolder stays null and
     * checkIfSettingFragment skips its button changes. Views are looked up once in the custom view
     * and cached; the search bar, filler and header icon start hidden.
     */
    private void initActionBar() {

        actionBarHolder = new ActionBarHolder();
        actionBarHolder.actionBarView = getSupportActionBar().getCustomView();

        actionBarHolder.btnMenu = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnMenu);
        actionBarHolder.searchBar = (EditText) actionBarHolder.actionBarView.findViewById(R.id.menuEditText);
        actionBarHolder.title = (TextView) actionBarHolder.actionBarView.findViewById(R.id.title);
        actionBarHolder.progressBar = (ProgressBar) actionBarHolder.actionBarView.findViewById(R.id.progressBar);
        actionBarHolder.refresh = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnRefres);
        actionBarHolder.quickAction = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id
                .btnQuickAction);
        actionBarHolder.btnRightText = (TextView) actionBarHolder.actionBarView.findViewById(R.id.btnRightText);
        actionBarHolder.btnLeftText = (TextView) actionBarHolder.actionBarView.findViewById(R.id.btnLeftText);
        actionBarHolder.headerLogo = (AppCompatImageView) actionBarHolder.actionBarView.findViewById(R.id
                .ic_header_logo);
        actionBarHolder.headerIcon = (CardView) actionBarHolder.actionBarView.findViewById(R.id
                .icon_card_view);
        actionBarHolder.fillerView =  actionBarHolder.actionBarView.findViewById(R.id.filler);
        actionBarHolder.btnSearch = (ImageButton)  actionBarHolder.actionBarView.findViewById(R.id.btnSearch);
        actionBarHolder.btnLocation = (ImageButton)  actionBarHolder.actionBarView.findViewById(R.id.btnLocation);
        actionBarHolder.btnStar = (ImageButton)  actionBarHolder.actionBarView.findViewById(R.id.btnStar);
        actionBarHolder.btnReport = (ImageButton)  actionBarHolder.actionBarView.findViewById(R.id.btnReport);
        actionBarHolder.btnSettings = (ImageButton)  actionBarHolder.actionBarView.findViewById(R.id.btnSettings);

        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);

    }

    /**
     * The four loaders differ only in flags. addFragment adds with a back stack entry,
     * replaceFragment replaces with one, replaceFragmentNoBackstack replaces without one, and
     * replaceFavouriteFragment replaces with one while marking a favorite load.
     */
    @Override
    public void addFragment(Fragment fragment) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(fragment, true, true);
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(fragment, true, false);
    }

    @Override
    public void replaceFragmentNoBackstack(Fragment fragment) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(fragment, false, false);
    }

    @Override
    public void replaceFavouriteFragment(Fragment fragment) {
        // Both flags are set so the menu shows row 0 now and the next non-favorite load reloads
        // map settings.
        isLoadedFromFavorite = true;
        isLoadedAfterFavorite = true;
        addOrReplaceFragment(fragment, true, false);
    }

    /**
     * Closes the menu, then takes one of three paths: reuse the current map, skip a screen of the
     * same class, or commit a transaction into root. Commit is asynchronous, so the new fragment
     * is not yet found in root when this returns; onCreate runs pending transactions before
     * selecting a tab for this reason.
     */
    private void addOrReplaceFragment(Fragment fragment, boolean addToBackstack, boolean add) {
        if (menu.isMenuShowing()) {
            menu.toggle();
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.root);

        boolean isMapCurrentFragment = (currentFragment instanceof UniversalMapFragment);
        // Switching into the map from another screen makes the map reload its stored settings.
        if (!isMapCurrentFragment && fragment instanceof UniversalMapFragment) {
            UniversalMapFragment.sLoadNewSettings = true;
        }

        if (!isLoadedFromFavorite) {
            if (isLoadedAfterFavorite) {
                isLoadedAfterFavorite = false;
                UniversalMapFragment.sLoadNewSettings = true;
            }
        }

        // Map over map keeps the existing map fragment and only applies the current static mode.
        // The passed instance is not added; it only picks the menu state below.
        if (isMapCurrentFragment && (fragment instanceof UniversalMapFragment)) {
            UniversalMapFragment mapFragment = (UniversalMapFragment) currentFragment;
            UniversalMapFragment mapFragment2 = (UniversalMapFragment) fragment;
            mapFragment.setMode(UniversalMapFragment.getMode());
            checkIfSettingFragment(fragment);
        } else if ((currentFragment != null) && (currentFragment.getClass() == fragment.getClass()) && (fragment
                .getClass() != WebViewFragment.class)) {
            // the same screen is already shown
            return;
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (add) {
                ft.add(R.id.root, fragment);
            } else {
                ft.replace(R.id.root, fragment);
            }

            // The back stack entry is named after the fragment's toString.
            if (addToBackstack) {
                ft.addToBackStack(fragment.toString());
            }
            ft.commit();
            // Applied right away to the new fragment, before the transaction has run.
            checkIfSettingFragment(fragment);
        }
    }

    /**
     * Makes the chrome match a screen. Settings screens hide the menu button and others show it,
     * and IResumable screens are resumed. Content swipe is off for map and live wind, margin-only
     * for SettingFragment and full-screen otherwise. Then the menu row is picked.
     */
    private void checkIfSettingFragment(Fragment fragment) {

        if(fragment == null){
            return;
        }

        int pos = -1;
        if (actionBarHolder != null) {
            if ((fragment instanceof SettingFragment) || (fragment instanceof SettingsFragment)) {
                actionBarHolder.btnMenu.setVisibility(View.GONE);
                actionBarHolder.btnLeftText.setVisibility(View.GONE);
            } else {
                actionBarHolder.btnMenu.setVisibility(View.VISIBLE);
                actionBarHolder.btnMenu.setImageDrawable(getResources().getDrawable(R.drawable.btn_menu_pressable));
                actionBarHolder.btnLeftText.setVisibility(View.GONE);
            }
        }

        // Called on each screen change and each back stack change, so resume can run more than
        // once for the same fragment.
        if (fragment instanceof IResumable) {
            ((IResumable) fragment).resume();
        }
        boolean isMapCurrentFragment = (fragment instanceof UniversalMapFragment);
        if (isMapCurrentFragment) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else if (fragment instanceof SettingFragment) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else if (fragment instanceof LiveWindFragment) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
        // Each call sets full-screen touch on the menu side, replacing the margin mode set in
        // onCreate.
        menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // A favorite load highlights row 0, the favorites entry, whatever the screen is.
        if (isLoadedFromFavorite) {
            menuFragment.setSelectedRow(0);
        } else {
            if (isMapCurrentFragment) {
                UniversalMapFragment mapFragment = (UniversalMapFragment) fragment;
                // The row comes from the static map mode, the reverse of loadFragment's
                // item-to-mode table. Mode 1 gives row 6, mode 2 gives row 5 and mode 4 gives row
                // 4. Mode 3 and unknown modes leave the row unchanged.
                int mode = UniversalMapFragment.getMode();
                if (mode == 3) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = -1;
                } else if (mode == 0) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = 2;
                } else if (mode == 1) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = 6;
                } else if (mode == 4) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = 4;
                } else if (mode == 2) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = 5;
                } else if (mode == 5) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = 7;
                } else if (mode == 6) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = 8;
                } else if (mode == 7) {
                    menu.setMode(SlidingMenu.LEFT);
                    pos = 9;
                }

            } else if (fragment instanceof FavoriteListFragment) {
                menu.setMode(SlidingMenu.LEFT);
                pos = 0;
            } else if (fragment instanceof WebViewFragment) {
                // Web screens keep the row stored in currentSelectedMenuItem, or 2 when none is
                // stored.
                pos = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 2);
                menu.setMode(SlidingMenu.LEFT);
            } else if (fragment instanceof DailyBriefingsListViewFragment) {
                menu.setMode(SlidingMenu.LEFT);
                pos = 3;
            } else if (fragment instanceof AlertsMenuFragment) {
                menu.setMode(SlidingMenu.LEFT);
                pos = 10;
            } else if (fragment instanceof TopLevelAlertsConfigurationFragment) {
                menu.setMode(SlidingMenu.LEFT);
                pos = 10;
            } else if (fragment instanceof AllAlertsFragment) {
                menu.setMode(SlidingMenu.LEFT);
                pos = 11;
            } else if (fragment instanceof AlertsHistoryFragment) {
                menu.setMode(SlidingMenu.LEFT);
                pos = 10;
            } else if (fragment instanceof SettingsFragment) {
                menu.setMode(SlidingMenu.LEFT);
                pos = 12;
            } else if (fragment instanceof WindListFragment) {
                pos = 13;
            } else if (fragment instanceof NearByFragment) {
                pos = 17;
            } else if (fragment instanceof LiveWindFragment) {
                pos = 16;
            } else if (fragment instanceof WindListSearchFragment) {
                pos = 14;
            } else if(fragment instanceof ProForecastFragment) {
                pos = 3;
            }
            // -1 means no match, and the current row is kept.
            if (pos != -1) {
                menuFragment.setSelectedRow(pos);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle _outState) {
        // The flags are written before the base call so onCreate can restore them.
        _outState.putBoolean("isLoadedFromFavorite", isLoadedFromFavorite);
        _outState.putBoolean("isLoadedAfterFavorite", isLoadedAfterFavorite);

        // When the activity is finishing, the map fragments in R.id.map and R.id.MultiFlipperMap
        // are removed.
        if (isFinishing()) {
            Fragment m = getSupportFragmentManager().findFragmentById(R.id.map);
            if (m != null) {
                getSupportFragmentManager().beginTransaction().remove(m).commit();
            }
            m = getSupportFragmentManager().findFragmentById(R.id.MultiFlipperMap);
            if (m != null) {
                getSupportFragmentManager().beginTransaction().remove(m).commit();
            }
        }

        // map_visible is true when root is hidden.
        _outState.putBoolean("map_visible", this.findViewById(R.id.root).getVisibility()==View.GONE);

        super.onSaveInstanceState(_outState);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first; the back stack or the activity reacts only when the menu
        // is closed.
        if (menu.isMenuShowing()) {
            menu.toggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the Play Services flow loads the first screen, which loadFragment skips
        // if root already has one. Cancelling finishes the activity. The result is still passed on
        // below.
        if (requestCode == UPDATE_SERVICES_REQUEST) {
            if (resultCode == RESULT_OK) {

                loadFragment();

            } else if (resultCode == RESULT_CANCELED) {
                finishUpdateServices();
            }
        }

        // Results go to the screen in root, or to the base handling when root is empty. The base
        // call is skipped when a screen exists.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.root);

        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tells the user that Google Play Services is needed and closes the activity.
     */
    private void finishUpdateServices() {
        Toast.makeText(this, "You should install or update Google Play Services to use this app.", Toast.LENGTH_SHORT)
                .show();
        finish();
    }


    /**
     * The preference and login callbacks do nothing in this activity.
     */
    @Override
    public void loadPreferencesData() {

    }

    @Override
    public void loginFailed() {

    }

    @Override
    public void loginSuccess() {

    }

    @Override
    public void logoutSuccess() {

    }

    /**
     * Null when onCreate found no support action bar.
     */
    public ActionBarHolder getActionBarHolder() {
        return actionBarHolder;
    }

    public void setActionBarHolder(ActionBarHolder actionBarHolder) {
        this.actionBarHolder = actionBarHolder;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);//must store the new intent otherwise getIntent() will return the old one
        // Each accepted value writes currentSelectedMenuItem with commit before switching.
        // Settings stores 12, which loadFragment's filter turns into the wind list on a later load
        // into an empty root.
        String changeFragmentKey = intent.getStringExtra(CHANGE_FRAGMENT);
        if (TextUtils.isEmpty(changeFragmentKey)) {
            return;
        }

        if (TextUtils.equals(changeFragmentKey, "UniversalMapFragment")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem",
                    2).commit();
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.root);
            // A map already in root is reused. When searchNearby returns false, scroll updates and
            // centering are turned off and the last search is refreshed. Otherwise a new map in
            // mode 0 gets the same setup and replaces the screen with a back stack entry.
            if (frag instanceof UniversalMapFragment) {
                UniversalMapFragment mapFragment = (UniversalMapFragment) frag;
                if (!mapFragment.searchNearby(intent)) {
                    mapFragment.setShouldUpdateOnScroll(false);
                    mapFragment.setShouldCenter(false);
                    mapFragment.refreshLastSearch();
                }
            } else {
                UniversalMapFragment mapFragment = UniversalMapFragment.instance(0);
                if (!mapFragment.searchNearby(intent)) {
                    mapFragment.setShouldUpdateOnScroll(false);
                    mapFragment.setShouldCenter(false);
                }
                replaceFragment(mapFragment);
            }
        } else if (TextUtils.equals(changeFragmentKey, "FavoriteListFragment")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem",
                    0).commit();
            replaceFragment(new FavoriteListFragment());
        } else if (TextUtils.equals(changeFragmentKey, "SettingsFragment")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem",
                    12).commit();
            replaceFragment(new SettingsFragment());
        }
    }

    @Override
    public void hideMenu() {
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Search and Enter keys are handed to a searchable screen in root and consumed. Other
        // keys, or a screen without search, go to the base handling.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
            if (fragment instanceof ISearchable) {
                ((ISearchable) fragment).onSearchRequested();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts this activity with CHANGE_FRAGMENT set to settings. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above an existing instance in the task.
     */
    public static void openSettings(Context context) {
        Intent i = new Intent(context, StartActivity.class);
        i.putExtra(CHANGE_FRAGMENT, "SettingsFragment");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Returns the sliding menu set up in onCreate; it is null before that.
     */
    public SlidingMenu getMenu() {
        return menu;
    }


    /**
     * Loads member levels and features off the main thread and saves them to preferences. It
     * returns null, so onPostExecute has nothing to process.
     */
    private class GetMembershipTask extends Request {

        public GetMembershipTask(final Context context) {
            super(context);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... params) {
            ArrayList<Membership> mtemp_list = new ArrayList<>();
            ArrayList<Features> ftemp_list = new ArrayList<>();
            try {
                // super.doInBackground performs the request, and each of the two passes calls it
                // for its own response. A JSONException stops a pass but keeps the entries parsed
                // before it.
                final JSONObject response = super.doInBackground(params);
                final JSONArray membershipsJSONObject = response.getJSONArray("member_level_kits");

                //Clean old data
                try {
                    mtemp_list.clear();
                } catch (Exception e) {
                }

                // c walks member_level_kits in order, one Membership per element.
                int c = 0;
                try {

                    while (c < membershipsJSONObject.length()) {
                        JSONObject membershipJSONObject = membershipsJSONObject.getJSONObject(c);

                        //Info about membership
                        Membership m = new Membership();
                        // The name field fills both the display name and the bridge key.
                        m.setId(membershipJSONObject.getString("member_level"));
                        m.setName(membershipJSONObject.getString("name"));
                        m.setShortDescription(membershipJSONObject.getString("short_desc"));
                        m.setLongDescription(membershipJSONObject.getString("long_desc"));
                        m.setPriceMonth(membershipJSONObject.getString("price_month"));
                        m.setPriceMonthFormatted(membershipJSONObject.getString("price_month_mod"));
                        m.setBridgeKey(membershipJSONObject.getString("name"));

                        // Add bullet points
                        JSONArray bullet_points = membershipJSONObject.getJSONArray("desc_bullets");
                        // setBullet_points and setFeatureIds are called once per array entry.
                        for (int i = 0; i < bullet_points.length() ; i++) {
                            m.setBullet_points(bullet_points.getString(i));
                        }

                        //Add features available for this membership level
                        JSONArray f = membershipJSONObject.getJSONArray("feature_ids");

                        for (int st = 0; st < f.length() ; st++) {
                            Log.d("CalvaRix", "FeatureID: " + String.valueOf(f.getInt(st)));
                            m.setFeatureIds(f.getInt(st));
                        }

                        mtemp_list.add(m);

                        c++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                final JSONObject response = super.doInBackground(params);
                // The features array feeds the Features list and also the three per-feature level
                // lists.
                final JSONArray mShipLevelsJSONObject = response.getJSONArray("features");

                //Clean old data
                try {
                    ftemp_list.clear();
                } catch (Exception e) {

                }

                try {

                    int c = 0;
                    while (c < mShipLevelsJSONObject.length()) {
                        JSONObject membershipJSONObject = mShipLevelsJSONObject.getJSONObject(c);
                        Features f = new Features ();

                        f.setId(membershipJSONObject.getString("feature_id"));
                        f.setName(membershipJSONObject.getString("title"));
                        f.setDescription(membershipJSONObject.getString("description"));
                        // member_levels is kept as its JSON text, for example "[1,2]".
                        f.setMemberLevels(membershipJSONObject.getJSONArray("member_levels").toString());

                        // memberships_str is optional; when it is missing, the field is left as
                        // Features has it.
                        try{
                            f.setMembershipsString(membershipJSONObject.getString("memberships_str"));
                        }catch (Exception e){

                        }
                        try {
                            for(int a = 0; a < membershipJSONObject.getJSONArray("member_levels").length(); a++) {
                                Log.d("CalvaRix", membershipJSONObject.getString("feature_id") + " - " +
                                        membershipJSONObject.getJSONArray("member_levels").getInt(a));
                                // Levels of feature 6 go to charts, 16 to ads and 18 to sst, as
                                // strings. Example: feature 6 with member_levels [2,3] adds "2"
                                // and "3" to chartsArrayList. An error here skips only the
                                // remaining levels of that feature.
                                if(membershipJSONObject.getString("feature_id").equalsIgnoreCase("6")) {
                                    chartsArrayList.add(String.valueOf(membershipJSONObject.getJSONArray("member_levels").getInt(a)));
                                } else if(membershipJSONObject.getString("feature_id").equalsIgnoreCase("16")) {
                                    adsArrayList.add(String.valueOf(membershipJSONObject.getJSONArray("member_levels").getInt(a)));
                                } else if(membershipJSONObject.getString("feature_id").equalsIgnoreCase("18")) {
                                    sstArrayList.add(String.valueOf(membershipJSONObject.getJSONArray("member_levels").getInt(a)));
                                }
                            }
                        } catch (Exception e) {

                        }

                        // Without an exceptions object, the feature gets the exception string
                        // "null" and an empty level.
                        try {
                            JSONObject exception = membershipJSONObject.getJSONObject("exceptions");
                            f.setExceptionStr(exception.getString("exception_str"));
                            f.setExceptionMemberLevel(exception.getString("member_level"));
                        }catch (Exception e) {
                            e.printStackTrace();
                            f.setExceptionStr("null");
                            f.setExceptionMemberLevel("");
                        }


                        ftemp_list.add(f);
                        c++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Saves whatever parsing reached, after both passes; an empty list is stored as "".
            saveFeatureAvailability(convertArrayToString(sstArrayList), convertArrayToString(adsArrayList), convertArrayToString(chartsArrayList), convertObjectArrayToString(ftemp_list), convertMembershipObjectArrayToString(mtemp_list));
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        }

    }

}
