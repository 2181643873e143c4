/*
 * Shows tide stations near a latitude and longitude passed in the launching intent, and opens a
 * detail screen for the tapped one. onCreate checks connectivity, asks for the tide spot set, and
 * shows a progress overlay. The static handler receives the result, fills the name and distance
 * lists, builds the rows, switches between the list and an empty view, and hides the progress.
 * Because the handler is static, the views, adapter, preferences and context it uses are static
 * fields. These are set in onCreate and cleared in onDestroy only by the instance that set them.
 * requestBanner builds banner ads, and refreshAds rate-limits calls to it.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Spot;
import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.RowItem;
import com.calvarix.android.TwoLabelListViewAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

public class TideListActivity extends CalvaRixActivity {


    /**
     * Static so the static genericHandler can reach it, and set only on the connected path of
     * onCreate.
     */
    private static SharedPreferences mPreferences;
    private AdManagerAdView mBannerView;
    private static ListView listView;
    private static RelativeLayout mProgress;
    private static TwoLabelListViewAdapter tideAdapter;
    private static List<RowItem> rowItems;
    private static ArrayList<Double> tideDistance;
    private static ArrayList<String> tideNames;
    LinearLayout layout;
    private static TypefacedTextView emptyView;
    /**
     * Epoch seconds of the last refreshAds call that got past the throttle. It starts at 0, so the
     * first call always proceeds.
     */
    public long refreshAdTimeStamp;
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setMarginToTitle();
        setTitle(R.string.nearby_tides);

        // Without a network, the empty layout is shown, no request is made, and none of the view
        // fields are assigned.
        if(!Util.isNetworkConnected(TideListActivity.this)){
            Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
            setContentView(R.layout.empty_layout);
        }
        else {
            setContentView(R.layout.tides_list);
            // The handler needs this context to build the adapter, and onDestroy compares it to
            // tell whether this instance owns the static fields.
            context = this;

            mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Missing extras fall back to coordinates 0.0, 0.0. The reply arrives as a Message on
            // genericHandler.
            RequestManager.getInstance().getTideSpotSetByLatLon(this,
                    WFConfig.apiKey,
                    getIntent().getDoubleExtra("spotLat", 0.0),
                    getIntent().getDoubleExtra("spotLon", 0.0), genericHandler);
            mProgress = (RelativeLayout) findViewById(R.id.DailyBriefingsSpinningWheel);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.bringToFront();
            tideDistance = new ArrayList<>();
            tideNames = new ArrayList<>();
            listView = (ListView) findViewById(R.id.TideActivityList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                    Intent intent = new Intent(TideListActivity.this, TideDetailActivity.class);
                    // position indexes tideNames directly, which works because the handler builds
                    // the rows in the same order as tideNames.
                    intent.putExtra("tideName", tideNames.get(position));
                    Log.d("CalvaRix", tideNames.get(position));
                    startActivity(intent);

                }
            });
            emptyView = findViewById(R.id.emptyViewTide);
            mBannerView = (AdManagerAdView)this.findViewById(R.id.Advertisement);
            layout = (LinearLayout)findViewById(R.id.linearLayout);
            boolean showAds;
            try{
                //Ads are on by default
                showAds = com.calvarix.android.request.RequestManager.getInstance(this).getUser().getCanToggleAds().equalsIgnoreCase("true") ? false : true;

                if(!showAds){
                    String advertisement  = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                            .getString("show_ads", "null");

                    if(advertisement.equalsIgnoreCase("0")){
                        showAds = false;
                    }

                }
            }catch (Exception e){
            }

        }

    }

    @Override
    public void onResume(){
        super.onResume();

    }

    public String getPageViewIdentifier(){
        return "/calvarix/tide/list";
    }

    @Override
    int getAppStateKey() {
        return 0;
    }

    /**
     * Each call builds a new banner and replaces every child of the linearLayout container. When
     * Util.isLandscape is false, a 320x85 ad is used with explicit pixel layout params. Otherwise
     * a 320x45 ad is used with the view's default params.
     */
    private void requestBanner(){
        if(!Util.isLandscape(this)){

            Log.d("CalvaRix","Landscape");
            // Converts dp to pixels; at a density of 2.0, 85 dp becomes 170 px and 320 dp becomes
            // 640 px.
            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
            int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());

            Log.d("CalvaRix","Ad Height: " + String.valueOf(height));
            Log.d("CalvaRix","Ad Width: "  + String.valueOf(width));

            mBannerView = new AdManagerAdView(this);
            mBannerView.setAdSizes(new AdSize(320, 85));
            mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(this,false));
            mBannerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            layout.removeAllViews();
            layout.addView(mBannerView);

            AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
            mBannerView.loadAd(request);

        }
        else{
            Log.d("CalvaRix","Portrait");
            mBannerView = new AdManagerAdView(this);
            mBannerView.setAdSizes(new AdSize(320, 45));
            mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(this,true));
            LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout);
            layout.removeAllViews();
            layout.addView(mBannerView);
            AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
            mBannerView.loadAd(request);
        }

    }

    /**
     * Calls within 20 seconds of the last accepted one are ignored. Because abs is used, a clock
     * that moved backward is throttled too. For example, with a stored 1000, a call at 1015
     * returns early, while a call at 1021 proceeds and stores 1021.
     */
    public void refreshAds(){
        try {

            /**Ignore the call if the last refresh was at most 20 seconds ago.**/
            if (Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000)) <= 20) {

                return;
            }else{
                Log.d("CalvaRix","refreshAds");
                refreshAdTimeStamp = System.currentTimeMillis() / 1000;
            }

            boolean showAds = false;
            //Ads are on by default
            String showAdsString = "false";
            try {
                // canToggleAds "true" maps to "false", and any other value maps to "true". An
                // exception also gives "true", so ads are hidden only when the user can toggle
                // them and show_ads is "0".
                showAdsString = com.calvarix.android.request.RequestManager.getInstance(this).getUser().getCanToggleAds().equalsIgnoreCase("true") ? "false" : "true";
                Log.d("Show Ads",showAdsString);
                showAds = showAdsString.equalsIgnoreCase("true");
                if (showAds) {
                    showAdsString = "true";
                }
            } catch (Exception e) {
                e.printStackTrace();
                showAdsString = "true";
            }
            Log.d("Show Ads",showAdsString);
            if(showAdsString.equalsIgnoreCase("true")){

                Log.d("Show Ads","true - 1");
                layout.setVisibility(View.VISIBLE);
                requestBanner();

            }else {
                // Only "0", in any case, hides the banner; the default "null" for a missing
                // preference still shows ads.
                if(PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                        .getString("show_ads", "null").equalsIgnoreCase("0")){
                    Log.d("Show Ads",PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads","null"));
                    Log.d("Show Ads","Remove Ads!");
                    layout.setVisibility(View.GONE);
                }
                else{
                    Log.d("Show Ads",PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads","null"));
                    Log.d("Show Ads","Show Ads!");
                    layout.setVisibility(View.VISIBLE);
                    requestBanner();
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            // layout stays null when onCreate took the no-network path, and then nothing is shown.
            if(layout != null){
                Log.d("Show Ads","error getting show_ads parameter");
                layout.setVisibility(View.VISIBLE);
                requestBanner();
                Log.d("Show Ads","true - 2");
            }
        }

    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.d("CalvaRix","onPause");
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A recreated instance may already have replaced the static fields, so an older instance
        // being destroyed late must not null out the newer one's views.
        if(context == this){
            context = null;
            listView = null;
            mProgress = null;
            tideAdapter = null;
            emptyView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent;
        // In the profiles case, this single-element array is handed to setLastSearchIDs.
        int[] ids = {0};
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defaultSP.edit();

        // Each case stores the string "null" as search_parameter_spotid with a synchronous commit
        // before leaving. Search and profiles finish this screen and reopen StartActivity with
        // CLEAR_TOP and a fragment key. Home only finishes, and settings keeps this screen open.
        switch(item.getItemId()){
            case R.id.SearchMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "SEARCH");
                editor.commit();

                finish();

                intent = new Intent(this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("change_fragment_key", "UniversalMapFragment"); // Pass the desired fragment identifier
                startActivity(intent);
                break;
            case R.id.ProfilesMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "PROFILE");
                editor.commit();

                finish();

                com.calvarix.android.request.RequestManager.getInstance(this).setLastSearchIDs(ids);
                intent = new Intent(this, StartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("change_fragment_key", "FavoriteListFragment"); // Pass the desired fragment identifier
                startActivity(intent);
                break;
            case R.id.HomeMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "HOME");
                editor.commit();
                finish();
                break;
            case R.id.SettingsMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.commit();

                StartActivity.openSettings(this);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Every reply is handled on the same static instance. msg.what is logged together with its
     * error message text from WFHelper.
     */
    private static Handler genericHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            try{
                Log.d("Request Status Code / Message", String.valueOf(msg.what) + ": " + WFHelper.getInstance().getErrorCodeMessage(msg.what));
                if(!(msg.obj instanceof ArrayList)){
                    //Non-list results are only logged
                    Log.d("CalvaRix", (String)msg.obj);
                }
                else {
                    ArrayList data = (ArrayList) msg.obj;
                    // A list reply is expected as [tag, payload], where the payload is a list of
                    // Spot for the "SpotSetRequest" tag.
                    if(data.get(0).equals("SpotSetRequest")){
                        ArrayList<Spot> spots = (ArrayList<Spot>) data.get(1);

                        // A null or empty spot list leaves the previous entries in place, because
                        // the lists are cleared only when a non-empty result arrives.
                        if(spots != null && !spots.isEmpty() && spots.get(0) instanceof Spot){
                            tideDistance.clear();
                            tideNames.clear();
                            for(Spot spot : spots){
                                Log.d("CalvaRix",spot.getName()+" - "+spot.getDistance());
                                // Each spot result replaces the previous entries in the lists.
                                tideDistance.add(spot.getDistance());
                                tideNames.add(spot.getName());
                            }
                        }
                    }
                }


                // Rows are rebuilt after every message, including non-list ones, from whatever the
                // lists hold. For example, names ["A", "B"], distances [1.2, 3.4] and unit "km"
                // give the rows "A" / "1.2 km" and "B" / "3.4 km"; without a stored unit, "mi" is
                // used.
                try {
                    rowItems = new ArrayList<RowItem>();
                    for (int i = 0; i < tideNames.size(); i++) {
                        RowItem item = new RowItem(tideNames.get(i), tideDistance.get(i).toString() + " " + mPreferences.getString("distance_unit", "mi"));

                        rowItems.add(item);
                        Log.d("CalvaRix","rowItem:" + i);
                    }

                    tideAdapter = new TwoLabelListViewAdapter(context,
                            R.layout.two_label_list_item, rowItems);
                    // An empty result replaces the list with emptyView, and a non-empty one does
                    // the reverse.
                    if(rowItems.isEmpty()){
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);

                    }
                    else{
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    listView.setAdapter(tideAdapter);
                }catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    // The overlay is hidden after any message, whatever the outcome. The null
                    // check covers the case where onDestroy has already cleared it.
                    if(mProgress != null){
                        mProgress.setVisibility(View.GONE);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }catch(Exception e){
                // Exceptions are only printed, so a failed reply leaves the screen as it was apart
                // from the steps already done.
                e.printStackTrace();
            }
        }
    };

}
