/*
 * Offers true north and magnetic north for the wind meter and stores the value constants from
 * WindMeterSettingsFragment, not the labels, so code that reads the setting compares against those
 * constants.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * Whether wind meter directions refer to true or magnetic north, stored under
 * WindMeterSettingsFragment.MAGNETIC_DECLINATION.
 */
public class WindMeterSettingsMagneticDeclinationFragment extends SettingFragment {

    public WindMeterSettingsMagneticDeclinationFragment() {
        super(R.string.wind_meter_magnetic_declination);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), WindMeterSettingsFragment.MAGNETIC_DECLINATION,
                WindMeterSettingsFragment.DEFAULT_MAGNETIC_DECLINATION, this);
    }

    @Override
    protected void fillAdapter() {
        // Rows appear in the order they are added; notices are held until both rows are in, and
        // then the list redraws once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.true_north), WindMeterSettingsFragment.TRUE_NORTH));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.magnetic_north), WindMeterSettingsFragment.MAGNETIC_NORTH));
        adapter.notifyDataSetChanged();
    }
}
