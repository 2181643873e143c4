package com.calvarix.android.fragment;

import static com.calvarix.android.AccountTestSupport.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.JsResult;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StandInServer;

/**
 * The storm pages the side menu opens in StartActivity: the storm list and the tracker of a storm
 * picked in it.
 */
@RunWith(RobolectricTestRunner.class)
public class StormSelectorFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stormListLoadsForAUserNotYetKnownAndAPickedStormOpensItsTracker() throws Exception {
        StartActivity host = AccountTestSupport.startApp().get();
        host.replaceFragment(new StormSelectorFragment());
        // Signed out and the token request not answered yet (the server is held busy): the app
        // has no stored user.
        synchronized (StandInServer.start(StandInServer.DEFAULT_PORT)) {
            app.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE).edit().remove("currentUser").commit();
            host.getSupportFragmentManager().executePendingTransactions();
        }
        TestHost.settle();

        StormSelectorFragment list = shown(host, StormSelectorFragment.class);
        String url = shadowOf(list.webView).getLastLoadedUrl();
        String version = PreferenceManager.getDefaultSharedPreferences(app).getString("storm_center_cb_id", "fallback");
        assertTrue(url, url.startsWith(app.getString(R.string.storm_center_url, version) + "?show_ads=True&"));
        assertTrue(url, url.contains("&units_wind=mph&"));

        // A tap on a storm's link runs the page's script, which hands the storm to the app by alert().
        String page = fetch(url);
        Matcher link = Pattern.compile("href=\"javascript:pick\\('([^']+)'\\)\"").matcher(page);
        assertTrue(page, link.find() && page.contains("function pick(id) { alert('storm-id,' + id); }"));
        shadowOf(list.webView).getWebChromeClient().onJsAlert(list.webView, url, "storm-id," + link.group(1), new JsResult(r -> { }));
        TestHost.settle();
        String tracker = shadowOf(shown(host, StormTrackerFragment.class).webView).getLastLoadedUrl();
        assertTrue(tracker, tracker.contains("/index.html?storm_id=" + link.group(1) + "&show_ads=True&"));
        assertTrue("the tracker shows that storm's track", fetch(tracker).contains("+48h"));
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
