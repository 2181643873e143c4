// Stand-in for Adjust (com.adjust.sdk:adjust-android), which no registry serves. Nothing is sent
// to an attribution server, so no Adjust device id (adid) is ever assigned.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        log(Log.INFO, "Started in " + adjustConfig.environment + " environment (stand-in: no data is sent)");
    }

    public static void onResume() {
        log(Log.VERBOSE, "Session resumed");
    }

    public static void onPause() {
        log(Log.VERBOSE, "Session paused");
    }

    /** The adid comes from the attribution server, which is never reached: always null. */
    public static String getAdid() {
        return null;
    }

    private static void log(int level, String message) {
        if (config != null && level >= config.logLevel.androidLogLevel) {
            Log.println(level, TAG, message);
        }
    }
}
