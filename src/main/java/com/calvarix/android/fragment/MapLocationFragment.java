/*
 * Offers two choices to the base setting screen, whose adapter is built with the "map_location"
 * key and "1".
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * Whether the map shows the device's location, stored under "map_location" ("1" Yes, "0" No).
 */
public class MapLocationFragment extends SettingFragment {

    public MapLocationFragment() {
        super(R.string.ShowLocationOnMap);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "map_location", "1", this);
    }

    @Override
    protected void fillAdapter() {
        // Notifications are held back while both items are added, so one notifyDataSetChanged
        // refreshes the list once.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Yes), "1"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.No), "0"));
        adapter.notifyDataSetChanged();
    }
}
