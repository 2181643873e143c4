// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps.model;

/** An image laid on the map, made by GoogleMap.addGroundOverlay. */
public final class GroundOverlay {
    private final ShapeHost host;

    /** Made by the map, which keeps the options to draw from. */
    public GroundOverlay(GroundOverlayOptions state, ShapeHost host) {
        this.host = host;
    }

    public void remove() {
        host.onShapeRemoved(this);
    }
}
