/*
 * Settings screen titled SearchResults that stores one of three result views under
 * "search_options", with "wind_list" as the default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class SearchOptionsUpdateFragment extends SettingFragment {

	public SearchOptionsUpdateFragment() {
		super(R.string.SearchResults);
	}

	@Override
	protected void initializeAdapter() {
		adapter = new SettingsAdapter(getActivity(), "search_options", "wind_list", this);
	}

	@Override
	protected void fillAdapter() {
		// Notifications are paused during the adds, and a single notifyDataSetChanged refreshes
		// the list at the end.
		adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.WindList), "wind_list"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.LiveWind), "live_wind"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.WindMap), "wind_map"));
		adapter.notifyDataSetChanged();
    }
}
