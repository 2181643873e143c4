package com.calvarix.android.data;

import java.io.Serializable;

/**
 * A map the user saved: the camera centre and zoom, and the layers shown. Read from the saved map
 * containers (Gson).
 */
public class SavedMap implements Serializable {
    private double lat;
    private double lon;
    private float zoom;
    private MapSettingsControl mapSettingsControl;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getZoom() {
        return zoom;
    }

    public MapSettingsControl getMapSettingsControl() {
        return mapSettingsControl;
    }
}
