// Stand-in for Tracker of the Kochava tracker SDK (com.kochava.tracker), which no registry serves.
// Nothing is sent anywhere; the device id is made on the device once per install and kept.
package com.kochava.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.kochava.tracker.deviceid.RetrievedDeviceIdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Tracker {
    private static final String PREFS = "com.kochava.tracker";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final Tracker INSTANCE = new Tracker();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RetrievedDeviceIdListener> waiting = new ArrayList<>();
    private String deviceId;

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    /** Starts the tracker: reads this install's device id, making it the first time. */
    public synchronized void startWithAppGuid(Context context, String appGuid) {
        if (deviceId != null) {
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = "KA" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        deviceId = id;
        for (RetrievedDeviceIdListener listener : waiting) {
            deliver(listener);
        }
        waiting.clear();
    }

    /** Hands the device id to the listener on the main thread, once the tracker has started. */
    public synchronized void retrieveDeviceId(RetrievedDeviceIdListener listener) {
        if (deviceId == null) {
            waiting.add(listener);
        } else {
            deliver(listener);
        }
    }

    private void deliver(RetrievedDeviceIdListener listener) {
        String id = deviceId;
        mainHandler.post(() -> listener.onRetrievedDeviceId(id));
    }
}
