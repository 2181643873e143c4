/*
 * Shows a web page of current wind in a WebView that is the fragment's whole view. The page
 * address joins a string resource filled with a stored version id, the last stored map position
 * and the app's common query parameters. Links open inside the same WebView, a screen view is
 * logged on each resume, and the WebView is destroyed together with the fragment's view.
 */
package com.calvarix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.R;
import com.calvarix.android.UrlBuilder;

import java.util.Locale;

/**
 * The live wind page: a web page of current wind around the last map position, at
 * R.string.live_wind_url with the "live_wind_cb_id" version from the remote config. The page takes
 * its own gestures, so StartActivity turns off the side menu's swipe over it.
 */
public class LiveWindFragment extends BaseFragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A new WebView is built on every onCreateView, so the field only ever holds the one that
        // belongs to the current view.
        webView = new WebView(requireContext());
        webView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView rather than handed to another app;
                // returning true tells WebView the navigation is handled here.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(getUrl());
        return webView;
    }

    private String getUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The stored id, or "fallback" when none is stored, fills the resource's format argument.
        // Locale.US %f always writes six decimals with a dot, so latitude 37.5 becomes "37.500000"
        // on any device locale, and with no stored position both values are "0.000000".
        return getString(R.string.live_wind_url, prefs.getString("live_wind_cb_id", "fallback"))
                + String.format(Locale.US, "?lat=%f&lon=%f", prefs.getFloat("last_lat", 0f), prefs.getFloat("last_lon", 0f))
                + UrlBuilder.getCommonUrlParams(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenView("Live_Wind", requireContext());
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Destroyed before super.onDestroyView so the page's resources are released; nulling
            // the field keeps the destroyed view from being used again.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
