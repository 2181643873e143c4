/*
 * Checks the alerts history tab for a signed-in member and for a signed-out user. The first test
 * creates an alert whose window has already opened, so the alert system has a sent alert to list.
 * It then opens the alerts tab and reads the list rows. The second test starts signed out, checks
 * the sign-in prompt, then signs in through the side menu dialog and checks that the same tab
 * reloads with an empty-history message.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.alerts.AlertAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

/** The alerts tab: what the alert system sent lately, per spot. */
@RunWith(RobolectricTestRunner.class)
public class AlertsHistoryFragmentTest {

    @Test
    public void alertsTabListsTheAlertsSentPerSpot() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        // Any wind, on a two-hour window that opened at the spot's local hour two hours ago: the
        // alert system has sent it once since.
        int hour = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.of("America/Los_Angeles")).getHour();
        String from = String.format(Locale.US, "%02d:00", (hour + 22) % 24);
        String to = String.format(Locale.US, "%02d:00", (hour + 24) % 24);
        // A threshold of 0 makes any wind at spot 1002 match, so only the time window decides
        // whether the alert is sent.
        AlertAccount.addAlert(app, 1002, 0, from, to);

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        activity.findViewById(R.id.tab_alerts).performClick();
        TestHost.settle();

        ListView list = activity.findViewById(R.id.alertHistoryList);
        List<String> rows = AlertAccount.rowTexts(list);
        // The first row is the spot's name. The section title and the sent message may be anywhere
        // in the list, and the row texts are included in each failure message.
        assertEquals(rows.toString(), "Harrow Beach", rows.get(0));
        assertTrue(rows.toString(), rows.contains("Wind Alerts"));
        assertTrue(rows.toString(), rows.contains("Harrow Beach: wind in your range"));
    }

    @Test
    public void signedOutTheTabAsksToSignInUntilTheSideMenuSignsIn() throws Exception {
        // No account is signed up here, so the app starts signed out.
        TestHost.bootDevice();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        activity.findViewById(R.id.tab_alerts).performClick();
        TestHost.settle();

        TextView empty = activity.findViewById(R.id.noAlertHistoryText);
        // Signed out, the tab shows the sign-in prompt, hides the spinner and leaves the history
        // list empty.
        assertEquals(activity.getString(R.string.NeedToBeSignedInAlerts), empty.getText().toString());
        assertFalse(activity.findViewById(R.id.DetailSpinningWheel).isShown());
        assertEquals(0, ((ListView) activity.findViewById(R.id.alertHistoryList)).getCount());

        // A sign-in from the side menu, with no other tab chosen, loads the member's alerts.
        ShellScreen.click(ShellScreen.openMenu(activity), activity.getString(R.string.SignIn));
        // The Sign In menu item opens a dialog, which is the newest one Robolectric has recorded.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.AuthDialogUsername)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.AuthDialogPassword)).setText("demo-pass-1");
        login.findViewById(R.id.AuthDialogPositiveButton).performClick();
        TestHost.settle();
        // After signing in, the alerts history screen is still the one shown. Its empty text
        // switches to the no-history message because this account has no alerts.
        assertTrue(ShellScreen.screen(activity) instanceof AlertsHistoryFragment);
        assertEquals(activity.getString(R.string.NoAlertHistory), empty.getText().toString());
    }
}
