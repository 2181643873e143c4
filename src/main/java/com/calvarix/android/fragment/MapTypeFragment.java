/*
 * Offers three map types as a settings page bound to the same "map_type" preference the bottom
 * sheet writes, where each item uses one localized string as both its label and its value.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class MapTypeFragment extends SettingFragment {
	public MapTypeFragment() {
		super(R.string.MapType);
	}

	@Override
	protected void initializeAdapter() {
		// Binds the adapter to the "map_type" key and passes the Satellite string as the third
		// argument.
		adapter = new SettingsAdapter(getActivity(), "map_type", getString(R.string.Satellite), this);
	}

	@Override
	protected void fillAdapter() {
		// Notifications stay off while the three items are added, so the single
		// notifyDataSetChanged() call refreshes the list only once.
		adapter.setNotifyOnChange(false);

		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Map), getString(R.string.Map)));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Satellite), getString(R.string.Satellite)));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_type_terrain), getString(R.string.settings_map_type_terrain)));

		adapter.notifyDataSetChanged();
	}
}
