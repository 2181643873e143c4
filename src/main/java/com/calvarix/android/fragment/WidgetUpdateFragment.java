package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * How often the home-screen widget refreshes, in minutes, stored under "widget_update_interval".
 * Labels and values come from the arrays the settings screen uses to show the current choice.
 */
public class WidgetUpdateFragment extends SettingFragment {

    public WidgetUpdateFragment() {
        super(R.string.WidgetUpdateInterval);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "widget_update_interval", "60", this);
    }

    @Override
    protected void fillAdapter() {
        adapter.setNotifyOnChange(false);
        String[] labels = getResources().getStringArray(R.array.PrefWidgetInterval);
        String[] values = getResources().getStringArray(R.array.PrefWidgetIntervalValues);
        for (int i = 0; i < labels.length; i++) {
            adapter.add(new SettingsAdapter.SettingItem(labels[i], values[i]));
        }
        adapter.notifyDataSetChanged();
    }
}
