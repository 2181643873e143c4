/*
 * Exercises the alerts menu screen's two buttons against an account with two alerts. One alert can
 * never trigger and the other always triggers. The edit path checks that every alert is listed
 * grouped by spot and that tapping one opens it in the configure screen. The active path checks
 * that only the alert met right now is listed.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.alerts.AlertAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The alerts menu: all alerts to manage, and the alerts active now. */
@RunWith(RobolectricTestRunner.class)
public class AlertsMenuFragmentTest {

    /**
     * Signs up, creates the two alerts, boots StartActivity and puts the alerts menu fragment in
     * place of the current screen, settling so its data is loaded before the caller taps anything.
     */
    private StartActivity menu(Application app) throws Exception {
        AlertAccount.signUp(app);
        // Never reached by the wind at Gullwing Point; always met at Harrow Beach.
        AlertAccount.addAlert(app, 1001, 99, "00:00", "23:59");
        // Spot 1002 with threshold 0 and a window covering the whole day is met at any time.
        AlertAccount.addAlert(app, 1002, 0, "00:00", "23:59");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestHost.settle();
        activity.replaceFragment(new AlertsMenuFragment());
        TestHost.settle();
        return activity;
    }

    /**
     * The fragment currently in the root container, which is where these menu screens are placed.
     */
    private static Fragment shown(StartActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    @Test
    public void editAlertsListsEveryAlertBySpotAndOpensOneForEditing() throws Exception {
        Application app = TestHost.bootDevice();
        StartActivity activity = menu(app);

        activity.findViewById(R.id.edit_alerts_button).performClick();
        TestHost.settle();
        assertTrue(shown(activity) instanceof AllAlertsFragment);
        ListView list = activity.findViewById(R.id.alertList);
        List<String> rows = AlertAccount.rowTexts(list);
        // Each spot contributes its name, the alert type, a summary starting with its minimum
        // threshold, the direction, the status, and then a Government Alerts row.
        assertEquals(rows.toString(), Arrays.asList(
                "Gullwing Point", "Observation", "99 - Any mph | Average | Every 60 min", "All Directions", "Enabled",
                "Government Alerts",
                "Harrow Beach", "Observation", "0 - Any mph | Average | Every 60 min", "All Directions", "Enabled",
                "Government Alerts"), rows);

        // Clicks adapter position 1 using a freshly built view for that position. The assertions
        // below expect this to open Gullwing Point's alert.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TestHost.settle();
        Fragment configure = shown(activity);
        assertTrue(configure instanceof ConfigureAlertFragment);
        assertNotNull(AlertAccount.withText(configure.getView(), "Edit Alert"));
        assertNotNull(AlertAccount.withText(configure.getView(), "Gullwing Point"));
        List<String> settings = AlertAccount.rowTexts((ListView) configure.getView().findViewById(R.id.alert_list));
        // The configure list shows the stored threshold of 99 as a setting value.
        assertTrue(settings.toString(), settings.contains("99 mph"));
    }

    @Test
    public void activeAlertsListsOnlyTheAlertsMetNow() throws Exception {
        Application app = TestHost.bootDevice();
        StartActivity activity = menu(app);

        activity.findViewById(R.id.active_alerts_button).performClick();
        TestHost.settle();
        assertTrue(shown(activity) instanceof ActiveAlertsFragment);
        ListView list = activity.findViewById(R.id.activeAlertList);
        List<String> rows = AlertAccount.rowTexts(list);
        // Only Harrow Beach is listed, because Gullwing Point's 99 mph threshold is never reached.
        // Its row shows the threshold range, the trigger and the interval.
        assertEquals(rows.toString(), Arrays.asList("Harrow Beach", "0 mph - any mph", "Average", "Every 60 Minutes"), rows);
        // The spinner is hidden once the active list has loaded.
        assertFalse(activity.findViewById(R.id.DetailSpinningWheel).isShown());
    }
}
