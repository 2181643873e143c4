package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * The user's main activity, stored under "primary_activity" and sent with account and spot
 * requests. "Fish" applies when nothing has been chosen yet.
 */
public class PrimaryActivityFragment extends SettingFragment {

    public PrimaryActivityFragment() {
        super(R.string.PrimaryActivity);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "primary_activity", getString(R.string.settings_activity_fish), this);
    }

    @Override
    protected void fillAdapter() {
        adapter.setNotifyOnChange(false);
        // Each activity's name is also the value stored and sent to the server.
        for (String activity : getResources().getStringArray(R.array.primary_activity_values)) {
            adapter.add(new SettingsAdapter.SettingItem(activity, activity));
        }
        adapter.notifyDataSetChanged();
    }
}
