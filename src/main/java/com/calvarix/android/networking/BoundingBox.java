package com.calvarix.android.networking;

import java.util.List;

/**
 * The GeoJSON bounding box of a government alert's geometry.
 */
public class BoundingBox {
    String type;
    List coordinates;
}
