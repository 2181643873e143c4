/*
 * Shows one spot's complete report, using a spot object passed in the launching intent,
 * coordinates and an advisory id from a notification, or a spot that RequestManager fetches by id,
 * in which case onSpotSetRequestListener builds the page once the spot arrives. Every path places
 * a CompleteReportFragment in the report holder. When a spot is known, tabs from
 * SpotDetailPagerAdapter swap other pages into that holder. The toolbar's favourite button adds or
 * removes the spot from the profile, and the alert button beside the report shows only while the
 * spot is a favourite. A chain of main-thread handlers turns a loaded alert device into its active
 * alerts, then into their spots, and then opens AlertSetupActivity; isResumed stops that chain
 * while the activity is paused.
 */
package com.calvarix.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.SpotDetailPagerAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.alerts.AlertConfigurationActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.CompleteReportFragment;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

public class SpotDetailActivity extends CalvaRixActivity {
    public static final String SPOT_NAME_KEY = "key_spot_name";
    public static final String SPOT_KEY = "key_spot";
    public static final String LAT_KEY = "spot_detail_lat_key";
    public static final String LON_KEY = "spot_detail_lon_key";
    public static final String KEY_SPOT_BUNDLE = "key_spot_bundle";
    public static final String KEY_SPOT_BUNDLE_ID = "key_spot_bundle_id";
    public static final String KEY_SPOT_IS_FAVORITE = "key_spot_is_favorite";
    public static final String KEY_PAGE = "KEY_PAGE";
    /**
     * Spot id that is passed to getSpotById and sent as the "_id" extra; it starts from
     * KEY_SPOT_BUNDLE_ID, defaulting to 0, and can be replaced by the parcelled spot's id or by
     * NOTIFICATION_SPOT_ID.
     */
    private int mSpotsId;
    private SwipeRefreshLayout swipeRefresh;

    ProgressBar layout;

    /**
     * True only between onResume and onPause; both alert callbacks return early while it is false,
     * so nothing is started behind a paused screen.
     */
    private boolean isResumed;

    public static final int PAGE_REPORT = 0;
    public static final int PAGE_GRAPH = 1;

    private TabLayout.OnTabSelectedListener tabSelectedListener;

    public TabLayout tabs, tabsFixed;
    private Boolean isScrolling = false;
    private TypefacedTextView emptyView;

    private ImageButton favoriteButton;
    private ImageView alert;
    private ImageView favourite;
    private ImageView refresh;

    /**
     * Spot being shown, or null until it is loaded; obtainSpotData, the favourite toggle and the
     * alert button all read it.
     */
    private Spot mSpot = null;

    private CalvaRixToolbarHelper toolbarHelper;
    private ImageButton alertFab;

    /**
     * Receives the spot that getSpotById in onCreate could not return at once, and builds the same
     * page that the tail of onCreate builds for an already known spot.
     */
    SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            // An empty result closes the screen rather than leaving an empty report.
            if (spots.isEmpty()) {
                finish();
            } else {

                mSpot = spots.get(0);

                hideProgressDialog();
                // The toolbar, fragment and tab work is posted to the UI thread, so this callback
                // may arrive on any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Must run before obtainSpotData, which writes to the mTitle and
                        // mBtnRight1 that this call assigns.
                        setupSpotToolbar();

                        // This is reached only when the first entry in the list is itself null.
                        if (mSpot == null) {
                            emptyView.setVisibility(View.VISIBLE);

                            // If no spot is available, show a default title.
                            mTitle.setText(R.string.options);
                        } else {

                            // commit writes the spot's name and provider synchronously, before the
                            // fragment below is created.
                            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
                            ed.putString("complete_report_spot_name", mSpot.getName());
                            ed.putInt("complete_report_spot_provider", mSpot.getProvider());
                            ed.commit();


                            // Spots of type 101 or -1 are reported by latitude and longitude; all
                            // other types are reported by spot id. Each kind also takes the
                            // advisory id when one came from a notification.
                            if (mSpot.getType() == 101 || mSpot.getType() == -1) {
                                CompleteReportFragment completeReportFragment;
                                if(!advisoryId.isEmpty()) {
                                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude(), advisoryId);
                                } else {
                                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude());
                                }

                                // commitAllowingStateLoss is used because this callback can land
                                // after the activity has saved its state, where a plain commit
                                // throws IllegalStateException.
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.completeReportFragmentHolder, completeReportFragment, null)
                                        .commitAllowingStateLoss();

                            } else {

                                CompleteReportFragment completeReportFragment;
                                if(!advisoryId.isEmpty()) {
                                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getSpotId(),
                                        advisoryId);
                                } else {
                                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getSpotId());
                                }
                                
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.completeReportFragmentHolder, completeReportFragment, null)
                                        .commitAllowingStateLoss();

                            }
                            setupTabs();

                        }

                        obtainSpotData();
                    }
                });
            }
        }

        @Override
        public void onSpotLoadFailed() {
            // A failed load also closes the screen.
            finish();
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }

        @Override
        public void onInfoLoaded(double[] latlngs) {

        }
    };

    /**
     * Last step of the alert chain: once the spots for the device's alerts are loaded, it opens
     * AlertSetupActivity for mSpotsId.
     */
    private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            // Skips the launch while paused or signed out; the progress dialog then stays as it
            // is.
            if(!isResumed) {
                return;
            }

            if(!RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn()) {
                return;
            }

            ArrayList<Alert> allAlerts = AllAlertsFragment.alertsList;

            hideProgressDialog();
            Intent intent = new Intent(SpotDetailActivity.this, AlertSetupActivity.class);
            intent.putExtra("_id", mSpotsId);
            Spot spot = mSpot;
            startActivity(intent);
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
            hideProgressDialog();
        }

        @Override
        public void onSpotLoadFailed() {
            hideProgressDialog();
        }

        @Override
        public void onInfoLoaded(double[] latlngs) {
            hideProgressDialog();
        }
    };

    public int alertDeviceId = 0;

    /**
     * Runs on the main looper. When what is 1, it gathers the spot ids of active alerts on
     * alertDeviceId and asks for those spots, with the result going to alertsRefreshed.
     */
    private Handler allAlertsRefreshed = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg)
        {
            Log.d("SpotDetailActivity", "allAlertsRefreshed");
            // Any other what value is only logged and ends the chain.
            if(msg.what == 1) {
                Log.d("SpotDetailActivity", "getAlertsSuccess");
                String spotIds = "";
                for (Alert alert: AllAlertsFragment.alertsList) {
                    Log.d("SpotDetailActivity", "getAlertsSuccess-1");
                    if(alert.isActive()) {
                        Log.d("SpotDetailActivity", "isActive");

                        Log.d("SpotDetailActivity", String.valueOf(alertDeviceId));
                        Log.d("SpotDetailActivity", String.valueOf(alert.getAlertDeviceId()));
                        // Only alerts whose device id equals the one stored by
                        // alertDevicesRefreshed are counted; alertDeviceId stays 0 until that
                        // handler runs.
                        if(alert.getAlertDeviceId()==alertDeviceId) {
                            // An id already in the list is not appended again.
                            if(!("," + spotIds).contains("," + alert.getSpotId() + ",")) {
                                Log.d("SpotDetailActivity", String.valueOf(alert.getSpotId()));
                                spotIds += String.valueOf(alert.getSpotId());
                                spotIds += ",";
                            }

                        }
                    }
                }

                // The alert list is scanned even when paused; only the follow-up request is
                // skipped.
                if(!isResumed) {
                    return;
                }
                UrlBuilder builder = new UrlBuilder(CalvaRixApplication.getInstance(), "/wxengine/rest/spot/getSpotSetByList");
                // The list keeps its trailing comma, for example "12,34,", and is empty when no
                // active alert matches.
                builder.addParameter("spot_list", spotIds);
                builder.addParameter("alertRequest", "true");
                new SpotSetRequest(CalvaRixApplication.getInstance(), SpotSetRequest.BOTH, alertsRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
            } else {
                Log.d("SpotDetailActivity", "getAlertsFailed");
            }
        }

    };

    /**
     * First step of the alert chain. This handler takes the looper of the thread that builds the
     * activity, and expects an AlertDevice in msg.obj.
     */
    private Handler alertDevicesRefreshed = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {

            // A non-AlertDevice obj throws ClassCastException here, and a null obj throws
            // NullPointerException.
            alertDeviceId = ((AlertDevice) msg.obj).getId();

            UrlBuilder builder = new UrlBuilder(CalvaRixApplication.getInstance(), "/wxengine/rest/alert/getAlerts");
            builder.addParameter("device_type_ids", 5);
            // Requests the alerts for device type id 5, and allAlertsRefreshed handles the reply.
            new AlertRequest(CalvaRixApplication.getInstance(), allAlertsRefreshed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
        }
    };

    /**
     * Empty string means no advisory; otherwise it holds the notification's advisory id, which
     * picks the CompleteReportFragment factories that take an advisory.
     */
    private String advisoryId = "";

    /**
     * Gives the base activity 0 as this screen's app state key.
     */
    @Override
    int getAppStateKey() {
        return 0;
    }

    /**
     * The field initializer for fromForecastMap runs before this body, so the field is set to
     * false twice.
     */
    public SpotDetailActivity() {
        fromForecastMap = false;
    }

    public ArrayList<String> options = new ArrayList<String>();
    public Boolean fromForecastMap = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spot_detail);


        // Full screen is requested in portrait only; landscape keeps the status bar.
        if (!Util.isLandscape(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        emptyView = (TypefacedTextView)this.findViewById(R.id.emptyView);
        tabs = findViewById(R.id.tabs);

        if(getSupportActionBar() != null)  getSupportActionBar().hide();

        final View container = findViewById(R.id.toolbar_container);
        toolbarHelper = new CalvaRixToolbarHelper(this, container);

        View logoCard = container.findViewById(R.id.toolbar_logo_card);
        if(logoCard!=null) logoCard.setVisibility(View.GONE);

        // The toolbar's hamburger slot is restyled as a back chevron that closes this activity.
        ImageButton hamburger = container.findViewById(R.id.toolbar_hamburger);
        hamburger.setImageResource(R.drawable.chevron_left);
        hamburger.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        hamburger.setPadding(4, 4, 4, 4);
        hamburger.setColorFilter(ContextCompat.getColor(SpotDetailActivity.this, R.color.brand_accent_color));
        hamburger.setOnClickListener(v -> finish());

        TextView centerTitle = new TextView(this);
        centerTitle.setTextColor(getResources().getColor(R.color.NavigationBarTextColor));
        centerTitle.setTextSize(18);
        centerTitle.setSingleLine(true);
        centerTitle.setGravity(android.view.Gravity.CENTER);
        // setupSpotToolbar later reads the first child of the centre slot as mTitle, so this view
        // must be set first.
        toolbarHelper.setCenterView(centerTitle);

        favoriteButton = new ImageButton(this);
        favoriteButton.setBackground(null);
        // 32 dp in pixels: at density 2.0 this is (int)(32 * 2.0) = 64 px square.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        favoriteButton.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        favoriteButton.setPadding(0, 0, 0, 0);
        favoriteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        favoriteButton.setImageResource(R.drawable.add_favorite);
        // setupSpotToolbar makes this button mBtnRight1, the target of the favourite icon and tint
        // updates.
        toolbarHelper.setRightView(favoriteButton);

        alertFab = findViewById(R.id.alertFab);
        alertFab.setOnClickListener(view -> addNewAlert());

        swipeRefresh = findViewById(R.id.swipe_refresh);
        // A pull broadcasts "SPOT_DETAIL_REFRESH_PAGE" and hides the indicator after a fixed 2000
        // ms, without waiting for the reload to finish.
        swipeRefresh.setOnRefreshListener(() -> {
            LocalBroadcastManager.getInstance(SpotDetailActivity.this).sendBroadcast(new Intent("SPOT_DETAIL_REFRESH_PAGE"));
            swipeRefresh.postDelayed(() -> swipeRefresh.setRefreshing(false), 2000);
        });
        
        // Returning true while the report's WebView is scrolled down lets the gesture scroll the
        // page instead; refresh can start only at the top or when another fragment holds the slot.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
            if (currentFragment instanceof CompleteReportFragment) {
                WebView webView = ((CompleteReportFragment) currentFragment).getWebView();
                return webView != null && webView.getScrollY() > 0;
            }
            return false;
        });

        if(getIntent().hasExtra("NOTIFICATION_ADVISORY_ID")){
            advisoryId = getIntent().getStringExtra("NOTIFICATION_ADVISORY_ID");
        }

        // A parcelled spot takes the fast path, and its favourite flag comes from a separate
        // boolean extra that defaults to false.
        mSpot = getIntent().getParcelableExtra(KEY_SPOT_BUNDLE);
        if(mSpot!=null) {
            mSpot.setFavorite(getIntent().getBooleanExtra(KEY_SPOT_IS_FAVORITE, false));
        }

        mSpotsId = getIntent().getIntExtra(KEY_SPOT_BUNDLE_ID, 0);
        if(mSpot!=null) {
            setupSpotToolbar();

            mSpotsId = mSpot.getSpotId();

            // An id of 0 is not stored under "search_parameter_spotid".
            if (mSpot.getSpotId() != 0) {
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
                ed.putString("search_parameter_spotid", String.valueOf(mSpotsId));
                ed.commit();
            }

            obtainSpotData();
        } else {
            CompleteReportFragment completeReportFragment;
            Bundle extras = getIntent().getExtras();
            // The advisory path needs latitude, longitude and a non-empty advisory id together.
            // mSpot stays null here, so the tail below also shows the empty view and the default
            // title next to this fragment.
            if(extras != null
                    && extras.containsKey("NOTIFICATION_LAT")
                    && extras.containsKey("NOTIFICATION_LON")
                    && !advisoryId.isEmpty()){
                completeReportFragment = CompleteReportFragment.newInstance(
                    extras.getDouble("NOTIFICATION_LAT", 0), 
                    extras.getDouble("NOTIFICATION_LON", 0),
                    advisoryId);
                
                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.completeReportFragmentHolder, completeReportFragment, null)
                    .commit();
            } else {
                // The extra is read only when present, and -1 is returned if it holds no int;
                // without it, the id from KEY_SPOT_BUNDLE_ID is kept.
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("NOTIFICATION_SPOT_ID")) {
                    mSpotsId = getIntent().getIntExtra("NOTIFICATION_SPOT_ID", -1);
                }

                // A spot returned here is shown at once. For null, the listener passed in builds
                // the page when the spot arrives, and the dialog below is shown meanwhile.
                mSpot = RequestManager.getInstance(SpotDetailActivity.this).getSpotById(mSpotsId, onSpotSetRequestListener);
                if(mSpot!=null) {
                    setupSpotToolbar();
                    obtainSpotData();
                } else {
                    showProgressDialog("Loading spot info...");
                }
            }

        }

        // Shared tail for every path that has a spot by now; it writes the same preferences and
        // picks the fragment by the same type rule as the async listener.
        if (mSpot == null) {
            emptyView.setVisibility(View.VISIBLE);

            // If no spot is available, show a default title.
            mTitle.setText(R.string.options);
        } else {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit();
            ed.putString("complete_report_spot_name", mSpot.getName());
            ed.putInt("complete_report_spot_provider", mSpot.getProvider());
            ed.commit();

            CompleteReportFragment completeReportFragment;

            if (mSpot.getType() == 101 || mSpot.getType() == -1) {
                if (!advisoryId.isEmpty()) {
                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude(), advisoryId);
                } else {
                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude());
                }
            } else {
                if (!advisoryId.isEmpty()) {
                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getSpotId(), advisoryId);
                } else {
                    completeReportFragment = CompleteReportFragment.newInstance(mSpot.getSpotId());
                }
            }

            // onCreate runs before any state is saved, so a plain commit is used here.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.completeReportFragmentHolder, completeReportFragment, null)
                .commit();
            setupTabs();
        }

        // Signed-in users with a spot toggle the favourite; signed-out users get the membership
        // dialog; a signed-in user with no spot gets nothing.
        mBtnRight1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSpot != null && RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
                    switchFavoriteStatus();
                } else if(!RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
                    showMembershipRequiredDialog();
                }
            }
        });

        // Sends the refresh broadcast only once the report's WebView reports it has loaded.
        // setupSpotToolbar hides this button whenever a spot is set up.
        mBtnRight2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
                if (currentFragment instanceof CompleteReportFragment)
                {
                    if(((CompleteReportFragment) currentFragment).webviewIsLoaded)
                    {
                        isScrolling = false;

                        Intent intent = new Intent("SPOT_DETAIL_REFRESH_PAGE");
                        LocalBroadcastManager.getInstance(SpotDetailActivity.this).sendBroadcast(intent);
                    }
                }
            }
        });

        // The report spinner starts visible; showSpinner and hideSpinner toggle it.
        layout = findViewById(R.id.CompleteReportSpinningWheel);
        layout.setVisibility(View.VISIBLE);

    }

    public void showSpinner()
    {
        layout.setVisibility(View.VISIBLE);
    }

    public void hideSpinner()
    {
        layout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        isResumed = true;

        String spotName = "";
        Integer spotId = null;

        if (mSpot != null) {
            spotName = mSpot.getName();
            spotId = mSpot.getSpotId();
        }
        // The label joins name and id with a dash, for example "Pier-12"; with no spot, the name
        // is "" and the id is null, giving "-null".
        AnalyticsHelper.getInstance().logSpotEvent("Complete_Report", String.format("%s-%s", spotName, spotId), this);
        AnalyticsHelper.getInstance().logScreenView("Complete_Report", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        isResumed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is stored, so after recreation onCreate rebuilds the screen from the
        // launching intent.
        super.onSaveInstanceState(outState);
        
    }

    /**
     * Links the base activity's title and first right button to the views built in onCreate, and
     * attaches the same favourite click rule as onCreate.
     */
    private void setupSpotToolbar() {
        View centerChild = toolbarHelper.getCenterSlot().getChildAt(0);
        if (centerChild instanceof TextView) {
            mTitle = (TextView) centerChild;
        }
        
        mBtnRight1 = favoriteButton;
        mBtnRight1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSpot != null && RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
                    switchFavoriteStatus();
                } else if(!RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
                    showMembershipRequiredDialog();
                }
            }
        });

        if(mBtnRight2 != null) mBtnRight2.setVisibility(View.GONE);
    }

    /**
     * Titles the tabs after the spot's pages. The report already shown stays as the first page
     * until another tab is chosen; a chosen tab shows its page in the report's holder.
     */
    private void setupTabs() {
        // The listener is attached only after every tab is added, so adding them does not replace
        // the report already shown.
        final SpotDetailPagerAdapter pages = new SpotDetailPagerAdapter(getSupportFragmentManager(), mSpot);
        for (int i = 0; i < pages.getCount(); i++) {
            tabs.addTab(tabs.newTab().setText(pages.getPageTitle(i)));
        }
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.completeReportFragmentHolder, pages.getItem(tab.getPosition()), null)
                        .commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        tabs.addOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * Syncs the title, the favourite icon and tint, and the alert button with mSpot; it relies on
     * setupSpotToolbar having assigned mTitle and mBtnRight1.
     */
    private void obtainSpotData() {
        if (mSpot != null) {
            emptyView.setVisibility(View.GONE);

            if(mSpot.getName() != null) {
                mTitle.setText(mSpot.getName());
            }
            int favoriteDrawable = R.drawable.add_favorite;
            // Both branches give the remove icon for a favourite; any exception leaves the add
            // icon.
            try
            {

                if( RequestManager.getInstance(SpotDetailActivity.this).isSignedIn())
                {
                    if(mSpot.isFavorite()) {
                        favoriteDrawable = R.drawable.remove_favorite;
                    }
                }
                else if(mSpot.isFavorite()) {
                    favoriteDrawable = R.drawable.remove_favorite;
                }
            }
            catch (Exception ex){
            }

            mBtnRight1.setImageDrawable(this.getResources().getDrawable(favoriteDrawable));

            // Favourites show the icon in its own colours; others are tinted with the navigation
            // bar text colour.
            if (mSpot != null && mSpot.isFavorite()) {
                mBtnRight1.clearColorFilter();
            } else {
                mBtnRight1.setColorFilter(getResources().getColor(R.color.NavigationBarTextColor));
            }

            // Alerts can be added only for favourite spots.
            alertFab.setVisibility(mSpot.isFavorite()?View.VISIBLE:View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            alertFab.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a cancelable dialog with no title. Sign-in closes it and opens settings through
     * StartActivity; cancel only closes it.
     */
    private void showMembershipRequiredDialog() {
        Dialog dialog = new Dialog(SpotDetailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.membership_required_dialog);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            // The transparent window background leaves only the layout's own drawing visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.findViewById(R.id.membership_sign_in_button).setOnClickListener(view -> {
            dialog.dismiss();
            StartActivity.openSettings(this); 
        });

        dialog.findViewById(R.id.membership_cancel_button).setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Needs a network connection, or it only shows a toast. It sends the profile change with a
     * null listener and flips the local favourite flag, icon, tint and alert button at once
     * without waiting for a reply.
     */
    private void switchFavoriteStatus() {
        if (Util.isNetworkConnected(SpotDetailActivity.this)) {
            int favoriteDrawable;
            String type = "";
            // The analytics type is "Station" and becomes "Arbitrary" for spot id 0.
            if(mSpot != null){ type = "Station";}
            String label = "";
            if (mSpot != null && mSpot.isFavorite()) {
                RequestManager.getInstance(SpotDetailActivity.this).removeSpotFromProfile(mSpot, null);

                if(mSpot.getSpotId() == 0){type = "Arbitrary";}
                AnalyticsHelper.getInstance().logFavoriteEvent("Favorite_Spot_Delete", type, SpotDetailActivity.this);

                mSpot.setFavorite(false);
                favoriteDrawable = R.drawable.add_favorite;
            } else {
                // A spot with id 0 is added by its coordinates instead of its id.
                if(mSpot != null && mSpot.getSpotId() != 0) {
                    RequestManager.getInstance(SpotDetailActivity.this).addSpotToProfile(mSpot, null);
                } else {
                    RequestManager.getInstance(SpotDetailActivity.this).addSpotToProfileByLatLon(
                        mSpot.getLatitude(),
                        mSpot.getLongitude(),
                        null);
                }

                if(mSpot.getSpotId() == 0){type = "Arbitrary";}
                if((mSpot.getName() != null && !mSpot.getName().isEmpty())){
                    // The label is name and id, for example "Pier-12"; an unnamed spot gives
                    // coordinates and id, for example "1.5,2.5-0".
                    label = mSpot.getName() + "-" + mSpot.getSpotId();
                } else {
                    label = mSpot.getLatitude() + "," + mSpot.getLongitude() +"-" + mSpot.getSpotId();
                }

                AnalyticsHelper.getInstance().logFavoriteSpotEvent("Favorite_Spot_Add", type,label, SpotDetailActivity.this);

                mSpot.setFavorite(true);
                favoriteDrawable = R.drawable.remove_favorite;
            }
            mBtnRight1.setImageDrawable(this.getResources().getDrawable(favoriteDrawable));

            if (mSpot.isFavorite()) {
                mBtnRight1.clearColorFilter();
            } else {
                mBtnRight1.setColorFilter(getResources().getColor(R.color.NavigationBarTextColor));
            }

            alertFab.setVisibility(mSpot!=null&&mSpot.isFavorite()?View.VISIBLE:View.GONE);
        } else {
            Toast.makeText(SpotDetailActivity.this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens alert setup with the spot's id and name, and does nothing when there is no spot.
     */
    private void addNewAlert() {
        if (mSpot != null) {
            AlertConfigurationActivity.start(SpotDetailActivity.this, mSpot.getSpotId(), mSpot.getName());
        }

    }
}
