/*
 * Drives the storm page's alert bridge under Robolectric. openPage reaches the
 * StormSelectorFragment through the side menu of a second StartActivity, and alert hands a message
 * straight to the WebChromeClient set on its WebView, as the page's script would. Each JsResult
 * the client finishes is logged in answered, so a test can tell whether alerts were confirmed or
 * cancelled. One test walks the sign-in command through a blank dialog and then a filled one. The
 * other checks that commands open screens and store tooltip and tier choices, and that a plain
 * message falls back to the browser.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.SignUpActivityIAP;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A web page in the app (here the storm page the side menu opens) talks to the app through
 * JavaScript alerts "command,arg,..." that CalvaRixChromeClient turns into app actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WebPageBridgeTest {

    private StartActivity start;
    private StormSelectorFragment page;
    /**
     * Gets one entry for each JsResult the bridge confirms or cancels, true for a confirm. It is
     * never cleared; JUnit builds a fresh instance for each test method.
     */
    private final List<Boolean> answered = new ArrayList<>();

    /**
     * Must run first in each test, because it sets start and page, which alert reads. settle lets
     * the menu click's fragment transaction finish before the cast; any other screen fails the
     * cast with ClassCastException.
     */
    private void openPage() throws Exception {
        start = ShellScreen.secondStart();
        ShellScreen.click(ShellScreen.openMenu(start), start.getString(R.string.StormTrack));
        TestHost.settle();
        page = (StormSelectorFragment) ShellScreen.screen(start);
    }

    /** The page calls alert(message); true when the app took it (no browser dialog). */
    private boolean alert(String message) {
        // Takes the client the fragment set on its WebView from the Robolectric shadow, so no page
        // script actually runs.
        WebChromeClient bridge = shadowOf(page.webView).getWebChromeClient();
        // true means the client took the alert and owns its result; false leaves it to the default
        // browser dialog.
        return bridge.onJsAlert(page.webView, "https://localhost:8443/storm-center/", message,
                new JsResult(result -> answered.add(result.getResult())));
    }

    @Test
    public void thePageAsksForSignInAndReloadsSignedIn() throws Exception {
        openPage();
        Application app = start.getApplication();
        // Reload count before sign-in, so the later check can expect exactly one more reload.
        int reloads = shadowOf(page.webView).getReloadInvocations();

        assertTrue(alert("login"));
        Dialog login = ShadowDialog.getLatestDialog();
        // A first submit with both fields blank must be refused: a toast, the dialog still
        // showing, and no session.
        login.findViewById(R.id.AuthDialogPositiveButton).performClick();
        TestHost.settle();
        assertEquals(app.getString(R.string.NoUserNamePassword), ShadowToast.getTextOfLatestToast());
        assertTrue("blank fields keep the sign-in open", login.isShowing());
        assertFalse(RequestManager.getInstance(app).isSignedIn());

        assertTrue(alert("login"));
        // The second login alert may show a new dialog, so the newest one is looked up again.
        login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.AuthDialogUsername)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.AuthDialogPassword)).setText("demo-pass-1");
        login.findViewById(R.id.AuthDialogPositiveButton).performClick();
        TestHost.settle();
        assertTrue(RequestManager.getInstance(app).isSignedIn());
        assertEquals("the page shows the signed-in state", reloads + 1, shadowOf(page.webView).getReloadInvocations());
        // Cancelled alerts add false entries; only a confirm (true) fails this check.
        assertFalse("handled alerts are closed, not confirmed", answered.contains(true));
    }

    @Test
    public void pageCommandsOpenScreensAndKeepSettings() throws Exception {
        openPage();
        Application app = start.getApplication();
        ShadowActivity host = shadowOf(start);
        // Drops activities started while the page opened, so each getNextStartedActivity below
        // sees only the intent the preceding alert caused.
        host.clearNextStartedActivities();

        assertTrue(alert("userTipAction,dismiss,2"));
        // Example: dismiss with argument 2 leaves the entry "2":"false" inside the string stored
        // under complete_report_tooltips.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("complete_report_tooltips", "").contains("\"2\":\"false\""));

        // open-complete-report starts SpotDetailActivity directly with the bare id 1002.
        assertTrue(alert("open-complete-report,1002"));
        Intent report = host.getNextStartedActivity();
        assertEquals(SpotDetailActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1002, report.getIntExtra("key_spot_bundle_id", -1));

        // detailclicked differs: it needs a settle, starts for a result with request code 555, and
        // passes a whole Spot parcel carrying id 1001.
        assertTrue(alert("detailclicked,1001"));
        TestHost.settle();
        ShadowActivity.IntentForResult detail = host.getNextStartedActivityForResult();
        assertEquals(555, detail.requestCode);
        assertEquals(1001, ((Spot) detail.intent.getParcelableExtra("key_spot_bundle")).getSpotId());

        // a Pro station's page offers the Pro tier
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("complete_report_spot_provider", 1).commit();
        // commit writes provider 1 before the alert is handled, and learnmore then preselects tier
        // index 2.
        assertTrue(alert("learnmore"));
        Intent upgrade = host.getNextStartedActivity();
        assertEquals(SignUpActivityIAP.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(2, upgrade.getIntExtra("preselected_tier_index", -1));

        // a locked feature asks to upgrade; "See membership" offers the same tier
        assertTrue(alert("membership-required"));
        // The dialog's button gives the same tier index 2 as learnmore, from the same stored
        // provider.
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_membership_button).performClick();
        upgrade = host.getNextStartedActivity();
        assertEquals(SignUpActivityIAP.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(2, upgrade.getIntExtra("preselected_tier_index", -1));

        // storm-id without an id is still taken (true) but opens nothing; a message that is no
        // command returns false.
        assertTrue("a storm message without its id is taken and left", alert("storm-id"));
        assertFalse("other alerts stay browser alerts", alert("Storm data updated"));
    }
}
