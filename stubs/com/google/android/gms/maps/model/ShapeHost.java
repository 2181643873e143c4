// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps.model;

/**
 * Stand-in internal, not part of the real API: how a marker, polygon or overlay reaches the map
 * that drew it (the real objects hold an opaque delegate instead).
 */
public interface ShapeHost {
    /** Something drawn changed: the map redraws. */
    void onShapeChanged();

    /** The shape was removed from the map. */
    void onShapeRemoved(Object shape);

    /** Opens (show true) or closes the marker's info window. */
    void onInfoWindow(Marker marker, boolean show);

    boolean isInfoWindowShown(Marker marker);
}
