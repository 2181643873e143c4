/*
 * Picks values in the setup screen's four spinners and presses Done. It then reads the default
 * shared preferences and opens a second setup screen to see the picks come back.
 */
package com.calvarix.android;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * First-run setup: Done stores the picked activity and units under the keys and codes the
 * settings screen uses, and the next opening shows the stored choices.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupDialogTest {

    @Test
    public void doneStoresThePicksAndTheNextOpeningShowsThem() {
        InitialSetupDialog setup = Robolectric.buildActivity(InitialSetupDialog.class).setup().get();
        Spinner speed = setup.findViewById(R.id.InitialSetupSpeed);
        // With nothing stored yet, the speed spinner starts at position 3, mph.
        assertEquals("mph preselected", 3, speed.getSelectedItemPosition());
        ((Spinner) setup.findViewById(R.id.InitialSetupActivity)).setSelection(1);
        // Speed position 1 is stored as kts; temperature and distance position 0 as C and km;
        // activity position 1 as the kite string.
        speed.setSelection(1);
        ((Spinner) setup.findViewById(R.id.InitialSetupTemperature)).setSelection(0);
        ((Spinner) setup.findViewById(R.id.InitialSetupDistance)).setSelection(0);
        setup.findViewById(R.id.InitialSetupDoneButton).performClick();
        assertTrue(setup.isFinishing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setup);
        assertEquals(setup.getString(R.string.settings_activity_kite), prefs.getString("primary_activity", null));
        assertEquals("kts", prefs.getString("wind_speed_unit", null));
        assertEquals("C", prefs.getString("temperature_unit", null));
        assertEquals("km", prefs.getString("distance_unit", null));

        // A fresh screen turns the stored codes back into positions, so speed now sits at 1
        // instead of the default 3.
        InitialSetupDialog again = Robolectric.buildActivity(InitialSetupDialog.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.InitialSetupSpeed)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) again.findViewById(R.id.InitialSetupDistance)).getSelectedItemPosition());
    }
}
