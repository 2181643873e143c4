/*
 * Lists the two direction display choices for the wind meter and saves the picked value under the
 * shared key, with WindMeterSettingsFragment's default as the fallback value.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * How the wind meter shows direction, stored under WindMeterSettingsFragment.DIRECTION_DISPLAY:
 * "text" (compass points) or "degrees".
 */
public class WindMeterSettingsDirectionFragment extends SettingFragment {

    public WindMeterSettingsDirectionFragment() {
        super(R.string.wind_meter_direction_display);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), WindMeterSettingsFragment.DIRECTION_DISPLAY,
                WindMeterSettingsFragment.DEFAULT_DIRECTION_DISPLAY, this);
    }

    @Override
    protected void fillAdapter() {
        // Change notices are held while both rows are added and sent once at the end, so the list
        // redraws once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.direction_text), "text"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.direction_degrees), "degrees"));
        adapter.notifyDataSetChanged();
    }
}
