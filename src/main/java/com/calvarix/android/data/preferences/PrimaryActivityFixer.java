package com.calvarix.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvarix.android.R;

/**
 * Repairs a stored primary activity (pref "primary_activity") that is blank or carries
 * surrounding spaces, so the value sent as the activity parameter and compared by the screens is
 * a clean activity name. A blank value falls back to the default activity.
 */
public class PrimaryActivityFixer {
    private static final String KEY = "primary_activity";

    private final Context context;
    private final SharedPreferences prefs;

    public PrimaryActivityFixer(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isPaFixNeeded() {
        String stored = prefs.getString(KEY, null);
        return stored != null && !stored.equals(fixed(stored));
    }

    public void fixPas() {
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            prefs.edit().putString(KEY, fixed(stored)).apply();
        }
    }

    private String fixed(String value) {
        String trimmed = value.trim();
        return trimmed.isEmpty() ? context.getString(R.string.settings_activity_fish) : trimmed;
    }
}
