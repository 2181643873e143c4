package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.alerts.AlertAccount;
import com.calvarix.android.alerts.AlertConfigurationActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A spot's alerts (from the spot's report): create, edit, delete a wind alert; government alerts. */
@RunWith(RobolectricTestRunner.class)
public class LocationAlertsFragmentTest {

    private AlertConfigurationActivity open(Application app, int spotId, String name) throws Exception {
        // Started as the spot's report starts it, from an activity.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AlertConfigurationActivity.start(from, spotId, name);
        Intent started = shadowOf(from).getNextStartedActivity();
        AlertConfigurationActivity activity = Robolectric.buildActivity(AlertConfigurationActivity.class, started).setup().get();
        TestHost.settle();
        return activity;
    }

    private static Fragment shown(AlertConfigurationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /** Clicks the configure-alert row titled title, as bound by the list's adapter. */
    private static void clickRow(Fragment configure, String title) {
        ListView list = configure.getView().findViewById(R.id.alert_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.disclosure_title);
            if (t != null && title.contentEquals(t.getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void pick(String option) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        AlertAccount.withText(dialog.findViewById(R.id.dialog_options), option).performClick();
    }

    private static List<String> cards(AlertConfigurationActivity activity) {
        LinearLayout container = shown(activity).getView().findViewById(R.id.alertsContainer);
        return AlertAccount.texts(container);
    }

    @Test
    public void addAlertCreatesTheSpotsWindAlertOnTheServer() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        AlertConfigurationActivity activity = open(app, 1004, "Mallow Flats");
        assertTrue(cards(activity).isEmpty());

        shown(activity).getView().findViewById(R.id.addAlertButton).performClick();
        TestHost.settle();
        Fragment configure = shown(activity);
        assertTrue(configure instanceof ConfigureAlertFragment);
        assertNotNull(AlertAccount.withText(configure.getView(), "New Alert"));
        clickRow(configure, "Minimum Threshold");
        pick("14 mph");
        AlertAccount.withText(configure.getView(), "Save").performClick();
        TestHost.settle();

        JsonObject saved = AlertAccount.alerts(app).get(0).getAsJsonObject();
        assertEquals(1004, saved.get("spot_id").getAsInt());
        assertEquals(14.0, saved.get("min_threshold").getAsDouble(), 0);
        assertTrue(saved.get("max_threshold").isJsonNull());
        assertEquals("Average", saved.get("trigger").getAsString());
        assertEquals("06:00", saved.get("start_time").getAsString());
        assertEquals("18:00", saved.get("end_time").getAsString());
        assertEquals(7, saved.getAsJsonArray("days").size());
        // Back on the spot's alerts, the new alert has its card.
        assertTrue(shown(activity) instanceof LocationAlertsFragment);
        List<String> cards = cards(activity);
        assertTrue(cards.toString(), cards.contains("14 - Any mph | Average | Every 60 min"));
        assertTrue(cards.toString(), cards.contains("All Directions"));
        assertTrue(cards.toString(), cards.contains("Enabled"));
    }

    @Test
    public void tappingACardEditsThenDeletesTheAlert() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        int id = AlertAccount.addAlert(app, 1004, 12, "08:00", "20:00");
        AlertConfigurationActivity activity = open(app, 1004, "Mallow Flats");

        View card = ((LinearLayout) shown(activity).getView().findViewById(R.id.alertsContainer)).getChildAt(0);
        card.performClick();
        TestHost.settle();
        Fragment configure = shown(activity);
        assertNotNull(AlertAccount.withText(configure.getView(), "Edit Alert"));
        clickRow(configure, "Trigger On");
        pick("Gust");
        AlertAccount.withText(configure.getView(), "Save").performClick();
        TestHost.settle();

        JsonObject updated = AlertAccount.alert(app, id);
        assertEquals("Gust", updated.get("trigger").getAsString());
        assertEquals(12.0, updated.get("min_threshold").getAsDouble(), 0);
        assertEquals("08:00", updated.get("start_time").getAsString());
        assertTrue(cards(activity).toString(), cards(activity).contains("12 - Any mph | Gust | Every 60 min"));

        ((LinearLayout) shown(activity).getView().findViewById(R.id.alertsContainer)).getChildAt(0).performClick();
        TestHost.settle();
        clickRow(shown(activity), "Delete Alert");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.btn_confirm).performClick();
        TestHost.settle();

        assertNull(AlertAccount.alert(app, id));
        assertTrue(cards(activity).isEmpty());
    }

    @Test
    public void governmentToggleTurnsTheSpotsGovernmentAlertsOn() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        AlertConfigurationActivity activity = open(app, 1005, "Larkspur Jetty");
        SwitchCompat toggle = shown(activity).getView().findViewById(R.id.govtAlertToggle);
        assertTrue(!toggle.isChecked());

        toggle.performClick();
        TestHost.settle();

        boolean on = false;
        for (JsonElement s : AlertAccount.settings(app, "gov_alerts").getAsJsonArray("spots")) {
            on |= s.getAsJsonObject().get("spot_id").getAsInt() == 1005 && s.getAsJsonObject().get("enabled").getAsBoolean();
        }
        assertTrue(on);
        assertTrue(toggle.isChecked());
    }
}
