/*
 * Opens WindMeterSettingsFragment on a started app where only the maximum sample period is stored,
 * and checks each row's label. It then picks Beaufort from the speed units list and checks the
 * stored code and the row's new label. value reads from whichever WindMeterSettingsFragment shown
 * finds, so it still works after the speed list returns.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.AccountTestSupport.pass;
import static com.calvarix.android.AccountTestSupport.shown;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calvarix.android.AccountTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.ShellScreen;
import com.calvarix.android.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Wind meter settings: each row shows the stored choice's label and opens a list that stores a
 * new choice and returns.
 */
@RunWith(RobolectricTestRunner.class)
public class WindMeterSettingsFragmentTest {

    private StartActivity host;

    private String value(int id) {
        return ((TextView) shown(host, WindMeterSettingsFragment.class).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowStoredChoicesAndAPickedUnitIsStoredAndShown() throws Exception {
        // Stored before the app starts, so this row shows the string s45, while the unset rows
        // show mph and True North.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WindMeterSettingsFragment.MAXIMUM_SAMPLE_PERIOD, "45").commit();
        host = AccountTestSupport.startApp().get();
        host.addFragment(new WindMeterSettingsFragment());
        pass(100);
        assertEquals("mph", value(R.id.valueSpeedUnits));
        assertEquals("True North", value(R.id.valueMagneticDeclination));
        assertEquals(host.getString(R.string.s45), value(R.id.valueMaximumSamplePeriod));

        shown(host, WindMeterSettingsFragment.class).getView().findViewById(R.id.btnSpeedUnits).performClick();
        pass(100);
        ShellScreen.click(shown(host, WindMeterSettingsSpeedFragment.class).getView(), "Beaufort");
        pass(100);

        // Example: picking Beaufort stores the code bft, and the row then shows the label
        // Beaufort.
        assertEquals("bft", PreferenceManager.getDefaultSharedPreferences(host).getString(WindMeterSettingsFragment.SPEED_UNITS, null));
        assertEquals("Beaufort", value(R.id.valueSpeedUnits));
    }
}
