/*
 * Setting screen for the notification sound, stored under "push_sound_on" with a default of "1":
 * Yes maps to "1" and No to "0", and notifications are held off while both items are added.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class AlertSoundFragment extends SettingFragment {

	public AlertSoundFragment()
	{
		super(R.string.NotificationSoundOnOff);
	}

	@Override
	protected void initializeAdapter()
	{
		adapter = new SettingsAdapter(getActivity(), "push_sound_on", "1", this);
	}

	@Override
	protected void fillAdapter()
	{
		adapter.setNotifyOnChange(false);
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Yes), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.No), "0"));
		adapter.notifyDataSetChanged();
	}
}
