// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps.model;

/** A polygon on the map, made by GoogleMap.addPolygon. */
public final class Polygon {
    private final PolygonOptions state;
    private final ShapeHost host;
    private Object tag;

    /** Made by the map, which keeps the same state object to draw from. */
    public Polygon(PolygonOptions state, ShapeHost host) {
        this.state = state;
        this.host = host;
    }

    public void setClickable(boolean clickable) {
        state.clickable(clickable);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        host.onShapeRemoved(this);
    }
}
