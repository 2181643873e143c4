// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change, made by {@link CameraUpdateFactory} and applied by the map. */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current, float density);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(CameraPosition current, float density) {
        return change.apply(current, density);
    }
}
