// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps.model;

/** A tile layer on the map, made by GoogleMap.addTileOverlay. */
public final class TileOverlay {
    private final TileOverlayOptions state;
    private final ShapeHost host;

    /** Made by the map, which keeps the same state object to draw from. */
    public TileOverlay(TileOverlayOptions state, ShapeHost host) {
        this.state = state;
        this.host = host;
    }

    public void setTransparency(float transparency) {
        state.transparency(transparency);
        host.onShapeChanged();
    }

    public void setVisible(boolean visible) {
        state.visible(visible);
        host.onShapeChanged();
    }

    public void remove() {
        host.onShapeRemoved(this);
    }
}
