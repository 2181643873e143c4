/*
 * Offers five speed units for the wind meter and stores the short code of the picked one, so
 * choosing the kts row saves "kts". When nothing is stored, WindMeterSettingsFragment's default
 * code is used.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * Wind meter speed units, stored under WindMeterSettingsFragment.SPEED_UNITS as the unit code.
 */
public class WindMeterSettingsSpeedFragment extends SettingFragment {

    public WindMeterSettingsSpeedFragment() {
        super(R.string.wind_meter_speed_units);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), WindMeterSettingsFragment.SPEED_UNITS,
                WindMeterSettingsFragment.DEFAULT_SPEED_UNITS, this);
    }

    @Override
    protected void fillAdapter() {
        // Change notices are paused while the five rows are added and sent once at the end, so the
        // list redraws once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.mph), "mph"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.kts), "kts"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.kph), "kph"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.mps), "mps"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.bft), "bft"));
        adapter.notifyDataSetChanged();
    }
}
