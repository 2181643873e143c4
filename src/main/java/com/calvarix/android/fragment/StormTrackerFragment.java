/*
 * Builds the storm tracker screen: a web page under its own toolbar, loaded from a URL made of the
 * storm id, the user's ad choice, membership details and common parameters. onCreateView wraps the
 * web content from SimpleWebViewFragment in a RelativeLayout with a toolbar row on top.
 * onViewCreated then sets up that toolbar and loads the page. The toolbar_container id links the
 * two steps: the web content's layout rule and the later toolbar lookup both depend on it.
 */
package com.calvarix.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravio.library.WFHelper;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

/**
 * Tracker web page for one storm picked on the storm list, under the same back-button toolbar as
 * the list. The page gets the storm id and the same ad and membership parameters as the list.
 */
public class StormTrackerFragment extends SimpleWebViewFragment {
    private static final String ARG_STORM_ID = "storm_id";

    /**
     * The storm id may be null; getUrl then sends an empty storm_id.
     */
    public static StormTrackerFragment newInstance(String stormId) {
        StormTrackerFragment fragment = new StormTrackerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORM_ID, stormId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This screen adds its toolbar itself in onCreateView.
     */
    @Override
    public boolean shouldInflateToolbar() { return false; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View webContent = super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout wrapper = new RelativeLayout(getContext());
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The id is set on the inflated toolbar so that both the web content's BELOW rule and
        // initToolbar can find it; without it the page would overlap the toolbar.
        View toolbarView = inflater.inflate(R.layout.toolbar_base, wrapper, false);
        toolbarView.setId(R.id.toolbar_container);
        // The toolbar is a fixed 56 dp tall, converted to pixels, so it is 112 px at density 2.0;
        // the cast drops any fraction.
        int actionBarHeight = (int) (56 * getResources().getDisplayMetrics().density);
        wrapper.addView(toolbarView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight));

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
        // Stops before touching the toolbar or loading a page when the fragment is no longer
        // attached or has no web view.
        if (!isAdded() || webView == null) {
            return;
        }
        initToolbar(view);
        webView.loadUrl(getUrl());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Storm_Tracker", getContext());
            AnalyticsHelper.getInstance().logScreenEvent("Storm_Tracker", "Storm_Tracker", null, null, getContext());
        }
    }

    private String getUrl() {
        String stormId = getArguments() != null ? getArguments().getString(ARG_STORM_ID) : null;
        // Ads are left out only for users who may turn them off and have done so (show_ads "0").
        boolean hideAds = "true".equalsIgnoreCase(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds())
                && "0".equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null"));
        // Stays empty, giving an empty non_trial_member_level, when there is no user or no level
        // name.
        String nonTrialLevel = "";
        if (WFHelper.getInstance().getUser(requireContext()) != null
                && WFHelper.getInstance().getUser(requireContext()).getNonTrialMemberLevelName() != null) {
            nonTrialLevel = WFHelper.getInstance().getUser(requireContext()).getNonTrialMemberLevelName();
        }
        // For example, storm id "AL05" with ads hidden gives ?storm_id=AL05&show_ads=False, then
        // the membership and common parameters. When show_ads is unset, its default is not "0", so
        // ads stay shown. The base address takes the value stored under storm_track_cb_id, or the
        // string "fallback" when nothing is stored.
        return getString(R.string.storm_track_url, preferences.getString("storm_track_cb_id", "fallback"))
                + "?storm_id=" + (stormId != null ? stormId : "")
                + "&show_ads=" + (hideAds ? "False" : "True")
                + "&non_trial_member_level=" + nonTrialLevel
                + "&memberLevel=" + user.getMemberLevel()
                + UrlBuilder.getCommonUrlParams(getContext());
    }

    private void initToolbar(View view) {
        View container = view.findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper helper = new CalvaRixToolbarHelper(getActivity(), container);

        ImageButton back = container.findViewById(R.id.toolbar_hamburger);
        back.setImageResource(R.drawable.chevron_left);
        back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        back.setPadding(4, 4, 4, 4);
        back.setColorFilter(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        // The back button pops the parent back stack only when it holds an entry; with an empty
        // stack a tap does nothing.
        helper.setHamburgerClickListener(v -> {
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });

        // The logo is hidden when the layout has one, so the centred title takes its place.
        View logoCard = container.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }

        TextView titleText = new TextView(getContext());
        titleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_accent_color));
        titleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18f);
        titleText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setText("StormTrack");
        helper.setCenterView(titleText);
    }
}
