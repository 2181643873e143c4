/*
 * Web-view fragment that shows the storm-center page below its own toolbar. onCreateView wraps the
 * parent's web content in a RelativeLayout under a 56dp toolbar. onViewCreated sets up that
 * toolbar and loads a URL built from preferences, the user's ad settings and member levels. While
 * resumed, it listens for a local CURRENT_STORM_ID broadcast and opens a StormTrackerFragment for
 * the given storm id. The header logo is shown on resume and hidden on pause.
 */
package com.calvarix.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braravio.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.Util;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

public class StormSelectorFragment extends SimpleWebViewFragment {

	@Override
	public boolean shouldInflateToolbar() { return false; }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View webContent = super.onCreateView(inflater, container, savedInstanceState);

		RelativeLayout wrapper = new RelativeLayout(getContext());
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		View toolbarView = inflater.inflate(R.layout.toolbar_base, wrapper, false);
		// The id is required: the web content's BELOW rule and the lookup in initToolbar both find
		// the toolbar by R.id.toolbar_container.
		toolbarView.setId(R.id.toolbar_container);
		// Converts 56dp to pixels and truncates; at density 2.0 this gives 112 px, at 1.5 it gives
		// 84.
		int actionBarHeight = (int) (56 * getResources().getDisplayMetrics().density);
		RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				actionBarHeight);
		wrapper.addView(toolbarView, toolbarParams);

		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webParams.addRule(RelativeLayout.BELOW, R.id.toolbar_container);
		webContent.setLayoutParams(webParams);
		wrapper.addView(webContent);

		return wrapper;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Returns early when the fragment is gone or the parent created no web view, so
		// initToolbar's getView and the URL build are never reached.
		if (!isAdded() || webView == null) {
			return;
		}

		initToolbar();
		webView.loadUrl(getUrl());

		// Both overrides only call super, so page loads and errors get default handling.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		hideLogo();
		if (getContext() != null) {
			// The receiver is registered only between onResume and onPause, so storm broadcasts
			// are ignored while paused.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(goToStormTrack);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		showLogo();
		if (isAdded() && getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(goToStormTrack,
					new IntentFilter("CURRENT_STORM_ID"));
			AnalyticsHelper.getInstance().logScreenView("Storm_Selection", getContext());
			AnalyticsHelper.getInstance().logScreenEvent("Storm_Selection", "Storm_Selection", null, null, getContext());
		}
	}

	private String getUrl() {
		// show_ads is "False" only when the user's canToggleAds is "true" and the show_ads
		// preference equals "0"; otherwise it is "True", including for the default "null". For
		// example, canToggleAds "true" with preference "1" still gives "True".
		// non_trial_member_level is empty without a context, user or name.
		String stormUrlWithParameters = getString(R.string.storm_center_url, preferences.getString("storm_center_cb_id", "fallback"))
				+ "?show_ads=" + ((((RequestManager.getInstance(getActivity()).getUser().getCanToggleAds()
				.equalsIgnoreCase("true")) ? "False" : "True").equalsIgnoreCase("True")
				|| !PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0"))
				? "True" : "False")
				+ "&non_trial_member_level=" + ((getContext() != null && WFHelper.getInstance().getUser(getContext()) != null) ? ((WFHelper.getInstance().getUser(getContext()).getNonTrialMemberLevelName() != null) ?
				WFHelper.getInstance().getUser(requireContext()).getNonTrialMemberLevelName() : "") : "")
				+ "&memberLevel=" + user.getMemberLevel() + UrlBuilder.getCommonUrlParams(getContext());

		Log.d("live wind", stormUrlWithParameters);
		return stormUrlWithParameters;
	}

	/**
	 * Builds a query tail that starts with "&". Wind, temperature and distance units default to
	 * mph, F and mi, followed by flavor, ad and analytics values and the platform.
	 */
	public static String getStormCommonUrlParams(Context context) {
		RequestManager.getInstance(context).getUser();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		return
				"&wf_token"
						+ "&units_wind=" + preferences.getString("wind_speed_unit", "mph")
						+ "&units_temp=" + preferences.getString("temperature_unit", "F")
						+ "&units_distance=" + preferences.getString("distance_unit", "mi")
						+ "&brand=" + context.getString(R.string.flavor)
						+ "&dfpPA=" + Util.adPa(context)
						+ "&ga=" + context.getString(R.string.ga_account_id)
						+ "&platform=android"
				;
	}

	/**
	 * Turns the hamburger into a back chevron that pops the back stack only when it has entries.
	 * It also hides the logo card and puts a bold 18sp single-line, end-ellipsized title in the
	 * centre.
	 */
	private void initToolbar() {
		View container = getView().findViewById(R.id.toolbar_container);
		if (container == null) return;

		CalvaRixToolbarHelper helper = new CalvaRixToolbarHelper(getActivity(), container);

		ImageButton hamburgerBtn = container.findViewById(R.id.toolbar_hamburger);
		hamburgerBtn.setImageResource(R.drawable.chevron_left);
		hamburgerBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// setPadding takes raw pixels, so this is 4 px on every screen density.
		hamburgerBtn.setPadding(4, 4, 4, 4);
		hamburgerBtn.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
		helper.setHamburgerClickListener(v -> {
			if (getParentFragmentManager().getBackStackEntryCount() > 0) {
				getParentFragmentManager().popBackStack();
			}
		});

		View logoCard = container.findViewById(R.id.toolbar_logo_card);
		if (logoCard != null) {
			logoCard.setVisibility(View.GONE);
		}

		LinearLayout centerContainer = new LinearLayout(getContext());
		centerContainer.setOrientation(LinearLayout.VERTICAL);
		centerContainer.setGravity(Gravity.CENTER);

		TextView titleText = new TextView(getContext());
		titleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
		titleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18f);
		titleText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		titleText.setGravity(Gravity.CENTER);
		titleText.setSingleLine(true);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setText("StormTrack");

		centerContainer.addView(titleText);
		helper.setCenterView(centerContainer);

		// Hides the shared action bar so only this fragment's toolbar shows.
		if (actionBarHolder != null) {
			actionBarHolder.actionBarView.setVisibility(View.GONE);
		}
	}

	private void showLogo() {
		if (actionBarHolder != null) {
			actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
		}
	}

	private void hideLogo() {
		if (actionBarHolder != null) {
			actionBarHolder.headerLogo.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the storm_id extra into a new StormTrackerFragment and adds it. The host must be a
	 * StartActivity or the cast throws, and a null activity after detach skips the add.
	 */
	private BroadcastReceiver goToStormTrack = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			StormTrackerFragment fragment;
			fragment = StormTrackerFragment.newInstance(intent.getStringExtra("storm_id"));

			IFragmentLoader fragmentLoader = (StartActivity) getActivity();
			if(fragmentLoader != null) {
				fragmentLoader.addFragment(fragment);
			}

		}
	};
}
