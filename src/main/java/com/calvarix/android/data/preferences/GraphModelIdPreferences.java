package com.calvarix.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The forecast models the user picked in the graph web view, per condition (e.g. "wind"), as a
 * comma-separated id list.
 */
public class GraphModelIdPreferences {
    private static final String PREFS = "graphModelIds";

    private final SharedPreferences prefs;

    public GraphModelIdPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveGraphModelIds(String condition, String modelIds) {
        prefs.edit().putString(condition, modelIds).apply();
    }
}
