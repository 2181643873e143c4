/*
 * Opens the pro forecast page twice, first signed out and then as a free member who has just
 * signed up. Each time it checks that the membership dialog shows instead of a loaded page, and
 * that the dialog's negative button closes the page and starts the main activity on Settings.
 */
package com.calvarix.android.activity;

import static com.calvarix.android.AccountTestSupport.className;
import static com.calvarix.android.AccountTestSupport.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.ListsTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A pro forecast's page is for Pro and Gold members (SdkUtils.shouldShowUpgrade): signed-out and
 * free members get the membership dialog instead of the page, and "learn more" opens Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyBriefingsDetailViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signedOutAndFreeMembersAreAskedToUpgradeInsteadOfSeeingThePage() throws Exception {
        AccountTestSupport.startApp();
        // Signed out has to come first: signUp is called inside the loop and nothing here signs
        // out, so the second round stays signed in.
        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn) ListsTestSupport.signUp(app);
            Intent open = new Intent(app, DailyBriefingsDetailViewActivity.class)
                    .putExtra("forecastID", 701).putExtra("forecastName", "Crescent Bay Daily");
            DailyBriefingsDetailViewActivity page = Robolectric.buildActivity(DailyBriefingsDetailViewActivity.class, open).setup().get();
            TestHost.settle();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(ShellScreen.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.ProForecastProOrGoldRequired)));
            // No loaded URL on the page's WebView means the forecast page was never requested.
            assertNull("no page for signedIn=" + signedIn, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

            // Drops the starts recorded so far, so nextStarted below returns the one the button
            // made.
            AccountTestSupport.forgetStarted();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestHost.settle();
            assertTrue(page.isFinishing());
            Intent settings = nextStarted();
            assertEquals(StartActivity.class.getName(), className(settings));
            assertEquals("SettingsFragment", settings.getStringExtra(StartActivity.CHANGE_FRAGMENT));
        }
    }
}
