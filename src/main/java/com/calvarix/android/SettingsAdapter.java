package com.calvarix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * List of choices for one string preference. Each row shows a label; the row whose value equals
 * the stored value (or the default when nothing is stored) is checked. Tapping a row stores its
 * value under the preference key and then tells the listener.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.SettingItem> {

    /**
     * Told after a row's value has been stored.
     */
    public interface IOnSettingClickedListener {
        void onSettingClicked();
    }

    /**
     * One choice: the label shown and the value stored.
     */
    public static class SettingItem {
        private final String label;
        private final String value;

        public SettingItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private final String prefKey;
    private final String defaultValue;
    private final IOnSettingClickedListener listener;

    public SettingsAdapter(Context context, String prefKey, String defaultValue, IOnSettingClickedListener listener) {
        super(context, R.layout.item_setting);
        this.prefKey = prefKey;
        this.defaultValue = defaultValue;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) convertView;
        if (row == null) {
            row = (CheckedTextView) LayoutInflater.from(getContext()).inflate(R.layout.item_setting, parent, false);
        }
        final SettingItem item = getItem(position);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String current = prefs.getString(prefKey, defaultValue);

        row.setText(item.label);
        row.setChecked(item.value.equalsIgnoreCase(current));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the listener already reads the new value.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(prefKey, item.value).commit();
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onSettingClicked();
                }
            }
        });
        return row;
    }
}
