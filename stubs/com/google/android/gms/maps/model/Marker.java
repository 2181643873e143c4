// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps.model;

/** A marker on the map, made by GoogleMap.addMarker. */
public final class Marker {
    private final MarkerOptions state;
    private final ShapeHost host;

    /** Made by the map, which keeps the same state object to draw from. */
    public Marker(MarkerOptions state, ShapeHost host) {
        this.state = state;
        this.host = host;
    }

    public LatLng getPosition() {
        return state.getPosition();
    }

    public String getTitle() {
        return state.getTitle();
    }

    public String getSnippet() {
        return state.getSnippet();
    }

    public boolean isVisible() {
        return state.isVisible();
    }

    public void setIcon(BitmapDescriptor icon) {
        state.icon(icon);
        host.onShapeChanged();
    }

    public void showInfoWindow() {
        host.onInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        host.onInfoWindow(this, false);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.onShapeRemoved(this);
    }
}
