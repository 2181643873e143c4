/*
 * Presents a Yes/No setting stored under the "map_vs" preference, saved as "1" for Yes and "0" for
 * No, with "1" passed to the adapter as the default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class MapStationsFragment extends SettingFragment {
	
	public MapStationsFragment() {
		super(R.string.MapVS);
	}
	
	@Override
	protected void initializeAdapter() {
		adapter = new SettingsAdapter(getActivity(), "map_vs", "1", this);
	}

	@Override
	protected void fillAdapter() {
		adapter.setNotifyOnChange(false);
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Yes), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.No), "0"));
		adapter.notifyDataSetChanged();
	}

}
