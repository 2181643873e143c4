package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * Whether the Nearcast toggle is shown, stored under "show_nearcast_toggle". Labels and values
 * come from the arrays the settings screen uses to show the current choice.
 */
public class NearcastToggleFragment extends SettingFragment {

    public NearcastToggleFragment() {
        super(R.string.NearcastToggle);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "show_nearcast_toggle", "1", this);
    }

    @Override
    protected void fillAdapter() {
        adapter.setNotifyOnChange(false);
        String[] labels = getResources().getStringArray(R.array.PrefNearcast);
        String[] values = getResources().getStringArray(R.array.PrefToggleNearcastValues);
        for (int i = 0; i < labels.length; i++) {
            adapter.add(new SettingsAdapter.SettingItem(labels[i], values[i]));
        }
        adapter.notifyDataSetChanged();
    }
}
