package com.calvarix.android;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stores a map position under the keys the map screen reads when it reopens.
 */
public class PreferenceUtils {

    public static void saveLatLonPreference(Context context, double lat, double lon, int zoom) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat("last_lat", (float) lat)
                .putFloat("last_lon", (float) lon)
                .putFloat("last_zoom", zoom)
                .apply();
    }
}
