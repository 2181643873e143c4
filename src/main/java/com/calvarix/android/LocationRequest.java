package com.calvarix.android;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

/**
 * The device's last known location, from whichever enabled provider has the newest fix.
 */
public final class LocationRequest {
    private LocationRequest() {
    }

    /**
     * Null without an activity, without location permission, or when no provider has a fix.
     */
    public static Location getProvidersLocation(Activity activity) {
        if (activity == null) {
            return null;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        List<String> providers = manager.getProviders(true);
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Log.d("CalvaRix", "No location permission for " + provider);
            }
        }
        return best;
    }
}
