/*
 * Settings screen for choosing how often data refreshes automatically, offering intervals of 5,
 * 15, 30 and 60 minutes plus a never option; its two overrides supply the adapter and its items to
 * the parent SettingFragment.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class AutoRefreshFragment extends SettingFragment {

    public AutoRefreshFragment() {
        super(R.string.AutoRefresh);
    }

    @Override
    protected void initializeAdapter() {
        // The adapter is given the "auto_refresh" key and "15" as its second string argument,
        // which matches the value of the 15-minute item.
        adapter = new SettingsAdapter(getActivity(), "auto_refresh", "15", this);
    }

    @Override
    protected void fillAdapter() {
        // Change notification is off while the five items are added, and a single
        // notifyDataSetChanged at the end refreshes the list once.
        adapter.setNotifyOnChange(false);
        // Each item pairs a display label with its stored value, the interval in minutes as a
        // string; String.format with a lone %s returns the label unchanged.
        adapter.add(new SettingsAdapter.SettingItem(String.format("%s", getString(R.string.EveryValueMinute, "5")), "5"));
        adapter.add(new SettingsAdapter.SettingItem(String.format("%s", getString(R.string.EveryValueMinute, "15")), "15"));
        adapter.add(new SettingsAdapter.SettingItem(String.format("%s", getString(R.string.EveryValueMinute, "30")), "30"));
        adapter.add(new SettingsAdapter.SettingItem(String.format("%s", getString(R.string.EveryValueMinute, "60")), "60"));
        // Never is stored as "0" so it stays a number string like the other values.
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Never), "0"));
        adapter.notifyDataSetChanged();
    }
}
