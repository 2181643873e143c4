/*
 * Tests the alert configuration screen that a spot's report opens, for spots 1004 and 1005. The
 * screen is launched through AlertConfigurationActivity.start from a bare host activity, and the
 * resulting intent is then built into a real activity. The tests cover creating a wind alert with
 * default settings, then editing, disabling and deleting an existing one. They also cover
 * switching the spot's government alerts on, and each result is checked against the account's
 * server data.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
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
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** A spot's alerts (opened from the spot's report): its wind alerts and its government alerts. */
@RunWith(RobolectricTestRunner.class)
public class LocationAlertsFragmentTest {

    private AlertConfigurationActivity activity;

    /**
     * start() only queues an intent on the host activity. That intent is taken back from
     * Robolectric and used to build AlertConfigurationActivity, so the activity receives the spot
     * id and name exactly as start() packed them.
     */
    private void open(Application app, int spotId, String name) throws Exception {
        Activity report = Robolectric.buildActivity(Activity.class).setup().get();
        AlertConfigurationActivity.start(report, spotId, name);
        activity = Robolectric.buildActivity(AlertConfigurationActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        TestHost.settle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /**
     * The container holding one card view per wind alert of the spot.
     */
    private LinearLayout cards() {
        return shown().getView().findViewById(R.id.alertsContainer);
    }

    /** On the configure-alert screen: taps the row titled row, then the dialog's option. */
    private void choose(String row, String option) throws Exception {
        // Every adapter position gets a freshly built cell, and each cell whose disclosure title
        // equals the row text is clicked; contentEquals compares the CharSequence text directly. A
        // null option means the dialog opened is a confirmation, whose Delete button is inside
        // btn_confirm. Otherwise the option's text is looked for inside dialog_options.
        ListView list = shown().getView().findViewById(R.id.alert_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View cell = list.getAdapter().getView(i, null, list);
            TextView title = cell.findViewById(R.id.disclosure_title);
            if (title != null && row.contentEquals(title.getText())) cell.performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        AlertAccount.withText(dialog.findViewById(option == null ? R.id.btn_confirm : R.id.dialog_options),
                option == null ? "Delete" : option).performClick();
        TestHost.settle();
    }

    private void save() throws Exception {
        AlertAccount.withText(shown().getView(), "Save").performClick();
        TestHost.settle();
    }

    @Test
    public void addAlertCreatesTheSpotsWindAlert() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        open(app, 1004, "Mallow Flats");
        // The spot has no alerts at the start, so no cards are shown.
        assertEquals(0, cards().getChildCount());

        shown().getView().findViewById(R.id.addAlertButton).performClick();
        TestHost.settle();
        assertTrue(AlertAccount.texts(shown().getView()).contains("New Alert"));
        choose("Minimum Threshold", "14 mph");
        save();

        // The new alert is the account's first. Only the minimum threshold was chosen, so the rest
        // are defaults: no maximum, 06:00 to 18:00, and all seven days.
        JsonObject saved = AlertAccount.alerts(app).get(0).getAsJsonObject();
        assertEquals(1004, saved.get("spot_id").getAsInt());
        assertEquals(14.0, saved.get("min_threshold").getAsDouble(), 0);
        assertTrue(saved.get("max_threshold").isJsonNull());
        assertEquals("06:00-18:00", saved.get("start_time").getAsString() + "-" + saved.get("end_time").getAsString());
        assertEquals(7, saved.getAsJsonArray("days").size());
        List<String> card = AlertAccount.texts(cards());
        // The new card's summary shows the chosen minimum with "Any" as the maximum.
        assertTrue(card.toString(), card.contains("14 - Any mph | Average | Every 60 min"));
        assertTrue(card.toString(), card.contains("All Directions"));
    }

    @Test
    public void aCardOpensTheAlertToEditAndDelete() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        // Creates an alert with threshold 12 between 08:00 and 20:00, whose id is looked up after
        // the edits.
        int id = AlertAccount.addAlert(app, 1004, 12, "08:00", "20:00");
        open(app, 1004, "Mallow Flats");

        cards().getChildAt(0).performClick();
        TestHost.settle();
        assertTrue(AlertAccount.texts(shown().getView()).contains("Edit Alert"));
        choose("Trigger On", "Gust");
        ListView list = shown().getView().findViewById(R.id.alert_list);
        ((SwitchCompat) list.getAdapter().getView(0, null, list).findViewById(R.id.toggle_switch)).setChecked(false);
        save();
        JsonObject updated = AlertAccount.alert(app, id);
        assertEquals("Gust", updated.get("trigger").getAsString());
        assertFalse(updated.get("enabled").getAsBoolean());
        // Fields left untouched by the edit keep their values: threshold 12 and start time 08:00.
        assertEquals(12.0, updated.get("min_threshold").getAsDouble(), 0);
        assertEquals("08:00", updated.get("start_time").getAsString());
        assertTrue(AlertAccount.texts(cards()).containsAll(Arrays.asList("12 - Any mph | Gust | Every 60 min", "Disabled")));

        cards().getChildAt(0).performClick();
        TestHost.settle();
        // Passing null picks the confirmation dialog's Delete button. The alert is then gone from
        // the server and its card from the screen.
        choose("Delete Alert", null);
        assertNull(AlertAccount.alert(app, id));
        assertEquals(0, cards().getChildCount());
    }

    @Test
    public void governmentToggleTurnsTheSpotsGovernmentAlertsOn() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        open(app, 1005, "Larkspur Jetty");
        SwitchCompat toggle = shown().getView().findViewById(R.id.govtAlertToggle);

        // One tap on the toggle must leave it checked. It must also make spot 1005 the first entry
        // of gov_alerts' spot list on the server, with that entry enabled.
        toggle.performClick();
        TestHost.settle();

        JsonObject spot = AlertAccount.settings(app, "gov_alerts").getAsJsonArray("spots").get(0).getAsJsonObject();
        assertEquals(1005, spot.get("spot_id").getAsInt());
        assertTrue(spot.get("enabled").getAsBoolean());
        assertTrue(toggle.isChecked());
    }
}
