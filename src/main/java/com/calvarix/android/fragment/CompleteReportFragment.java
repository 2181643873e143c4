/*
 * Shows one spot's full report in a WebView that is built in code and used as the whole page view.
 * The page address is assembled from the stored report version, either the spot id or the
 * position, an optional advisory id and the common parameters. Loading state is shared with
 * SpotDetailActivity in two ways: onPageFinished sets webviewIsLoaded and hides the activity's
 * spinner, and refreshPage clears the flag, shows the spinner and reloads. The base class calls
 * refreshPage on its refresh broadcast while the page is resumed. onDestroyView destroys the
 * WebView and drops it, so a refresh after that does nothing.
 */
package com.calvarix.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.R;
import com.calvarix.android.UrlBuilder;
import com.calvarix.android.activity.SpotDetailActivity;

import java.util.Locale;

/**
 * The complete report of one spot: a web page, chosen by spot id or by position, whose commands
 * (sign-in, membership, tips, model choice) go through CalvaRixChromeClient. The page address is
 * R.string.complete_report_url with the "complete_report_cb_id" version from the remote config.
 */
public class CompleteReportFragment extends BaseSpotPagerFragment {
    /**
     * Set only by the two factories that take an advisory id; an empty or null value adds nothing
     * to the address.
     */
    private static final String ARG_ADVISORY_ID = "advisory_id";

    /**
     * Set once the page has finished loading. SpotDetailActivity sends a refresh only after that.
     */
    public boolean webviewIsLoaded = false;
    private WebView webView;

    public static CompleteReportFragment newInstance(int spotId) {
        CompleteReportFragment fragment = new CompleteReportFragment();
        fragment.setArguments(spotArgs(spotId));
        return fragment;
    }

    public static CompleteReportFragment newInstance(int spotId, String advisoryId) {
        CompleteReportFragment fragment = newInstance(spotId);
        // getArguments cannot be null here, because newInstance(spotId) has just set the bundle;
        // the advisory id joins the spot id in that same bundle.
        fragment.getArguments().putString(ARG_ADVISORY_ID, advisoryId);
        return fragment;
    }

    public static CompleteReportFragment newInstance(double lat, double lon) {
        CompleteReportFragment fragment = new CompleteReportFragment();
        fragment.setArguments(latLonArgs(lat, lon));
        return fragment;
    }

    public static CompleteReportFragment newInstance(double lat, double lon, String advisoryId) {
        CompleteReportFragment fragment = newInstance(lat, lon);
        fragment.getArguments().putString(ARG_ADVISORY_ID, advisoryId);
        return fragment;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        webView = new WebView(requireContext());
        webView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every link in this same view and returning true keeps navigation inside
                // the page rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webviewIsLoaded = true;
                // Outside SpotDetailActivity, or once detached, when getActivity is null, no
                // spinner is touched.
                if (getActivity() instanceof SpotDetailActivity) {
                    ((SpotDetailActivity) getActivity()).hideSpinner();
                }
            }
        });

        webView.loadUrl(getReportUrl());
        return webView;
    }

    /**
     * For spot 42 the address ends in "?spot_id=42"; for lat 1.5 and lon -2.25 it ends in
     * "?lat=1.500000&lon=-2.250000", followed by any "&advisory_id=" part and then the common
     * parameters.
     */
    private String getReportUrl() {
        // "fallback" is used as the version until the preference has been written.
        String version = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("complete_report_cb_id", "fallback");
        StringBuilder url = new StringBuilder(getString(R.string.complete_report_url, version));
        // hasSpotId checks whether the key is present, so a spot id of 0 still counts as a spot
        // id.
        if (hasSpotId()) {
            url.append("?spot_id=").append(getSpotId());
        } else {
            // Locale.US keeps a decimal point in the numbers even where the device locale would
            // print a comma.
            url.append(String.format(Locale.US, "?lat=%f&lon=%f", getLat(), getLon()));
        }
        String advisoryId = getArguments() != null ? getArguments().getString(ARG_ADVISORY_ID) : null;
        if (!TextUtils.isEmpty(advisoryId)) {
            url.append("&advisory_id=").append(Uri.encode(advisoryId));
        }
        url.append(UrlBuilder.getCommonUrlParams(requireContext()));
        return url.toString();
    }

    @Override
    protected void refreshPage() {
        // A refresh can arrive before the view exists or after onDestroyView, when there is
        // nothing to reload.
        if (webView == null) return;
        // Clearing the flag means the activity sends no further refresh until this reload has
        // finished.
        webviewIsLoaded = false;
        if (getActivity() instanceof SpotDetailActivity) {
            ((SpotDetailActivity) getActivity()).showSpinner();
        }
        webView.reload();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        webviewIsLoaded = false;
        super.onDestroyView();
    }
}
