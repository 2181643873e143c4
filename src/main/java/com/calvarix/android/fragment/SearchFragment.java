/*
 * Settings screen titled Search that stores the chosen sort order under "sort_order_search",
 * offering five labeled choices, each saved as a numeric string code.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class SearchFragment extends SettingFragment {

	public SearchFragment() {
		super(R.string.Search);
	}

	@Override
	protected void initializeAdapter() {
		// Binds the preference key with a default of "2", the code that fillAdapter gives the
		// Alphabetical entry.
		adapter = new SettingsAdapter(getActivity(), "sort_order_search", "2", this);
	}

	@Override
	protected void fillAdapter() {
		// Change notifications are paused during the adds, so the list refreshes once at the end
		// instead of after each item.
		adapter.setNotifyOnChange(false);
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Alphabetical), "2"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Distance), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Provider), "3"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Rank), "4"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.AvgWindSpeed), "5"));
		adapter.notifyDataSetChanged();
    }
}
