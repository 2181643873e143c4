package com.calvarix.android.networking;

import java.util.List;

/**
 * A GeoJSON geometry of a government alert. For a MultiPolygon, coordinates nests polygons,
 * rings and [lon, lat] pairs as lists of Doubles.
 */
public class GeomGeom {
    String type;
    List coordinates;

    public String getType() {
        return type;
    }

    public List getCoordinates() {
        return coordinates;
    }
}
