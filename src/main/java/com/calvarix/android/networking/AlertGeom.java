package com.calvarix.android.networking;

import com.google.gson.annotations.SerializedName;

/**
 * Geometry wrapper. The JSON key "bounding_box" fills boundingBox, and "geom" fills geom by name.
 */
public class AlertGeom {
    public GeomGeom getGeom() {
        return geom;
    }

    public void setGeom(GeomGeom geom) {
        this.geom = geom;
    }

    GeomGeom geom;

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    @SerializedName(value = "bounding_box")
    BoundingBox boundingBox;
}
