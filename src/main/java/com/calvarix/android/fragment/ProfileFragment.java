/*
 * Sets up a SettingFragment titled with R.string.Profiles that offers six choices, each paired
 * with a code string. The choices are kept by a SettingsAdapter under the key
 * "profile_view_state", with "5" as the default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class ProfileFragment extends SettingFragment {

	public ProfileFragment() {
		super(R.string.Profiles);

	}

	@Override
	protected void initializeAdapter() {
		adapter = new SettingsAdapter(getActivity(), "profile_view_state","5", this);
	}

	@Override
	protected void fillAdapter() {
		// Change notifications stay off during the six adds, so the list refreshes once at the
		// end.
		adapter.setNotifyOnChange(false);
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.AvgWindSpeed), "5"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Rank), "4"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.UserDefined), "6"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.LatestReading), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Alphabetical), "2"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Provider), "3"));
		adapter.notifyDataSetChanged();
	}

}
