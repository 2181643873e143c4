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

    /** Runs the dialog activity the setup screen started, lets act pick, and hands its result back. */
    private static <T extends Activity> void answer(AlertSetupActivity setup, Class<T> dialogClass, DialogAct<T> act) throws Exception {
        Intent asked = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(dialogClass.getName(), asked.getComponent().getClassName());
        T dialog = Robolectric.buildActivity(dialogClass, asked).setup().get();
        act.run(dialog);
        shadowOf(setup).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    interface DialogAct<T> {
        void run(T dialog) throws Exception;
    }

    private static void pickRow(Activity dialog, int listId, int position) {
        ListView list = dialog.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void newAlertTakesSpeedsInTheUsersUnitAndTimesFromTheDialogs() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("wind_speed_unit", "kts").commit();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AlertsManagerKt.goToNewAlertSetupActivity(from, "Pelican Reach", 2001);
        AlertSetupActivity setup = Robolectric.buildActivity(AlertSetupActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        TestHost.settle();
        Button speed = setup.findViewById(R.id.alertSetupWindSpeed);

        // A maximum not above the minimum falls back to Any.
        speed.performClick();
        answer(setup, AlertWindSpeedDialog.class, dialog -> {
            pickRow(dialog, R.id.AlertWindSpeedList, 20);
            pickRow(dialog, R.id.AlertWindSpeedList2, 11);
            dialog.findViewById(R.id.AlertWindSpeedButtonOK).performClick();
        });
        assertEquals("20 - Any kts | Average", speed.getText().toString());

        speed.performClick();
        answer(setup, AlertWindSpeedDialog.class, dialog -> {
            pickRow(dialog, R.id.AlertWindSpeedList, 10);
            pickRow(dialog, R.id.AlertWindSpeedList2, 21);
            dialog.findViewById(R.id.AlertWindSpeedRadioGust).performClick();
            dialog.findViewById(R.id.AlertWindSpeedButtonOK).performClick();
        });
        assertEquals("10 - 20 kts | Gust", speed.getText().toString());

        setup.findViewById(R.id.alertSetupTimeRange).performClick();
        answer(setup, AlertTimeRangeDialog.class, dialog -> {
            dialog.findViewById(R.id.AlertTimeRangeButtonFrom).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(22, 30);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog.findViewById(R.id.AlertTimeRangeButtonOK).performClick();
        });
        assertEquals("22:30 - 18:00", ((Button) setup.findViewById(R.id.alertSetupTimeRange)).getText().toString());

        setup.findViewById(R.id.alertSetupSave).performClick();
        TestHost.settle();

        JsonObject saved = AlertAccount.alerts(app).get(0).getAsJsonObject();
        assertEquals(2001, saved.get("spot_id").getAsInt());
        assertEquals(12.0, saved.get("min_threshold").getAsDouble(), 0); // 10 kts
        assertEquals(23.0, saved.get("max_threshold").getAsDouble(), 0); // 20 kts
        assertEquals("Gust", saved.get("trigger").getAsString());
        assertEquals("22:30", saved.get("start_time").getAsString());
        assertEquals("18:00", saved.get("end_time").getAsString());
        assertEquals(16, saved.getAsJsonArray("directions").size());
        assertTrue(setup.isFinishing());
        assertEquals(app.getString(R.string.SuccessfullyAddedAlert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingAlertOpensPrefilledAndSwitchingItOffDisablesIt() throws Exception {
        Application app = TestHost.bootDevice();
        AlertAccount.signUp(app);
        int id = AlertAccount.addAlert(app, 2002, 15, "07:00", "19:45");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        AlertsManagerKt.goToAlertSetupActivity(from, 2002, new Continuation<Unit>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object result) {
            }
        });
        TestHost.settle();
        AlertSetupActivity setup = Robolectric.buildActivity(AlertSetupActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        TestHost.settle();

        assertEquals("15 - Any mph | Average", ((Button) setup.findViewById(R.id.alertSetupWindSpeed)).getText().toString());
        assertEquals("07:00 - 19:45", ((Button) setup.findViewById(R.id.alertSetupTimeRange)).getText().toString());
        Switch enabled = setup.findViewById(R.id.alertSetupEnabled);
        assertTrue(enabled.isShown() && enabled.isChecked());
        enabled.performClick();
        setup.findViewById(R.id.alertSetupSave).performClick();
        TestHost.settle();

        JsonObject saved = AlertAccount.alert(app, id);
        assertFalse(saved.get("enabled").getAsBoolean());
        assertEquals(15.0, saved.get("min_threshold").getAsDouble(), 0);
        assertEquals("19:45", saved.get("end_time").getAsString());
        assertTrue(setup.isFinishing());
    }
}
