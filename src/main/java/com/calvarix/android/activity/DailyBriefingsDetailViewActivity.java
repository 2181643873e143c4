/*
 * Shows one forecast briefing in a WebView, behind a membership check. onCreate reads the forecast
 * name, builds the toolbar and sets up the WebView with a spinner overlay that is hidden when a
 * page finishes. Then either a membership dialog is shown whose buttons close the screen, or, when
 * a signed-in user is cached, an authenticated URL carrying the token, brand, forecast id and
 * member levels is loaded. The toolbar's favorite button posts this forecast to the user's active
 * profile and reports the result through a Handler. onDestroy dismisses any dialog still open.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.braravio.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.SdkUtils;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

public class DailyBriefingsDetailViewActivity extends CalvaRixActivity {

    private int mForecastId;
    private int mPublishedForecastId;
    private String mForecastName;

    private WebView mWebView;
    private String responseString = "";
    /**
     * Kept so onDestroy can dismiss the membership prompt if it is still showing when the screen
     * goes away.
     */
    private AlertDialog mMembershipDialog;
    private AlertDialog mOutOfSeasonDialog;
    private AdManagerAdView mBannerView;
    /**
     * Loading overlay that onCreate shows and that only onPageFinished hides.
     */
    private RelativeLayout mProgress;
    public long refreshAdTimeStamp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.briefings_details);

        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        // The extras carry forecastName here; the forecast id is read later from the same intent
        // as the int extra forecastID, with 0 when it is absent.
        Bundle bundle = getIntent().getExtras();

        mForecastName=bundle.getString("forecastName");
        // The toolbar title reads mForecastName, so it must be assigned before this call.
        setupToolbar();


        mProgress = (RelativeLayout) findViewById(R.id.DailyBriefingsSpinningWheel);
        mProgress.setVisibility(View.VISIBLE);
        // bringToFront keeps the spinner drawn above sibling views, including the WebView, until
        // the page finishes.
        mProgress.bringToFront();

        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are enabled for the loaded page, and LOAD_DEFAULT lets the
        // WebView use its cache under normal HTTP cache rules.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebChromeClient(new CalvaRixChromeClient(this));

        mWebView.setWebViewClient(new WebViewClient() {
            // Runs after every page load, including later navigations; the first call removes the
            // spinner and reveals the WebView.
            public void onPageFinished(WebView view, String url) {
                Log.d("pro forecast ", "page finished");
                mProgress.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this same view and returning true keeps every link navigation
                // inside this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

        });

        // The membership check comes first; when it applies, no URL is loaded, and both dialog
        // buttons dismiss the dialog and finish the screen.
        if (SdkUtils.shouldShowUpgrade(DailyBriefingsDetailViewActivity.this)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(DailyBriefingsDetailViewActivity.this);
            builder.setTitle(R.string.MembershipRequired);
            builder.setMessage(R.string.ProForecastProOrGoldRequired);
            builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.SignUpLearnMore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                    // finish() runs before openSettings, so this screen is not kept beneath the
                    // settings screen.
                    StartActivity.openSettings(DailyBriefingsDetailViewActivity.this);
                }
            });
            mMembershipDialog = builder.create();
            mMembershipDialog.show();
        }
        else if (RequestManager.getInstance(this) != null && RequestManager.getInstance(this).getUser() != null) {
            // The base URL comes from a string resource formatted with the stored
            // pro_forecast_cb_id preference, or with the literal default when that preference is
            // unset.
            String url = getString(R.string.webview_url_pro_forecast, PreferenceManager.getDefaultSharedPreferences(this).getString("pro_forecast_cb_id", "fallback"));
            final User user = RequestManager.getInstance(this).getUser();
            String flavor = getString(R.string.flavor);

            int forecastId = getIntent().getIntExtra("forecastID", 0);
            // The query carries the session token, the build's flavor string and the forecast id;
            // for an id of 42 this appends &pro_forecast_id=42.
            url += "?wf_token=" + user.getToken() + "&brand=" + flavor + "&pro_forecast_id=" + forecastId;


            // The non-trial level comes from the shared library's user object and is 0 when that
            // library has no user; member_level on the next line comes from the app's own user.
            int nonTrialMemberLevel = WFHelper.getInstance().getUser(this) != null ? WFHelper.getInstance().getUser(this).getNonTrialMemberLevel() : 0;
            // For example, a non-trial level of 0 and a member level of 2 end the URL with
            // &non_trial_member_level=0&member_level=2&platform=android&feature_version=1.0.
            url += "&non_trial_member_level=" + nonTrialMemberLevel + "&member_level=" + user.getMemberLevel() + "&platform=android&feature_version=1.0";
            mWebView.loadUrl(url);
        }

        WebView webView = findViewById(R.id.webview);
        // The left, right and bottom margins follow the system bar insets, so the page is kept
        // clear of the navigation bar; the top margin keeps its layout value.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            // Get the system bar insets
            Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply margins to WebView based on system bar insets
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.leftMargin = systemBarInsets.left;
            params.bottomMargin = systemBarInsets.bottom;
            params.rightMargin = systemBarInsets.right;
            v.setLayoutParams(params);
            return insets; // return the insets without consuming
        });
    }

    /**
     * Reuses the shared toolbar as a detail header; the logo card is null-checked, but the
     * hamburger button is used without a check and must exist in the container's layout.
     */
    private void setupToolbar() {
        View toolbarContainer = findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(this, toolbarContainer);

        // Use fixed back arrow icon instead of hamburger for detail view
        ImageButton backButton = toolbarContainer.findViewById(R.id.toolbar_hamburger);
        backButton.setImageResource(R.drawable.chevron_left);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backButton.setPadding(4, 4, 4, 4);
        backButton.setColorFilter(ContextCompat.getColor(this, R.color.brand_accent_color));
        // The click is wired through the helper rather than directly on backButton, and it only
        // finishes the activity.
        toolbarHelper.setHamburgerClickListener(v -> finish());

        // Hide the logo card - we want just the title
        View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }

        // Set center layout with title only
        TextView titleTextView = new TextView(this);
        titleTextView.setText(mForecastName != null ? mForecastName : "");
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.brand_accent_color));
        titleTextView.setTextSize(16);
        titleTextView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleTextView.setSingleLine(true);
        // Single line with an end ellipsis keeps long forecast names from wrapping in the toolbar.
        titleTextView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.CENTER);
        toolbarHelper.setCenterView(titleTextView);

        // Add favorite action to right side
        ImageButton actionButton = new ImageButton(this);
        actionButton.setImageResource(R.drawable.add_favorite);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setColorFilter(Color.WHITE);
        actionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        actionButton.setPadding(8, 8, 8, 8);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while signed out does nothing, and no prompt or message is shown.
                if (RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).isSignedIn()) {

                    int containerId;

                    // The favorite is added to the user's currently active profile.
                    containerId = RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).getUser().getActiveProfileId();
                    String PRO_FORECAST = "Operational Forecast";
                    // An offline tap shows a NoInternet toast and sends neither the request nor
                    // the analytics event.
                    if (Util.isNetworkConnected(DailyBriefingsDetailViewActivity.this)) {
                        AnalyticsHelper.getInstance().logRecentForecastEvent("Favorite_Forecast_Add", String.valueOf(getIntent().getIntExtra("forecastID", 0)), DailyBriefingsDetailViewActivity.this);
                        // The request takes the API key and session token, the active profile id,
                        // the container type label, a JSON settings string and the display name;
                        // for forecast id 42 the settings string is {"forecastId":"42"}, with the
                        // id quoted as text.
                        com.braravio.library.request.RequestManager.getInstance().addContainerToProfile(DailyBriefingsDetailViewActivity.this, WFConfig.apiKey, RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).getUser().getToken(), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // msg.obj must be a Boolean: true tints the button yellow and
                                // confirms, false shows a server error; the no-argument Handler
                                // binds to the looper of the thread that runs this click, the main
                                // thread, so these UI calls run there.
                                if ((Boolean) msg.obj) {
                                    actionButton.setColorFilter(Color.YELLOW);
                                    Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.FavoriteAddedConfirm, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.ServerErrorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, containerId, PRO_FORECAST, "{\"forecastId\":\"" + getIntent().getIntExtra("forecastID", 0) + "\"}", mForecastName != null ? mForecastName : "");
                    } else {
                        Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        toolbarHelper.setRightView(actionButton);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every resume, including a return from another screen, logs both a screen view and a
        // screen event under Pro_Forecasts.
        AnalyticsHelper.getInstance().logScreenView("Pro_Forecasts", this);
        AnalyticsHelper.getInstance().logScreenEvent("Pro_Forecasts","Pro_Forecasts",null,null,this);
    }

    /**
     * Fixed page-view path for this screen, the same whichever forecast is shown.
     */
    public String getPageViewIdentifier(){
        return "/calvarix/opforecast/detail";
    }

    @Override
    int getAppStateKey() {
        return 0;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base handler runs first, but its result is ignored: this method returns true for
        // every item, including ids it does not handle.
        super.onOptionsItemSelected(item);

        // Every navigation case except feedback and the action-bar home item resets
        // search_parameter_spotid to the string "null" before leaving.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();


        switch (item.getItemId()) {
            case R.id.feedback:
                // The dialog's OK button only writes a log line.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(inflater.inflate(R.layout.feedback_dialog, null))

                        // Add action buttons
                        .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("feedback", "button clicked");
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null).setTitle(R.string.Feedback)
                        .show();
                break;
            case R.id.SearchMenuItem:
                editor.putString("search_parameter_spotid","null");
                editor.putString("last_state", "SEARCH");
                // commit writes synchronously, so the preferences are stored before this activity
                // finishes and the next screen starts.
                editor.commit();
                finish();

                Intent mapIntent = new Intent(this, StartActivity.class);
                mapIntent.putExtra("change_fragment_key","UniversalMapFragment");
                // CLEAR_TOP brings an existing StartActivity forward and removes activities above
                // it; the change_fragment_key extra is passed along with it.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mapIntent);
                break;
            case R.id.ProfilesMenuItem:
                editor.putString("search_parameter_spotid","null");
                editor.putString("last_state", "PROFILE");
                editor.commit();
                finish();

                int[] searchIDs = {0};
                // Resets the last search ids to a single 0 before opening the favorites list.
                RequestManager.getInstance(this).setLastSearchIDs(searchIDs);

                Intent intent = new Intent(this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("change_fragment_key","FavoriteListFragment");
                startActivity(intent);
                break;
            case R.id.HomeMenuItem:
                editor.putString("search_parameter_spotid","null");
                editor.putString("last_state", "HOME");
                editor.commit();
                // Home only finishes, which returns to whatever activity sits below this one.
                finish();
                break;
            case R.id.SettingsMenuItem:
                editor.putString("search_parameter_spotid","null");
                editor.commit();
                // Settings opens without finishing this screen, so going back returns to this
                // briefing.
                StartActivity.openSettings(this);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;
    }


    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing avoids a leaked-window error when the activity
        // is destroyed while it is open.
        super.onDestroy();

        if (mMembershipDialog != null) {
            mMembershipDialog.dismiss();
        }

        if (mOutOfSeasonDialog != null) {
            mOutOfSeasonDialog.dismiss();
        }

    }

}
