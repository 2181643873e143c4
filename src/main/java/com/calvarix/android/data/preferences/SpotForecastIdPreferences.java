/*
 * Stores one int per spot in a private preferences file, keyed by the spot id as decimal text.
 * Saving again for the same spot overwrites the old value.
 */
package com.calvarix.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The forecast model the user last chose for each spot.
 */
public class SpotForecastIdPreferences {
    private static final String PREFS = "spotForecastIds";

    private final SharedPreferences prefs;

    public SpotForecastIdPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveModelId(int spotId, int modelId) {
        prefs.edit().putInt(String.valueOf(spotId), modelId).apply();
    }
}
