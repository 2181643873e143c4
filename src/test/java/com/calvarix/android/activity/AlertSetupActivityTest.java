/*
 * Tests the alert setup screen as the app reaches it through AlertsManagerKt, from a plain host
 * activity; startedBy builds AlertSetupActivity from the intent that host started. Each dialog the
 * screen opens for a result is run by answer as its own activity, and its result is handed back to
 * the screen. The labels on the screen's buttons can then be checked, and after Save, the alert
 * the server stored. One test makes a new alert in knots; the other opens an existing alert and
 * turns it off.
 */
package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import com.calvarix.android.AlertTimeRangeDialog;
import com.calvarix.android.AlertWindSpeedDialog;
import com.calvarix.android.R;
import com.calvarix.android.TestHost;
import com.calvarix.android.alerts.AlertAccount;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/** Setting a wind alert up on its own screen, with the wind-speed and time-range dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AlertSetupActivityTest {

    /**
     * The screen under test. startedBy sets it and answer and text read it, so startedBy has to
     * run first in each test.
     */
    private AlertSetupActivity setup;

    private void startedBy(Activity from) throws Exception {
        // Builds the screen from the intent the host last started, so it gets the spot name and id
        // extras the manager put there.
        setup = Robolectric.buildActivity(AlertSetupActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        TestHost.settle();
    }

    /** Runs the dialog the setup screen started, lets it pick, and hands its result back. */
    private <T extends Activity> void answer(Class<T> dialogClass, Pick<T> pick) throws Exception {
        // Takes the screen's next intent started for a result, so answer must follow the click
        // that opened that dialog. receiveResult then passes the dialog's result code and data
        // back to the screen for that same request.
        Intent asked = shadowOf(setup).getNextStartedActivityForResult().intent;
        T dialog = Robolectric.buildActivity(dialogClass, asked).setup().get();
        pick.on(dialog);
        shadowOf(setup).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    interface Pick<T> {
        void on(T dialog);
    }

    /**
     * Clicks one row in the minimum list, then one in the maximum list. Each row's view is built
     * from the adapter, as a real click would pass it.
     */
    private static void speeds(AlertWindSpeedDialog dialog, int minRow, int maxRow) {
        for (int[] pick : new int[][]{{R.id.AlertWindSpeedList, minRow}, {R.id.AlertWindSpeedList2, maxRow}}) {
            ListView list = dialog.findViewById(pick[0]);
            list.performItemClick(list.getAdapter().getView(pick[1], null, list), pick[1], pick[1]);
        }
    }

    private String text(int id) {
        return ((Button) setup.findViewById(id)).getText().toString();
    }

    @Test
    public void newAlertTakesSpeedsInTheUsersUnitAndTimesFromTheDialogs() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        // Knots are set before the screen starts, so the labels read kts while the saved
        // thresholds are checked in other numbers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wind_speed_unit", "kts").commit();
        Activity report = Robolectric.buildActivity(Activity.class).setup().get();
        AlertsManagerKt.goToNewAlertSetupActivity(report, "Pelican Reach", 2001);
        startedBy(report);

        // A maximum not above the minimum falls back to Any; the dialog opens again on the
        // trigger picked before.
        setup.findViewById(R.id.alertSetupWindSpeed).performClick();
        answer(AlertWindSpeedDialog.class, dialog -> {
            speeds(dialog, 20, 11);
            dialog.findViewById(R.id.AlertWindSpeedRadioGust).performClick();
            dialog.findViewById(R.id.AlertWindSpeedButtonOK).performClick();
        });
        assertEquals("20 - Any kts | Gust", text(R.id.alertSetupWindSpeed));
        setup.findViewById(R.id.alertSetupWindSpeed).performClick();
        answer(AlertWindSpeedDialog.class, dialog -> {
            // No trigger is pressed here, yet the label below keeps Gust from the first answer; by
            // that label, minimum row 10 and maximum row 21 read 10 and 20 kts.
            speeds(dialog, 10, 21);
            dialog.findViewById(R.id.AlertWindSpeedButtonOK).performClick();
        });
        setup.findViewById(R.id.alertSetupTimeRange).performClick();
        answer(AlertTimeRangeDialog.class, dialog -> {
            dialog.findViewById(R.id.AlertTimeRangeButtonFrom).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Only the start time is set. The end stays at the 18:00 the dialog starts with, as
            // the label check below shows.
            picker.updateTime(22, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog.findViewById(R.id.AlertTimeRangeButtonOK).performClick();
        });
        assertEquals("10 - 20 kts | Gust", text(R.id.alertSetupWindSpeed));
        assertEquals("22:30 - 18:00", text(R.id.alertSetupTimeRange));

        setup.findViewById(R.id.alertSetupSave).performClick();
        TestHost.settle();

        JsonObject saved = AlertAccount.alerts(app).get(0).getAsJsonObject();
        assertEquals(2001, saved.get("spot_id").getAsInt());
        // Thresholds are kept in mph whatever unit is shown: 10 kts is about 11.5 mph and is saved
        // as 12, and 20 kts is about 23.0 mph and is saved as 23.
        assertEquals(12.0, saved.get("min_threshold").getAsDouble(), 0); // 10 kts
        assertEquals(23.0, saved.get("max_threshold").getAsDouble(), 0); // 20 kts
        assertEquals("Gust", saved.get("trigger").getAsString());
        // Start and end are joined only so that both can be compared in one assertion.
        assertEquals("22:30-18:00", saved.get("start_time").getAsString() + "-" + saved.get("end_time").getAsString());
        assertTrue(setup.isFinishing());
        assertEquals(app.getString(R.string.SuccessfullyAddedAlert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingAlertOpensPrefilledAndSwitchingItOffDisablesIt() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        // The stored alert has only a minimum of 15; the returned id is used to read the same
        // alert back after saving.
        int id = AlertAccount.addAlert(app, 2002, 15, "07:00", "19:45");
        Activity report = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager's call is a Kotlin suspend function, so Java passes a continuation; an empty
        // context and a resumeWith that ignores the result are enough. settle then lets its
        // request finish before startedBy reads the started intent.
        AlertsManagerKt.goToAlertSetupActivity(report, 2002, new Continuation<Unit>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
            }
        });
        TestHost.settle();
        startedBy(report);

        // This test stores no unit preference, so speeds read mph; the missing maximum shows as
        // Any and the trigger as Average.
        assertEquals("15 - Any mph | Average", text(R.id.alertSetupWindSpeed));
        assertEquals("07:00 - 19:45", text(R.id.alertSetupTimeRange));
        Switch enabled = setup.findViewById(R.id.alertSetupEnabled);
        assertTrue(enabled.isShown() && enabled.isChecked());
        // The click turns the switch off, and only Save sends that change.
        enabled.performClick();
        setup.findViewById(R.id.alertSetupSave).performClick();
        TestHost.settle();

        JsonObject saved = AlertAccount.alert(app, id);
        assertFalse(saved.get("enabled").getAsBoolean());
        assertEquals(15.0, saved.get("min_threshold").getAsDouble(), 0);
        assertTrue(setup.isFinishing());
    }
}
