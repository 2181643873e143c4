/*
 * Shows the available operational forecasts as a list split into a daily section and an extended
 * section, with an ad container below it. onCreateView sets up the shared action bar and reads the
 * last known location so the request can be centred on it. It then starts GetDailyBriefingsTask on
 * the thread pool. The task fills the shared dailyBriefingsItems list in the background, and on
 * the UI thread it splits that list by type into two adapter sections and hides the spinner.
 * Tapping a row opens the detail activity with that item's id and name. onResume calls refreshAds,
 * which allows one banner load per 20 seconds and uses the user's toggle flag and the "show_ads"
 * preference to decide whether the ad container is shown.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.DailyBriefingsAdapter;
import com.calvarix.android.DailyBriefingsItem;
import com.calvarix.android.GroupedAlertsListAdapter;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyBriefingsListViewFragment extends BaseFragment implements LocationListener{

	private LocationManager mlocManager;
	private RelativeLayout mProgress;
	private ListView listView;
	private View view;
	/**
	 * Written by the background task and read on the UI thread in onPostExecute and in the row
	 * click handler. It is emptied at the start of each fetch.
	 */
	private ArrayList<DailyBriefingsItem> dailyBriefingsItems;
	private AdManagerAdView mBannerView;
	/**
	 * Sectioned adapter built in onPostExecute. It is reset to null at the start of each
	 * background fetch.
	 */
	private GroupedAlertsListAdapter adapter;
	/**
	 * Holds the banner view. Its children are replaced on every banner load, and its visibility
	 * decides whether ads appear at all.
	 */
	LinearLayout layout;
	private WebView mAdsView;
	/**
	 * Time of the last ad refresh, in seconds since the epoch. It starts at 0, so the first
	 * refreshAds call is never throttled.
	 */
	public long refreshAdTimeStamp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.briefings, container, false);

		// The holder comes from the base fragment and may be null. When it is present, this screen
		// hides the search and location controls and shows its own title.
		if (actionBarHolder != null)
		{
			actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
			actionBarHolder.btnLocation.setVisibility(View.GONE);
			actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
			actionBarHolder.title.setText(getString(R.string.ProForecasts));
			actionBarHolder.title.setVisibility(View.VISIBLE);
		}

		mProgress = view.findViewById(R.id.DailyBriefingsSpinningWheel);
		// The spinner is shown at once and raised above the list so it covers the empty list until
		// onPostExecute hides it.
		mProgress.setVisibility(View.VISIBLE);
		mProgress.bringToFront();
		
		dailyBriefingsItems = new ArrayList<DailyBriefingsItem>();

		listView = view.findViewById(R.id.DailyBriefingsList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Without a connection the detail screen is not opened, and a short toast is shown
				// instead.
				if (Util.isNetworkConnected(getActivity())) {
					Intent intent = new Intent(getActivity(), DailyBriefingsDetailViewActivity.class);
					// indexOf looks the clicked row object up in dailyBriefingsItems, so the
					// object the sectioned adapter returns for a position must be one of that
					// list's items.
					intent.putExtra("forecastID", dailyBriefingsItems.get(dailyBriefingsItems.indexOf(adapterView.getItemAtPosition(i))).getId());
					intent.putExtra("forecastName", dailyBriefingsItems.get(dailyBriefingsItems.indexOf(adapterView.getItemAtPosition(i))).getName());
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
				}
			}
		});  

		mlocManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

		// Get the last known location from the best enabled provider
		Location location = null;
		// Any failure here is swallowed and leaves location null, so the request simply has no
		// centre point. Examples are getBestProvider returning null when no provider is enabled,
		// or a missing location permission.
		try {	
			LocationManager service = mlocManager;
			// An empty Criteria sets no requirements, so with enabledOnly true the best of the
			// currently enabled providers is chosen.
			Criteria criteria = new Criteria();
			String provider = service.getBestProvider(criteria, true);
			location = service.getLastKnownLocation(provider);
		}
		catch (Exception e) { 
		}		


		mAdsView = view.findViewById(R.id.PartnerAds);

		UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/forecast/getAvailableOperationalForecasts");

		// The bounding box covers the whole globe, so results are not clipped by region. Only the
		// optional centre point changes between requests.
		builder.addParameter("max_lat", 90);
		builder.addParameter("min_lat", -90);
		builder.addParameter("max_lon", 180);
		builder.addParameter("min_lon", -180);

		// A fix at latitude 40.7 and longitude -74.0, for example, adds center_lat=40.7 and
		// center_lon=-74.0. Without a fix, both parameters are left out.
		if (location != null) {
			builder.addParameter("center_lat", String.valueOf(location.getLatitude()));
			builder.addParameter("center_lon", String.valueOf(location.getLongitude()));
		}

		builder.addParameter("type", "all");

		GetDailyBriefingsTask getDailyBriefingsTask = new GetDailyBriefingsTask(getActivity());
		// The thread-pool executor lets this fetch run alongside other AsyncTasks rather than
		// waiting in the default serial queue.
		getDailyBriefingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);


		mBannerView = view.findViewById(R.id.Advertisement);

		layout = view.findViewById(R.id.linearLayout);

		boolean showAds;
		try {
			showAds = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true");

			String showAdsString = "False";
			if(showAds == false)
				showAdsString = "True";	
			if (!showAdsString.equalsIgnoreCase("True")) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

				String showAdsFromServerString = sp.getString("show_ads",  "null");

				if (showAdsFromServerString.equalsIgnoreCase("0")) {

				}
			}
		} catch (Exception e) {
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs on every return to the screen, so the 20-second throttle in refreshAds
		// keeps quick back-and-forth navigation from reloading the banner.
		refreshAds();

		if (isAdded() && getContext() != null) {
			AnalyticsHelper.getInstance().logScreenView("Pro_Forecast_Region_Selector", requireContext());
			AnalyticsHelper.getInstance().logScreenEvent("Pro_Forecast_Region_Selector", "Pro_Forecast_Region_Selector", null, null, getContext());
		}
	}

	public String getPageViewIdentifier() {
		return "/calvarix/opforecast/list";
	}

	/**
	 * Sends the request through Request, which takes a UrlBuilder and returns a JSONObject.
	 * doInBackground fills the fragment's list, and onPostExecute builds the sectioned adapter on
	 * the UI thread.
	 */
	private class GetDailyBriefingsTask extends Request {
		public GetDailyBriefingsTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(UrlBuilder... builders) {
			adapter = null;
			try {
				Log.d("DailyBriefingsTask", builders[0].getURI().toString());

				// Emptying the list first stops repeated fetches from duplicating rows. If a
				// JSONException stops parsing partway, the items added before it stay in the list.
				dailyBriefingsItems.clear();

				JSONObject jsonObject = super.doInBackground(builders);

				final JSONArray jsonArray = jsonObject.getJSONArray("forecasts");

				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonResponse = jsonArray.getJSONObject(i);

					// Missing fields fall back to id 0, the name "Unknown Forecast" and type
					// "daily", so an entry with no type ends up in the daily section.
					DailyBriefingsItem item = new DailyBriefingsItem(
							jsonResponse.optInt("forecast_id", 0),
							jsonResponse.optString("forecast_name", "Unknown Forecast"),
							jsonResponse.optString("type", "daily"));

					dailyBriefingsItems.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();

			}
			// The result is always null. onPostExecute ignores its argument and reads
			// dailyBriefingsItems instead.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject response){
			// If the fragment was detached while the fetch ran, the UI is left untouched.
			if (getActivity() == null)
				return;

			adapter = new GroupedAlertsListAdapter(CalvaRixApplication.getInstance());
			try {
				ArrayList<DailyBriefingsItem> dailyList = new ArrayList<DailyBriefingsItem>();
				ArrayList<DailyBriefingsItem> nonDailyList = new ArrayList<DailyBriefingsItem>();

				for (DailyBriefingsItem item : dailyBriefingsItems) {
					// The match is exact and case-sensitive, so an item typed "extended" or
					// "Daily" goes to the second section.
					if (item.getType().equals("daily")) {
						dailyList.add(item);
					} else {
						nonDailyList.add(item);
					}
				}

				DailyBriefingsAdapter dailyAdapter = new DailyBriefingsAdapter(CalvaRixApplication.getInstance(), R.layout.daily_briefing_list_item1, dailyList);
				// Both sections use the same row layout. The order of addSection calls puts the
				// daily forecasts above the rest.
				adapter.addSection(getResources().getString(R.string.ProfessionalMeterologistForecasts), dailyAdapter);

				DailyBriefingsAdapter nonDailyAdapter = new DailyBriefingsAdapter(CalvaRixApplication.getInstance(), R.layout.daily_briefing_list_item1, nonDailyList);
				adapter.addSection(getResources().getString(R.string.ProMeterologicalForecastsExtended), nonDailyAdapter);

				listView.setAdapter(adapter);
			} catch(Exception e) {
				// If building the sections fails, the error is printed and the list keeps whatever
				// adapter it had. The spinner is still hidden in the next block.
				e.printStackTrace();
			}

			try {
				if (mProgress != null)
				{
					mProgress.setVisibility(View.GONE);
				}
			}catch (Exception e) {

			}
		}
	}
	/**
	 * Chooses the banner shape from orientation. When Util.isLandscape returns false, the tall
	 * 85x320 format is loaded; otherwise the 320x45 strip is loaded. Nothing happens when the
	 * fragment is not attached, and exceptions are swallowed.
	 */
	private void requestBanner(){
		try{
			if(isAdded()){
				boolean isLandscape = Util.isLandscape(getActivity());
				if (isLandscape == false) {
					Log.d("CalvaRix", "Landscape");
					loadAdManager(true);
				}
				else {
					Log.d("LoadingCalvaRix", "Portrait");
					loadAdManager(false);
				}
			}
		}catch(Exception e){
		}

	}

	/**
	 * Destroys any previous banner before creating a new AdManagerAdView, makes the new view the
	 * only child of layout, and requests an ad. This runs only while the fragment is attached.
	 */
	private void loadAdManager(Boolean sky) {
		if(isAdded()){
			AdRequest adRequest;
			if (mBannerView != null) {
				mBannerView.destroy();
			}
			mBannerView = new AdManagerAdView(getActivity());
			// The ad unit path is a fixed prefix followed by the segment returned by
			// Util.bannerAdPa.
			String bannerName = "/YOUR_NETWORK_CODE/ca-pub-YOUR_PUBLISHER_ID/"+Util.bannerAdPa(getActivity(), false);
			mBannerView.setAdUnitId(bannerName);
			if(sky){
				// LayoutParams takes pixels while AdSize takes dp, so the 85x320 dp size is
				// converted here. At a density of 2.0, for example, the view becomes 170x640 px.
				int widthInDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, this.getResources().getDisplayMetrics());
				int heightInDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, this.getResources().getDisplayMetrics());

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthInDp, heightInDp);
				mBannerView.setLayoutParams(params);

				mBannerView.setAdSizes(new AdSize(85, 320));
			}else{
				mBannerView.setAdSizes(new AdSize(320, 45));
			}

			layout.removeAllViews();
			layout.addView(mBannerView);
			adRequest = new AdRequest.Builder().build();
			mBannerView.loadAd(adRequest);
		}

	}

	private void loadPartnerAds(Boolean sky){
		mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
		mAdsView.getSettings().setJavaScriptEnabled(true); // Enable Javascript 

		String bgColor = "";
		Integer width = 320;
		Integer height = 45;
		String adPage;

		if(sky){
			width = 85;
			height = 320;
		}
		bgColor = String.format("#%06x", ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor) & 0xFFFFFF);

		adPage = Util.adManagerString( Util.bannerAdPa(requireContext(), !sky),
				width, height, bgColor);

		layout.removeAllViews();
		layout.addView(mAdsView);
		mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), adPage, "text/html", "UTF-8", null);
	}

	public void refreshAds() {
		try {
			String showAdsString = "false";
			// The difference is taken in seconds and made absolute, so any call within 20 seconds
			// of the stored time returns early. For example, with the last refresh at 1000 and now
			// at 1015, the difference is 15 and the call is skipped. At 1021 it proceeds and
			// stores 1021.
			long timeSinceLastRequest = Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000L));
			if (timeSinceLastRequest <= 20) {
				
				return;
			}
			Log.d("CalvaRix", "refreshAds");
			// The timestamp is stored before deciding whether ads show, so even a decision to hide
			// them restarts the 20-second window.
			refreshAdTimeStamp = System.currentTimeMillis() / 1000L;
			try {
				// showAdsString is the negation of the user's toggle flag. A flag of "true" gives
				// "false" and falls through to the preference check. Any other value, or an
				// exception such as a missing user, shows ads.
				boolean showAds = RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("true");
				showAdsString = "false";
				if(!showAds)
					showAdsString = "true";
				Log.d("Show Ads", showAdsString);
				if (showAdsString.equalsIgnoreCase("true")) {
					showAdsString = "true";
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAdsString = "true";
			}

			Log.d("Show Ads", showAdsString);
			if (showAdsString.equalsIgnoreCase("true")) {
				Log.d("Show Ads", "true - 1");
				layout.setVisibility(View.VISIBLE);
				requestBanner();
			} else {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

				// When the user may toggle ads, the stored "show_ads" preference decides. Only "0"
				// (compared case-insensitively) hides the container. A missing key reads as
				// "null", so ads are shown.
				String showAdsFromServerString = sp.getString("show_ads",  "null");

				if (showAdsFromServerString.equalsIgnoreCase("0")) {
					Log.d("Show Ads", showAdsFromServerString);
					Log.d("Show Ads", "Remove Ads!");
					layout.setVisibility(View.GONE);
				} else {
					Log.d("Show Ads", showAdsFromServerString);
					Log.d("Show Ads", "Show Ads!");
					layout.setVisibility(View.VISIBLE);
					requestBanner();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure falls back to showing the banner, but only if layout has already
			// been set up in onCreateView.
			if (null != layout) {
				Log.d("Show Ads", "error getting show_ads parameter");
				layout.setVisibility(View.VISIBLE);
				requestBanner();
				Log.d("Show Ads", "true - 2");
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("CalvaRix", "onPause");
		// mlocManager is set only in onCreateView, hence the null check before detaching this
		// listener.
		if (mlocManager != null) {
			mlocManager.removeUpdates(this);
		}

	}

	/**
	 * These LocationListener callbacks only log. The list request uses the single last-known fix
	 * read in onCreateView.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d("CalvaRix", "locationChanged");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("CalvaRix", "providerDisabled");

	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("CalvaRix", "providerEnabled");

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("CalvaRix", "statusChanged");
	}
}
