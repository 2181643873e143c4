// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((c, density) -> new CameraPosition(c.target, c.zoom + 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((c, density) -> new CameraPosition(c.target, c.zoom - 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((c, density) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, density) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    /**
     * Centres the bounds in an area of the given size in pixels, at the greatest zoom that shows
     * all of them inside the padding. Bearing and tilt become 0.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((c, density) -> {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            double spanX = east >= west ? east - west : east + 1.0 - west;
            double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
            double centerX = west + spanX / 2.0;
            double centerY = (Projection.worldY(bounds.southwest.latitude) + Projection.worldY(bounds.northeast.latitude)) / 2.0;
            double tile = Projection.TILE_DP * density;
            double zoomX = spanX > 0 ? log2(Math.max(1, width - 2 * padding) / (spanX * tile)) : GoogleMap.MAX_ZOOM;
            double zoomY = spanY > 0 ? log2(Math.max(1, height - 2 * padding) / (spanY * tile)) : GoogleMap.MAX_ZOOM;
            LatLng center = Projection.toLatLng(centerX - Math.floor(centerX), centerY);
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0f, 0f);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
