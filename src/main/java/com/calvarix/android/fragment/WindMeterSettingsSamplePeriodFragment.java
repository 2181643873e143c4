/*
 * Lists eight sample periods from 3 to 60 seconds; picking one stores its bare number, so the
 * 45-second row saves "45".
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * Longest wind meter sample period, stored under WindMeterSettingsFragment.MAXIMUM_SAMPLE_PERIOD
 * as bare seconds ("3" … "60").
 */
public class WindMeterSettingsSamplePeriodFragment extends SettingFragment {

    public WindMeterSettingsSamplePeriodFragment() {
        super(R.string.wind_meter_maximum_sample_period);
    }

    @Override
    protected void initializeAdapter() {
        // The settings screen shows an unset period as 30 seconds, so "30" is checked then.
        adapter = new SettingsAdapter(getActivity(), WindMeterSettingsFragment.MAXIMUM_SAMPLE_PERIOD, "30", this);
    }

    @Override
    protected void fillAdapter() {
        // Notices are held while the rows are added and sent once by notifyDataSetChanged, giving
        // one redraw instead of eight.
        adapter.setNotifyOnChange(false);
        // Rows are listed shortest first. Each label comes from resources while its stored value
        // is fixed here, so changing a label does not alter saved settings.
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s3), "3"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s5), "5"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s10), "10"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s15), "15"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s20), "20"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s30), "30"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s45), "45"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.s60), "60"));
        adapter.notifyDataSetChanged();
    }
}
