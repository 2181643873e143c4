// Stand-in for the Google Maps SDK (play-services-maps), kept off the class path because it never
// hands out a map without the Play services app.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Turns points on the earth into pixels of the map view and back, by the web-mercator
 * projection: at zoom z the world is 256 dp times 2^z wide, and the camera target sits at the
 * centre of the view less its padding. Bearing and tilt are not drawn, so they are left out.
 */
public final class Projection {
    static final double TILE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final double centerX;
    private final double centerY;
    private final double scale;
    private final float screenCenterX;
    private final float screenCenterY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        this.scale = TILE_DP * density * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
        this.screenCenterX = padding[0] + (width - padding[0] - padding[2]) / 2f;
        this.screenCenterY = padding[1] + (height - padding[1] - padding[3]) / 2f;
    }

    /** The longitude as a fraction of the world's width, from 0 (180 W) to 1. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** The latitude as a fraction of the world's height, from 0 (north) to 1 (south). */
    static double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng toLatLng(double x, double y) {
        double lng = x * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, lng);
    }

    /** Pixels per world width at this zoom. */
    double scale() {
        return scale;
    }

    /** The world x of the screen's left edge (may fall outside [0, 1)). */
    double worldLeft() {
        return centerX - screenCenterX / scale;
    }

    /** The world y of the screen's top edge. */
    double worldTop() {
        return centerY - screenCenterY / scale;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // The copy of the world nearest the camera.
        dx -= Math.floor(dx + 0.5);
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(screenCenterX + dx * scale), (int) Math.round(screenCenterY + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - screenCenterX) / scale;
        double y = centerY + (point.y - screenCenterY) / scale;
        return toLatLng(x - Math.floor(x), Math.max(0.0, Math.min(1.0, y)));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds;
        if (width / scale >= 1.0) {
            // The view is wider than the world: every longitude shows.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farLeft.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                    new LatLng(farRight.latitude, farRight.longitude));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
